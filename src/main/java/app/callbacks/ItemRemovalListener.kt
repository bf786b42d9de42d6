package app.callbacks

interface ItemRemovalListener {
    fun onItemRemoved(position: Int)
}
