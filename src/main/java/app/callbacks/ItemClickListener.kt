package app.callbacks

interface ItemClickListener {
    fun onItemClicked(position: Int)
}
