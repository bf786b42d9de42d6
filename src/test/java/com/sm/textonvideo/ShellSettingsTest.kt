/*
 * Walks every entry of the settings screen in one Robolectric test: the licence page, share, check
 * update and the privacy consent dialog. Each click's result is checked before the next click,
 * because started intents are consumed in order. The privacy step needs a connected network and a
 * local server answering on the consent path.
 */
package com.sm.textonvideo

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.sm.textonvideo.Shell.click
import com.sm.textonvideo.Shell.idleUntil
import com.sm.textonvideo.Shell.started
import com.sm.textonvideo.activities.LicenseDetailActivity
import com.sm.textonvideo.activities.SettingActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ShellSettingsTest {
    @Before fun setUp() { Shell.device() }

    @Test fun everySettingsEntryDoesItsJobAndTheLicencePageShows() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

        click(settings, R.id.tvLicense)
        // The intent from the licence click is fed into a new LicenseDetailActivity so that the
        // page it loads can be checked.
        val licence = Robolectric.buildActivity(LicenseDetailActivity::class.java,
            started(LicenseDetailActivity::class.java)).setup().get()
        assertEquals("Licence credits", licence.findViewById<TextView>(R.id.tvToolbarTitle).text)
        val page = shadowOf(licence.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl
        // The page must be a single local HTML file under the assets' license folder; the URL
        // doubles as the failure message.
        assertTrue(page, page.matches(Regex("file:///android_asset/license/\\w+\\.html")))
        // open throws if the asset is missing, so this proves the file exists.
        assertNotNull(Shell.app.assets.open(page.removePrefix("file:///android_asset/")))

        click(settings, R.id.tvShareApp)
        // Share goes through a chooser, with the real share intent nested inside it.
        val chooser = shadowOf(Shell.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text must end with this app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.sm.textonvideo"))

        click(settings, R.id.tvCheckUpdate)
        // The network is still unset here, and Check update must show the update dialog anyway.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvUpdateNow))

        shadowOf(Shell.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        // Served for paths ending in consent; only the title is asserted below.
        val consent = Shell.server("consent" to """{"data":{"account":{"title":"Your privacy","careData":"We care",
            "askContinueData":"Continue?","description":"Ads help us","learnMore":"Privacy#Learn more",
            "button1":"Yes, continue","button2":"","button3":"","urlPp":"http://localhost:8089/pp"}}}""")
        try {
            click(settings, R.id.tvPrivacy)
            idleUntil("consent dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvTitle) != null }
            assertEquals("Your privacy", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvTitle).text)
        } finally {
            // Stopping in finally frees port 8089 for later tests even if an assert fails.
            consent.stop(0)
        }
    }
}
