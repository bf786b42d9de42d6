package app.callbacks

interface ItemMoveListener {
    fun onItemMoved(position: Int)
}
