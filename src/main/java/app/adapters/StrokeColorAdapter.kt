/*
 * Binds an array of color resource ids to item_color_list rows for choosing a stroke color. Each
 * bind builds a freshly tinted circle and sets the click handler. A tap first calls
 * StrokeColorListener and then rebinds every row.
 */
package app.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.StrokeColorListener
import com.sm.textonvideo.R

/**
 * Circle swatches built from color resource ids. A tap reports the index through onStrokeColorSelected.
 */
class StrokeColorAdapter(
    private val context: Context,
    private val colors: IntArray,
    private val itemClick: StrokeColorListener
) :
    RecyclerView.Adapter<StrokeColorAdapter.ColorSwatchViewHolder>() {

    inner class ColorSwatchViewHolder(item: View) : RecyclerView.ViewHolder(item)

    override fun onBindViewHolder(holder: ColorSwatchViewHolder, position: Int) {
        /**
         * A null drawable leaves the image empty, because setImageDrawable still runs with null.
         */
        val shape = ContextCompat.getDrawable(context, R.drawable.drawable_color_circle)
        if (shape != null)
            /**
             * MULTIPLY keeps white parts of the circle at exactly the resolved color and shades
             * any darker parts.
             */
            shape.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(context, colors[position]),
                PorterDuff.Mode.MULTIPLY
            )
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivColors).setImageDrawable(shape)

        holder.itemView.setOnClickListener {
            // The index reported is the bound position in colors, not the ARGB value.
            itemClick.onStrokeColorSelected(position)
            this.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorSwatchViewHolder {
        return ColorSwatchViewHolder(
            LayoutInflater.from(context).inflate(R.layout.item_color_list, parent, false)
        )
    }

    /**
     * An empty colors array yields an empty list.
     */
    override fun getItemCount() = colors.size
}
