/*
 * Shows one circle swatch per color resource id in colors and reports the index of a tapped swatch
 * to a ShadowColorListener. onCreateViewHolder inflates a plain item_color_list row.
 * onBindViewHolder tints the circle for that position and sets its tap handler. After every tap,
 * the whole list is rebound.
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
import app.callbacks.ShadowColorListener
import com.sm.textonvideo.R

class ColorListAdapter(
    private val context: Context,
    private val colors: IntArray,
    private val colorClick: ShadowColorListener
) :
    RecyclerView.Adapter<ColorListAdapter.ColorListViewHolder>() {

    inner class ColorListViewHolder(item: View) : RecyclerView.ViewHolder(item)

    override fun onBindViewHolder(holder: ColorListViewHolder, position: Int) {
        /**
         * A fresh circle drawable is fetched on every bind. If it comes back null, the image view
         * is given null and no tint is set.
         */
        val shape = ContextCompat.getDrawable(context, R.drawable.drawable_color_circle)
        if (shape != null)
            /**
             * colors holds resource ids, so getColor resolves each one to an ARGB value first.
             * With MULTIPLY, a white area of the circle takes exactly that color and darker areas
             * darken it.
             */
            shape.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(context, colors[position]),
                PorterDuff.Mode.MULTIPLY
            )
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivColors).setImageDrawable(shape)
        holder.itemView.setOnClickListener {
            // The listener gets the index into colors, not the resolved color. That index was
            // captured when this row was bound.
            colorClick.onShadowColorSelected(position)
            // Runs after the callback, so every visible swatch is rebound once the listener has
            // handled the choice.
            this.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorListViewHolder {
        return ColorListViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_color_list,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = colors.size
}
