/*
 * Reports the list index of the chosen pattern colour.
 */
package app.callbacks

interface PatternColorListener {
    fun onPatternColorSelected(position: Int)
}
