/*
 * Sends each ad call either to a house demo ad built from a cached server response or to a Google
 * Mobile Ads banner or interstitial. Every entry point first compares the configured ad type with
 * IntentKeys.adType(); on a match it hands off to DemoAds, otherwise it reads flags from AppPref
 * and goes on only when both the Play Store and consent flags are true. Banner calls fill an empty
 * container once. Interstitials share one top-level slot: loadInterstitial fills it,
 * displayInterstitial shows it, and the full-screen callback clears and refills it after each
 * show.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import app.logging.Logger
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.Gson
import com.sm.textonvideo.R
import com.sm.textonvideo.application.BaseApplication

/**
 * The one interstitial slot for the whole process; null means nothing is loaded. loadInterstitial
 * skips loading while it is set, and onAdShowedFullScreenContent clears it so the next load can
 * run.
 */
private var interstitialAd: InterstitialAd? = null

/**
 * A named entry point over the extension functions below; each method passes its arguments through
 * unchanged.
 */
object AdManager {
    fun showBanner(activity: Activity, adView: ViewGroup?) = activity.displayBanner(adView)
    fun showRectangleBanner(context: Context, adView: ViewGroup?, viewContext: Context?) =
        context.displayRectangleBanner(adView, viewContext)
    fun loadInterstitial(context: Context) = context.loadInterstitial()
    fun showInterstitial(activity: Activity) = activity.displayInterstitial()
}


/**
 * Fills adView with an anchored adaptive banner or a demo banner. The checks run in order: demo ad
 * type, then an already filled container, then the status flag, then the Play Store and consent
 * flags.
 */
fun Context.displayBanner(adView: ViewGroup?) {
    // The comparison ignores case. On a match, DemoAds draws the banner and no preference flag is
    // read.
    if (BaseApplication.getInstance().adCodeModel.adtype.equals(IntentKeys.adType(), true)) {

        DemoAds.showBanner(adView, this)

        return
    }

    val isStatusChanged =
        AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)

    // A container that already has children counts as filled, so calling this again on every
    // screen refresh does not stack banners, demo or real.
    if (adView == null || adView.childCount != 0) return

    // The demo banner path skips the Play Store and consent checks.
    if (isStatusChanged) {

        // Inflating against adView lets the layout's own params resolve for that parent, while
        // attachToRoot false leaves the addView on the next line to attach it.
        val view =
            LayoutInflater.from(this).inflate(R.layout.layout_demo_banner, adView, false)
        adView.addView(view)

        bindDemoBanner(this, view)
        adView.visibility = View.VISIBLE

        return
    }



    val preferences = AppPref.getInstance().sharedPreferences
    val isFromPlayStore = preferences.getBoolean("IS_FROM_PLAY_STORE", false)
    // Both flags default to false, so on an install where neither is stored no real ad request is
    // made.
    if (!isFromPlayStore) return

    val isConsentPage = preferences.getBoolean("ADS_CONSENT_SET_KEY", false)
    if (!isConsentPage) return

    val adsView = AdView(this)
    val extras = Bundle()
    // The AdMob "npa" extra set to "1" asks for non-personalized ads; it is attached only when
    // SHOW_NON_PERSONALIZE_ADS_KEY is true.
    extras.putString("npa", "1")

    adsView.setAdSize(getAdaptiveBannerSize(this))
    adsView.adUnitId = BaseApplication.getInstance().adCodeModel.banner

    adView.removeAllViews()
    adView.addView(adsView)
    // The container is shown before the ad loads, so it takes layout space while the request is
    // pending; onAdLoaded sets it visible again.
    adView.visibility = View.VISIBLE
    val showNonPersonalizeAds =
        preferences.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false)
    val request = if (showNonPersonalizeAds) {
        AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            .also { Logger.log("Non personalize","Non personalize") }
    } else {
        AdRequest.Builder().build()
    }

    adsView.loadAd(request)

    //Visible ads if its loaded
    adsView.adListener = object : AdListener() {
        override fun onAdLoaded() {
            adView.visibility = View.VISIBLE
            super.onAdLoaded()
        }
    }


}

/**
 * Shows whatever interstitial the shared slot holds; when nothing has loaded yet the call does
 * nothing. It never starts a load itself, because the refill comes from the callback set in
 * registerCallBackForInterstitialAd.
 */
fun Activity.displayInterstitial() {
    if (BaseApplication.getInstance().adCodeModel.adtype.equals(IntentKeys.adType(), true)) {
        DemoAds.showInterstitial(this)
        return
    }
    val preferences = AppPref.getInstance().sharedPreferences
    val isFromPlayStore = preferences.getBoolean("IS_FROM_PLAY_STORE", false)
    if (!isFromPlayStore) return

    val isConsentPage = preferences.getBoolean("ADS_CONSENT_SET_KEY", false)
    if (!isConsentPage) return

    interstitialAd?.show(this)
}

/**
 * Follows the displayBanner flow with a fixed MEDIUM_RECTANGLE size and the rectbanner unit. The
 * real AdView and the status-flag demo layout use viewContext, while the demo-type branch and
 * bindDemoBanner use the receiver. Visibility is not touched before the load completes.
 */
fun Context.displayRectangleBanner(adView: ViewGroup?, viewContext: Context?) {
    if (BaseApplication.getInstance().adCodeModel.adtype.equals(IntentKeys.adType(), true)) {
        DemoAds.showBanner(adView, this)
        return
    }

    val isStatusChanged =
        AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)

    if (adView == null || adView.childCount != 0) return

    if (isStatusChanged) {

        val view =
            LayoutInflater.from(viewContext).inflate(R.layout.layout_demo_banner, adView, false)
        adView.addView(view)

        bindDemoBanner(this, view)
        adView.visibility = View.VISIBLE

        return
    }

    val preferences = AppPref.getInstance().sharedPreferences
    val isFromPlayStore = preferences.getBoolean("IS_FROM_PLAY_STORE", false)
    if (!isFromPlayStore) return

    val isConsentPage = preferences.getBoolean("ADS_CONSENT_SET_KEY", false)
    if (!isConsentPage) return

    val adsView = AdView(viewContext)
    val extras = Bundle()
    extras.putString("npa", "1")
    adsView.setAdSize(AdSize.MEDIUM_RECTANGLE)
    adsView.adUnitId = BaseApplication.getInstance().adCodeModel.rectbanner
    adView.removeAllViews()
    adView.addView(adsView)
    val showNonPersonalizeAds =
        preferences.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false)
    val request = if (showNonPersonalizeAds) {
        AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            .also { Logger.log("Non personalize","Non personalize") }
    } else {
        AdRequest.Builder().build()
    }

    adsView.loadAd(request)

    //Visible ads if its loaded
    adsView.adListener = object : AdListener() {
        override fun onAdLoaded() {
            val preferences = AppPref.getInstance().sharedPreferences
            val isConsentPage = preferences.getBoolean("ADS_CONSENT_SET_KEY", false)
            // Re-reads the consent flag when the ad arrives, so consent cleared while the request
            // was in flight leaves the container's visibility as it was.
            if (isConsentPage) {
                adView.visibility = View.VISIBLE
            }
            super.onAdLoaded()
        }
    }
}

/**
 * Turns the display width from pixels into dp for the adaptive size API: 1080 px at density 2.75
 * gives 392.7, truncated to 392 dp. It uses the full display width, not the width of the
 * container.
 */
private fun getAdaptiveBannerSize(context: Context): AdSize {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val widthPixels = outMetrics.widthPixels.toFloat()
    val density = outMetrics.density

    val adWidth = (widthPixels / density).toInt()

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
}

/**
 * Loads one interstitial into the shared slot. It returns early while an ad is already held, so
 * repeated calls from several screens do not replace an ad that is waiting to be shown.
 */
fun Context.loadInterstitial() {
    if (BaseApplication.getInstance().adCodeModel.adtype.equals(IntentKeys.adType(), true)) {
        DemoAds.loadInterstitial(this)
        return
    }
    val preferences = AppPref.getInstance().sharedPreferences
    val isFromPlayStore = preferences.getBoolean("IS_FROM_PLAY_STORE", false)
    if (!isFromPlayStore) return

    val isConsentPage = preferences.getBoolean("ADS_CONSENT_SET_KEY", false)
    if (!isConsentPage) return

    if (interstitialAd != null) return
    val extras = Bundle()
    extras.putString("npa", "1")
    val showNonPersonalizeAds =
        preferences.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false)
    val request = if (showNonPersonalizeAds) {
        AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            .also { Logger.log("Non personalize","Non personalize") }
    } else {
        AdRequest.Builder().build()
    }



    InterstitialAd.load(
        this,
        BaseApplication.getInstance().adCodeModel.interstitial,
        request,
        object : InterstitialAdLoadCallback() {

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The qualified name is needed because the parameter shadows the top-level slot.
                // Registering the full-screen callback right after storing the ad is what drives
                // the show-then-reload cycle.
                app.util.interstitialAd = interstitialAd
                this@loadInterstitial.registerCallBackForInterstitialAd()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // No parameter of this name is in scope here, so the plain name assigns the
                // top-level slot.
                interstitialAd = null
            }
        })
}


/**
 * Opens url with an ACTION_VIEW intent. A null or empty url is ignored, and any exception from
 * startActivity, such as no app handling the URI, is caught and dropped.
 */
private fun startViewIntent(context: Context, url: String?) {
    if (!TextUtils.isEmpty(url)) {
        try {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            context.startActivity(i)
        } catch (e: Exception) {
        }
    }
}

/**
 * Attaches to whatever ad the slot holds at the time of the call and does nothing when it is
 * empty. Once the ad is shown, the slot is cleared and a new load starts with this Context. A
 * failure to show, or a dismissal, leaves the slot as it is.
 */
fun Context.registerCallBackForInterstitialAd() {
    interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {

        }

        override fun onAdShowedFullScreenContent() {
            interstitialAd = null
            this@registerCallBackForInterstitialAd.loadInterstitial()
        }

        override fun onAdDismissedFullScreenContent() {

        }


    }
}

/**
 * Demo ads: the promotion from the ad server's cached data, as a banner or a full-screen dialog.
 */
object DemoAds {
    /**
     * Uses the same guards as the real banner path and also needs a non-empty cached data file;
     * with an empty cache nothing is added.
     */
    fun showBanner(adView: ViewGroup?, context: Context) {
        if (adView == null || adView.childCount != 0 || context.readFromDataFile().isEmpty()) return
        val view = LayoutInflater.from(context).inflate(R.layout.layout_demo_banner, adView, false)
        adView.addView(view)
        bindDemoBanner(context, view)
        adView.visibility = View.VISIBLE
    }

    // The demo ad is read from the cached file when shown, so there is nothing to load ahead.
    fun loadInterstitial(context: Context) {}

    fun showInterstitial(activity: Activity) {
        if (activity.readFromDataFile().isEmpty()) return
        // The banner layout becomes the content of a full-screen dialog with no title bar; it is
        // inflated with a null parent because the dialog has no root to attach to yet.
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_demo_banner, null)
        dialog.setContentView(view)
        bindDemoBanner(activity, view)
        dialog.show()
    }
}

/**
 * Parses the cached JSON into AdDataResponse on each call and fills the logo, description, name,
 * button label and click target from changeStatus. When changeStatus is null the description and
 * button text are set to null.
 */
private fun bindDemoBanner(context: Context, view: View) {
    val rlMain = view.findViewById<RelativeLayout>(R.id.rlMain)
    val ivLogo = view.findViewById<ImageView>(R.id.ivLogo)
    val tvDescription = view.findViewById<AppCompatTextView>(R.id.tvDescription)
    val tvName = view.findViewById<AppCompatTextView>(R.id.tvName)
    val tvNavigate = view.findViewById<AppCompatTextView>(R.id.tvNavigate)

    val data: AdDataResponse = Gson().fromJson(context.readFromDataFile(), AdDataResponse::class.java)
    val changeStatus = data.changeStatus

    try {
        Glide.with(context)
            .load(changeStatus?.appLogo)
            .into(ivLogo)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    tvDescription.text = changeStatus?.description
    if (changeStatus?.buttonText != null) {
        // "Name##Open" splits into ["Name", "Open"], which fill tvName and tvNavigate. "Open"
        // gives one part, so the whole string goes on the button and tvName keeps its layout text.
        // Trailing empty parts are dropped, so "Name##" becomes ["Name"] and shows as "Name##" on
        // the button. "a##b##c" gives three parts and is also shown whole.
        val split = changeStatus.buttonText!!.split("##".toRegex()).dropLastWhile { it.isEmpty() }

        if (split.size == 2) {
            tvName.text = split[0]
            tvNavigate.text = split[1]
        } else {
            tvNavigate.text = changeStatus.buttonText
        }
    } else {
        tvNavigate.text = null
    }

    // A tap anywhere on the root opens playStoreUrl; it does nothing when changeStatus or the url
    // is null.
    rlMain.setOnClickListener {
        changeStatus?.playStoreUrl?.let { it1 ->
            startViewIntent(
                context,
                it1
            )
        }
    }
}
