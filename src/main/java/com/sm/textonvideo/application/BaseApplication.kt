/*
 * Sets up process-wide state when the app starts: it stores itself in a static instance, prepares
 * preferences, Firebase and window sizes, writes a native ad code into preferences and registers a
 * lifecycle tracker. The tracker reports interstitial events to InterstitialCallback, which
 * adjusts counters on AdsBillingActivity. The ads-enabled flag and the instance live in the
 * companion object, so they are global to the process.
 */
package com.sm.textonvideo.application

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import app.ads.lifecycle.BackgroundCallback
import app.ads.lifecycle.BackgroundStateTracker
import app.util.setWindowDimensions
import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import com.google.firebase.database.FirebaseDatabase
import com.sm.textonvideo.activities.AdsBillingActivity
import com.sm.textonvideo.datalayers.model.AdCodeModel
import java.util.Date
import java.util.Random

class BaseApplication : MultiDexApplication() {


    companion object {
        private var adsEnabled = true
        fun setAdsEnabled(b: Boolean) {
            adsEnabled = b
        }

        fun isAdsEnabled(): Boolean {
            return adsEnabled
        }

        /**
         * Calling getInstance before onCreate has assigned this throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: BaseApplication
        fun getInstance() = instance
    }

    class InterstitialCallback : BackgroundCallback {

        override fun onInterstitialTrigger() {
            // With the counter at 0, the first trigger raises it to 1 and the next one sets
            // shouldRefreshAds and resets it, so a refresh is asked for on every second trigger.
            if (AdsBillingActivity.sessionCounter > 0) {
                AdsBillingActivity.shouldRefreshAds = true
                AdsBillingActivity.sessionCounter = 0
            } else AdsBillingActivity.sessionCounter++
        }


        override fun onInterstitialDismissed() {
        }
    }


    private fun registerAdCallbacks() {
        // One tracker receives both activity lifecycle and component callbacks.
        val backgroundStateTracker = BackgroundStateTracker(InterstitialCallback())
        registerActivityLifecycleCallbacks(backgroundStateTracker)
        registerComponentCallbacks(backgroundStateTracker)
    }

    // Seconds since epoch kept within Int range; falls back to a random value on failure.
    fun generateId(): Int {
        return try {
            // For example, 1700000000123 ms becomes 1700000000 seconds, which is below
            // Int.MAX_VALUE and stays unchanged.
            Date().time.div(1000).rem((Int.MAX_VALUE)).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // The fallback lies in 10 through 9008.
            val notificationId = Random().nextInt(8999)
            notificationId.plus(10)
        }
    }



    var adCodeModel = AdCodeModel()
    // Kept for this process only: each process loads the ad configuration that its splash waits for.
    var firstLaunchDone = false

    override fun onCreate() {
        super.onCreate()
        // Assigned first so getInstance works for any code run by the later steps.
        instance = this
        MultiDex.install(this)
        AppPref.initialize(this)
        // Firebase requires this before any other use of the database instance, or it throws.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        setWindowDimensions()
        setBaseWindowDimensions(this)
        // Overwrites any stored value on every launch.
        AppPref.getInstance().setValue("NATIVE_ADS_CODE", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
        registerAdCallbacks()
    }
}
