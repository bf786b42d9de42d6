package app.callbacks

interface TabSelectionListener {
    fun onTabSelected(position: Int)
}
