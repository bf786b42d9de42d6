/*
 * Shows each ColorPattern as a row of five color boxes and reports the tapped index to a
 * StaticPatternListener. color1 and color2 are always drawn. color3 to color5 may be 0 to leave
 * their boxes transparent, so a pattern can show two to five colors. View ids are read from
 * com.module.R while the row layout comes from com.sm.textonvideo.R, so item_color_pattern must
 * carry the ivColor1 to ivColor5 ids.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.StaticPatternListener
import com.module.R
import com.sm.textonvideo.datalayers.model.ColorPattern

import java.util.ArrayList

class StaticColorPatternAdapter(
    private val context: Context,
    private val colorPatterns: ArrayList<ColorPattern>,
    private val itemClick: StaticPatternListener
) :
    RecyclerView.Adapter<StaticColorPatternAdapter.ColorPatternViewHolder>() {

    inner class ColorPatternViewHolder(item: View) : RecyclerView.ViewHolder(item)

    override fun onBindViewHolder(holder: ColorPatternViewHolder, position: Int) {
        /**
         * color1 and color2 must be valid color resource ids. They go straight to getColor with no
         * zero check.
         */
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivColor1)
            .setBackgroundColor(ContextCompat.getColor(context, colorPatterns[position].color1))
        holder.itemView.findViewById<AppCompatImageView>(R.id.ivColor2)
            .setBackgroundColor(ContextCompat.getColor(context, colorPatterns[position].color2))

        // A color of 0 marks an unused slot, shown as transparent
        if (colorPatterns[position].color3 == 0) {
            // Setting the background in both branches keeps a recycled box from showing the
            // previous pattern's color. For example, a pattern with color3 set and color4 equal to
            // 0 shows box 3 colored and box 4 transparent.
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivColor3)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivColor3)
                .setBackgroundColor(ContextCompat.getColor(context, colorPatterns[position].color3))
        }

        /**
         * Same zero rule as color3, applied to the fourth box.
         */
        if (colorPatterns[position].color4 == 0) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivColor4)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivColor4)
                .setBackgroundColor(ContextCompat.getColor(context, colorPatterns[position].color4))
        }
        /**
         * Same zero rule, applied to the fifth box.
         */
        if (colorPatterns[position].color5 == 0) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivColor5)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.ivColor5)
                .setBackgroundColor(ContextCompat.getColor(context, colorPatterns[position].color5))
        }

        /**
         * The position is captured at bind time and is passed on as an index into colorPatterns.
         * After the callback, every row is rebound.
         */
        holder.itemView.setOnClickListener {
            itemClick.onStaticPatternSelected(position)
            this.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorPatternViewHolder {
        // The layout is inflated with attachToRoot false, so RecyclerView attaches the row.
        return ColorPatternViewHolder(
            LayoutInflater.from(context).inflate(com.sm.textonvideo.R.layout.item_color_pattern, parent, false)
        )
    }

    override fun getItemCount() = colorPatterns.size
}
