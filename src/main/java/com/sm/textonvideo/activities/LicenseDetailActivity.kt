/*
 * Shows the license and credits pages bundled in the app's "license" asset folder inside a
 * WebView, under a toolbar titled from a string resource. onCreate runs init, which sets up the
 * toolbar, the web view margins and the status bar colour before loadUrl picks the HTML assets to
 * show.
 */
package com.sm.textonvideo.activities

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.sm.textonvideo.R
import app.callbacks.CompletionCallback
import java.io.IOException

class LicenseDetailActivity : AdsBillingActivity() {

    override fun getLayoutResId(): Int? {
        return R.layout.comman_activity_webview_all
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Initializing Views
     */
    private fun init() {
        setUpToolbar()
        // Margins are raw pixels, 20 on the left and right; the params are read, changed and set
        // back so the layout applies them.
        val margins = findViewById<WebView>(R.id.wvAll)?.layoutParams as ViewGroup.MarginLayoutParams
        margins.setMargins(20, 0, 20, 0)
        findViewById<WebView>(R.id.wvAll)?.layoutParams = margins
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        }
        loadUrl()
    }

    /**
     * Loading Url
     *
     * @see WebView
     */
    private fun loadUrl() {
        // Returns without loading anything if the layout has no wvAll view.
        val wvAll = findViewById<WebView>(R.id.wvAll) ?: return
        wvAll.clearCache(true)
        wvAll.settings.builtInZoomControls = true
        wvAll.setInitialScale(2)
        wvAll.settings.loadWithOverviewMode = true
        wvAll.settings.useWideViewPort = true
        try {
            val files = assets.list("license")!!
            if (files != null) {
                // Every .html asset is passed to loadUrl in list order, and each call starts a new
                // load in the same view, so with several files the later ones replace the earlier
                // ones.
                for (f in files) {
                    if (TextUtils.isEmpty(f)) continue
                    if (f.endsWith(".html")) {
                        wvAll.loadUrl("file:///android_asset/license/$f")
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * ToolBar init
     * It shows the EndIcon and Toolbar EndIcon ClickListener
     *
     * @see AppCompatTextView
     *
     * @see AppCompatImageView
     */
    private fun setUpToolbar() {
        findViewById<AppCompatTextView?>(R.id.tvToolbarTitle)?.text = getString(R.string.license_credits)
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.visibility = View.VISIBLE
        // The end icon works as the back button.
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.setOnClickListener { onBackPressed() }
    }

    /**
     * Gives the base activity no completion callback.
     */
    override fun getCompleteListener(): CompletionCallback? {
        return null
    }
}
