/*
 * Home screen that lists the three newest .mp4 files from the video directory and routes taps to
 * create-new, my projects, settings, rating and remove-ads. Create-new and my projects need
 * storage permissions and use request codes 11 and 12. onRequestPermissionsResult and
 * onActivityResult send both codes back into the same open methods. onResume reloads the list
 * through LoadProjectsTask: the file scan runs off the main thread, and onPostExecute refills
 * projectList and rebuilds the adapter. When the REMOVE_ADS_KEY preference is set, a three-page
 * pager auto-scrolls. A Timer drives it by posting through a main-thread Handler via ScheduleTask.
 */
package com.sm.textonvideo.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.common.module.storage.AppPref
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import com.sm.textonvideo.R
import com.sm.textonvideo.datalayers.model.MyProjectModel
import com.sm.textonvideo.datalayers.serverad.OnAdLoaded
import com.sm.textonvideo.notification.workmanager.NotificationWorkStart
import app.adapters.ProjectAdapter
import app.editor.core.adapters.ViewPagerAdapter
import app.callbacks.CompletionCallback
import app.callbacks.ProjectActionListener
import app.util.AdManager
import app.util.KEY_VIDEO_PATH
import app.util.openedFlagKey
import app.util.PermissionDialog
import app.util.getVideoDirectory
import app.util.createMediaDirectories
import app.util.isConnectingToInternet
import app.util.rateApp
import app.util.openSettingScreen
import app.util.getMinutesToNextWindow
import app.util.showDialogForUpdateApplication
import app.util.showDialogNoConnection
import app.util.showBuyAdFreePendingDialog
import app.editor.core.version.VersionChecker
import app.editor.core.version.VersionCheckCallback
import app.editor.core.gallery.GallerySession
import app.editor.core.gallery.getDefaultSelection
import app.logging.Logger
import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.util.Arrays
import java.util.Timer
import java.util.concurrent.TimeUnit

class MainActivity : AdsBillingActivity(), CompletionCallback, OnAdLoaded,
    View.OnClickListener, ProjectActionListener {

    /**
     * Set in init from the presence of the "comeFromDemo" extra; while true, adLoad never opens
     * DemoActivity.
     */
    private var isComeFromDemo = false

    /**
     * Index of the page the auto-scroll last showed. The runnable and updatePagerDots share it,
     * and it cycles 0, 1, 2.
     */
    private var currentPage = 0
    /**
     * Replaced by a new adapter on every setupProjectList call.
     */
    private var videoAdapter: ProjectAdapter? = null
    /**
     * Only the latest timer is kept so that it can be cancelled before a restart and in onDestroy.
     */
    private var pagerTimer: Timer? = null

    /**
     * Both permissions are checked and requested together, and the result handlers proceed only
     * when every one is granted.
     */
    private val storagePermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Refilled on the main thread from what loadProjects found on the AsyncTask's background
     * thread, then handed to the adapter. onProjectClicked indexes into this same list.
     */
    private val projectList = ArrayList<MyProjectModel>()

    /**
     * Inner class so that onPostExecute can reach projectList and setupProjectList on the main
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    inner class LoadProjectsTask : AsyncTask<Unit, Unit, ArrayList<MyProjectModel>>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        // Runs on a worker thread; loadProjects only touches files, never views.
        override fun doInBackground(vararg p0: Unit): ArrayList<MyProjectModel> {
            return loadProjects()
        }

        override fun onPostExecute(result: ArrayList<MyProjectModel>) {
            super.onPostExecute(result)
            // Cleared before each refill. onResume reloads every time, and without the clear the
            // same videos would be appended again.
            projectList.clear()
            projectList.addAll(result)
            setupProjectList()
        }
    }


    /**
     * Looks up this app's own PackageInfo and hands it to VersionChecker. When the callback
     * reports isPublished, an update dialog is shown whose button calls rateApp and then closes
     * this activity.
     */
    private fun checkAppVersion() {
        val checker = VersionChecker(this)
        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        checker.checkVersion(
            packageInfo!!,
            object : VersionCheckCallback {
                override fun onVersionChecked(
                    packageInfo: PackageInfo,
                    playStoreVersion: String?,
                    playStoreDate: String?,
                    isPublished: Boolean
                ) {
                    Logger.log("playStoreVersion", playStoreVersion!!)
                    Logger.log("playStoreDate", playStoreDate!!)
                    Logger.log("isPublish", "" + isPublished)

                    if (isPublished) {
                        showDialogForUpdateApplication(
                            playStoreVersion,
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    rateApp()
                                    finish()
                                }
                            })
                    }
                }
            })
    }

    private fun refreshAds() {
        showAd()
    }

    /**
     * Builds models for at most three .mp4 files, newest first. Example: with five videos and one
     * .jpg, counter reaches 5, but only the first three videos are added, and the .jpg never
     * advances counter. A missing directory gives an empty list.
     */
    private fun loadProjects(): ArrayList<MyProjectModel> {
        val projects = ArrayList<MyProjectModel>()
        val directory = File(getVideoDirectory())
        // listFiles returns null when the path is not a readable directory, so it is checked
        // before the array is used.
        if (directory.exists() && directory.listFiles() != null) {
            val files = directory.listFiles()!!
            // Sorting first is what makes the three kept videos the newest ones.
            sortFilesByDate(files)
            var counter = 0
            for (file: File in files) {
                val name = file.name
                if (name.endsWith(".mp4")) {
                    // only the three newest videos are listed
                    if (counter < 3) {
                        val project = MyProjectModel()
                        project.videoUrl = file.path
                        project.isChecked = false
                        projects.add(project)
                    }
                    counter++
                }
            }
        }
        return projects
    }

    /**
     * With permissions granted, it resets the shared GallerySession to the default selection and
     * marks the launch as coming from home before starting GalleryActivity. Without them it
     * requests code 11, which the result handlers route back here.
     */
    private fun openCreateNew() {
        if (PermissionDialog.hasPermissions(this, storagePermissions)) {
            val intent = Intent(this, GalleryActivity::class.java)
            // GallerySession is a singleton, so these values must be set before the launch for the
            // gallery to see them.
            GallerySession.getInstance().selection = getDefaultSelection()
            GallerySession.getInstance().isFromHome = true

            launchWithAd(intent)

        } else {
            PermissionDialog.requestPermissions(this, storagePermissions, 11)
        }
    }

    /**
     * Same gating as openCreateNew but with code 12, and it flags the intent with openedFlagKey
     * set to true.
     */
    private fun openMyProjects() {
        if (PermissionDialog.hasPermissions(this, storagePermissions)) {
            val intent = Intent(this, MyProjectActivity::class.java)
            intent.putExtra(openedFlagKey(), true)

            launchWithAd(intent)
        } else
            PermissionDialog.requestPermissions(this, storagePermissions, 12)
    }

    private fun openSettings() {
        val intent = Intent(this, SettingActivity::class.java)
        launchWithAd(intent)
    }

    /**
     * Safe calls, because the synthetic views are null if the layout lacks them. onClick has no
     * branch for clNotClick, so its taps are consumed without an action.
     */
    private fun bindClickListeners() {
        ivRateHome?.setOnClickListener(this@MainActivity)
        ivEnd?.setOnClickListener(this@MainActivity)
        ivInApp?.setOnClickListener(this@MainActivity)
        ivCreateNew?.setOnClickListener(this@MainActivity)
        tvViewAll?.setOnClickListener(this@MainActivity)
        clNotClick?.setOnClickListener(this@MainActivity)
    }

    /**
     * The purchase dialog is offered only while connected; its button starts queryAdFreeSku.
     */
    private fun onRemoveAdsClick() {
        if (isConnectingToInternet()) {
            showDialogBuyAdFree(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    queryAdFreeSku()
                }
            })
        } else
            showDialogNoConnection()
    }

    private fun showRateDialog() {
        showRateAppDialog(object : View.OnClickListener {
            override fun onClick(v: View?) {
                rateApp()
            }
        })
    }

    private fun showAd() {
        fetchServerAds(this)
    }

    /**
     * Each reload builds a fresh adapter over the same projectList. The text set by setEmptyData
     * is for the case where the list is empty.
     */
    private fun setupProjectList() {
        rvMyProject?.setEmptyData(getString(R.string.no_video), false)

        videoAdapter = ProjectAdapter(this@MainActivity, false, projectList, this)

        rvMyProject?.adapter = videoAdapter
    }

    /**
     * Resets all three dots and then marks one; a selPos outside 0..2 leaves every dot inactive.
     */
    private fun updatePagerDots(selPos: Int) {
        ivPoint1.setImageResource(R.drawable.non_active_dot)
        ivPoint2.setImageResource(R.drawable.non_active_dot)
        ivPoint3.setImageResource(R.drawable.non_active_dot)

        when (selPos) {
            0 -> ivPoint1.setImageResource(R.drawable.active_dot)
            1 -> ivPoint2.setImageResource(R.drawable.active_dot)
            2 -> ivPoint3.setImageResource(R.drawable.active_dot)
        }
    }


    /**
     * Assigns a new pager adapter and starts a timer that advances one page every 4 seconds.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun startPagerAutoScroll() {
        viewPager.visibility = View.VISIBLE

        val viewPageAdapter = ViewPagerAdapter(this@MainActivity)
        viewPager.adapter = viewPageAdapter

        // Created on the main thread, this Handler runs the posted runnable there, so the timer
        // thread never touches views directly.
        val handler = Handler()
        val runnable = Runnable {
            // Example: from page 2, currentPage becomes 3, resets to 0, and the pager wraps back
            // to the first page.
            currentPage++
            if (currentPage == 3) {
                currentPage = 0
            }

            updatePagerDots(currentPage)
            viewPager.setCurrentItem(currentPage, true)
        }

        // First change after 4 s, then every 4 s. Each call replaces the Timer of the one before;
        // onDestroy cancels the last.
        pagerTimer?.cancel()
        pagerTimer = Timer()
        pagerTimer!!.schedule(ScheduleTask(handler, runnable), 4000, 4000)
    }

    /**
     * Reads the IS_PURCHASE_PENDING preference and shows a notice while a purchase is still
     * unsettled.
     */
    private fun checkPurchasePending() {
        val isPurchasePending = AppPref.getInstance()
            .sharedPreferences
            .getBoolean("IS_PURCHASE_PENDING", false)
        if (isPurchasePending) {
            showBuyAdFreePendingDialog(this)
        }
    }

    /**
     * Dismisses any open permission dialog first so that two never stack. On the positive button,
     * if shouldShowPermissionRationale returns false, it opens the settings screen with the same
     * requestCode, which comes back through onActivityResult. Otherwise it asks again. The
     * negative button does nothing.
     */
    private fun showPermissionRationale(
        requestCode: Int, title: String, message: String, permission: Array<String>
    ) {
        PermissionDialog.dismissDialog()

        PermissionDialog.showPermissionDialog(
            this, title, message,
            View.OnClickListener {
                if (!PermissionDialog.shouldShowPermissionRationale(this,permission)) {
                    openSettingScreen(requestCode)
                } else {
                    PermissionDialog.requestPermissions(
                        this,
                        permission,
                        requestCode
                    )
                }
            },
            NoOpClickListener()
        )
    }

    private fun sortFilesByDate(filesArray: Array<File>) {
        Arrays.sort(filesArray, LastModifiedComparator())
    }

    /**
     * Without permissions no task runs, so projectList keeps its previous contents.
     */
    private fun reloadProjects() {
        if (PermissionDialog.hasPermissions(this, storagePermissions)) {
            LoadProjectsTask().execute()
        }
    }

    override fun getLayoutResId(): Int? {
        return R.layout.activity_main
    }

    /**
     * The initial delay in minutes comes from getMinutesToNextWindow. Using the class name as the
     * unique work name together with KEEP means repeated launches never queue a second pending
     * request.
     */
    private fun scheduleNotificationWork() {
        val minutesToNextWindow = getMinutesToNextWindow()

        // One-time work, delayed until the next notification window. It is enqueued under a
        // unique name, so a later onCreate keeps the request still pending.
        val myWorkRequest = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(minutesToNextWindow, TimeUnit.MINUTES)
            .build()

        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
            NotificationWorkStart::class.java.name, ExistingWorkPolicy.KEEP, myWorkRequest
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Cancelling stops further posts to a destroyed activity's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        pagerTimer?.cancel()
    }

    /**
     * Runs once from onCreate. Ads are fetched, and the pager starts here only for ad-free users;
     * onComplete may restart it.
     */
    private fun init() {
        isComeFromDemo = intent.hasExtra("comeFromDemo")
        bindClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        checkAppVersion()
        refreshAds()
        checkPurchasePending()

        val isRemoveAd = AppPref.getInstance().sharedPreferences
            .getBoolean("REMOVE_ADS_KEY", false)
        // Safe to repeat, because startPagerAutoScroll cancels any earlier timer, so only one
        // schedule runs.
        if (isRemoveAd) {
            startPagerAutoScroll()
        }
    }

    private fun setUpToolbar() {
        ivInApp?.visibility = View.VISIBLE
        tvToolbarTitle?.text = getString(R.string.home)
        ivEnd?.visibility = View.VISIBLE
        ivRateHome?.visibility = View.VISIBLE
    }

    /**
     * On return from the settings screen opened for code 11 or 12, it creates the media folders
     * and retries the action. The action checks permissions again and re-requests them if they are
     * still missing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            11 -> {
                //open create new
                createMediaDirectories()
                openCreateNew()
            }
            12 -> {
                //open my projects
                createMediaDirectories()
                openMyProjects()
            }
        }
    }

    /**
     * Back does not finish here; it opens ExitActivity instead.
     */
    override fun onBackPressed() {
        val intent = Intent(this, ExitActivity::class.java)
        launchWithAd(intent)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivRateHome -> {
                showRateDialog()
            }
            R.id.ivInApp -> {
                onRemoveAdsClick()
            }
            R.id.ivEnd -> {
                openSettings()
            }
            R.id.ivCreateNew -> {
                openCreateNew()
            }
            R.id.tvViewAll -> {
                openMyProjects()
            }
        }
    }

    /**
     * Counts granted entries and continues only if the count equals the number of results.
     * Example: two results with one denied gives 1 ≠ 2, so the rationale dialog appears. An empty
     * grantResults gives 0 == 0, which calls the open method again, and that method re-checks and
     * re-requests.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            11 -> {
                //open create new
                var grantedCount = 0
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantedCount++
                    }
                }

                if (grantedCount == grantResults.size) {
                    createMediaDirectories()
                    openCreateNew()
                } else {
                    val title = getString(R.string.all_permission)
                    val message = getString(R.string.create_new_permission_message)
                    showPermissionRationale(
                        requestCode,
                        title,
                        message,
                        storagePermissions
                    )
                }
            }
            12 -> {
                //open my projects
                var grantedCount = 0
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantedCount++
                    }
                }

                if (grantedCount == grantResults.size) {
                    createMediaDirectories()
                    openMyProjects()
                } else {
                    val title = getString(R.string.all_permission)
                    val message = getString(R.string.my_project_permission_message)
                    showPermissionRationale(
                        requestCode,
                        title,
                        message,
                        storagePermissions
                    )
                }
            }
        }
    }

    /**
     * Reached through the CompletionCallback returned by getCompleteListener. It applies the same
     * ad and pager visibility as onResume, but it also starts the auto-scroll and checks for a
     * pending purchase.
     */
    override fun onComplete() {
        val isAdsEnabled = AppPref.getInstance().sharedPreferences
            .getBoolean("ADS_CONSENT_SET_KEY", false)

        if (isAdsEnabled) {
            AdManager.showRectangleBanner(this, rlAds, this)
        } else {
            rlAds.visibility = View.GONE
        }

        val isRemoveAd = AppPref.getInstance().sharedPreferences
            .getBoolean("REMOVE_ADS_KEY", false)

        if (isRemoveAd) {
            ivInApp.visibility = View.GONE
            viewPager.visibility = View.VISIBLE
            cvDot.visibility = View.VISIBLE
            startPagerAutoScroll()
        } else {
            viewPager.visibility = View.GONE
            cvDot.visibility = View.GONE
        }

        checkPurchasePending()
    }

    /**
     * Returning this is what routes completion to onComplete.
     */
    override fun getCompleteListener(): CompletionCallback {
        return this
    }

    /**
     * Sets the visibility of the banner, pager and remove-ads button from preferences without
     * starting the timer. It hides ivInApp when IS_FROM_PLAY_STORE is false, reloads the project
     * list, and calls super last.
     */
    override fun onResume() {
        val isAdsEnabled = AppPref.getInstance().sharedPreferences
            .getBoolean("ADS_CONSENT_SET_KEY", false)

        if (isAdsEnabled) {
            AdManager.showRectangleBanner(this, rlAds, this)
        } else {
            rlAds.visibility = View.GONE
        }

        val isRemoveAd = AppPref.getInstance().sharedPreferences
            .getBoolean("REMOVE_ADS_KEY", false)

        if (isRemoveAd) {
            ivInApp.visibility = View.GONE
            viewPager.visibility = View.VISIBLE
            cvDot.visibility = View.VISIBLE
        } else {
            viewPager.visibility = View.GONE
            cvDot.visibility = View.GONE
        }

        val isComePlayStore = AppPref.getInstance().sharedPreferences
            .getBoolean("IS_FROM_PLAY_STORE", false)

        if (!isComePlayStore) {
            ivInApp.visibility = View.GONE
        }

        reloadProjects()

        super.onResume()
    }

    /**
     * When the activity was not opened from the demo and isStatusChanged is set, it opens
     * DemoActivity and closes the home screen.
     */
    override fun adLoad(isLoaded: Boolean) {
        if (!isComeFromDemo) {
            val isStatusChanged = AppPref.getInstance()
                .sharedPreferences
                .getBoolean("isStatusChanged", false)
            if (isStatusChanged) {
                val isStatusChange = AppPref.getInstance()
                    .sharedPreferences
                    .getBoolean("isStatusChanged", false)

                if (!isStatusChange)
                    return

                val intent = Intent(this@MainActivity, DemoActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * position is an index into projectList, the same list the adapter shows.
     */
    override fun onProjectClicked(position: Int) {
        // Passes the chosen file path under KEY_VIDEO_PATH to the preview screen.
        val intent = Intent(this@MainActivity, VideoPreviewActivity::class.java)
            .putExtra(KEY_VIDEO_PATH, projectList[position].videoUrl)
        launchWithAd(intent)
    }

    /**
     * The body is empty, so adapter actions other than a plain click change nothing here.
     */
    override fun onProjectAction(model: MyProjectModel, position: Int) {

    }
}
