/*
 * Exercises the trim screen: picking a range on CustomRangeSeekBar, the minimum length check,
 * encoding into the Temp folder and cancelling mid-encode. trim opens TrimVideoActivity and then
 * stands in for the host VideoView, setting its duration and firing onPrepared with a prepared
 * MediaPlayer from Media.player. dragEnd then drives the bar with real touch events, so the bar
 * must already be laid out with a width. Outputs are checked with Media.probe, and started
 * activities with Media.started.
 */
package com.sm.textonvideo

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.VideoView
import app.util.KEY_VIDEO_PATH
import com.sm.textonvideo.activities.TrimVideoActivity
import com.sm.textonvideo.activities.VideoEditActivity
import com.sm.textonvideo.utils.customvideo.CustomRangeSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaTrimTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() {
        Shell.device()
    }

    /** Opens Trim on [video] and lets the host's VideoView report it prepared with [millis]. */
    private fun trim(video: File, millis: Int): TrimVideoActivity {
        val intent = Intent(Shell.app, TrimVideoActivity::class.java).putExtra(KEY_VIDEO_PATH, video.path)
        val a = Robolectric.buildActivity(TrimVideoActivity::class.java, intent).setup().get()
        // Lets the screen run for 100 ms before the prepared callback is fired.
        Media.idle(100)
        val vv = a.findViewById<VideoView>(R.id.vvMainVideo)
        shadowOf(vv).setDuration(millis)
        shadowOf(vv).onPreparedListener.onPrepared(Media.player(millis))
        return a
    }

    /** Drags the end thumb of the range bar from [from] to [to] percent. */
    private fun TrimVideoActivity.dragEnd(from: Int, to: Int) {
        val bar = findViewById<CustomRangeSeekBar>(R.id.sbVideoSelection)
        // The 12 dp thumb inset, converted to pixels.
        val thumb = 12 * resources.displayMetrics.density
        // Maps a percent to an x between the two insets; at density 1 with a 324 px bar, x(50) =
        // 12 + 50 * 300 / 100 = 162.
        fun x(percent: Int) = thumb + percent * (bar.width - 2 * thumb) / 100
        Media.drag(bar, x(from), x(to))
    }

    @Test fun refusesUnderSixSecondsThenTrimsSixSecondsAndOpensEditor() {
        val a = trim(Media.video(tmp.root.resolve("in.mp4"), 8), 8000)
        // Cutting the end from 100 to 50 percent of an 8 s clip leaves 4 s, under the six-second
        // minimum, so save must be refused.
        a.dragEnd(100, 50)
        a.findViewById<View>(R.id.tvSave).performClick()
        assertEquals(a.getString(R.string.video_lenght_invalid_msg), ShadowToast.getTextOfLatestToast())
        assertTrue(Media.started().none { it.component?.className == VideoEditActivity::class.java.name })

        // Moving the end from 50 to 75 percent selects 0 to 6 s of 8, exactly the minimum, so save
        // goes on to the editor.
        a.dragEnd(50, 75)
        a.findViewById<View>(R.id.tvSave).performClick()
        Shell.idleUntil("the editor", 60) { a.isFinishing }
        val out = File(Media.assertStarted(VideoEditActivity::class.java, Media.started()).getStringExtra(KEY_VIDEO_PATH)!!)
        assertEquals(File(a.externalMediaDirs[0], "Temp"), out.parentFile)
        val (streams, seconds) = Media.probe(out)
        // Unsorted here: the trimmed file is expected to list video first.
        assertEquals(listOf("video", "audio"), streams)
        Media.assertNear(6.0, seconds, "trimmed length")
        assertTrue(a.findViewById<ProgressBar>(R.id.pbTrimVideo).progress > 0)
    }

    @Test fun backWhileEncodingAsksThenCancelsAndDeletesThePartialFile() {
        // stream_loop 99 plays the 10 s clip 100 times, about 1000 s, matching the 1_000_000 ms
        // given to the VideoView, so encoding is still running when back is pressed.
        val a = trim(Media.video(tmp.root.resolve("long.mp4"), 10, loops = 99), 1_000_000)
        a.findViewById<View>(R.id.tvSave).performClick()
        val temp = File(a.externalMediaDirs[0], "Temp")
        Shell.idleUntil("encoding under way", 60) { a.findViewById<ProgressBar>(R.id.pbTrimVideo).progress > 0 }
        // Once progress shows, the only file in Temp is the output being written.
        val partial = temp.listFiles()!!.single()
        a.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvStop).performClick()
        // Gives the cancel a second of real time to stop the encoder and delete the file.
        Media.idle(1000)
        assertFalse(partial.exists())
        assertEquals(View.GONE, a.findViewById<View>(R.id.clProgress).visibility)
        assertTrue(Media.started().none { it.component?.className == VideoEditActivity::class.java.name })
    }

    @Test fun missingFileLeavesWithMessage() {
        // The file was never created, and the VideoView is told its duration is 0.
        val a = trim(tmp.root.resolve("gone.mp4"), 0)
        assertEquals(a.getString(R.string.invalid_video_file), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
