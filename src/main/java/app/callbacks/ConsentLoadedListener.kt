/*
 * A single hook that is signalled once the consent has loaded.
 */
package app.callbacks

interface ConsentLoadedListener {
    fun onConsentLoaded()
}
