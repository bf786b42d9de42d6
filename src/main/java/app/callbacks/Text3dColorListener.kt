/*
 * Reports the list index of the chosen 3D text colour.
 */
package app.callbacks

interface Text3dColorListener {
    fun onText3dColorSelected(position: Int)
}
