/*
 * Keeps at most one app-open ad and shows it over the currently resumed activity. The lifecycle
 * callbacks registered in the constructor track that activity. showAd either shows a cached ad or
 * loads a new one, and a loaded ad is shown at once or cached for a later showAd call. The
 * instance is created lazily and shared by the whole process.
 */
package app.common.base.utils.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.sm.textonvideo.application.BaseApplication

/**
 * App-open ad shown on the activity in front when the app returns from the background; only for
 * store installs with stored consent.
 */
class AppOpenManager private constructor(private val application: Application) : Application.ActivityLifecycleCallbacks {
    private var appOpenAd: AppOpenAd? = null
    /**
     * Set on resume and cleared on pause of the same activity, so it is null between activities
     * and while the app is in the background.
     */
    private var currentActivity: Activity? = null

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun showAd(isFromPlayStore: Boolean, showWhenLoaded: Boolean, isConsentSet: Boolean, nonPersonalized: Boolean) {
        if (!isFromPlayStore || !isConsentSet) return
        val loadedAd = appOpenAd
        if (loadedAd != null) {
            currentActivity?.let {
                // Cleared before show so the same ad is never shown twice; with no resumed
                // activity the cached ad is kept and nothing loads.
                appOpenAd = null
                loadedAd.show(it)
            }
            return
        }
        val extras = Bundle()
        // npa=1 requests non-personalised ads; the bundle is attached only when nonPersonalized is
        // true.
        extras.putString("npa", "1")
        val request = if (nonPersonalized) AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        else AdRequest.Builder().build()
        AppOpenAd.load(application, BaseApplication.getInstance().adCodeModel.appopen, request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    val resumed = currentActivity
                    // If showWhenLoaded is false or no activity is resumed, the ad is cached for
                    // the next showAd call.
                    if (showWhenLoaded && resumed != null) ad.show(resumed) else appOpenAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {}
            })
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private var instance: AppOpenManager? = null

        /**
         * There is no synchronization, and the application passed in on later calls is ignored.
         */
        fun getInstance(application: Application): AppOpenManager? {
            if (instance == null) instance = AppOpenManager(application)
            return instance
        }
    }
}
