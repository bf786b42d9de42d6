/*
 * Two hooks for an interstitial: when to trigger it, and when it is dismissed.
 */
package app.ads.lifecycle

interface BackgroundCallback {
    fun onInterstitialTrigger()
    fun onInterstitialDismissed()
}
