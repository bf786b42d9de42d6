/*
 * Drives the home screen (MainActivity) under Robolectric, with video files placed on simulated
 * external storage through the Shell helpers. Each test starts from the reset done by
 * Shell.device(). It builds Home, waits with idleUntil for work that finishes later, then checks
 * the rows shown, the screens started, the dialogs, the pager and the enqueued work. Shell.started
 * takes the next started intent in order, so each click needs its check before the next click. The
 * update test serves a store answer from a local HTTP server, and the rescan test captures the
 * AsyncTask so it can run the scan by hand.
 */
package com.sm.textonvideo

import android.app.Activity
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.util.KEY_VIDEO_PATH
import com.common.module.storage.AppPref
import com.sm.textonvideo.Shell.click
import com.sm.textonvideo.Shell.idleUntil
import com.sm.textonvideo.Shell.row
import com.sm.textonvideo.Shell.rows
import com.sm.textonvideo.Shell.started
import com.sm.textonvideo.activities.*
import com.sm.textonvideo.notification.workmanager.NotificationWorkStart
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShellHomeTest {
    /**
     * Runs before each test so storage, permissions, network, WorkManager and the static list of
     * visible screens start empty.
     */
    @Before fun setUp() { Shell.device() }

    /**
     * Returns the controller rather than the activity so a test can drive the lifecycle later;
     * setup runs create, start, resume and makes the screen visible.
     */
    private fun homeScreen() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun home(): MainActivity = homeScreen().get()

    /**
     * The adapter is attached only after setup, and rows() dereferences it with !!, so this waits
     * for it and fails after ten seconds.
     */
    private fun projects(a: Activity): RecyclerView = a.findViewById<RecyclerView>(R.id.rvMyProject).also { rv ->
        idleUntil("home list") { rv.adapter != null }
    }

    @Test fun homeListsThreeNewestAndOpensEveryScreen() {
        // Only the .mp4 files count, newest first: b 5000, d 4000, c 3000, a 1000; e.txt has the
        // newest time, 9000, and must still be left out.
        val dir = Shell.videos("a.mp4" to 1_000, "b.mp4" to 5_000, "c.mp4" to 3_000, "d.mp4" to 4_000, "e.txt" to 9_000)
        val screen = homeScreen()
        val home = screen.get()
        val rv = projects(home)
        // Three rows although four videos exist, so a.mp4, the oldest, is dropped by the cap.
        assertEquals(listOf("b.mp4", "d.mp4", "c.mp4"), rows(rv))
        assertEquals("Home", home.findViewById<TextView>(R.id.tvToolbarTitle).text)

        // The checks below consume started intents one at a time, so the clicks must keep this
        // order.
        row(rv, 0).performClick()
        assertEquals(File(dir, "b.mp4").path, started(VideoPreviewActivity::class.java).getStringExtra(KEY_VIDEO_PATH))
        click(home, R.id.tvViewAll)
        // The flag marks My projects as opened from Home; ShellProjectsTest shows that back then
        // finishes instead of starting Home.
        assertTrue(started(MyProjectActivity::class.java).hasExtra(app.util.openedFlagKey()))
        // Goes straight to the gallery because Shell.device granted storage permission; the second
        // test covers the denied case.
        click(home, R.id.ivCreateNew)
        started(GalleryActivity::class.java)
        click(home, R.id.ivEnd)
        started(SettingActivity::class.java)
        home.onBackPressed()
        started(ExitActivity::class.java)
        click(home, R.id.ivRateHome)
        // Rate shows a dialog rather than a screen, so no started check follows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // WorkManager tags each request with its worker's class name, so this finds the job Home
        // enqueued, and single() fails if it was queued twice.
        val work = WorkManager.getInstance(home).getWorkInfosByTag(NotificationWorkStart::class.java.name).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        // Back on Home the folder is scanned again off the main thread; the list stays as shown until the scan ends.
        val scans = mutableListOf<Runnable>()
        // Holds the scan task instead of running it, so the test decides when the rescan happens.
        ShadowPausedAsyncTask.overrideExecutor { scans += it }
        // f.mp4 at 6000 is newer than every other video, so after the rescan it leads and c.mp4
        // falls out of the three.
        File(dir, "f.mp4").apply { writeText("x") }.setLastModified(6_000)
        // Pausing and resuming stands for returning to Home, which queues the rescan.
        screen.pause().resume()
        assertEquals(listOf("b.mp4", "d.mp4", "c.mp4"), rows(rv))
        // single() also proves that the resume queued exactly one scan.
        scans.single().run()
        idleUntil("the rescan") { rows(rv) == listOf("f.mp4", "b.mp4", "d.mp4") }
    }

    @Test fun longPressOnHomeSelectsNothingAndStorageIsAskedFirst() {
        Shell.videos("a.mp4" to 1_000)
        val home = home()
        val rv = projects(home)
        // The long press is consumed (true), yet the tap right after still opens the preview, so
        // Home starts no selection.
        assertTrue(row(rv, 0).performLongClick())
        row(rv, 0).performClick()
        started(VideoPreviewActivity::class.java)

        // With read permission denied, Create new must request it rather than open the gallery.
        shadowOf(Shell.app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        click(home, R.id.ivCreateNew)
        assertEquals(11, shadowOf(home).lastRequestedPermission.requestCode)
        // Robolectric does not answer the request by itself, so the denial is delivered by hand
        // with the same request code; a dialog must follow.
        home.onRequestPermissionsResult(11, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun adFreeHomeShowsThePromoPagerAndItTurns() {
        // Set before Home is built so the screen starts in the ad-free state.
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
        val screen = homeScreen()
        val home = screen.get()
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.cvDot).visibility)
        assertEquals(3, pager.adapter!!.count)
        // The pager turns by itself; idleUntil advances the main looper in 50 ms steps until page
        // index 1 shows.
        idleUntil("promo page 2") { pager.currentItem == 1 }
        val dot = home.findViewById<ImageView>(R.id.ivPoint2).drawable
        // The second dot must carry the active drawable, matching the page shown.
        assertEquals(R.drawable.active_dot, shadowOf(dot).createdFromResId)
        // Once Home is destroyed, the page must stay at 1 through Media.idle(4_500), so nothing
        // keeps turning the pager.
        screen.pause().stop().destroy()
        Media.idle(4_500)
        assertEquals(1, pager.currentItem)
    }

    @Test fun statusChangeOpensDemoUnlessHomeCameFromIt() {
        // With this preference set, adLoad(true) must redirect to the demo screen unless Home was
        // opened with comeFromDemo.
        AppPref.getInstance().setValue("isStatusChanged", true)
        val fromDemo = Robolectric.buildActivity(MainActivity::class.java,
            android.content.Intent().putExtra("comeFromDemo", true)).setup().get()
        fromDemo.adLoad(true)
        // The instance opened from the demo is not finished, so it did not redirect.
        assertFalse(fromDemo.isFinishing)
        val home = home()
        home.adLoad(true)
        started(DemoActivity::class.java)
        assertTrue(home.isFinishing)
    }

    @Test fun newerStoreVersionShowsTheUpdateDialog() {
        // Shell.device clears the active network, so this test sets a connected Wi-Fi one for
        // Home's store lookup.
        shadowOf(Shell.app.getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        // Answers any path ending in store with this JSON on localhost port 8089; the test expects
        // version 99.0 to count as newer.
        val store = Shell.server("store" to """{"version":"99.0","date":"2030-01-01"}""")
        try {
            val home = home()
            // The answer arrives later, so the test waits for the dialog's update button instead
            // of asserting at once.
            idleUntil("update dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tvUpdateNow) != null }
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.findViewById<TextView>(R.id.tvAppVersion).text.endsWith("99.0"))
            dialog.findViewById<View>(R.id.tvUpdateNow).performClick()
            assertTrue(home.isFinishing)
        } finally {
            // Stopping in finally frees port 8089 even when an assert fails; Shell.server would
            // otherwise retry a busy port for up to 30 seconds.
            store.stop(0)
        }
    }
}
