/*
 * Robolectric tests that drive the splash, settings, home and project screens against a local HTTP
 * server from Shell, with the network set to connected wifi before each test. serve registers the
 * given answers plus /selection, which records each posted form body in posted and replies with an
 * empty object; stop shuts the server after each test. start imitates a new process by dropping
 * receivers and resetting the application's ad model and launch flag, then broadcasts a
 * connectivity change. Each wait goes through idleUntil, named after the state it awaits.
 */
package com.sm.textonvideo

import android.app.Dialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.FrameLayout
import android.widget.TextView
import app.callbacks.CompletionCallback
import app.util.AdManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.common.module.storage.AppPref
import com.sm.textonvideo.Shell.app
import com.sm.textonvideo.Shell.idleUntil
import com.sm.textonvideo.Shell.started
import com.sm.textonvideo.activities.DemoActivity
import com.sm.textonvideo.activities.MainActivity
import com.sm.textonvideo.activities.MyProjectActivity
import com.sm.textonvideo.activities.SettingActivity
import com.sm.textonvideo.activities.SplashActivity
import com.sm.textonvideo.application.BaseApplication
import com.sm.textonvideo.datalayers.model.AdCodeModel
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/** Launch, consent, remove-ads and ads: the base activity's flows through the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AdsBillingTest {
    /**
     * Null until serve runs; stop then does nothing.
     */
    private var server: com.sun.net.httpserver.HttpServer? = null
    private val posted = mutableListOf<String>()
    /**
     * A getter, so each read takes the preferences of the current AppPref instance.
     */
    private val prefs get() = AppPref.getInstance().sharedPreferences

    @Before fun online() {
        Shell.device()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        )
    }

    @After fun stop() { server?.stop(0) }

    /**
     * Names the Play Store package as the installer; the launch test then expects
     * IS_FROM_PLAY_STORE stored as true.
     */
    private fun storeInstall() = app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")

    private fun serve(vararg answers: Pair<String, String>) {
        server = Shell.server(*answers).apply {
            createContext("/selection") { ex ->
                posted += ex.requestBody.reader().readText()
                // The length 2 matches the two bytes of "{}"; close ends the exchange so the
                // client gets its answer.
                ex.sendResponseHeaders(200, 2); ex.responseBody.write("{}".toByteArray()); ex.close()
            }
        }
    }

    private fun networkChanged() = app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))

    /** A start in a new process: stored preferences kept, the last process's receivers and memory gone. */
    private fun start(): SplashActivity {
        // Without this, receivers from the earlier start would also react to the broadcast below.
        shadowOf(app).clearRegisteredReceivers()
        BaseApplication.getInstance().apply { adCodeModel = AdCodeModel(); firstLaunchDone = false }
        // The broadcast comes after setup, so receivers the new splash registered get it.
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { networkChanged() }
    }

    /**
     * Waits for a showing dialog other than last, so a dialog left by an earlier start is not
     * mistaken for the new one.
     */
    private fun consentDialogAfter(last: Dialog?): Dialog {
        idleUntil("consent dialog") { ShadowDialog.getLatestDialog().let { it != last && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog()
    }

    @Test fun launchShowsTheVersionStoresConsentAndOpensHome() {
        storeInstall()
        serve("/consent" to """{"data":{"account":{"title":"We care","button1":"Yes, continue"}}}""")
        // The first start is left at the consent dialog, which ends its process.
        start()
        // Kept so the second start's dialog can be told apart from it.
        val left = consentDialogAfter(null)
        val splash = start()
        val dialog = consentDialogAfter(left)
        dialog.findViewById<TextView>(R.id.tvContinue).performClick()
        idleUntil("home") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("Version 1.0.1", splash.findViewById<TextView>(R.id.tvAppVersion).text)
        assertTrue(prefs.getBoolean("ADS_CONSENT_SET_KEY", false))
        assertTrue(prefs.getBoolean("IS_FROM_PLAY_STORE", false))
        started(MainActivity::class.java)
        assertTrue(splash.isFinishing)
        // Twenty seconds of main-looper time show that no delayed task starts another screen after
        // Home.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20))
        assertNull(shadowOf(app).nextStartedActivity)
        // The next start opens Home at once, with no consent dialog.
        start()
        idleUntil("home") { shadowOf(app).peekNextStartedActivity() != null }
        started(MainActivity::class.java)
        // Checked by identity: the latest dialog is still the one accepted above.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test fun offlineLaunchWithAFlaggedStatusChangeOpensDemo() {
        // A null active network makes this test offline, overriding the connected state set before
        // it.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no server and no network, this stored flag is what leads to the demo screen.
        AppPref.getInstance().setValue("isStatusChanged", true)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        idleUntil("demo") { shadowOf(app).peekNextStartedActivity() != null }
        started(DemoActivity::class.java)
    }

    @Test fun consentDialogIsFilledFromTheServerAndTheChoiceIsStoredAndPosted() {
        storeInstall()
        // button3 is empty and learnMore is text#label; the dialog shows only the label.
        serve("/consent" to """{"data":{"account":{"title":"We care","careData":"Your data","button1":"Agree",
            "button2":"Less personal","button3":"","learnMore":"Privacy#Read more","urlPp":"http://localhost:8089/pp"}}}""")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        networkChanged()
        idleUntil("consent dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("We care", dialog.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("Read more", dialog.findViewById<TextView>(R.id.tvLearnMore).text)
        assertEquals("Less personal", dialog.findViewById<TextView>(R.id.tvNonPersonalize).text)
        dialog.findViewById<TextView>(R.id.tvNonPersonalize).performClick()
        // The post arrives asynchronously, so its body is awaited before it is read.
        idleUntil("selection posted") { posted.isNotEmpty() }
        assertTrue(posted[0].contains("selection=button2"))
        assertTrue(prefs.getBoolean("ADS_CONSENT_SET_KEY", false))
        assertTrue(prefs.getBoolean("SHOW_NON_PERSONALIZE_ADS_KEY", false))
    }

    @Test fun anErrorStatusOrANetworkFailureOfTheConsentServerEndsTheConsentFlow() {
        // A settings screen gives access to the base activity's fetchConsent.
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Counts the ends of the flow, so each wait checks that the matching fetch ended once.
        var ended = 0
        val done = object : CompletionCallback { override fun onComplete() { ended++ } }
        // No /consent answer is registered yet, which the first wait calls an error status.
        serve()
        settings.fetchConsent(done)
        idleUntil("error status ends the flow") { ended == 1 }
        // Closing without sending headers drops the connection, so the second fetch meets a
        // network failure.
        server!!.createContext("/consent") { it.close() }
        settings.fetchConsent(done)
        idleUntil("network failure ends the flow") { ended == 2 }
    }

    /**
     * Opens Home as a store install, taps the remove-ads icon and then its buy button, and gives
     * the main looper one second for the purchase flow.
     */
    private fun buyAdFree(): MainActivity {
        storeInstall()
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Shell.click(home, R.id.ivInApp)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvBuy).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        return home
    }

    @Test fun removeAdsRunsTheAdFreeFlowAndStaysUnpaid() {
        val home = buyAdFree()
        // No purchase was added, so ads stay on: the flag is false and the icon still shows.
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", false))
        assertTrue(home.findViewById<android.view.View>(R.id.ivInApp).isShown)
    }

    @Test fun aPendingAdFreePurchaseShowsItsNoticeAndKeepsAds() {
        // The pending ad_free purchase is added before buying, so the buy flow meets it.
        BillingClient.addPurchaseForTest(app, "ad_free", Purchase.PurchaseState.PENDING)
        buyAdFree()
        assertTrue(prefs.getBoolean("IS_PURCHASE_PENDING", false))
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", false))
        // A later Home start shows the notice again, recognised by its tvBuy view.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvBuy))
    }

    @Test fun bannersNeedAStoreInstallAndConsentAndLoadNothingHere() {
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        val screen = Robolectric.buildActivity(MyProjectActivity::class.java).setup().get()
        val slot = FrameLayout(screen)
        // Consent alone is not enough: without IS_FROM_PLAY_STORE no banner view is added.
        AdManager.showBanner(screen, slot)
        assertEquals(0, slot.childCount)
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        AdManager.showBanner(screen, slot)
        // The banner view is added only after the queued main-thread work runs.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, slot.childCount)
        // The interstitial load and show only need to run without throwing; nothing is asserted on
        // them.
        AdManager.loadInterstitial(screen)
        AdManager.showInterstitial(screen)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test fun aFlaggedStatusChangeShowsTheDemoBannerAndOpensDemoOnce() {
        // The served changeStatus is what the test expects to open Demo and fill the banner.
        serve("/ads" to """{"isError":false,"data":[{"adsOfThisCategory":[{"appName":"Other","playStoreUrl":"x"}]}],
            "changeStatus":{"description":"Our new app","buttonText":"Install"}}""")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil("demo") { shadowOf(app).peekNextStartedActivity() != null }
        started(DemoActivity::class.java)
        // Two more seconds start nothing else, so Demo opens only once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertNull(shadowOf(app).nextStartedActivity)
        val slot = FrameLayout(app)
        val projects = Robolectric.buildActivity(MyProjectActivity::class.java).setup().get()
        // A screen refresh asks again for the same slot: it keeps its one banner.
        repeat(2) { AdManager.showBanner(projects, slot); AdManager.showRectangleBanner(projects, slot, projects) }
        assertEquals(1, slot.childCount)
        // The banner text is the description of changeStatus in the served answer.
        assertEquals("Our new app", slot.findViewById<TextView>(R.id.tvDescription).text)
    }
}
