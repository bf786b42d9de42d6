/*
 * Reports the index of the swatch tapped in StrokeColorAdapter.
 */
package app.callbacks

interface StrokeColorListener {
    fun onStrokeColorSelected(position: Int)
}
