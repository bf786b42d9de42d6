/*
 * Turns each color resource id in colors into a tinted circle inside item_color_list and passes
 * the tapped index to a Text3dColorListener. Drawing and click wiring both happen in
 * onBindViewHolder. Each tap triggers a full rebind of the list.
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
import app.callbacks.Text3dColorListener
import com.sm.textonvideo.R

/**
 * Circle swatches for color resource ids. A tap reports the position through onText3dColorSelected.
 */
class ColorPickerAdapter(
    private val context: Context,
    private val colors: IntArray,
    private val itemClick: Text3dColorListener
) : RecyclerView.Adapter<ColorPickerAdapter.ColorPickerViewHolder>() {

    inner class ColorPickerViewHolder(item: View) : RecyclerView.ViewHolder(item)

    override fun onBindViewHolder(holder: ColorPickerViewHolder, position: Int) {
        /**
         * Each entry of colors goes through ContextCompat.getColor, so it must be a color resource
         * id and not a raw ARGB int. An id that does not resolve makes getColor throw
         * Resources.NotFoundException.
         */
        val shape = ContextCompat.getDrawable(context, R.drawable.drawable_color_circle)
        if (shape != null)
            shape.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(context, colors[position]),
                PorterDuff.Mode.MULTIPLY
            )
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivColors).setImageDrawable(shape)

        /**
         * The handler captures position at bind time. The adapter never inserts or moves items, so
         * that index keeps pointing at the same entry of colors.
         */
        holder.itemView.setOnClickListener {
            itemClick.onText3dColorSelected(position)
            this.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorPickerViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params while leaving
        // RecyclerView to attach the view itself.
        return ColorPickerViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_color_list,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = colors.size
}
