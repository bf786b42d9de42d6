package app.callbacks

interface IndexChangeListener {
    fun onIndexChanged(position: Int)
}
