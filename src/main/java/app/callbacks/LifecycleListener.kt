package app.callbacks

interface LifecycleListener {
    fun onStart()
    fun onPause()
    fun onStop()
}
