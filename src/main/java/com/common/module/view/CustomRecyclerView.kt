/*
 * An observer on the current adapter calls updateEmptyState after changes, insertions and
 * removals; updateEmptyState toggles the empty view and requests a redraw, and onDraw paints the
 * message only when no empty view is set. While isLoading is true the list never counts as empty.
 */
package com.common.module.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.module.R

/**
 * RecyclerView that shows an empty state while its adapter has no items: the empty view when one
 * is set, else the empty message drawn in its centre.
 */
class CustomRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {
    private var emptyView: View? = null
    private var emptyMessage = ""
    private var isLoading = false
    private val messagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textAlign = Paint.Align.CENTER
        textSize = 16 * resources.displayMetrics.scaledDensity
    }
    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyState()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyState()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyState()
    }

    /**
     * The observer leaves the old adapter before joining the new one, so only the current
     * adapter's changes arrive; the state is then recomputed for the new item count.
     */
    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyState()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        updateEmptyState()
    }

    fun setEmptyData(message: String, isLoading: Boolean) {
        emptyMessage = message
        this.isLoading = isLoading
        updateEmptyState()
    }

    /**
     * Fills views inside the empty view, which must already be set; a missing id, or no empty view
     * at all, skips that part silently.
     */
    fun setEmptyData(message: String, @DrawableRes image: Int, isLoading: Boolean, buttonText: String, onButtonClick: () -> Unit) {
        emptyView?.findViewById<TextView>(R.id.tvEmptyMessage)?.text = message
        emptyView?.findViewById<ImageView>(R.id.ivEmptyImage)?.setImageResource(image)
        emptyView?.findViewById<TextView>(R.id.tvEmptyButton)?.apply {
            text = buttonText
            setOnClickListener { onButtonClick() }
        }
        setEmptyData(message, isLoading)
    }

    /**
     * Example: not loading with 0 items is empty; loading with 0 items is not; a null adapter
     * counts as 0 items.
     */
    private fun isEmpty() = !isLoading && (adapter?.itemCount ?: 0) == 0

    private fun updateEmptyState() {
        emptyView?.visibility = if (isEmpty()) VISIBLE else GONE
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // The y is the text baseline, so the message sits just above the middle.
        if (emptyView == null && isEmpty()) c.drawText(emptyMessage, width / 2f, height / 2f, messagePaint)
    }
}
