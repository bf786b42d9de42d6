/*
 * Reports the index of the blend mode row tapped in BlendModeAdapter.
 */
package app.callbacks

interface BlendModeListener {
    fun onBlendModeSelected(position: Int)
}
