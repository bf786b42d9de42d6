/*
 * Drives the video gallery screen under Robolectric against FakeMediaStore rows. The tests check
 * which folders and videos are listed, what tapping them opens, and how content uris become file
 * paths. Each test adds rows with FakeMediaStore.add before building GalleryActivity, because the
 * activity reads the store during setup. The provider answers newest date_added first, so the
 * order of the add calls does not decide the list order. Files come from Media.video or
 * TemporaryFolder, and started activities are read back with Media.started and
 * Media.assertStarted.
 */
package com.sm.textonvideo

import android.content.ComponentName
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.KEY_VIDEO_PATH
import app.util.getFilePath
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaGalleryTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * FakeMediaStore.setUp empties the shared companion rows and registers the provider under the
     * media authority, so no rows carry over from an earlier test.
     */
    @Before fun setUp() {
        Shell.device()
        FakeMediaStore.setUp()
    }

    private fun GalleryActivity.list(id: Int) = findViewById<RecyclerView>(id)

    @Test fun listsFoldersSwitchesFolderAndOpensTrimOrPreview() {
        // Rows sort newest first by date_added: Camera a.mp4 (300), Camera zero.mp4 (200), Movies
        // (100), Empty (50). The test therefore expects folders Camera, Movies and Empty at
        // indexes 0, 1 and 2, and Camera's grid to hold a.mp4 at 0 and zero.mp4 at 1.
        val camera = Media.video(tmp.newFolder("Camera").resolve("a.mp4"), 2)
        // zero.mp4 is a full copy of the clip; only its store row carries duration 0, and the test
        // expects a tap on it to be refused with invalid_video_file.
        val zero = camera.copyTo(tmp.root.resolve("Camera/zero.mp4"))
        val movie = camera.copyTo(tmp.newFolder("Movies").resolve("m.mp4"))
        FakeMediaStore.add(1, 11, "Camera", camera.path, 2000, 300)
        FakeMediaStore.add(2, 11, "Camera", zero.path, 0, 200)
        FakeMediaStore.add(3, 22, "Movies", movie.path, 2000, 100)
        // The Empty folder's only file is created with no bytes, so it is a real zero-size file on
        // disk.
        FakeMediaStore.add(4, 33, "Empty", tmp.newFolder("Empty").resolve("e.mp4").apply { createNewFile() }.path, 2000, 50)
        val a = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        assertEquals(3, a.list(R.id.rvFolderView).adapter!!.itemCount)
        // At start the grid holds only the first folder's videos, the two Camera rows.
        assertEquals(2, a.list(R.id.rvImageView).adapter!!.itemCount)

        Shell.row(a.list(R.id.rvImageView), 1).findViewById<View>(R.id.llMain).performClick()
        assertEquals(a.getString(R.string.invalid_video_file), ShadowToast.getTextOfLatestToast())
        Shell.row(a.list(R.id.rvImageView), 0).findViewById<View>(R.id.ivZoomVideo).performClick()
        assertEquals(camera.path, Media.assertStarted(VideoPreviewActivity::class.java, Media.started()).getStringExtra(KEY_VIDEO_PATH))

        // A folder of zero-size files empties the grid (laid out by the window first, as on screen).
        Shell.click(a, R.id.tvAll)
        // Index 2 is the Empty folder; the main looper is idled so the grid's relayout runs before
        // its children are counted.
        Shell.row(a.list(R.id.rvFolderView), 2).findViewById<View>(R.id.rlMain).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, a.list(R.id.rvImageView).childCount)

        a.findViewById<View>(R.id.tvAll).performClick()
        assertEquals(View.VISIBLE, a.list(R.id.rvFolderView).visibility)
        // Index 1 is Movies; picking it puts the folder name on the tvAll label and reloads the
        // grid with its one video.
        Shell.row(a.list(R.id.rvFolderView), 1).findViewById<View>(R.id.rlMain).performClick()
        assertEquals("Movies", a.findViewById<TextView>(R.id.tvAll).text.toString())
        assertEquals(1, a.list(R.id.rvImageView).adapter!!.itemCount)
        // A tap on the row body opens Trim, unlike the zoom icon, and the gallery is expected to
        // finish itself behind it.
        Shell.row(a.list(R.id.rvImageView), 0).findViewById<View>(R.id.llMain).performClick()
        assertEquals(movie.path, Media.assertStarted(TrimVideoActivity::class.java, Media.started()).getStringExtra(KEY_VIDEO_PATH))
        assertTrue(a.isFinishing)
    }

    /** An empty MediaStore, and folders whose cover has no file path (left out, later folders keep their videos). */
    @Test fun copesWithEmptyStoreAndFoldersLeftOut() {
        val none = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        // With no rows the folder list may have no adapter at all, so a missing adapter counts as
        // zero.
        assertEquals(0, none.list(R.id.rvFolderView).adapter?.itemCount ?: 0)
        assertEquals(View.GONE, none.findViewById<View>(R.id.pbProgress).visibility)
        FakeMediaStore.add(1, 11, "Pending", "", 2000, 300)
        // Rows persist between the builds of one test, since only setUp clears them; the Pending
        // row with an empty path is the newest row and is still present for the third build.
        val allLeftOut = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        assertEquals(0, allLeftOut.list(R.id.rvFolderView).adapter!!.itemCount)

        val movie = Media.video(tmp.newFolder("Movies").resolve("m.mp4"), 2)
        FakeMediaStore.add(2, 22, "Movies", movie.path, 2000, 100)
        val a = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        // The Pending folder stays out, while Movies, added after it, keeps both its folder and
        // its video.
        assertEquals(1, a.list(R.id.rvFolderView).adapter!!.itemCount)
        assertEquals(1, a.list(R.id.rvImageView).adapter!!.itemCount)
        Shell.row(a.list(R.id.rvImageView), 0).findViewById<View>(R.id.llMain).performClick()
        assertEquals(movie.path, Media.assertStarted(TrimVideoActivity::class.java, Media.started()).getStringExtra(KEY_VIDEO_PATH))
    }

    /** File paths: a picked media document, and a uri with no path, whose content is copied out when it can be read. */
    @Test fun resolvesDocumentsAndCopiesWhatHasNoPath() {
        val movie = tmp.newFile("m.mp4")
        FakeMediaStore.add(3, 22, "Movies", movie.path, 2000, 100)
        val docs = ComponentName(Shell.app, "MediaDocuments")
        // Registers a provider with the media documents authority and the DocumentsContract
        // interface filter, so the uri built below is treated as a document uri on this device.
        shadowOf(Shell.app.packageManager).apply {
            addProviderIfNotPresent(docs).authority = "com.android.providers.media.documents"
            addIntentFilterForProvider(docs, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
        // video:3 names the store row added above with _id 3. FakeMediaStore.query filters rows on
        // the uri's last path segment, and the test expects that row's _data path back.
        assertEquals(movie.path, Shell.app.getFilePath(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:3")))

        val noPath = Uri.parse("content://media/external/video/media/8")
        // Id 8 has no store row, only readable content, so the returned path must point to a new
        // file holding that content.
        shadowOf(Shell.app.contentResolver).registerInputStream(noPath, "abc".byteInputStream())
        assertEquals("abc", File(Shell.app.getFilePath(noPath)).readText())
        // Id 9 has neither a row nor content, and the expected answer is an empty string.
        assertEquals("", Shell.app.getFilePath(Uri.parse("content://media/external/video/media/9")))
    }
}
