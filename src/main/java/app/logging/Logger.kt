/*
 * Thin wrappers that send messages to logcat at debug and info level.
 */
package app.logging

import android.util.Log

object Logger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
