/*
 * Shows colour circles for building a pattern, one per entry in colors, and reports each tap to
 * PatternColorListener by index. Binding tints the circle drawable and installs the click handler;
 * no selection is tracked here.
 */
package app.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.PatternColorListener
import com.sm.textonvideo.R
import kotlinx.android.synthetic.main.item_color_list.view.*

class ColorSwatchAdapter(
    private val context: Context,
    private val colors: IntArray,
    private val colorItemClick: PatternColorListener
) : RecyclerView.Adapter<ColorSwatchAdapter.ColorSwatchViewHolder>() {

    inner class ColorSwatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ColorSwatchViewHolder, position: Int) {
        val drawable: Drawable? =
            ContextCompat.getDrawable(context, R.drawable.drawable_color_circle)
        /**
         * The safe call skips tinting when the drawable is missing, and the image is then set to
         * null; colors[position] is resolved as a colour resource id before MULTIPLY is applied.
         */
        drawable?.colorFilter = PorterDuffColorFilter(
            ContextCompat.getColor(context, colors[position]), PorterDuff.Mode.MULTIPLY
        )
        holder.itemView.ivColors.setImageDrawable(drawable)
        holder.itemView.setOnClickListener {
            colorItemClick.onPatternColorSelected(position)
            // All rows are rebound after the listener returns.
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ColorSwatchViewHolder {
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.item_color_list, viewGroup, false
        )
        return ColorSwatchViewHolder(view)
    }

    override fun getItemCount(): Int {
        return colors.size
    }

}
