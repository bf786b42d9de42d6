package com.sm.textonvideo

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.KEY_VIDEO_PATH
import com.sm.textonvideo.activities.GalleryActivity
import com.sm.textonvideo.activities.TrimVideoActivity
import com.sm.textonvideo.activities.VideoPreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaGalleryTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() {
        Shell.device()
        FakeMediaStore.setUp()
    }

    private fun GalleryActivity.list(id: Int) = findViewById<RecyclerView>(id)

    @Test fun listsFoldersSwitchesFolderAndOpensTrimOrPreview() {
        val camera = Media.video(tmp.newFolder("Camera").resolve("a.mp4"), 2)
        val zero = camera.copyTo(tmp.root.resolve("Camera/zero.mp4"))
        val movie = camera.copyTo(tmp.newFolder("Movies").resolve("m.mp4"))
        FakeMediaStore.add(1, 11, "Camera", camera.path, 2000, 300)
        FakeMediaStore.add(2, 11, "Camera", zero.path, 0, 200)
        FakeMediaStore.add(3, 22, "Movies", movie.path, 2000, 100)
        val a = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        assertEquals(2, a.list(R.id.rvFolderView).adapter!!.itemCount)
        assertEquals(2, a.list(R.id.rvImageView).adapter!!.itemCount)

        Shell.row(a.list(R.id.rvImageView), 1).findViewById<View>(R.id.llMain).performClick()
        assertEquals(a.getString(R.string.invalid_video_file), ShadowToast.getTextOfLatestToast())
        Shell.row(a.list(R.id.rvImageView), 0).findViewById<View>(R.id.ivZoomVideo).performClick()
        assertEquals(camera.path, Media.assertStarted(VideoPreviewActivity::class.java, Media.started()).getStringExtra(KEY_VIDEO_PATH))

        a.findViewById<View>(R.id.tvAll).performClick()
        assertEquals(View.VISIBLE, a.list(R.id.rvFolderView).visibility)
        Shell.row(a.list(R.id.rvFolderView), 1).findViewById<View>(R.id.rlMain).performClick()
        assertEquals("Movies", a.findViewById<TextView>(R.id.tvAll).text.toString())
        assertEquals(1, a.list(R.id.rvImageView).adapter!!.itemCount)
        Shell.row(a.list(R.id.rvImageView), 0).findViewById<View>(R.id.llMain).performClick()
        assertEquals(movie.path, Media.assertStarted(TrimVideoActivity::class.java, Media.started()).getStringExtra(KEY_VIDEO_PATH))
        assertTrue(a.isFinishing)
    }

    /** An empty MediaStore, and a folder whose cover has no file path (left out, later folders keep their videos). */
    @Test fun copesWithEmptyStoreAndFoldersLeftOut() {
        val none = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        assertEquals(0, none.list(R.id.rvFolderView).adapter?.itemCount ?: 0)

        val movie = Media.video(tmp.newFolder("Movies").resolve("m.mp4"), 2)
        FakeMediaStore.add(1, 11, "Pending", "", 2000, 300)
        FakeMediaStore.add(2, 22, "Movies", movie.path, 2000, 100)
        val a = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        assertEquals(1, a.list(R.id.rvFolderView).adapter!!.itemCount)
        assertEquals(1, a.list(R.id.rvImageView).adapter!!.itemCount)
        Shell.row(a.list(R.id.rvImageView), 0).findViewById<View>(R.id.llMain).performClick()
        assertEquals(movie.path, Media.assertStarted(TrimVideoActivity::class.java, Media.started()).getStringExtra(KEY_VIDEO_PATH))
    }
}
