/*
 * Reports the index of the style tab the user selected.
 */
package app.callbacks

interface StyleTabListener {
    fun onStyleTabSelected(position: Int)
}
