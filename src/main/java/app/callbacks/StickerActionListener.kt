/*
 * Sticker frame events: selected at the end of a drag or scale, edit requested, removed.
 */
package app.callbacks

interface StickerActionListener {
    fun onStickerSelected()
    fun onEditRequested()
    fun onStickerRemoved()
}
