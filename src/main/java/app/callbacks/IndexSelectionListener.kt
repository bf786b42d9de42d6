package app.callbacks

interface IndexSelectionListener {
    fun onSelected(position: Int)
}
