/*
 * Reports the row index tapped in StaticColorPatternAdapter's pattern list.
 */
package app.callbacks

interface StaticPatternListener {
    fun onStaticPatternSelected(position: Int)
}
