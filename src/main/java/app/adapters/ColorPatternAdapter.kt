/*
 * Binds stored colour patterns to rows of five swatch views and hands taps back as indices;
 * setPatterns swaps the backing list and refreshes. Slots one and two are always painted, while
 * slots three to five treat 0 as empty and show transparent instead. Every non-empty slot goes
 * through the same try-resource-then-raw fallback, so the list can mix resource ids and colour
 * values.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.CustomPatternListener
import com.module.R
import com.sm.textonvideo.datalayers.database.TblColorPattern
import kotlinx.android.synthetic.main.item_color_pattern.view.*
import java.util.ArrayList

/**
 * Each row previews one stored pattern of up to five colours. Tapping a row passes its index to
 * onCustomPatternSelected.
 */
class ColorPatternAdapter(
    private val context: Context,
    private var patterns: ArrayList<TblColorPattern>,
    private val colorItemClick: CustomPatternListener
) : RecyclerView.Adapter<ColorPatternAdapter.ColorPatternViewHolder>() {

    inner class ColorPatternViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The position parameter is captured by the click listener below, which the suppressed lint
     * check would otherwise flag.
     */
    override fun onBindViewHolder(holder: ColorPatternViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // a stored color is tried as a resource id first, else used as a raw color value
        try {
            holder.itemView.ivColor1.setBackgroundColor(
                ContextCompat.getColor(
                    context, patterns[position].color1
                )
            )
        } catch (e: Exception) {
            // ContextCompat.getColor throws when the value names no colour resource, for example a
            // packed ARGB colour, and the catch paints that value directly.
            holder.itemView.ivColor1.setBackgroundColor(patterns[position].color1)
        }
        try {
            holder.itemView.ivColor1.setBackgroundColor(
                ContextCompat.getColor(
                    context, patterns[position].color1
                )
            )
        } catch (e: Exception) {
            holder.itemView.ivColor1.setBackgroundColor(patterns[position].color1)
        }

        try {
            holder.itemView.ivColor2.setBackgroundColor(
                ContextCompat.getColor(
                    context, patterns[position].color2
                )
            )
        } catch (e: Exception) {
            holder.itemView.ivColor2.setBackgroundColor(patterns[position].color2)
        }

        /**
         * A zero color3 marks an unused slot; it is painted with the transparent resource and
         * never passed through the fallback, so the view shows what lies behind it.
         */
        if (patterns[position].color3 == 0) {
            holder.itemView.ivColor3.setBackgroundColor(
                ContextCompat.getColor(
                    context, R.color.transparent
                )
            )
        } else {
            try {
                holder.itemView.ivColor3.setBackgroundColor(
                    ContextCompat.getColor(
                        context, patterns[position].color3
                    )
                )
            } catch (e: Exception) {
                holder.itemView.ivColor3.setBackgroundColor(patterns[position].color3)
            }
        }
        /**
         * Same empty-slot rule as color3: zero means transparent.
         */
        if (patterns[position].color4 == 0) {
            holder.itemView.ivColor4.setBackgroundColor(
                ContextCompat.getColor(
                    context, R.color.transparent
                )
            )
        } else {
            try {
                holder.itemView.ivColor4.setBackgroundColor(
                    ContextCompat.getColor(
                        context, patterns[position].color4
                    )
                )
            } catch (e: Exception) {
                holder.itemView.ivColor4.setBackgroundColor(patterns[position].color4)
            }
        }

        /**
         * Same empty-slot rule for the fifth slot.
         */
        if (patterns[position].color5 == 0) {
            holder.itemView.ivColor5.setBackgroundColor(
                ContextCompat.getColor(
                    context, R.color.transparent
                )
            )
        } else {
            try {
                holder.itemView.ivColor5.setBackgroundColor(
                    ContextCompat.getColor(
                        context, patterns[position].color5
                    )
                )
            } catch (e: Exception) {
                holder.itemView.ivColor5.setBackgroundColor(patterns[position].color5)
            }
        }

        /**
         * Only the index is passed on, so the listener's lookup must use the same order as
         * patterns.
         */
        holder.itemView.setOnClickListener {
            colorItemClick.onCustomPatternSelected(position)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ColorPatternViewHolder {
        // The layout comes from the app's R while the colours above come from the imported
        // com.module.R, so both namespaces are in use here.
        val view: View = LayoutInflater.from(context).inflate(com.sm.textonvideo.R.layout.item_color_pattern, viewGroup, false)
        return ColorPatternViewHolder(view)
    }

    override fun getItemCount(): Int {
        return patterns.size
    }

    /**
     * Keeps the passed list reference without copying it, then rebinds all rows; later edits to
     * that list show up on the next bind.
     */
    fun setPatterns(patterns: ArrayList<TblColorPattern>) {
        this.patterns = patterns
        notifyDataSetChanged()
    }

}
