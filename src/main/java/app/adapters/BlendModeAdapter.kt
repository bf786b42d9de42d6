/*
 * Shows blend modes as selectable text chips and reports taps by index. onBindViewHolder styles
 * each row from selectedPosition and labels it. It also sets a click handler that updates
 * selectedPosition, tells BlendModeListener, then rebinds every row so only one chip stays
 * highlighted. Outside code can move the highlight with selectPosition, which refreshes the list,
 * or with setSelectedPosition, which leaves the rows as they are until the next bind.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.BlendModeListener
import app.util.formatEnumLabel
import com.sm.textonvideo.R
import kotlinx.android.synthetic.main.item_font.view.*
import java.util.ArrayList

class BlendModeAdapter(
    private val context: Context,
    private var blendItems: ArrayList<BlendModeCompat?>?,
    private val blendItemClick: BlendModeListener
) : RecyclerView.Adapter<BlendModeAdapter.BlendModeViewHolder>() {

    /**
     * Index of the highlighted row; starting at 0 means the first row is highlighted before any
     * tap or selectPosition call.
     */
    private var selectedPosition = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): BlendModeViewHolder {
        return BlendModeViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_font,
                viewGroup,
                false
            )
        )
    }

    /**
     * itemView must be non-null; the !! throws on null.
     */
    class BlendModeViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
    }

    override fun onBindViewHolder(holder: BlendModeViewHolder, position: Int) {
        if (selectedPosition == position) {
            holder.itemView.rlFont.setBackgroundResource(R.drawable.ic_selected_bg)
            holder.itemView.tvFont.setTextColor(
                ContextCompat.getColor(context, com.module.R.color.white)
            )
        } else {
            holder.itemView.rlFont.setBackgroundResource(R.drawable.ic_drawable_font_bg)
            holder.itemView.tvFont.setTextColor(
                ContextCompat.getColor(context, R.color.text_un_select_color)
            )
        }
        val name: CharSequence? = formatEnumLabel(blendItems!![position])
        // A null entry is shown with the normal string resource instead of the formatted label.
        if (blendItems!![position] == null) {
            holder.itemView.tvFont.setText(context.getString(R.string.normal))
        } else {
            holder.itemView.tvFont.text = name
        }

        holder.itemView.rlFont.setOnClickListener {
            setSelectedPosition(position)
            // The tapped row is restyled at once; notifyDataSetChanged below then rebinds all
            // rows, turning the previously selected one back to the unselected look.
            holder.itemView.rlFont.setBackgroundResource(R.drawable.ic_selected_bg)
            holder.itemView.tvFont.setTextColor(
                ContextCompat.getColor(
                    context,
                    com.module.R.color.white
                )
            )
            blendItemClick.onBlendModeSelected(position)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        // A null blendItems list throws here, as it does in onBindViewHolder.
        return blendItems!!.size
    }

    fun selectPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }
}
