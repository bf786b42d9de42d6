package com.sm.textonvideo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.util.writeToDataFile
import com.sm.textonvideo.activities.AdsBillingActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/** Test-side helpers shared by the Shell*Test classes (Home, My projects, Exit, Demo, Settings, notifications). */
object Shell {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Empty external storage and storage permission, no network (no ad server is asked), a fresh WorkManager. */
    fun device(): Application {
        ShadowEnvironment.addExternalDir("sdcard")
        // The external root is made once per run: clear the files earlier tests left there.
        app.externalMediaDirs[0].listFiles()?.forEach { it.deleteRecursively() }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // WorkManager keeps its instance in statics that outlive one test's Application.
        for (f in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        // Robolectric runs no named process; WorkManager schedules only in the app's default one.
        ShadowApplication.setProcessName(app.packageName)
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
        // The visible-screen list is static too: screens of earlier tests would seem to be on top.
        AdsBillingActivity.visibleActivities.clear()
        return app
    }

    /** Saved videos in the app's video folder, name to lastModified. */
    fun videos(vararg files: Pair<String, Long>): File {
        val dir = File(app.externalMediaDirs[0], "Videos").apply { deleteRecursively(); mkdirs() }
        for ((name, time) in files) File(dir, name).apply { writeText("x") }.setLastModified(time)
        return dir
    }

    fun adData(json: String) = app.writeToDataFile(json)

    fun idleUntil(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Row texts of [id] in adapter order. */
    fun rows(rv: RecyclerView, id: Int = R.id.tvName): List<String> =
        (0 until rv.adapter!!.itemCount).map { row(rv, it).findViewById<TextView>(id).text.toString() }

    /** The row at [pos], laid out afresh (a notify drops the old holders until the next layout). */
    fun row(rv: RecyclerView, pos: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 3000)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

    fun started(cls: Class<*>): Intent {
        val next = shadowOf(app).nextStartedActivity
        assertNotNull("nothing started, expected ${cls.simpleName}", next)
        assertEquals(cls.name, next.component?.className)
        return next
    }

    /** The consent/ad/store server the settings point at (http://localhost:8089/). */
    fun server(vararg answers: Pair<String, String>): HttpServer {
        val end = System.currentTimeMillis() + 30_000
        while (true) try {
            return HttpServer.create(InetSocketAddress("localhost", 8089), 0).apply {
                createContext("/") { ex ->
                    val body = answers.firstOrNull { ex.requestURI.path.endsWith(it.first) }?.second?.toByteArray()
                    ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                    body?.let { ex.responseBody.write(it) }
                    ex.close()
                }
                start()
            }
        } catch (e: java.net.BindException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(200)
        }
    }
}
