/*
 * Reports the list index of the chosen text colour.
 */
package app.callbacks

interface TextColorListener {
    fun onTextColorSelected(position: Int)
}
