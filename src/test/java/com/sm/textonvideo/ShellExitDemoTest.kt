/*
 * Covers the exit and demo screens, which are fed cached ad data through Shell.adData. The tests
 * check the privacy link, the yes and no buttons, the ad slots' store dialog and the demo promo.
 * cached holds a privacy url, one ad app and a changeStatus promo. Each test feeds it before
 * building the screen that reads it, except the first half of the ad-slot test, which runs with no
 * data.
 */
package com.sm.textonvideo

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.common.module.activity.PrivacyPolicyActivity
import com.sm.textonvideo.Shell.click
import com.sm.textonvideo.Shell.started
import com.sm.textonvideo.activities.DemoActivity
import com.sm.textonvideo.activities.ExitActivity
import com.sm.textonvideo.activities.MainActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ShellExitDemoTest {
    @Before fun setUp() { Shell.device() }

    /**
     * buttonText holds two labels split at ##: Later goes to tvName and Install to tvNavigate.
     */
    private val cached = """{"privacyUrl":"http://localhost:8089/privacy",
        "data":[{"adsOfThisCategory":[{"appName":"Other app","playStoreUrl":"market://details?id=other.app"}]}],
        "changeStatus":{"appLogo":"","description":"Our new app","buttonText":"Later##Install",
        "playStoreUrl":"market://details?id=new.app"}}"""

    private fun exit() = Robolectric.buildActivity(ExitActivity::class.java).setup().get()

    @Test fun exitNoReturnsYesClosesAndPolicyOpensThePrivacyScreen() {
        Shell.adData(cached)
        val exit = exit()
        click(exit, R.id.rlPolicy)
        assertEquals("http://localhost:8089/privacy", started(PrivacyPolicyActivity::class.java).getStringExtra("url"))
        // No and Yes both finish the exit screen, so a fresh screen is built for Yes.
        click(exit, R.id.btnNo)
        assertTrue(exit.isFinishing)
        val again = exit()
        click(again, R.id.btnYes)
        assertTrue(again.isFinishing)
    }

    @Test fun adSlotsOfferTheCachedAppsAndAreInertWithoutData() {
        // Built before any ad data is fed, so the ad slots show no dialog and the privacy screen
        // gets no url extra.
        val bare = exit()
        click(bare, R.id.llAds1)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        click(bare, R.id.rlPolicy)
        assertNull(started(PrivacyPolicyActivity::class.java).getStringExtra("url"))

        Shell.adData(cached)
        val exit = exit()
        // The fourth slot offers the one cached app, named in the dialog message.
        click(exit, R.id.llAds4)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Other app", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The store intent from the positive click is only seen after the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val store = shadowOf(Shell.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=other.app", store.dataString)
    }

    @Test fun demoShowsThePromoOpensTheStoreAndSkipsToHome() {
        Shell.adData(cached)
        val demo = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        assertEquals("Our new app", demo.findViewById<TextView>(R.id.tvDescription).text)
        assertEquals("Later", demo.findViewById<TextView>(R.id.tvName).text)
        assertEquals("Install", demo.findViewById<TextView>(R.id.tvNavigate).text)
        click(demo, R.id.tvNavigate)
        // Install opens the promo's own store link, not the ad app's.
        assertEquals("market://details?id=new.app", shadowOf(Shell.app).nextStartedActivity.dataString)
        click(demo, R.id.tvSkip)
        // Skip goes Home with comeFromDemo set and closes the demo.
        assertTrue(started(MainActivity::class.java).getBooleanExtra("comeFromDemo", false))
        assertTrue(demo.isFinishing)
    }
}
