/*
 * Lists font files as text chips, each drawn in its own typeface, and reports the tapped index to
 * FontSelectionListener. Only one row is highlighted at a time: selectedPosition picks the style
 * on bind, and a tap updates it, calls the listener and rebinds all rows. selectPosition moves the
 * highlight and refreshes; setSelectedPosition changes it without rebinding.
 */
package app.adapters

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.FontSelectionListener
import com.sm.textonvideo.R
import kotlinx.android.synthetic.main.item_font.view.*
import java.io.File

class FontTypefaceAdapter(
    private val context: Context,
    private val assetManager: AssetManager,
    private var fontTypes: Array<String>,
    private val fontItemClick: FontSelectionListener
) : RecyclerView.Adapter<FontTypefaceAdapter.FontTypefaceViewHolder>() {

    /**
     * Starts at 0, so the first font is highlighted until changed.
     */
    private var selectedPosition = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): FontTypefaceViewHolder {
        return FontTypefaceViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_font,
                viewGroup,
                false
            )
        )
    }

    class FontTypefaceViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
    }

    override fun onBindViewHolder(fontViewHolder: FontTypefaceViewHolder, position: Int) {
        // A new Typeface is built from assets on every bind. For an entry a.ttf the path is
        // fonts/regular/a.ttf, and a name with no matching asset makes createFromAsset throw.
        val fontType = Typeface.createFromAsset(
            assetManager, "fonts/regular" + File.separator + fontTypes[position]
        )

        if (selectedPosition == position) {
            fontViewHolder.itemView.rlFont.setBackgroundResource(R.drawable.ic_selected_bg)
            fontViewHolder.itemView.tvFont.setTextColor(
                ContextCompat.getColor(context, com.module.R.color.white)
            )
        } else {
            fontViewHolder.itemView.rlFont.setBackgroundResource(R.drawable.ic_drawable_font_bg)
            fontViewHolder.itemView.tvFont.setTextColor(
                ContextCompat.getColor(context, R.color.text_un_select_color)
            )
        }
        // The chip's own label is drawn in the font it stands for.
        fontViewHolder.itemView.tvFont.typeface = fontType

        fontViewHolder.itemView.rlFont.setOnClickListener {
            setSelectedPosition(position)
            // The tapped row is restyled at once; the following notifyDataSetChanged resets the
            // look of the old selection.
            fontViewHolder.itemView.rlFont.setBackgroundResource(R.drawable.ic_selected_bg)
            fontViewHolder.itemView.tvFont.setTextColor(
                ContextCompat.getColor(context, com.module.R.color.white)
            )
            fontItemClick.onFontSelected(position)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return fontTypes.size
    }

    fun selectPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }
}
