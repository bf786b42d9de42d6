/*
 * Checks the video preview screen: ExoPlayer playback, the play/pause button, seeking through the
 * SeekBar, and sharing through the FileProvider. open builds VideoPreviewActivity with
 * KEY_VIDEO_PATH set to the clip's path. Media.duration registers each clip's 8000 ms length for
 * the host's metadata retriever before its screen opens.
 */
package com.sm.textonvideo

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import app.util.KEY_VIDEO_PATH
import com.google.android.exoplayer2.SimpleExoPlayer
import com.sm.textonvideo.activities.VideoPreviewActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaPreviewTest {
    @Before fun setUp() {
        Shell.device()
    }

    private fun open(video: File) = Robolectric.buildActivity(VideoPreviewActivity::class.java,
        Intent(Shell.app, VideoPreviewActivity::class.java).putExtra(KEY_VIDEO_PATH, video.path)).setup().get()

    @Test fun playsPausesSeeksAndSharesThroughTheFileProvider() {
        val video = Media.video(File(Shell.app.externalMediaDirs[0], "Videos/clip.mp4"), 8)
        Media.duration(video, 8000)
        val a = open(video)
        // player is private in VideoPreviewActivity, so it is read by reflection to check playback
        // state directly.
        val player = VideoPreviewActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a) as SimpleExoPlayer
        // Real time passes while the looper runs, so the player can prepare and start.
        Media.idle(1500)
        val play = a.findViewById<View>(R.id.ivPlayVideo)
        val bar = a.findViewById<SeekBar>(R.id.sbVideo)
        assertTrue(player.isPlaying)
        // The bar is scaled in milliseconds: 8000 for the 8 s clip.
        assertEquals(8000, bar.max)
        assertTrue(bar.progress > 0)
        assertEquals(R.drawable.ic_baseline_pause_24, shadowOf(play.background).createdFromResId)

        play.performClick()
        assertFalse(player.playWhenReady)
        assertEquals(R.drawable.ic_play, shadowOf(play.background).createdFromResId)
        val before = bar.progress
        // A DPAD right key press moves the bar by its key step, and the player must then sit at
        // the bar's new position.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(bar.progress > before)
        assertEquals(bar.progress.toLong(), player.currentPosition)
        play.performClick()
        assertTrue(player.playWhenReady)

        // A saved video, and one the Gallery offers from elsewhere on external storage.
        val camera = video.copyTo(File(Environment.getExternalStorageDirectory(), "DCIM/Camera/VID_0001.mp4"), true)
        Media.duration(camera, 8000)
        // The camera preview is opened when the list is built, before either share is tapped.
        for ((file, preview) in listOf(video to a, camera to open(camera))) {
            preview.findViewById<View>(R.id.ivShareVideo).performClick()
            // Media.started drains the queue, so each share must produce exactly one chooser.
            val chooser = Media.started().single { it.action == Intent.ACTION_CHOOSER }
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("content", uri.scheme)
            assertEquals("com.sm.textonvideo.provider", uri.authority)
            // The content uri must serve the same bytes as the file.
            assertArrayEquals(file.readBytes(), Shell.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        }
    }
}
