/*
 * Turns a UI-hidden memory trim followed by an activity resume into one onInterstitialTrigger
 * call. The resume clears the flag again, so each trip to the background triggers at most once.
 * The tracker must be registered both as activity lifecycle callbacks and as component callbacks
 * to receive both events; its other overrides are empty.
 */
package app.ads.lifecycle

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle

/**
 * Notices the app's UI going to the background (TRIM_MEMORY_UI_HIDDEN) and triggers the callback
 * when an activity resumes afterwards.
 */
class BackgroundStateTracker(private val callback: BackgroundCallback) :
    Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Starts false, so the first resume after launch triggers nothing.
     */
    private var inBackground = false

    override fun onActivityResumed(activity: Activity) {
        if (inBackground) {
            inBackground = false
            callback.onInterstitialTrigger()
        }
    }

    override fun onTrimMemory(level: Int) {
        // Other trim levels leave the flag as it is.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) inBackground = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onConfigurationChanged(newConfig: Configuration) {}
    override fun onLowMemory() {}
}
