package com.sm.textonvideo.activities

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.common.module.view.CustomRecyclerView
import com.sm.textonvideo.R
import app.callbacks.CompletionCallback
import app.util.AdManager
import app.util.getFilePath
import app.util.KEY_VIDEO_PATH
import com.sm.textonvideo.gallery.ImageLoader
import app.gallery.GalleryItem
import com.sm.textonvideo.gallery.MimeUtils
import com.sm.textonvideo.gallery.PreviewData
import com.sm.textonvideo.gallery.PreviewHelper
import app.gallery.adapter.GalleryFolderAdapter
import app.gallery.adapter.GalleryAdapter
import app.gallery.adapter.SelectedAdapter
import app.gallery.listener.GalleryListener
import java.io.File
import java.util.Collections

/** Gallery_Activity of the application.  */

class GalleryActivity : AdsBillingActivity(), CompletionCallback, ImageLoader.ImageLoaderListener,
        PreviewHelper.PreviewHelperListener, GalleryListener {

    private var photoAdapter: GalleryAdapter? = null
    private var folderAdapter: GalleryFolderAdapter? = null
    private var selectedAdapter: SelectedAdapter? = null
    private var imageLoader: ImageLoader? = null
    private var previewHelper: PreviewHelper? = null

    private val allPhotos = ArrayList<GalleryItem>()
    private val folders = ArrayList<GalleryItem>()
    private val selectedIds = ArrayList<Int>()
    private val selectedImages = ArrayList<GalleryItem>()

    private var bucketCursor: Cursor? = null
    private var folderLayoutManager: LinearLayoutManager? = null

    /**
     * Inflated layout must contain every view looked up below. Lookups without a null-safe
     * call fail if one is missing.
     */
    override fun getLayoutResId(): Int? {
        return R.layout.activity_gallery
    }

    /**
     * Called when AdsBillingActivity reports completion, so the banner is requested again into the
     * same container.
     */
    override fun onComplete() {
        AdManager.showBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
    }

    /**
     * Set Up the ClickListeners For Clicked Event
     */
    private fun setUpClickListeners() {
        // Only the back arrow closes the screen. While the folder list is open it is made
        // INVISIBLE, so the close icon is the only way out of the list.
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { finish() }

        // Header title and arrow open the folder list the same way. The arrow turns 180 degrees
        // while the list is open, and ivClose restores it to 0.
        findViewById<AppCompatTextView?>(R.id.tvAll)?.setOnClickListener {
            findViewById<CustomRecyclerView?>(R.id.rvFolderView)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView?>(R.id.ivClose)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView?>(R.id.ivBack)?.visibility = View.INVISIBLE
            findViewById<AppCompatImageView?>(R.id.ivArrow)?.rotation = 180f
        }

        findViewById<AppCompatImageView?>(R.id.ivArrow)?.setOnClickListener {
            findViewById<CustomRecyclerView?>(R.id.rvFolderView)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView?>(R.id.ivClose)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView?>(R.id.ivBack)?.visibility = View.INVISIBLE
            findViewById<AppCompatImageView?>(R.id.ivArrow)?.rotation = 180f
        }

        findViewById<AppCompatImageView?>(R.id.ivClose)?.setOnClickListener {
            findViewById<CustomRecyclerView?>(R.id.rvFolderView)?.visibility = View.GONE
            findViewById<AppCompatImageView?>(R.id.ivClose)?.visibility = View.GONE
            findViewById<AppCompatImageView?>(R.id.ivBack)?.visibility = View.VISIBLE
            findViewById<AppCompatImageView?>(R.id.ivArrow)?.rotation = 0f
        }
    }

    /**
     * Sets up the views and starts loading the gallery data
     */
    private fun refreshContent() {
        // Adapters are created before loading starts so that the loader callbacks always find
        // photoAdapter and folderAdapter set.
        showLoadingAndSetUp()
        initHelpers()
        // Skipped when no folders have been loaded yet; refresh rebinds every folder row.
        if (folders.isNotEmpty()) {
            folderAdapter?.refresh(0)
        }
    }

    /**
     * Shows The Progress Bar and Adapter Views.
     */
    private fun showLoadingAndSetUp() {
        findViewById<View>(R.id.pbProgress).visibility = View.VISIBLE
        setUpPhotoGrid()
        setUpSelectedList()
    }

    /**
     * Sets Up The Photo Grid that shows all loaded media
     */
    private fun setUpPhotoGrid() {
        photoAdapter = GalleryAdapter(allPhotos, this, this)
        findViewById<CustomRecyclerView>(R.id.rvImageView).adapter = photoAdapter
    }

    /**
     * Sets Up The Folder Data and Folder Select Listener
     */
    private fun setUpFolderList() {
        folderAdapter = GalleryFolderAdapter(folders, this, this)
        findViewById<CustomRecyclerView>(R.id.rvFolderView).setEmptyData(getString(R.string.no_images_added), false)
        findViewById<CustomRecyclerView>(R.id.rvFolderView).adapter = folderAdapter
        // Kept for onFolderClicked, which reads the visible range and dereferences it with !!.
        // Assumes the list uses a LinearLayoutManager.
        folderLayoutManager = findViewById<CustomRecyclerView>(R.id.rvFolderView).layoutManager as LinearLayoutManager?
        findViewById<CustomRecyclerView>(R.id.rvFolderView).visibility = View.GONE
        findViewById<AppCompatImageView?>(R.id.ivClose)?.visibility = View.GONE
        findViewById<AppCompatImageView?>(R.id.ivBack)?.visibility = View.VISIBLE
    }

    /**
     * Sets Up The Selected Data and Selected list view on Click Listeners
     */
    private fun setUpSelectedList() {
        selectedAdapter = SelectedAdapter(selectedImages, this, this)
        findViewById<CustomRecyclerView>(R.id.rvSelectedImages).adapter = selectedAdapter
    }

    /**
     * it helps  multiple Selected Images,Images count.
     */
    private fun syncSelectionState() {
        // Rebuilds the check state of the grid from the selection lists. An id may appear more
        // than once in selectedIds, and the count is its number of occurrences. Example:
        // selectedIds [5, 9, 5] gives item 5 a selectedCount of 2. Its grid entry is replaced by
        // the instance held in selectedImages.
        if (allPhotos.isNotEmpty()) {
            for (a in allPhotos.indices) {
                val allImageModel = allPhotos[a]
                // Items never selected, or no longer in selectedIds, are unchecked.
                if (allImageModel.selectedCount == 0)
                    allImageModel.checked = false
                if (selectedIds.contains(allImageModel.id)) {
                    for (modelImage in selectedImages) {
                        if (allImageModel.id == modelImage.id) {
                            modelImage.selectedCount = Collections.frequency(selectedIds, allImageModel.id)
                            allPhotos[a] = modelImage
                        }
                    }
                } else {
                    allImageModel.checked = false
                }
            }
        }
        // An empty folder rebinds too, so the grid drops the rows of the folder shown before.
        photoAdapter!!.setItems(allPhotos)
    }

    /**
     * update the Selected Images Count and shows on the tvCount
     */
    private fun updateSelectedCount() {
        findViewById<AppCompatTextView>(R.id.tvCount).text = selectedImages.size.toString()
    }

    /**
     * Initializes The Adapter Data And Helper Classes
     * set Click Listeners
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdManager.showBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        init()
    }

    /**
     * Initializes The Adapter Data And Helper Classes
     * set Click Listeners
     */
    private fun init() {
        findViewById<CustomRecyclerView>(R.id.rvFolderView)?.visibility = View.GONE
        findViewById<AppCompatImageView?>(R.id.ivClose)?.visibility = View.GONE
        findViewById<AppCompatImageView?>(R.id.ivBack)?.visibility = View.VISIBLE
        setUpClickListeners()
        refreshContent()
    }

    /**
     * Initializes The Gallery Data And Helper Classes
     */
    private fun initHelpers() {
        // The listener is registered by init before load, so onFoldersLoaded and onPhotosLoaded
        // can report back to this activity.
        imageLoader = ImageLoader()
        previewHelper = PreviewHelper()
        imageLoader!!.init(this, this)
        imageLoader!!.load()
    }

    /**
     * when user clicks on the photo view, it goes to trim the video
     *
     * @param adapterPosition position of the clicked item
     */
    override fun onImageClicked(adapterPosition: Int, id: Int) {
        // A clip needs a positive duration before it can be trimmed. This screen finishes, so back
        // from trimming does not return here.
        val item = allPhotos[adapterPosition]
        if (item.duration > 0) {
            val intent = Intent(this, TrimVideoActivity::class.java)
                    .putExtra(KEY_VIDEO_PATH, allPhotos[adapterPosition].imagePath)
            launchActivity(intent)
            finish()
        } else {
            showMessage(getString(R.string.invalid_video_file), true)
        }
    }

    /**
     * when user clicks on the video view, it goes to play the video
     *
     * @param adapterPosition position of the clicked item
     */
    override fun onZoomRequested(adapterPosition: Int, id: Int) {
        val item = allPhotos[adapterPosition]
        // Preview keeps this screen open, so back returns to the grid.
        if (item.duration > 0) {
            val intent = Intent(this, VideoPreviewActivity::class.java)
                    .putExtra(KEY_VIDEO_PATH, allPhotos[adapterPosition].imagePath)
            launchActivity(intent)
        } else {
            showMessage(getString(R.string.invalid_video_file), true)
        }
    }

    /**
     * Load Folder change the data With Folder Selected Position Folder List view
     */
    override fun onFolderClicked(adapterPosition: Int) {
        val firstItemPosition = folderLayoutManager!!.findFirstVisibleItemPosition()
        val lastItemPosition = folderLayoutManager!!.findLastVisibleItemPosition()
        // scrollTo is the offset of the tapped row from the middle of the visible range. Example:
        // rows 2..6 visible, so the middle is (2+6)/2 = 4. Tapping row 7 gives 3 and scrolls to
        // 6+3-1 = 8. Tapping row 1 gives -3, and 2-3 = -1 is clamped to 0.
        val itemPosition = firstItemPosition + lastItemPosition
        val scrollTo = adapterPosition - itemPosition / 2
        val recyclerView = findViewById<CustomRecyclerView>(R.id.rvFolderView)
        if (scrollTo < 0) {
            if (firstItemPosition + scrollTo >= 0) {
                recyclerView.smoothScrollToPosition(firstItemPosition + scrollTo)
            } else {
                recyclerView.smoothScrollToPosition(0)
            }
        } else {
            // Target must be a real row past the first. Otherwise the list scrolls to the last row
            // when there are several folders, or to row 0.
            if (lastItemPosition + scrollTo - 1 in 1 until folders.size) {
                recyclerView.smoothScrollToPosition(lastItemPosition + scrollTo - 1)
            } else if (folders.isNotEmpty() && folders.size > 1) {
                recyclerView.smoothScrollToPosition(folders.size - 1)
            } else {
                recyclerView.smoothScrollToPosition(0)
            }
        }
        // Exactly one folder is checked at a time.
        for (f in folders) {
            f.checked = false
        }
        folders[adapterPosition].checked = true
        folderAdapter!!.notifyDataSetChanged()
        // Preview is reset and re-attached before the new folder loads, so the previous folder's
        // preview is not kept.
        previewHelper!!.reset()
        previewHelper!!.attach(this, this)
        imageLoader!!.loadFolder(adapterPosition)
        moveToFolder(bucketCursor!!, adapterPosition)
        val previewData = PreviewData.fromCursor(bucketCursor!!)
        previewHelper!!.showPreview(previewData)
        findViewById<AppCompatTextView>(R.id.tvAll).text = folders[adapterPosition].name
        findViewById<CustomRecyclerView>(R.id.rvFolderView).visibility = View.GONE
        findViewById<AppCompatImageView?>(R.id.ivClose)?.visibility = View.GONE
        findViewById<AppCompatImageView?>(R.id.ivBack)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView?>(R.id.ivArrow)?.rotation = 0f
    }

    /**
     * Refresh the Selected Image change count and photos
     */
    override fun onItemRemoved(adapterPosition: Int) {
        // selectedIds and selectedImages are kept index-aligned, so the same position is removed
        // from both.
        val allImageModel = selectedImages[adapterPosition]
        allImageModel.selectedCount = selectedImages[adapterPosition].selectedCount - 1
        selectedIds.removeAt(adapterPosition)
        selectedImages.remove(selectedImages[adapterPosition])
        selectedAdapter!!.setItems(selectedImages)
        syncSelectionState()
        if (selectedImages.isNotEmpty()) {
            updateSelectedCount()
        } else {
            // With nothing selected, the count and bottom bar are hidden rather than showing 0.
            findViewById<AppCompatTextView>(R.id.tvCount).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llBottom).visibility = View.GONE
        }
    }

    /**
     * It Calls when Back Button Press
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Builds the folder list from the loaded bucket cursor and shows the preview of the first folder
     */
    override fun onFoldersLoaded(cursor: Cursor?) {
        folders.clear()
        val tmpFolders = ArrayList<GalleryItem>()
        previewHelper!!.reset()
        previewHelper!!.attach(this, this)
        // The first folder's media is requested as soon as folders arrive.
        imageLoader!!.loadFolder(0)
        if (cursor != null && cursor.moveToFirst()) {
            bucketCursor = cursor
            cursor.moveToPosition(0)
            do {
                val imageUri = cursor.getString(cursor.getColumnIndex("uri"))
                val bucketId = cursor.getInt(cursor.getColumnIndex("bucket_id"))
                var bucketName = cursor.getString(cursor.getColumnIndex("bucket_display_name"))
                // Buckets without a display name are shown as "Internal".
                if (TextUtils.isEmpty(bucketName)) {
                    bucketName = "Internal"
                }
                // Rows whose uri resolves to no file path are left out of the folder list.
                if (!TextUtils.isEmpty(getFilePath(Uri.parse(imageUri ?: "")))) {
                    tmpFolders.add(GalleryItem(bucketName, bucketId, bucketName, false, true, File(getFilePath(Uri.parse(imageUri
                            ?: "")))))
                }
            } while (cursor.moveToNext())
            // Results are published only while the activity is still alive. Otherwise they stay in
            // the local list and are dropped.
            if (!isFinishing) {
                folders.addAll(tmpFolders)
                setUpFolderList()
                // No first folder to preview when every row was left out.
                if (folders.isNotEmpty()) {
                    folders[0].checked = true
                    moveToFolder(cursor, 0)
                    previewHelper!!.showPreview(PreviewData.fromCursor(cursor))
                }
            }
        }
        // With no folder, no media load follows to hide the progress bar.
        if (folders.isEmpty()) findViewById<View>(R.id.pbProgress).visibility = View.GONE
    }

    /**
     * Moves the bucket cursor to the row of folders[position]; rows without a file path are not in
     * folders, so positions can differ.
     */
    private fun moveToFolder(cursor: Cursor, position: Int) {
        cursor.moveToFirst()
        while (cursor.getInt(cursor.getColumnIndex("bucket_id")) != folders[position].id) cursor.moveToNext()
    }

    /**
     * Builds the media list of the selected folder from the loaded cursor, skipping empty files
     */
    override fun onPhotosLoaded(cursor: Cursor?) {
        allPhotos.clear()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val picId = cursor.getLong(cursor.getColumnIndex("_id"))
                val photoPath = cursor.getString(cursor.getColumnIndex("_data"))
                val displayName = cursor.getString(cursor.getColumnIndex("_display_name"))
                val duration = cursor.getLong(cursor.getColumnIndex("duration"))
                val mimeType = cursor.getString(cursor.getColumnIndex("mime_type"))
                val isVideo = MimeUtils.isVideoMime(mimeType)
                val file = File(photoPath)
                // Zero-length files are skipped. File.length() also returns 0 for a path that does
                // not exist.
                if (file.length() != 0L) {
                    // The media id is narrowed to Int to match selectedIds. Selection count starts
                    // at 0, and the image and video flags are set from the mime type.
                    allPhotos.add(GalleryItem(
                            picId.toInt(),
                            photoPath,
                            0,
                            0,
                            0,
                            displayName,
                            "",
                            !isVideo,
                            isVideo,
                            duration
                    ))
                }
            } while (cursor.moveToNext())
        }
        // UI is touched only while the activity is not finishing.
        if (!isFinishing) {
            findViewById<View>(R.id.pbProgress).visibility = View.GONE
            syncSelectionState()
        }
    }



    override fun getCompleteListener(): CompletionCallback? {
        return this
    }

    override fun onAdLoaded() {
    }

    override fun onAdDismissed() {
    }

}
