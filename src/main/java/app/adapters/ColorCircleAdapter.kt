/*
 * Shows one colour circle per entry in colors and forwards taps to TextColorListener by index.
 * Each bind loads the circle drawable, tints it and sets a click handler. The adapter holds no
 * selection state of its own.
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
import app.callbacks.TextColorListener
import com.sm.textonvideo.R
import kotlinx.android.synthetic.main.item_color_list.view.*

class ColorCircleAdapter(
    private val context: Context,
    private val colors: IntArray,
    private val colorItemClick: TextColorListener
) : RecyclerView.Adapter<ColorCircleAdapter.ColorCircleViewHolder>() {

    inner class ColorCircleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ColorCircleViewHolder, position: Int) {
        /**
         * If the drawable resource resolves to null, no tint is applied and the image is cleared.
         */
        val drawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.drawable_color_circle)
        if (drawable != null) {
            // MULTIPLY combines the drawable's pixels with the resolved colour, and getColor
            // resolves colors[position] as a colour resource id, so colors must hold resource ids,
            // not raw colour values.
            drawable.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(context, colors[position]), PorterDuff.Mode.MULTIPLY
            )
        }
        holder.itemView.ivColors.setImageDrawable(drawable)
        holder.itemView.setOnClickListener {
            colorItemClick.onTextColorSelected(position)
            // Every row is rebound after the listener runs.
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ColorCircleViewHolder {
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.item_color_list, viewGroup, false
        )
        return ColorCircleViewHolder(view)
    }

    override fun getItemCount(): Int {
        return colors.size
    }

}
