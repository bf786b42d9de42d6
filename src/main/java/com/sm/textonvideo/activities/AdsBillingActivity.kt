/*
 * A base activity that runs ad setup, ad consent and the ad-free purchase for every screen that
 * extends it. Each onStart and onStop updates a shared list of visible class names and schedules a
 * one-second check that turns the application's ads flag on or off. A connectivity broadcast
 * starts two chains: anonymous sign-in, which loads the ad config from the realtime database with
 * a five-second fallback, and a billing connection that restores purchases and then asks the
 * consent SDK for the user's status. Consent and purchase outcomes are kept as flags in AppPref,
 * such as ADS_CONSENT_SET_KEY, SHOW_NON_PERSONALIZE_ADS_KEY and REMOVE_ADS_KEY. Each chain ends by
 * calling the subclass's completion callback.
 */
package com.sm.textonvideo.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import app.callbacks.CompletionCallback
import app.callbacks.ConsentListener
import app.callbacks.ConsentLoadedListener
import app.common.base.utils.ads.AppOpenManager
import app.util.AdManager
import app.util.IntentKeys
import app.util.deleteDataFile
import app.util.isConnectingToInternet
import app.util.showAdMobConsentDialog
import app.util.writeToDataFile
import app.logging.Logger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.common.module.model.AdDataResponse
import com.common.module.model.Consent
import com.common.module.model.ConsentResponse
import com.common.module.storage.AppPref
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sm.textonvideo.R
import com.sm.textonvideo.application.BaseApplication
import com.sm.textonvideo.datalayers.model.AdCodeModel
import com.sm.textonvideo.datalayers.retrofit.ApiInterface
import com.sm.textonvideo.datalayers.retrofit.RetrofitProvider
import com.sm.textonvideo.datalayers.serverad.OnAdLoaded
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Subclasses supply the layout and the completion callback. Many steps below call that callback
 * when they end, whether they succeeded or fell back, so it must tolerate being called more than
 * once.
 */
abstract class AdsBillingActivity : AppCompatActivity(), PurchasesUpdatedListener, ConsentListener {
    /**
     * askPermissions passes this array and the 1210 code to ActivityCompat.requestPermissions, so
     * the results come back to onRequestPermissionsResult with request code 1210.
     */
    fun getPermissions(): Array<String> = emptyArray()
    fun getPermissionRequestCode() = 1210
    /**
     * True only while the call started by requestPrivacyConsent is in flight. It is cleared on
     * both response and failure.
     */
    var privacyFlowActive = false

    /**
     * Holds the one shared ActivityCheckTask. Because of that, removeCallbacks on the shared
     * handler cancels a check that any screen posted, not just this one.
     */
    private var activityCheckTask: Runnable = ActivityCheckTask.instance
    private val firebaseDatabase = FirebaseDatabase.getInstance()
    /**
     * Kept together with adConfigListener so that onDestroy can detach the database listener
     * attached in loadAdConfig.
     */
    private var adConfigRef: DatabaseReference? = null
    private var adConfigListener: ValueEventListener? = null
    /**
     * Assigned only in signInAnonymously, so it must not be read before that method has run.
     */
    private lateinit var firebaseAuth: FirebaseAuth


    companion object {
        /**
         * Holds the class names of screens that are started and not yet stopped, shared by all
         * subclasses. Two started instances of one class add two entries, and each stop removes
         * only one of them.
         */
        val visibleActivities = ArrayList<String>()
        /**
         * Returns the live list itself behind a read-only type, so later changes show through it.
         */
        fun getActivityStack(): List<String> = visibleActivities
        /**
         * The no-argument Handler binds to the looper of the thread that first touches the
         * companion, and the check task runs on that thread.
         */
        private val handler = Handler()
        /**
         * When this is true, the next onResume of any subclass clears it and asks the app-open
         * manager to show an ad.
         */
        var shouldRefreshAds = false
        var sessionCounter = 1
    }

    /**
     * Removing the entry and then re-posting the check coalesces fast changes into one run.
     * Example: moving from screen A to B changes the list from [A] to [A, B] to [B]. The single
     * check then runs 1000 ms after A stops, sees one entry and turns the ads flag off.
     */
    private fun unregisterActivity() {
        visibleActivities.remove(javaClass.name)
        handler.removeCallbacks(activityCheckTask)
        handler.postDelayed(activityCheckTask, 1000)
    }

    /**
     * Uses the same coalescing as unregisterActivity. Each start pushes the pending check back to
     * one second after the latest change.
     */
    private fun registerActivity() {
        visibleActivities.add(javaClass.name)
        handler.removeCallbacks(activityCheckTask)
        handler.postDelayed(activityCheckTask, 1000)
    }

    protected abstract fun getLayoutResId(): Int?
    protected abstract fun getCompleteListener(): CompletionCallback?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null layout id leaves the content view unset, so the subclass must call setContentView
        // itself.
        if (getLayoutResId() == null) {
            return
        }

        getLayoutResId()?.let {
            setContentView(it)
        }


    }

    override fun onStart() {
        super.onStart()
        // This must stay paired with unregisterReceiver in onStop. Unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerConnectivityReceiver()
        registerActivity()
    }

    override fun onResume() {
        super.onResume()
        if (shouldRefreshAds) {
            // The flag is cleared before the ad is requested, so one request yields at most one
            // app-open ad across later resumes.
            shouldRefreshAds = false
            if (BaseApplication.getInstance().adCodeModel.adtype.equals(IntentKeys.appOpenAdType(), ignoreCase = true)) {
                val appOpenManager: AppOpenManager? = AppOpenManager.getInstance(BaseApplication.getInstance())

                if (appOpenManager != null) {
                    // The arguments are the IS_FROM_PLAY_STORE flag, a fixed true, then the
                    // consent-set and non-personalized flags. Each flag reads false when its key
                    // was never written.
                    appOpenManager.showAd(
                        AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false),
                        true, AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false),
                        AppPref.getInstance().sharedPreferences.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false)
                    )

                }
            } else {
                val appOpenManager: AppOpenManager? = AppOpenManager.getInstance(
                    BaseApplication.getInstance()
                )

                if (appOpenManager != null) {
                    appOpenManager.showAd(
                        AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false),
                        true, AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false),
                        AppPref.getInstance().sharedPreferences.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false)
                    )

                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // This reverses onStart. The receiver is removed first, then this screen's entry, and the
        // ads check is rescheduled.
        unregisterReceiver(connectivityReceiver)
        unregisterActivity()
    }

    override fun onDestroy() {
        super.onDestroy()

        // This clears the shared refresh flag for every screen, not only this one, and detaches
        // the database listener so later config changes no longer reach this destroyed screen.
        shouldRefreshAds = false
        adConfigListener?.let { adConfigRef?.removeEventListener(it) }
    }

    /**
     * Stops handleConsentStatus from starting a second fetch for UNKNOWN status. It is set when a
     * fetch starts and cleared on fetch failure or when the dialog is dismissed.
     */
    var consentRequested = false

    /**
     * Asks the consent service using the app name and account name. A body leads to
     * showConsentForm. A failure resets consentRequested and calls the given callback, so the
     * caller's flow continues without a dialog.
     */
    fun fetchConsent(
        onCompletionCallback: CompletionCallback?
    ) {
        consentRequested = true
        val queries = HashMap<String, Any>()
        queries["appName"] = getString(R.string.app_name)
        queries["accountName"] = "SampleDevs"
        val call: Call<Consent> =
            RetrofitProvider.createConsentService(ApiInterface::class.java).getConsent(queries)
        call.enqueue(object : Callback<Consent> {
            override fun onResponse(
                call: Call<Consent>,
                response: Response<Consent>
            ) {
                // Runs before the null check, so an error response hands null to saveConsent.
                IntentKeys.saveConsent(response.body())
                // An error status has no body: it ends the flow as a failed request does.
                val consentData = response.body() ?: return onFailure(call, HttpException(response))
                showConsentForm(false, onCompletionCallback, consentData)
            }

            override fun onFailure(call: Call<Consent>, t: Throwable) {
                consentRequested = false
                onCompletionCallback?.onComplete()
            }
        })
    }

    /**
     * Started by loadAdConfig, and cancelled and nulled by cancelTimer once the database answers.
     */
    private var timeoutTimer: CountDownTimer? = null

    /**
     * The consent SDK is asked only when IS_FROM_PLAY_STORE is true. Otherwise the user is treated
     * as outside the EEA without any request.
     */
    private fun requestConsentInfo() {
        val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
        if (isFromPlayStore) {
            val array = arrayOf("YOUR_PUBLISHER_ID")
            val consentInformation = ConsentInformation.getInstance(this)
            consentInformation.requestConsentInfoUpdate(
                array,
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        val consentInformation = ConsentInformation.getInstance(baseContext)
                        // An EEA location, or one the SDK cannot determine, goes through the
                        // status handling. Any other location is recorded as non-EEA, which also
                        // marks consent as set.
                        val inEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown
                        if (inEeaOrUnknown) {
                            handleConsentStatus(consentStatus)
                        } else {
                            markNonEeaUser()
                        }
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        // On failure no consent flags are written; only the completion callback
                        // fires.
                        if (getCompleteListener() != null) {
                            getCompleteListener()!!.onComplete()
                        }
                    }
                })
        } else {
            markNonEeaUser()
        }
    }

    fun showConsentForm(
        skipAgeCheck: Boolean, onCompletionCallback: CompletionCallback?,
        consentData: Consent
    ) {
        // This activity is passed as the dialog's listener. The ConsentListener methods below
        // receive the user's choice.
        showAdMobConsentDialog(skipAgeCheck, onCompletionCallback, consentData, this)
    }

    /**
     * Handles the personalized choice. The flags are written before complete.onComplete, so the
     * callback reads the new values. The choice is also posted to the server as "button1".
     */
    override fun setOnCompleteListener(complete: CompletionCallback) {
        val consentInformation = ConsentInformation.getInstance(baseContext)
        consentInformation.consentStatus = ConsentStatus.PERSONALIZED
        AppPref.getInstance().setValue("SHOW_NON_PERSONALIZE_ADS_KEY", false)
        postConsentSelection("button1")
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        complete.onComplete()
    }

    /**
     * Handles the non-personalized choice, the mirror of the method above. It posts "button2",
     * sets the SDK status, and sets both the consent-set and non-personalized flags before
     * completing.
     */
    override fun setOnCloseListener(complete: CompletionCallback) {
        postConsentSelection("button2")
        val consentInformation = ConsentInformation.getInstance(baseContext)
        consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        AppPref.getInstance().setValue("SHOW_NON_PERSONALIZE_ADS_KEY", true)
        complete.onComplete()
    }

    override fun onConsentShown() {

        // Showing the consent dialog also starts the ad-free SKU query. When the SKU is found,
        // that query goes on to launch the purchase flow.
        queryAdFreeSku()

    }
    override fun onConsentDismissed() {
        // Clears consentRequested, so a later UNKNOWN status can fetch and show the dialog again.
        consentRequested = false
    }

    override fun onConsentResult(consent: Consent) {
        // Opens urlPp from the consent's account with ACTION_VIEW. Each step of the chain is
        // null-safe until Uri.parse.
        val data = consent.data
        val account = data?.account
        val urlPp = account?.urlPp
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlPp))
        startActivity(intent)
    }

    /**
     * Sends the same query as fetchConsent but shows no dialog. It saves the body and notifies the
     * listener. On failure only the flag is cleared and the listener is never called.
     */
    fun requestPrivacyConsent(privacy: ConsentLoadedListener) {
        val queries = HashMap<String, Any>()
        queries["appName"] = getString(R.string.app_name)
        queries["accountName"] = "SampleDevs"
        val call: Call<Consent> =
            RetrofitProvider.createConsentService(ApiInterface::class.java).getConsent(queries)
        privacyFlowActive = true
        call.enqueue(object : Callback<Consent> {
            override fun onResponse(
                call: Call<Consent>,
                response: Response<Consent>
            ) {
                IntentKeys.saveConsent(response.body())
                privacy.onConsentLoaded()
                privacyFlowActive = false
            }

            override fun onFailure(call: Call<Consent>, t: Throwable) {
                privacyFlowActive = false
            }
        })
    }

    /**
     * Does nothing when offline, and the listener is then not called. The listener gets true only
     * when the body is present, isError is false and the first data entry has ads. In that case
     * the whole response is stored as JSON.
     */
    fun fetchServerAds(listener: OnAdLoaded?) {
        if (isConnectingToInternet()) {
            val call: Call<AdDataResponse> =
                RetrofitProvider.createAdService(ApiInterface::class.java).getServerAdsUsingAppKey("YOUR_APP_KEY")

            call.enqueue(object : Callback<AdDataResponse> {
                override fun onResponse(call: Call<AdDataResponse>, response: Response<AdDataResponse>) {
                    val serverAdsResponse = response.body()

                    if (serverAdsResponse != null) {
                        try {
                            val data = serverAdsResponse.data
                            if (data != null) {
                                if (!serverAdsResponse.isError) {
                                    // An empty data list makes this index throw. The catch below
                                    // only prints the trace, so the listener hears nothing in that
                                    // case.
                                    val pos = data[0]
                                    val result = pos.adsOfThisCategory
                                    // Written before the ads check, so it is saved even when the
                                    // listener then gets false.
                                    AppPref.getInstance().setValue("isStatusChanged",serverAdsResponse.changeStatus!=null)
                                    if (result == null) {
                                        if (listener != null) {
                                            listener.adLoad(false)
                                        }
                                    } else {
                                        // The old file is deleted before writing, so it only ever
                                        // holds the latest full response.
                                        baseContext.deleteDataFile()
                                        val responseString = GsonBuilder().create().toJson(serverAdsResponse)
                                        baseContext.writeToDataFile(responseString)
                                        if (listener != null) {
                                            listener.adLoad(true)
                                        }
                                    }
                                } else if (listener != null) {
                                    listener.adLoad(false)
                                }
                            } else if (listener != null) {
                                listener.adLoad(false)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else if (listener != null) {
                        listener.adLoad(false)
                    }
                }

                override fun onFailure(call: Call<AdDataResponse>, t: Throwable) {
                    if (listener != null) {
                        listener.adLoad(false)
                    }
                    // The "" + prefix turns a null message into the text "null" instead of
                    // failing.
                    Logger.log("error", "" + t.message)
                }
            })
        }
    }

    /**
     * Deletes the token only once REMOVE_ADS_KEY is true. The purchase paths call this right after
     * setting that key.
     */
    private fun deleteMessagingToken() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            FirebaseMessaging.getInstance().deleteToken()
        }
    }

    /**
     * Runs on every connectivity or Wi-Fi state broadcast while a screen is started.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val removeAds = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            // The first-launch flag is set before signing in, so later broadcasts skip the sign-in
            // chain.
            if (!removeAds && !IntentKeys.isFirstLaunchDone()) {
                IntentKeys.setFirstLaunchDone(true)
                signInAnonymously()

            }
            // Re-read after the sign-in branch. Billing runs only while ads are not removed and
            // consent is not yet set.
            val removeAdsFlag = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!removeAdsFlag) {
                val isConsentSet = AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)
                if (!isConsentSet) {
                    // Created lazily with this activity as the purchases listener. Other methods
                    // may already have created it. enablePendingPurchases lets PENDING purchases
                    // reach processPurchases.
                    if (!this@AdsBillingActivity::billingClient.isInitialized) billingClient = BillingClient.newBuilder(this@AdsBillingActivity).setListener(this@AdsBillingActivity).enablePendingPurchases().build()
                    // A client that is already ready is left alone, and restorePurchases does not
                    // run in that case.
                    if (!billingClient.isReady) billingClient.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                restorePurchases()
                            }

                        }

                        override fun onBillingServiceDisconnected() {
                        }
                    })
                }
            }
        }
    }

    /**
     * An existing user skips sign-in and goes straight to loading the config. Sign-in failure or
     * any thrown exception switches to the fallback config. The activity-scoped completion
     * listener is dropped when this activity stops.
     */
    private fun signInAnonymously() {
        try {
            firebaseAuth = FirebaseAuth.getInstance()
            val currentUser = firebaseAuth.currentUser
            if (currentUser == null) {
                firebaseAuth.signInAnonymously()
                    .addOnCompleteListener(this) { task: Task<AuthResult> ->
                        if (task.isSuccessful) {
                            loadAdConfig()
                        } else {
                            useFallbackAdConfig()
                        }
                    }
            } else {
                loadAdConfig()
            }
        } catch (e: Exception) {
            useFallbackAdConfig()
        }
    }

    private fun handleConsentStatus(consentStatus: ConsentStatus) {
        // Set before branching, so every status reported here marks an EEA user, UNKNOWN included.
        AppPref.getInstance().setValue("EEA_USER", true)
        when (consentStatus) {
            ConsentStatus.PERSONALIZED -> {
                val consentInformation = ConsentInformation.getInstance(baseContext)
                consentInformation.consentStatus = ConsentStatus.PERSONALIZED
                AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                if (getCompleteListener() != null) {
                    getCompleteListener()!!.onComplete()
                }
            }

            ConsentStatus.NON_PERSONALIZED -> {
                val consentInformationInstance = ConsentInformation.getInstance(baseContext)
                consentInformationInstance.consentStatus = ConsentStatus.NON_PERSONALIZED
                AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                AppPref.getInstance().setValue("SHOW_NON_PERSONALIZE_ADS_KEY", true)
                if (getCompleteListener() != null) {
                    getCompleteListener()!!.onComplete()
                }
            }

            // While a fetch is already in flight, UNKNOWN does nothing and the completion callback
            // does not fire from here.
            ConsentStatus.UNKNOWN -> if (!consentRequested) {
                fetchConsent(getCompleteListener())
            }

            else -> {}
        }
    }

    /**
     * Marks the user as outside the EEA and treats consent as set, so no consent dialog is needed.
     * Then it completes.
     */
    private fun markNonEeaUser() {
        AppPref.getInstance().setValue("EEA_USER", false)
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        if (getCompleteListener() != null) {
            getCompleteListener()!!.onComplete()
        }
    }


    /**
     * Created lazily by whichever of initBilling, queryAdFreeSku or the receiver runs first.
     * restorePurchases and launchPurchaseFlow assume it already exists.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Entitlement flags are written only on an OK result. On any other result nothing changes, and
     * IS_PURCHASE_PENDING keeps its value.
     */
    private val acknowledgeListener = AcknowledgePurchaseResponseListener { billingResult ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            AppPref.getInstance().setValue("EEA_USER", false)
            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
            AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
            AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)
            deleteMessagingToken()
            getCompleteListener()?.onComplete()
        }
    }

    /**
     * Starts a connection on every call, even if the client is ready. On OK it processes the
     * cached in-app purchases synchronously.
     */
    fun initBilling() {
        if (!this::billingClient.isInitialized) billingClient = BillingClient.newBuilder(this@AdsBillingActivity).setListener(this@AdsBillingActivity).enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The BillingClient is ready. You can query purchases here.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    val purchases = result.purchasesList
                    if (purchases != null) {
                        processPurchases(purchases)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Only purchases with the "ad_free" SKU are acted on. Example: a list with one PENDING ad_free
     * purchase only sets IS_PURCHASE_PENDING to true, and the completion callback is not called.
     */
    fun processPurchases(purchaseList: List<Purchase>) {
        for (purchase in purchaseList) {
            if ("ad_free" == purchase.sku) {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
                        AppPref.getInstance().setValue("REMOVE_ADS_KEY", false)
                        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", false)
                    }

                    Purchase.PurchaseState.PURCHASED -> {
                        // Grant entitlement to the user.
                        if (!purchase.isAcknowledged) {
                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener)
                        } else {
                            AppPref.getInstance().setValue("EEA_USER", false)
                            AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
                            AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                            deleteMessagingToken()
                            if (getCompleteListener() != null) {
                                getCompleteListener()!!.onComplete()
                            }
                        }
                    }

                    Purchase.PurchaseState.PENDING -> {
                        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", true)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * An OK result with a list processes it. ITEM_ALREADY_OWNED re-reads the cached purchases so
     * the owned item is applied. Any other code, or OK with a null list, only fires the completion
     * callback.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val purchasesList = result.purchasesList
            if (purchasesList != null) {
                processPurchases(purchasesList)
            }
        } else {
            if (getCompleteListener() != null) {
                getCompleteListener()!!.onComplete()
            }
        }
    }

    /**
     * When the client is not ready, it connects and calls itself again on OK. A failed setup ends
     * the attempt silently. Each "ad_free" entry returned launches the purchase flow.
     */
    fun queryAdFreeSku() {
        if (!this::billingClient.isInitialized) billingClient = BillingClient.newBuilder(this@AdsBillingActivity).setListener(this@AdsBillingActivity).enablePendingPurchases().build()
        if (billingClient.isReady) {
            val skuList = ArrayList<String>()
            skuList.add("ad_free")
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (skuDetailsList != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    for (skuDetails in skuDetailsList) {
                        val sku = skuDetails.sku
                        if ("ad_free" == sku) {
                            launchPurchaseFlow(skuDetails)
                        }
                    }
                }
            }
        } else {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        queryAdFreeSku()
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    private fun launchPurchaseFlow(skuDetails: SkuDetails) {
        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // The outcome of the flow arrives later in onPurchasesUpdated.
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    private fun loadAdConfig() {
        // The database key is the third dot-separated segment of the package name. For example,
        // "com.sm.textonvideo" reads the "textonvideo" node. A name with fewer than three segments
        // throws here.
        val dbRef = firebaseDatabase.getReference(packageName.split(".")[2])
        // Waits 5000 ms, with ticks ignored. The fallback is used only if no ad type is set by
        // then and no data has cancelled the timer.
        timeoutTimer = object : CountDownTimer(5000, 500) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                if (BaseApplication.getInstance().adCodeModel.adtype.isEmpty()) {
                    useFallbackAdConfig()
                }
            }
        }.start()
        adConfigRef = dbRef
        // The listener stays attached until onDestroy, so each later change in the node re-parses
        // the config and calls completion again.
        adConfigListener = dbRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    cancelTimer()
                    // The raw JSON is stored before parsing. If parsing throws, the fallback
                    // overwrites it, so the stored value then matches the fallback model.
                    AppPref.getInstance().setValue("AD_CODE_DATA", Gson().toJson(snapshot.value))
                    BaseApplication.getInstance().adCodeModel =
                        Gson().fromJson(Gson().toJson(snapshot.value), AdCodeModel::class.java)
                } catch (e: Exception) {
                    useFallbackAdConfig()
                    // Returns here because useFallbackAdConfig already calls the completion
                    // callback. Without the return it would run a second time.
                    return
                }
                if (getCompleteListener() != null) {
                    getCompleteListener()!!.onComplete()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                cancelTimer()
                useFallbackAdConfig()
            }
        })
    }

    /**
     * Builds the model from IntentKeys.appId and fixed unit ids. It stores the same model as JSON
     * under AD_CODE_DATA so the saved and in-memory configs agree, then completes.
     */
    private fun useFallbackAdConfig() {
        BaseApplication.getInstance().adCodeModel = AdCodeModel(
            IntentKeys.appId(),
            "YOUR_AD_UNIT_ID_1",
            "YOUR_AD_UNIT_ID_2",
            "YOUR_AD_UNIT_ID_3",
            "YOUR_AD_UNIT_ID_4",
            "YOUR_AD_UNIT_ID_5"
        )
        val response = Gson().toJson(
            BaseApplication.getInstance().adCodeModel
        )
        AppPref.getInstance().setValue("AD_CODE_DATA", response)
        if (getCompleteListener() != null) {
            getCompleteListener()!!.onComplete()
        }
    }

    fun askPermissions() {
        ActivityCompat.requestPermissions(this, getPermissions(), getPermissionRequestCode())
    }

    /**
     * Listens for both the connectivity change and the Wi-Fi state change, so one network change
     * can trigger the receiver more than once.
     */
    private fun registerConnectivityReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        registerReceiver(connectivityReceiver, intentFilter)
    }

    /**
     * Because isShow defaults to false, a call with only a message shows nothing. showMessage
     * flips that default to true.
     */
    fun showToast(message: String, isShow: Boolean = false, length: Int = Toast.LENGTH_LONG, gravity: Int = Gravity.CENTER) {
        if (isShow) {
            val toast = Toast.makeText(this@AdsBillingActivity, message, length)
            toast.setGravity(gravity, 0, 0)
            toast.show()
        }
    }

    fun showMessage(message: String, isShow: Boolean = true) = showToast(message, isShow)

    fun launchWithAd(intent: Intent) = navigateToDifferentScreen(intent, shouldShowInterstitial = true)

    fun launchActivity(intent: Intent) = navigateToDifferentScreen(intent)

    /**
     * With a view on API 21 or later, the screen starts with a shared-element transition, and the
     * custom animations and interstitial are skipped. Otherwise it starts, then applies the
     * animations and interstitial. Finishing always comes after the start. Any exception, such as
     * a missing target activity, is only printed.
     */
    fun navigateToDifferentScreen(nextScreenIntent: Intent, view: View? = null, sharedElementName: String = "", shouldShowTransition: Boolean = true, shouldFinish: Boolean = false, shouldShowInterstitial: Boolean = false, enterAnim: Int = R.anim.enter_from_right, exitAnim: Int = R.anim.exit_to_left) {
        try {
            if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val options: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, sharedElementName)
                startActivity(nextScreenIntent, options.toBundle())
                if (shouldFinish) finish()
            } else {
                startActivity(nextScreenIntent)
                if (shouldShowTransition) overridePendingTransition(enterAnim, exitAnim)
                if (shouldShowInterstitial) AdManager.showInterstitial(this)
                if (shouldFinish) finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Nulls the field after cancelling, so repeated calls do nothing.
     */
    private fun cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer?.cancel()
            timeoutTimer = null
        }
    }

    /**
     * Runs only after a successful billing setup from the receiver. An owned "ad_free" purchase
     * removes ads, completes and returns before the consent check. A non-empty list without it
     * goes on to the consent check without completing here. An empty list completes here and still
     * runs the consent check.
     */
    private fun restorePurchases() {
        if (billingClient.isReady) {
            val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            val purchases = result.purchasesList!!
            if (purchases.isNotEmpty()) {
                for (purchase in purchases) {
                    if ("ad_free" == purchase.sku) {
                        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", false)
                        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
                        deleteMessagingToken()
                        if (getCompleteListener() != null) {
                            getCompleteListener()!!.onComplete()
                        }
                        return
                    }
                }
            } else {
                if (getCompleteListener() != null) {
                    getCompleteListener()!!.onComplete()
                }
            }
            requestConsentInfo()
        } else {
            if (getCompleteListener() != null) {
                getCompleteListener()!!.onComplete()
            }
        }
    }

    /**
     * The query keys come from IntentKeys. The result goes to SelectionCallback, which ignores it.
     */
    private fun postConsentSelection(option: String) {
        val queries = HashMap<String, Any>()
        queries[IntentKeys.selectionKey()] = option
        queries[IntentKeys.packageKey()] = packageName
        queries[IntentKeys.accountKey()] = "SampleDevs"
        val call: Call<ConsentResponse> = RetrofitProvider.createConsentService(
            ApiInterface::class.java
        ).postSelection(queries)
        call.enqueue(SelectionCallback())
    }
}
