package app.callbacks

interface ProgressListener {
    fun onProgressChanged2(position: Int)
}
