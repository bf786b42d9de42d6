/*
 * Tests the My projects screen (MyProjectActivity) under Robolectric. The tests cover listing
 * videos newest first, opening one, tap-to-toggle selection with select-all and a confirmed
 * delete, the empty state, the rescan after a completion broadcast, and where back leads. The
 * projects helper builds the screen with or without the opened-from-Home flag, which decides
 * whether back finishes or starts Home. Rows are read through Shell.row, which lays the list out
 * again so that view holders exist after a notify.
 */
package com.sm.textonvideo

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.openedFlagKey
import app.util.KEY_VIDEO_PATH
import com.sm.textonvideo.Shell.click
import com.sm.textonvideo.Shell.idleUntil
import com.sm.textonvideo.Shell.row
import com.sm.textonvideo.Shell.rows
import com.sm.textonvideo.Shell.started
import com.sm.textonvideo.activities.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShellProjectsTest {
    @Before fun setUp() { Shell.device() }

    private fun projects(fromHome: Boolean): Pair<MyProjectActivity, RecyclerView> {
        val intent = Intent(Shell.app, MyProjectActivity::class.java)
        // This is the same flag Home puts on View all; without it, back starts Home instead of
        // finishing.
        if (fromHome) intent.putExtra(openedFlagKey(), true)
        val a = Robolectric.buildActivity(MyProjectActivity::class.java, intent).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvVideos)
        // The adapter arrives after setup, so wait for it before any row is read.
        idleUntil("project list") { rv.adapter != null }
        return a to rv
    }

    private fun visible(a: MyProjectActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun count(a: MyProjectActivity) = a.findViewById<TextView>(R.id.tvCount).text.toString()

    @Test fun myProjectsListsSelectsAndDeletesAfterConfirming() {
        // Newest first gives b 3000, c 2000, a 1000; notes.txt must be neither listed nor deleted.
        val dir = Shell.videos("a.mp4" to 1_000, "b.mp4" to 3_000, "c.mp4" to 2_000, "notes.txt" to 4_000)
        val (a, rv) = projects(fromHome = true)
        assertEquals(listOf("b.mp4", "c.mp4", "a.mp4"), rows(rv))
        // Position 2 is a.mp4, the oldest.
        row(rv, 2).performClick()
        assertEquals(File(dir, "a.mp4").path, started(VideoPreviewActivity::class.java).getStringExtra(KEY_VIDEO_PATH))

        // A long press starts selection with that row, so the count shows 1 and delete appears.
        row(rv, 1).performLongClick()
        assertEquals("1", count(a))
        assertTrue(visible(a, R.id.ivDelete))
        click(a, R.id.ivSelectAll)
        assertEquals("3", count(a))
        click(a, R.id.ivDelete)
        // Delete only asks first: all three videos stay on disk until OK.
        assertEquals(3, dir.listFiles()!!.count { it.name.endsWith(".mp4") })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        idleUntil("empty view") { visible(a, R.id.llEmptyViewMain) }
        // Only the text file remains, so the delete touches just the listed videos.
        assertEquals(listOf("notes.txt"), dir.list()!!.toList())
        assertEquals("Videos deleted", ShadowToast.getTextOfLatestToast())
        assertEquals("No videos yet", a.findViewById<TextView>(R.id.tvEmptyMessage).text)
        val create = a.findViewById<TextView>(R.id.tvEmptyButton)
        assertEquals("Create new", create.text)
        create.performClick()
        started(GalleryActivity::class.java)

        // A finished merge makes the screen scan again off the main thread; what it shows changes on the main thread only.
        Shell.videos("d.mp4" to 5_000)
        val shown = rv.adapter!!
        // The receiver is found by the exact action the screen registered and is called directly
        // rather than through a broadcast.
        shadowOf(Shell.app).registeredReceivers.single { it.intentFilter.hasAction(" ACTION_VIDEO_COMPLETE") }
            .broadcastReceiver.onReceive(a, Intent(" ACTION_VIDEO_COMPLETE"))
        // A real second gives the background scan time to finish; the adapter must still be the
        // same object, emptied by the delete, until the main looper runs.
        Thread.sleep(1_000)
        assertSame(shown, rv.adapter)
        assertEquals(0, shown.itemCount)
        // Running the main looper lets the scan result replace the list.
        idleUntil("the rescan") { rows(rv) == listOf("d.mp4") }
    }

    @Test fun selectionTogglesPerTapAndBackClearsItBeforeLeaving() {
        Shell.videos("a.mp4" to 1_000, "b.mp4" to 2_000)
        val (a, rv) = projects(fromHome = true)
        // While a selection is active, a tap toggles a row instead of opening it: 1 goes to 2 and
        // back to 1.
        row(rv, 0).performLongClick()
        row(rv, 1).performClick()
        assertEquals("2", count(a))
        row(rv, 1).performClick()
        assertEquals("1", count(a))
        // Select all twice clears every selection, which hides delete and ends selection mode, so
        // the next tap opens the preview again.
        click(a, R.id.ivSelectAll)
        click(a, R.id.ivSelectAll)
        assertFalse(visible(a, R.id.ivDelete))
        row(rv, 0).performClick()
        started(VideoPreviewActivity::class.java)

        row(rv, 0).performLongClick()
        // The first back only clears the selection and keeps the screen; the second back finishes
        // it, because the screen was opened from Home.
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertFalse(visible(a, R.id.tvCount))
        assertFalse(visible(a, R.id.ivDelete))
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun backOpensHomeWhenNotOpenedFromIt() {
        val (a, _) = projects(fromHome = false)
        a.onBackPressed()
        val home = started(MainActivity::class.java)
        // Only these two flag bits are compared, so other flags on the intent may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
            home.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
        // Back starts Home but does not finish this screen itself.
        assertFalse(a.isFinishing)
    }
}
