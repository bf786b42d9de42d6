package com.sm.textonvideo

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

/** Test side of the gallery, trim, merge and preview jobs: media made with ffmpeg, a MediaStore, the host's players. */
object Media {
    /** Runs ffmpeg/ffprobe and returns stdout. */
    fun run(vararg args: String): ByteArray {
        val p = ProcessBuilder(*args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        p.outputStream.close()
        val out = p.inputStream.readBytes()
        check(p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() == 0) { "failed: ${args.joinToString(" ")}" }
        return out
    }

    /** An mp4 (H.264 + AAC sine) of [seconds], from testsrc or a plain [color]; [loops] repeats it by stream copy. */
    fun video(file: File, seconds: Number, color: String? = null, loops: Int = 0): File {
        file.parentFile.mkdirs()
        val src = if (color == null) "testsrc=duration=$seconds:size=160x120:rate=10" else "color=c=$color:s=160x120:d=$seconds:r=10"
        val once = if (loops > 0) File(file.parentFile, "once-" + file.name) else file
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", src, "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds",
            "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", once.path)
        if (loops > 0) run("ffmpeg", "-v", "error", "-y", "-stream_loop", "$loops", "-i", once.path, "-c", "copy", file.path)
        return file
    }

    /** A 160x120 transparent PNG with a 40x40 box of [color] in the middle, like the editor's stickers. */
    fun sticker(file: File, color: String): File {
        file.parentFile.mkdirs()
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=$color:s=40x40", "-vf",
            "format=rgba,pad=160:120:60:40:color=0x00000000", "-frames:v", "1", file.path)
        return file
    }

    /** Stream types ("video", "audio") and the duration in seconds, from ffprobe. */
    fun probe(file: File): Pair<List<String>, Double> {
        val streams = String(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file.path)).lines().filter { it.isNotBlank() }
        val duration = String(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)).trim().toDouble()
        return streams to duration
    }

    /** RGB of the middle pixel of the frame at [seconds]. */
    fun middle(file: File, seconds: Double): List<Int> {
        val rgb = run("ffmpeg", "-v", "error", "-ss", "$seconds", "-i", file.path, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-")
        val i = (60 * 160 + 80) * 3
        return (0..2).map { rgb[i + it].toInt() and 0xff }
    }

    /** What the device's metadata retriever would read for [file], under each form the app asks it in. */
    fun duration(file: File, millis: Long) {
        for (uri in listOf(Uri.parse(file.path), Uri.fromFile(file)))
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Shell.app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "$millis")
    }

    /** A prepared host MediaPlayer of [millis], as VideoView hands it to onPrepared. */
    fun player(millis: Int): MediaPlayer {
        val source = DataSource.toDataSource("player-$millis")
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(millis, 0))
        return MediaPlayer().apply { setDataSource("player-$millis"); prepare() }
    }

    /** A finger pressing at [from] and lifting at [to] (x in px, middle of the view's height). */
    fun drag(view: View, from: Float, to: Float) {
        val y = view.height / 2f
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /** Activities started since the last call. */
    fun started(): List<Intent> = generateSequence { shadowOf(Shell.app).nextStartedActivity }.toList()

    fun assertStarted(cls: Class<*>, intents: List<Intent>): Intent =
        intents.lastOrNull { it.component?.className == cls.name } ?: throw AssertionError("${cls.simpleName} not started: $intents")

    /** Runs the main looper (and the host clock) for [millis], as a device would while ffmpeg works. */
    fun idle(millis: Long) = (System.currentTimeMillis() + millis).let { end -> Shell.idleUntil("$millis ms") { System.currentTimeMillis() > end } }

    fun assertNear(expected: Double, actual: Double, what: String) = assertEquals(what, expected, actual, 0.3)
}

/** The device's MediaStore for videos: rows of the columns the gallery asks for, answered as the provider would. */
class FakeMediaStore : ContentProvider() {
    companion object {
        val rows = mutableListOf<Map<String, Any?>>()

        fun setUp() {
            rows.clear()
            Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        }

        fun add(id: Long, bucket: Long, bucketName: String, path: String, durationMs: Long, added: Long) {
            rows += mapOf("_id" to id, "_data" to path, "_display_name" to File(path).name, "bucket_id" to bucket,
                "bucket_display_name" to bucketName, "duration" to durationMs, "mime_type" to "video/mp4", "date_added" to added)
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): MatrixCursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val found = rows.filter { (id == null || it["_id"] == id) && (selection?.startsWith("bucket_id") != true || "${it["bucket_id"]}" == args!![0]) }
        val columns = projection ?: arrayOf("_id", "_data", "_display_name", "bucket_id", "bucket_display_name", "duration", "mime_type", "date_added")
        return MatrixCursor(columns).apply { found.sortedByDescending { it["date_added"] as Long }.forEach { r -> addRow(columns.map { r[it] }) } }
    }

    override fun getType(uri: Uri) = "video/mp4"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
