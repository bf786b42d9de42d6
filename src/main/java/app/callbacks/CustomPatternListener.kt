/*
 * Reports the list index of the chosen custom colour pattern.
 */
package app.callbacks

interface CustomPatternListener {
    fun onCustomPatternSelected(position: Int)
}
