/*
 * Pages are inflated on demand, one for each string in promo_pages, with that string as the page's
 * promo text.
 */
package app.editor.core.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import com.sm.textonvideo.R

/**
 * The three promo pages of Home's pager, one per dot.
 */
class ViewPagerAdapter(private val context: Context) : PagerAdapter() {
    private val pages = context.resources.getStringArray(R.array.promo_pages)

    override fun getCount() = pages.size

    /**
     * instantiateItem returns the page view itself as its key, so an identity check matches a page
     * to its key.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(context).inflate(R.layout.item_view_pager, container, false)
        page.findViewById<AppCompatTextView>(R.id.tvPromo).text = pages[position]
        container.addView(page)
        return page
    }

    /**
     * Removes the same view that instantiateItem added and returned.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
