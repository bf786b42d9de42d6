/*
 * Reports the list index of the font row the user chose.
 */
package app.callbacks

interface FontSelectionListener {
    fun onFontSelected(position: Int)
}
