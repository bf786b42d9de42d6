package app.callbacks

interface PositionListener {
    fun onPositionClicked(position: Int)
}
