/*
 * Runs the text-on-video merge end to end. VideoMergeActivity is started as the editor would start
 * it, the service it asks for is created by hand, and the real ffmpeg media from Media is probed
 * afterwards. start hands over the extras and returns the screen with a created
 * VideoMergeForegroundService. merge then idles until My projects opens and the job queue in
 * ColorPatternDatabase is empty. Intents drained by Media.started accumulate in started across
 * calls. Setting away makes the next start pause and stop the screen, so it must be set before
 * merge is called.
 */
package com.sm.textonvideo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import android.view.View
import com.google.gson.Gson
import com.sm.textonvideo.activities.AlertDialogActivity
import com.sm.textonvideo.activities.MainActivity
import com.sm.textonvideo.activities.MyProjectActivity
import com.sm.textonvideo.activities.VideoMergeActivity
import com.sm.textonvideo.datalayers.database.ColorPatternDatabase
import com.sm.textonvideo.datalayers.database.VideoData
import com.sm.textonvideo.datalayers.model.DbModel
import com.sm.textonvideo.datalayers.model.TimeAndImageView
import com.sm.textonvideo.service.VideoMergeForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaMergeTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * A getter rather than a stored value, so the media dir is only looked up once a test runs,
     * after setUp.
     */
    private val media get() = Shell.app.externalMediaDirs[0]
    /**
     * Media.started drains the started-activity queue, so every drained intent is kept here for
     * checks across start, merge and idle calls.
     */
    private val started = mutableListOf<Intent>()
    private var away = false

    @Before fun setUp() {
        Shell.device()
        Editor.freshDatabase()
    }

    /** The editor's hand-over: Merge screen with [input] and stickers, then the service it starts. */
    private fun start(input: File, stickers: Array<out TimeAndImageView>): Pair<ActivityController<VideoMergeActivity>, VideoMergeForegroundService> {
        // viewWidth 160 and viewHeight 120 match the 160x120 frames from Media.video and the
        // 160x120 canvas from Media.sticker, so the sticker and the frame share one size.
        val intent = Intent(Shell.app, VideoMergeActivity::class.java).putExtra("list", arrayListOf(*stickers))
            .putExtra("videoFilePath", input.path).putExtra("viewHeight", 120).putExtra("viewWidth", 160).putExtra("VIDEO_NAME", "clip")
        // With away set, the screen is paused and stopped right after setup, as if the user had
        // left the app.
        val screen = Robolectric.buildActivity(VideoMergeActivity::class.java, intent).setup().apply { if (away) pause().stop() }
        Shell.idleUntil("the service start", 60) { shadowOf(Shell.app).peekNextStartedService() != null }
        assertEquals(VideoMergeForegroundService::class.java.name, shadowOf(Shell.app).nextStartedService.component?.className)
        // Robolectric only records a startService call, so the service is built and created here
        // to run the job the screen queued.
        return screen to Robolectric.buildService(VideoMergeForegroundService::class.java).create().get()
    }

    /** [start], until the screen moves on. */
    private fun merge(input: File, vararg stickers: TimeAndImageView): Triple<VideoMergeActivity, VideoMergeForegroundService, Notification?> {
        val (screen, service) = start(input, stickers)
        var progress: Notification? = null
        Shell.idleUntil("My projects", 60) {
            // Keeps the first foreground notification seen, so later updates do not replace the
            // progress notification that callers check.
            progress = progress ?: shadowOf(service).lastForegroundNotification
            started += Media.started()
            started.any { it.component?.className == MyProjectActivity::class.java.name }
        }
        // The queued job row must be gone once the screen has moved on.
        assertTrue(ColorPatternDatabase.getInstance(Shell.app)!!.textOnVideoAppDao().fetchAllData()!!.isEmpty())
        return Triple(screen.get(), service, progress)
    }

    @Test fun overlaysEachStickerInItsWindowKeepsAudioAndMovesToMyProjects() {
        val input = Media.video(File(media, "Temp/video1.mp4"), 8, color = "gray")
        Media.duration(input, 8000)
        val red = Media.sticker(File(media, "Images/red.png"), "red")
        val blue = Media.sticker(File(media, "Images/blue.png"), "blue")
        // Red shows from 1000 to 3000 ms and blue from 5000 to 7000 ms of the 8 s gray clip.
        val (screen, service, progress) = merge(input, TimeAndImageView(1000, 3000, red.path), TimeAndImageView(5000, 7000, blue.path))

        val out = File(media, "Videos/clip.mp4")
        val (streams, seconds) = Media.probe(out)
        // Sorting and then reversing gives video before audio, whatever order ffprobe lists the
        // streams in.
        assertEquals(listOf("video", "audio"), streams.sorted().reversed())
        Media.assertNear(8.0, seconds, "merged length")
        // A channel counts as the colour when it is above 180 and both other channels are below
        // 90; pure red, (255, 0, 0), passes for channel 0.
        fun isColor(rgb: List<Int>, c: Int) = rgb[c] > 180 && rgb.indices.all { it == c || rgb[it] < 90 }
        // Media.middle samples pixel (80, 60), which lies inside the 40x40 box that Media.sticker
        // pads to x 60–100 and y 40–80. So the frame at 2.0 s must read red and the frame at 6.0 s
        // blue.
        assertTrue(isColor(Media.middle(out, 2.0), 0))
        assertTrue(isColor(Media.middle(out, 6.0), 2))
        // 0.5, 4.0 and 7.6 s fall outside both sticker windows, where every channel must stay in
        // the gray range 100 to 160.
        for (t in listOf(0.5, 4.0, 7.6)) Media.middle(out, t).forEach { assertTrue("gray at $t", it in 100..160) }

        // The Temp input must be consumed by the merge.
        assertFalse(input.exists())
        assertEquals("clip.mp4", progress!!.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(screen.findViewById<TextView>(R.id.tvProgress).text.startsWith("clip.mp4 Processing"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun blockedNotificationsOpenTheAlertScreenWhenTheAppIsAway() {
        // Notifications are blocked before the screen starts, and away keeps the screen stopped
        // while the merge runs.
        shadowOf(Shell.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val input = Media.video(File(media, "Temp/video1.mp4"), 2)
        Media.duration(input, 2000)
        away = true
        merge(input, TimeAndImageView(0, 1000, Media.sticker(File(media, "Images/red.png"), "red").path))
        assertTrue(started.any { it.component?.className == AlertDialogActivity::class.java.name })
    }

    /** A file ffmpeg cannot read, then one that is gone: the failure is told and the screen let go. */
    @Test fun brokenOrMissingInputReportsFailureAndReleasesTheScreen() {
        val sticker = TimeAndImageView(0, 1000, Media.sticker(File(media, "Images/red.png"), "red").path)
        // The broken file is registered with an 8000 ms duration like a real clip, while gone.mp4
        // does not exist at all.
        val broken = File(media, "Temp/broken.mp4").apply { parentFile.mkdirs(); writeText("not a video") }
        Media.duration(broken, 8000)
        for (input in listOf(broken, File(media, "Temp/gone.mp4"))) {
            val (_, service, _) = merge(input, sticker)
            assertTrue(shadowOf(service).isStoppedBySelf)
            // The last notification posted must carry the failure text.
            val told = shadowOf(Shell.app.getSystemService(NotificationManager::class.java)).allNotifications.last()
            assertEquals(Shell.app.getString(R.string.video_not_created), told.extras.getString(Notification.EXTRA_TEXT))
            assertFalse(File(media, "Videos/clip.mp4").exists())
        }
    }

    /** Two queued jobs: the first one's source is gone, the second is a clip under a second. */
    @Test fun aGoneSourceGivesWayToTheNextQueuedJobEvenUnderASecond() {
        val dao = ColorPatternDatabase.getInstance(Shell.app)!!.textOnVideoAppDao()
        val sticker = TimeAndImageView(0, 500, Media.sticker(File(media, "Images/red.png"), "red").path)
        // A 0.6 s clip with matching 600 ms metadata, to cover a job under one second.
        val short = Media.video(File(media, "Temp/short.mp4"), 0.6)
        Media.duration(short, 600)
        for ((input, name) in listOf(File(media, "Temp/gone.mp4") to "gone", short to "short")) {
            // Each job is a DbModel with one sticker, serialized with Gson into a VideoData row;
            // the missing source is queued first.
            val job = DbModel().apply { setLstAllData(arrayListOf(sticker)); setVideoFilePath(input.path); setVideoName(name) }
            dao.insertOnlySingleData(VideoData(0, Gson().toJson(job), 1, input.path))
        }
        // No screen is used here: the service alone works through both rows, and the test expects
        // the second job's output even though the first job fails.
        val service = Robolectric.buildService(VideoMergeForegroundService::class.java).create().get()
        Shell.idleUntil("the queue", 60) { shadowOf(service).isStoppedBySelf }
        assertTrue(File(media, "Videos/short.mp4").exists())
        assertTrue(dao.fetchAllData()!!.isEmpty())
    }

    /** Back out of a running merge, then merge again: the first service stops, and only the new screen moves on. */
    @Test fun leavingARunningMergeStopsItsServiceAndItsScreenHearsNoMore() {
        val sticker = TimeAndImageView(0, 1000, Media.sticker(File(media, "Images/red.png"), "red").path)
        val (screen, service) = start(Media.video(File(media, "Temp/video1.mp4"), 2).also { Media.duration(it, 2000) }, arrayOf(sticker))
        // Back on a running merge opens a confirmation dialog, and tvStop in that dialog stops the
        // job.
        screen.get().onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvStop).performClick()
        Shell.idleUntil("the dismissal") { shadowOf(service).isStoppedBySelf }
        Media.assertStarted(MainActivity::class.java, Media.started())
        assertFalse(File(media, "Videos/clip.mp4").exists())
        screen.destroy() // Home opens with CLEAR_TOP

        merge(Media.video(File(media, "Temp/video2.mp4"), 2).also { Media.duration(it, 2000) }, sticker)
        // An extra 300 ms lets any late message reach the first screen before the starts are
        // counted.
        Media.idle(300)
        started += Media.started()
        // Exactly one My projects start across both merges shows that the backed-out screen never
        // moved on.
        assertEquals(1, started.count { it.component?.className == MyProjectActivity::class.java.name })
    }

    @Test fun queuingAJobUnderItsIdReplacesIt() {
        val dao = ColorPatternDatabase.getInstance(Shell.app)!!.textOnVideoAppDao()
        // Stores one row, then reinserts a copy that differs only in path.
        dao.insertOnlySingleData(VideoData(0, "{}", 1, "a.mp4"))
        val queued = dao.fetchAllData()!!.single()
        dao.insertOnlySingleData(queued.copy(path = "b.mp4"))
        // The table must still hold a single row, now with the new path.
        assertEquals(listOf(queued.copy(path = "b.mp4")), dao.fetchAllData())
    }
}
