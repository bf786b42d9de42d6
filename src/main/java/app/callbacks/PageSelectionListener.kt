package app.callbacks

interface PageSelectionListener {
    fun onPageSelected(position: Int)
}
