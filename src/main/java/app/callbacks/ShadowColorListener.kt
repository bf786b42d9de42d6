/*
 * Reports the list index of the chosen shadow colour swatch.
 */
package app.callbacks

interface ShadowColorListener {
    fun onShadowColorSelected(position: Int)
}
