/*
 * Renders a row of style tab names, highlighting the chosen tab with an underline and white text.
 * selectedIndex is the only state. onBindViewHolder reads it to style each tab, and the tap
 * handler updates it, tells the StyleTabListener, then rebinds every tab so the old and new tabs
 * both redraw.
 */
package app.adapters

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.StyleTabListener
import com.module.R

class TextStyleAdapter(private val context: Context, private val styleClick: StyleTabListener) :
    RecyclerView.Adapter<TextStyleAdapter.TextStyleViewHolder>() {

    /**
     * Starts at 1, so "Color" is highlighted before any tap. The tap handler never assigns 0, so
     * "Text" can never become highlighted.
     */
    private var selectedIndex = 1
    /**
     * Array order fixes the positions passed to onStyleTabSelected, e.g. 3 is "Font". The item count is
     * this array's length.
     */
    private val styleNames = arrayOf(
        "Text", "Color", "Size", "Font", "Stroke", "Shadow",
        "Spacing", "Curving", "Blend", "3d"
    )

    inner class TextStyleViewHolder(item: View) : RecyclerView.ViewHolder(item)


    override fun onBindViewHolder(holder: TextStyleViewHolder, position: Int) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvStyleName).text =
            styleNames[position]

        // Styling is set in both branches because recycled tab views keep their old underline and
        // text color.
        if (selectedIndex == position) {
            holder.itemView.findViewById<View>(R.id.viewLine).visibility = View.VISIBLE
            // From API 23 the color is read through ContextCompat. Below that, Resources.getColor
            // is used without a theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                holder.itemView.findViewById<AppCompatTextView>(R.id.tvStyleName)
                    .setTextColor(ContextCompat.getColor(context, R.color.white))
            else holder.itemView.findViewById<AppCompatTextView>(R.id.tvStyleName)
                .setTextColor(context.resources.getColor(R.color.white))
        } else {
            holder.itemView.findViewById<View>(R.id.viewLine).visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                holder.itemView.findViewById<AppCompatTextView>(R.id.tvStyleName)
                    .setTextColor(ContextCompat.getColor(context, com.sm.textonvideo.R.color.text_un_select_color))
            else holder.itemView.findViewById<AppCompatTextView>(R.id.tvStyleName)
                .setTextColor(context.resources.getColor(com.sm.textonvideo.R.color.text_un_select_color))
        }

        holder.itemView.setOnClickListener {
            // The first entry only fires the callback and never becomes the highlighted tab
            if (0 != position)
                selectedIndex = position
            // The callback fires after selectedIndex changes. For example, selecting 4 and then
            // tapping 0 reports 0 while tab 4 stays underlined.
            styleClick.onStyleTabSelected(position)
            this.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextStyleViewHolder {
        // The layout comes from com.sm.textonvideo.R, while tvStyleName and viewLine are looked up
        // through com.module.R ids.
        return TextStyleViewHolder(
            LayoutInflater.from(context).inflate(com.sm.textonvideo.R.layout.item_text_style, parent, false)
        )
    }

    override fun getItemCount() = styleNames.size
}
