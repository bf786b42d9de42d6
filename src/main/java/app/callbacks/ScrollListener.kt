package app.callbacks

interface ScrollListener {
    fun onScrolled(position: Int)
}
