/*
 * A no-argument hook that ConsentListener accepts as its complete and close listener.
 */
package app.callbacks

interface CompletionCallback {
    fun onComplete()
}
