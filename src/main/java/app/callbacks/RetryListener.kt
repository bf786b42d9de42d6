package app.callbacks

interface RetryListener {
    fun onRetry()
}
