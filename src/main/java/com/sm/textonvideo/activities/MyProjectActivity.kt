/*
 * Lists the .mp4 files in the video folder as projects, lets the user tick several and delete the
 * ticked files, and opens a preview or the gallery from the list. Scans run on an IO coroutine in
 * loadVideos and are handed to setupVideoList on the main thread at start, on each matching
 * broadcast and after a delete. Selection lives both in each model's isChecked flag and in
 * selectedCount/allSelected, which the selection helpers keep in step with the count label and the
 * delete and select-all icons. Back first clears a selection before leaving.
 */
package com.sm.textonvideo.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.view.CustomRecyclerView
import com.sm.textonvideo.R
import com.sm.textonvideo.datalayers.model.MyProjectModel
import app.data.Selections
import app.data.TransferHolder
import app.adapters.ProjectAdapter
import app.callbacks.CompletionCallback
import app.callbacks.ProjectActionListener
import app.util.AdManager
import app.util.createMediaDirectories
import app.util.getVideoDirectory
import app.util.openedFlagKey
import app.util.showDeleteConfirmDialog
import app.util.KEY_VIDEO_PATH
import java.io.File
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MyProjectActivity : AdsBillingActivity(), CompletionCallback, ProjectActionListener, View.OnClickListener {
    /**
     * Number of ticked models; the count label shows it, and reaching 0 hides the delete and
     * select-all icons.
     */
    private var selectedCount = 0
    /**
     * True only after every model was ticked; toggleSelectAll uses it to choose between clearing
     * and selecting all.
     */
    private var allSelected:Boolean = false
    private val videos = ArrayList<MyProjectModel>()
    private var adapter: ProjectAdapter? = null
    /**
     * Set once the gallery or a preview is launched from here; after that, back no longer shows an
     * interstitial.
     */
    private var launchedScreen: Boolean = false

    /**
     * All folder scans run here; the scope is cancelled in onDestroy together with unregistering
     * the receiver.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * True when the starting intent carried the openedFlagKey extra; back then finishes normally
     * instead of going to MainActivity.
     */
    private var openedFromIntent = false;


    override fun getCompleteListener(): CompletionCallback {
        return this
    }

    override fun getLayoutResId(): Int {



        return R.layout.activity_my_project
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each broadcast with this action triggers a fresh scan of the folder.
        registerReceiver(broadcastReceiver, IntentFilter(" ACTION_VIDEO_COMPLETE"))
        init();
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        scope.cancel()
    }

    private fun init() {
        createMediaDirectories()
        AdManager.showBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdManager.loadInterstitial(this)
        findViewById<AppCompatTextView?>(R.id.tvToolbarTitle)?.text = getString(R.string.my_project)
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.setImageResource(R.drawable.ic_back)
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatImageView?>(R.id.ivDelete)?.setOnClickListener(this)
        findViewById<AppCompatImageView?>(R.id.ivSelectAll)?.setOnClickListener(this)

        openedFromIntent = getIntent().hasExtra(openedFlagKey())

        // The scan stays off the main thread; its result is applied on Main because setupVideoList
        // touches views and the adapter.
        scope.launch {
            val found = loadVideos()

            withContext(Dispatchers.Main) {
                setupVideoList(found)
            }
        }


    }

    /**
     * Rescans and rebuilds the list exactly as the first load does.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            scope.launch {
                val found = loadVideos()

                withContext(Dispatchers.Main) {
                    setupVideoList(found)
                }
            }




        }
    }

    /**
     * videos is refilled with what a scan found, and a new adapter is built over it on every call.
     * An empty list shows the empty view, whose button opens the gallery.
     */
    private fun setupVideoList(found: List<MyProjectModel>) {
        // videos is the list the adapter is built over, so it is refilled here on the main thread
        // only.
        videos.clear()
        videos.addAll(found)
        findViewById<CustomRecyclerView?>(R.id.rvVideos)?.setEmptyView(findViewById(R.id.llEmptyViewMain))
        findViewById<CustomRecyclerView?>(R.id.rvVideos)?.setEmptyData(
            getString(R.string.no_video),
            R.drawable.ic_empty_box,
            false,
            getString(R.string.create_new)
        ) { openGallery() }


        // New models all arrive unchecked, so the rebuilt list starts with no ticks.
        adapter = ProjectAdapter(this, true, videos, this)
        findViewById<CustomRecyclerView?>(R.id.rvVideos)?.setAdapter(adapter)
    }

    /**
     * Lists only the .mp4 files on disk, newest first, all unchecked, leaving videos to the main
     * thread. If the folder is missing or cannot be listed, the list is empty.
     */
    private fun loadVideos(): ArrayList<MyProjectModel> {
        val found = ArrayList<MyProjectModel>()
        val videoDir = File(getVideoDirectory())
        // A missing folder or a null listing leaves found empty, which brings up the empty view.
        if (videoDir.exists() && videoDir.listFiles() != null) {
            val files = videoDir.listFiles()!!

            files.let {
                // Sorting before filtering keeps the .mp4 entries newest first, e.g. files
                // modified at 300, 100 and 200 come out as 300, 200, 100.
                sortFilesNewestFirst(it)
                for (file in files) {
                    // The match is case-sensitive, so a name ending in ".MP4" is not listed.
                    if (file.getName().endsWith(".mp4")) {
                        val myProjectModel: MyProjectModel = MyProjectModel()
                        myProjectModel.videoUrl = file.path
                        myProjectModel.isChecked = false
                        found.add(myProjectModel)
                    }
                }
            }

        }
        return found
    }



    private fun sortFilesNewestFirst(files: Array<File?>?) {
        Arrays.sort(files, NewestFirstComparator.instance)
    }


    override fun onBackPressed() {
        // With anything ticked, back only clears the selection and stays on this screen.
        if (selectedCount > 0) {
            findViewById<AppCompatTextView?>(R.id.tvCount)?.visibility = View.GONE
            clearSelection()
            updateSelectionViews()
        } else {
            // Opened with the flag: finish as usual and show an interstitial only if no gallery or
            // preview was launched from here; otherwise go to MainActivity.
            if (openedFromIntent) {
                super.onBackPressed()
                if (launchedScreen == false) {
                    AdManager.showInterstitial(this)
                }
            } else {
               openMainActivity()
            }

        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }

            R.id.ivDelete -> {
                confirmDeleteSelected()
            }

            R.id.ivSelectAll -> {
                toggleSelectAll()
            }
        }
    }

    private fun openMainActivity() {
        val intent = Intent(this@MyProjectActivity, MainActivity::class.java)
        // CLEAR_TOP brings an existing MainActivity forward and drops the screens above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launchWithAd(intent)

    }

    private fun openGallery() {
        launchedScreen = true
        val intent = Intent(this, GalleryActivity::class.java)
        // The gallery gets its state through the TransferHolder singleton rather than the intent;
        // fromProjects marks that it was opened from this list.
        TransferHolder.getInstance().selection = Selections.current()
        TransferHolder.getInstance().fromProjects = true
        launchWithAd(intent)

    }

    private fun showSelectionControls() {
        findViewById<AppCompatImageView?>(R.id.ivDelete)!!.visibility = View.VISIBLE
        findViewById<AppCompatImageView?>(R.id.ivSelectAll)!!.visibility = View.VISIBLE
    }

    /**
     * A tap toggles one item's tick and keeps the count, the label and selection mode in step with
     * it.
     */
    override fun onProjectAction(myProjectModel: MyProjectModel, position: Int) {


        if (myProjectModel.isChecked) {
            myProjectModel.isChecked = false
            selectedCount--
            findViewById<AppCompatImageView?>(R.id.ivSelectAll)!!.setImageResource(R.drawable.ic_un_select_view)

            // Reaching zero ends selection mode and clears every flag; the reset also covers a
            // count that went below zero.
            if (selectedCount == 0 || selectedCount < 0) {
                selectedCount = 0
                adapter!!.setSelectionMode(false)
                for (project: MyProjectModel in videos) {
                    project.isChecked = false
                }
                updateSelectionViews()
            }
            allSelected = false
        } else {
            adapter!!.setSelectionMode(true)
            myProjectModel.isChecked = true
            selectedCount++
            if (selectedCount == videos.size) {
                selectAllItems()
            }
            showSelectionControls()
        }
        findViewById<AppCompatTextView?>(R.id.tvCount)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView?>(R.id.tvCount)?.text = selectedCount.toString()


        adapter!!.notifyDataSetChanged()
        // The label was made visible above, so it is hidden again once nothing is ticked.
        if (selectedCount == 0) {
            findViewById<AppCompatTextView?>(R.id.tvCount)?.visibility = View.GONE
        }
    }

    /**
     * Deletes each ticked file that still exists and asks the media scanner to rescan its path;
     * one failed delete turns the final message into the error text.
     */
    private fun deleteSelectedFiles() {


        var success = true
        for (position in videos.indices) {
            if (videos.get(position).isChecked) {
                val file = File(videos.get(position).videoUrl)
                if (file.exists()) {


                    if (!file.delete()) {
                        success = false
                    }
                }
                // The scan request is sent even when the file was already gone, so the media index
                // still drops the path.
                val contentUri = Uri.fromFile(File(videos.get(position).videoUrl))
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri))


            }
        }


        if (!success) {
            showMessage(getString(R.string.error_delete), true)

        } else {
            showMessage(getString(R.string.delete_sucess), true)

        }
        selectedCount = 0
        findViewById<AppCompatTextView?>(R.id.tvCount)?.visibility = View.GONE

    }

    private fun confirmDeleteSelected() {
        val message: String = getString(R.string.remove_project_msg)
        // Nothing is deleted until the dialog's confirm listener runs.
        showDeleteConfirmDialog(this, message, object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    deleteSelectedFiles()
                } catch (ex: Exception) {
                    ex.message
                }

                // After deleting, selection is reset and the list is rebuilt from a fresh scan, so
                // removed files leave the screen.
                selectedCount = 0
                findViewById<AppCompatTextView?>(R.id.tvCount)?.visibility = View.GONE

                updateSelectionViews()
                deselectAllItems()
                videos.clear()
                scope.launch {
                    val found = loadVideos()

                    withContext(Dispatchers.Main) {
                        setupVideoList(found)
                    }
                }

            }
        })
    }

    /**
     * A count below 1 clears all flags and hides both icons; otherwise it only shows them.
     * allSelected is reset either way.
     */
    private fun updateSelectionViews() {
        allSelected = false;
        if (selectedCount < 1) {
            findViewById<AppCompatImageView?>(R.id.ivSelectAll)!!.visibility = View.GONE
            findViewById<AppCompatImageView?>(R.id.ivDelete)!!.visibility = View.GONE
            for (project: MyProjectModel in videos) {
                project.isChecked = false
            }
            selectedCount = 0
            findViewById<AppCompatTextView?>(R.id.tvCount)?.visibility = View.GONE
            adapter!!.notifyDataSetChanged()
        } else {
            findViewById<AppCompatImageView?>(R.id.ivSelectAll)!!.visibility = View.VISIBLE
            findViewById<AppCompatImageView?>(R.id.ivDelete)!!.visibility = View.VISIBLE
        }
    }

    /**
     * A press after select-all clears everything and leaves selection mode; otherwise every item
     * is ticked.
     */
    private fun toggleSelectAll() {
        if (allSelected) {
            for (project: MyProjectModel in videos) {
                project.isChecked = false
            }
            selectedCount = 0
            findViewById<AppCompatTextView?>(R.id.tvCount)?.visibility = View.GONE
            adapter!!.setSelectionMode(false)
            adapter!!.notifyDataSetChanged()
            findViewById<AppCompatImageView?>(R.id.ivSelectAll)!!.setImageResource(R.drawable.ic_un_select_view)
            allSelected = false
            updateSelectionViews()
        } else {
            selectAllItems()
            findViewById<AppCompatImageView?>(R.id.ivSelectAll)!!.setImageResource(R.drawable.ic_select_view)
            allSelected = true
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun selectAllItems() {
        // The ticks and icon change only if the select-all view is found; the count and label are
        // set in either case.
        if (findViewById<AppCompatImageView?>(R.id.ivSelectAll)!=null) {
            allSelected = true
            findViewById<AppCompatImageView?>(R.id.ivSelectAll)!!.setImageResource(R.drawable.ic_select_view)
            for (project: MyProjectModel in videos) {
                project.isChecked = true
            }
        }
            selectedCount = videos.size
            findViewById<AppCompatTextView?>(R.id.tvCount)?.visibility = View.VISIBLE
            findViewById<AppCompatTextView?>(R.id.tvCount)?.text = selectedCount.toString()


    }

    private fun deselectAllItems() {
        if (findViewById<AppCompatImageView?>(R.id.ivSelectAll)!=null) {
            allSelected = false
            findViewById<AppCompatImageView?>(R.id.ivSelectAll)!!.setImageResource(R.drawable.ic_un_select_view)
            for (project: MyProjectModel in videos) {
                project.isChecked = false
            }
            adapter!!.notifyDataSetChanged()
            adapter!!.setSelectionMode(false)
        }

    }

    /**
     * Used by back: resets flags, count, icon and selection mode, then updateSelectionViews hides
     * the icons.
     */
    private fun clearSelection() {
        for (project: MyProjectModel in videos) {
            project.isChecked = false
        }
        selectedCount = 0
        findViewById<AppCompatTextView?>(R.id.tvCount)?.visibility = View.GONE
        adapter!!.setSelectionMode(false)
        adapter!!.notifyDataSetChanged()

        findViewById<AppCompatImageView?>(R.id.ivSelectAll)?.setImageResource(R.drawable.ic_un_select_view)
        allSelected = false
        updateSelectionViews()
    }

    /**
     * Reloads the banner and the interstitial once the completion callback fires.
     */
    override fun onComplete() {
        AdManager.showBanner(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdManager.loadInterstitial(this)
    }

    override fun onProjectClicked(position: Int) {
        launchedScreen = true
        val intent = Intent(this@MyProjectActivity, VideoPreviewActivity::class.java)
        // position indexes videos, the same list the adapter shows.
        intent.putExtra(KEY_VIDEO_PATH, videos.get(position).videoUrl)
        launchWithAd(intent)
    }

}
