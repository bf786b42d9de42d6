/*
 * Callback reporting whether a server ad loaded, true on success.
 */
package com.sm.textonvideo.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(isLoaded: Boolean)
}
