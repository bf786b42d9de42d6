/*
 * Runs the launch screen: it loads one interstitial ad, waits for it, checks runtime permissions,
 * then opens the next screen and shows the ad over it. onCreate, or the consent callback
 * onComplete, calls init. init restores the stored ad configuration, starts either the Ad Manager
 * or the standard ad load, and starts a countdown. The first of ad loaded, ad failed or countdown
 * finished calls checkPermissionAndProceed. That leads to openNextScreen, either at once or
 * through the permission dialog and result handlers. The splashFinished flag is shared by all
 * these steps: until navigation sets it, onStop and onBackPressed kill the process.
 */
package com.sm.textonvideo.activities

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.callbacks.CompletionCallback
import app.util.IntentKeys
import app.util.PermissionDialog
import app.util.isConnectingToInternet
import app.util.openSettingScreen
import app.util.verifyInstallerId
import app.logging.Logger
import com.common.module.storage.AppPref
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.Gson
import com.sm.textonvideo.R
import com.sm.textonvideo.application.BaseApplication
import com.sm.textonvideo.datalayers.model.AdCodeModel

class SplashActivity : AdsBillingActivity(), CompletionCallback {
    /**
     * Set by the standard load callback and shown by openNextScreen; it stays null when loading
     * was skipped or failed.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Stays false until navigation completes or the user is sent to the settings screen, so
     * leaving the app while it is false exits the process.
     */
    private var splashFinished = false
    /**
     * Fallback trigger for navigation when no ad callback arrives; stopCountdown cancels it and
     * sets it to null once a load callback fires.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Countdown length in milliseconds, filled in by computeSplashDelay just before the timer is
     * built.
     */
    private var splashDelay = 0
    /**
     * The timer, the ad callbacks, the dialog and the permission results can all reach
     * openNextScreen, and this flag makes only the first one navigate.
     */
    private var navigationStarted = false
    private var adManagerInterstitialAd: AdManagerInterstitialAd? = null
    /**
     * Once set, checkPermissionAndProceed does nothing more, so navigation then depends on the
     * permission result handlers or the dialog buttons.
     */
    private var permissionRequested : Boolean = false

    override fun getLayoutResId(): Int? = R.layout.activity_splash

    override fun getCompleteListener(): CompletionCallback {
        return this
    }

    /**
     * When online, init is deferred until consent is stored; it runs here only if consent is saved
     * and the ad configuration names an ad type.
     */
    override fun onComplete() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            if (BaseApplication.getInstance().adCodeModel.adtype.isNotEmpty()) {
                init()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Billing starts when ads were removed or a purchase is still pending.
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            initBilling()
        } else {
            if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
                initBilling()
            }
        }

        // Stored so that the ad loaders, computeSplashDelay and openNextScreen can read the
        // install source from preferences.
        val isFromPlayStore : Boolean = verifyInstallerId()
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", isFromPlayStore)

        // Online, init waits for consent unless consent is already stored or ads were removed;
        // offline, it runs at once with the short delay.
        if (isConnectingToInternet())
        {
            if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY",false) || AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY",false)){
                init()
            }
        }else{
            init()
        }

        // The ad application ID is read from the manifest metadata only for logging.
        val ai: ApplicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val value = ai.metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
        Logger.log("Testing App Id", value.toString())
    }

    override fun onBackPressed() {
        // Backing out before navigation finishes ends the process instead of leaving a
        // half-started launch.
        if (!splashFinished) exitApp()
        super.onBackPressed()
    }
    

    private fun init() {
        // Without the version view in the layout, init stops here, and no ad load or countdown
        // starts.
        val tvAppVersion = findViewById<AppCompatTextView>(R.id.tvAppVersion) ?: return
        val adCodeData: String = AppPref.getInstance().sharedPreferences.getString("AD_CODE_DATA","")!!
        // A non-empty stored JSON replaces the application's ad configuration; an empty value
        // keeps the current one.
        if (adCodeData.isNotEmpty()){
            try {
                BaseApplication.getInstance().adCodeModel = Gson().fromJson(
                    AppPref.getInstance().sharedPreferences.getString(
                        "AD_CODE_DATA", ""
                    )!!, AdCodeModel::class.java
                )
            }catch (ex:Exception){
                // An unreadable stored ad configuration leaves the current one in place
            }
        }
        showAppVersion()

        // Picks the loader by the configured ad type, ignoring case; openNextScreen repeats the
        // same test to choose which ad to show.
        if (BaseApplication.getInstance().adCodeModel.adtype.equals(IntentKeys.getAdManagerType(), ignoreCase = true)) {
            // Ad Manager ad type: load the Ad Manager interstitial ad
             loadAdManagerInterstitialAd()
        } else {
            Logger.log("Testing", "firebaseCall")
             loadInterstitialAd()
        }
        computeSplashDelay()
        // For a Play Store install that is online with ads not removed, this is a 15000 ms timer
        // ticking each second; only onFinish acts.
        countDownTimer = SplashTimer(splashDelay.toLong(), 1000, this)
        countDownTimer!!.start()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This handles the return from the settings screen that the dialog opened with this
        // request code: navigate if all permissions are now held, otherwise ask again.
        if (requestCode == getPermissionRequestCode()) {
            if (PermissionDialog.hasPermissions(this, getPermissions())) {
                proceedToNextScreen()
            } else {
                showPermissionDialog(
                    requestCode,
                    getString(R.string.contact_permission_msg),
                    getString(R.string.allow_read_phone_state_permission_text_2)
                )
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == getPermissionRequestCode()) {
            val list: MutableList<String?> = ArrayList()
            // Collects the granted permissions; navigation needs every result granted.
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    list.add(permissions[i])
                }
            }
            // If both of two results are granted, sizes match at 2 and navigation proceeds; with
            // only one, sizes are 1 and 2 and the dialog shows. An empty result array matches in
            // size but does nothing.
            if (list.size == grantResults.size) {
                if (grantResults.isNotEmpty()) proceedToNextScreen()
            } else {
                showPermissionDialog(
                    requestCode,
                    getString(R.string.contact_permission_msg),
                    getString(R.string.allow_read_phone_state_permission_text_2)
                )
            }
        }
    }

    private fun proceedToNextScreen() {
        openNextScreen()
    }

    override fun onStop() {
        // onStop runs after navigation only once splashFinished is set, so only an early exit from
        // the screen kills the process.
        if (!splashFinished) exitApp()
        super.onStop()
    }

    private fun openNextScreen() {
        if (navigationStarted) return
        navigationStarted = true
        // Offline with the stored status flag set, the demo screen opens; otherwise the main
        // screen does.
        if (!isConnectingToInternet() && AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
            val intent = Intent(this,DemoActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            launchActivity(Intent(this, MainActivity::class.java))
        }
        val isFromPlayStore: Boolean = AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
        // The ad is shown over the newly launched screen only for Play Store installs; a null ad
        // shows nothing.
        if (isFromPlayStore) {
            if (BaseApplication.getInstance().adCodeModel.adtype.equals(IntentKeys.getAdManagerType(), ignoreCase = true)
            ) {
                adManagerInterstitialAd?.show(this)
            } else {
                interstitialAd?.show(this)
            }
        }
        // Set before finishing so that the onStop that follows does not exit the process.
        splashFinished = true
        finish()
    }

    private fun showAppVersion() {
        val tvAppVersion = findViewById<TextView>(R.id.tvAppVersion)
        tvAppVersion?.text = "${getString(R.string.version)}1.0.1"
    }

    private fun showPermissionDialog(requestCode: Int, title: String, message: String) {
        // Any open dialog is dismissed first so that repeated denials never stack two dialogs.
        PermissionDialog.dismissDialog()
        PermissionDialog.showPermissionDialog(
            this,
            title,
            message,
            allowListener = {
                if (!PermissionDialog.shouldShowPermissionRationale(this, getPermissions())) {
                    openSettingScreen(requestCode)
                    splashFinished = true
                } else PermissionDialog.requestPermissions(this, getPermissions(), requestCode)
            },
            skipListener = {
                    proceedToNextScreen()
            }
        )
    }

    private fun exitApp() {
        // Moves the task back, finishes and then ends the process outright.
        moveTaskToBack(true)
        finish()
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }

    private fun loadInterstitialAd() {
        // Without a Play Store install or stored consent, nothing loads and only the countdown
        // leads to navigation.
        if (!AppPref.getInstance().sharedPreferences.getBoolean(
                "IS_FROM_PLAY_STORE", false
            )
        ) return

        if (!AppPref.getInstance().sharedPreferences.getBoolean(
                "ADS_CONSENT_SET_KEY",
                false
            )
        ) return

        val extras = Bundle()
        // The npa extra is attached only when the user chose non-personalised ads.
        extras.putString("npa", "1")
        val adRequest = if (
            AppPref.getInstance().sharedPreferences.getBoolean(
                "SHOW_NON_PERSONALIZE_ADS_KEY", false
            )
        ) AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        else AdRequest.Builder().build()
        Logger.log("Testing", "firebaseCall Interstitial")
        InterstitialAd.load(
            this, BaseApplication.getInstance().adCodeModel.interstitial, adRequest,
            object : InterstitialAdLoadCallback() {
                // A loaded ad cancels the timer and proceeds at once, so the countdown cannot
                // trigger a second navigation.
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    setInterstitialAd(interstitialAd)
                    stopCountdown()
                    checkPermissionAndProceed()
                }

                // On failure the timer is cancelled and navigation waits a fixed 3 seconds.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    setInterstitialAd(null)
                    stopCountdown()
                    Handler().postDelayed({
                        stopCountdown()
                        checkPermissionAndProceed()
                    }, 3000)
                }
            }

        )
    }

    /**
     * Follows loadInterstitialAd with Ad Manager types and the same gates, extras and callback
     * order.
     */
    private fun loadAdManagerInterstitialAd() {

        if (!AppPref.getInstance().sharedPreferences.getBoolean(
                "IS_FROM_PLAY_STORE", false
            )
        ) return

        if (!AppPref.getInstance().sharedPreferences.getBoolean(
                "ADS_CONSENT_SET_KEY",
                false
            )
        ) return

        val extras = Bundle()
        extras.putString("npa", "1")

        val adRequest = if (AppPref.getInstance().sharedPreferences.getBoolean(
                "SHOW_NON_PERSONALIZE_ADS_KEY", false)) {
            // The builder returns a base request type here, so the cast is needed for the Ad
            // Manager load call.
            AdManagerAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build() as AdManagerAdRequest
        } else {
            AdManagerAdRequest.Builder().build()
        }

        AdManagerInterstitialAd.load(
            this, BaseApplication.getInstance().adCodeModel.interstitial, adRequest,
            object : AdManagerInterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    setAdManagerInterstitial(interstitialAd)
                    stopCountdown()
                    checkPermissionAndProceed()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    setAdManagerInterstitial(null)
                    stopCountdown()
                    Handler().postDelayed({
                        stopCountdown()
                        checkPermissionAndProceed()
                    }, 3000)
                }
            }

        )
    }

    private fun setInterstitialAd(interstitialAd: InterstitialAd?) {
        this.interstitialAd = interstitialAd
    }

    private fun setAdManagerInterstitial(interstitialAdManager: AdManagerInterstitialAd?) {
        this.adManagerInterstitialAd = interstitialAdManager
    }

    /**
     * The delay is 3000 ms if ads were removed, the device is offline or the install is not from
     * the Play Store; it is 15000 ms only when all three are false.
     */
    private fun computeSplashDelay() {
        splashDelay =
            if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false))
                3000
            else
                15000
        if (!isConnectingToInternet()){
            splashDelay = 3000
        }
        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) splashDelay = 3000
    }

    /**
     * Nulling the timer makes repeated calls, such as the one inside the delayed failure handler,
     * do nothing.
     */
    private fun stopCountdown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * Called by the timer and the load callbacks: it navigates if no permissions are needed or all
     * are held, otherwise it asks once.
     */
    private fun checkPermissionAndProceed() {
        if (!permissionRequested) {
            if (getPermissions().isNotEmpty()) {
                if (PermissionDialog.hasPermissions(this, getPermissions())) {
                    openNextScreen()
                } else {
                    permissionRequested = true
                    PermissionDialog.dismissDialog()
                    askPermissions()
                }

            } else openNextScreen()
        }
    }

    companion object {
        /**
         * Holds a reference to the activity and calls back into it when the time runs out; onTick
         * does nothing.
         */
        private class SplashTimer(
            millisInFuture: Long,
            countDownInterval: Long,
            private val activity: SplashActivity
        ) : CountDownTimer(millisInFuture, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                activity.checkPermissionAndProceed()

            }
        }


    }

}
