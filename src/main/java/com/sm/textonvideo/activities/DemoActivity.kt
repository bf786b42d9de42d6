/*
 * Shows a promo screen built from the cached ad data: a logo, a description and one or two button
 * labels, all taken from changeStatus. The navigate button opens changeStatus.playStoreUrl, while
 * skip moves on to MainActivity. init must run before any click, because onClick reads the
 * lateinit adDataResponse that init assigns. Back closes this activity together with every
 * activity below it in the task.
 */
package com.sm.textonvideo.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.sm.textonvideo.R
import app.callbacks.CompletionCallback
import app.util.readFromDataFile

class DemoActivity : AdsBillingActivity(), View.OnClickListener {
    /**
     * Assigned once in init; read again at click time to get the store URL.
     */
    private lateinit var adDataResponse: AdDataResponse

    override fun getLayoutResId(): Int? {
        return R.layout.activity_demo
    }

    override fun getCompleteListener(): CompletionCallback? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onBackPressed() {
        // finishAffinity also closes the activities beneath this one in the task, so back leaves
        // the app instead of returning to an earlier screen.
        finishAffinity()
    }

    private fun init() {
        val data = readFromDataFile()
        adDataResponse = Gson().fromJson(data, AdDataResponse::class.java)
        val changeStatus = adDataResponse.changeStatus

        // Any exception here, including a missing ivLogo view hitting the !! or a Glide load
        // failure, is printed, and the text setup below still runs.
        try {
            Glide.with(this).load(changeStatus?.appLogo).into(findViewById<AppCompatImageView>(R.id.ivLogo)!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        findViewById<AppCompatTextView>(R.id.tvDescription)?.text = changeStatus?.description

        // The button text may hold two labels joined by "##", and trailing empty pieces are
        // dropped. For example, "Install##Later" gives ["Install", "Later"].
        val buttonTextList = changeStatus?.buttonText?.split("##".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()

        // With exactly two pieces, they label tvName and tvNavigate. Any other count puts the raw
        // string on tvNavigate and leaves tvName with its layout text. Both branches attach the
        // same listeners.
        if (buttonTextList?.size == 2) {
            findViewById<AppCompatTextView>(R.id.tvName)?.text = buttonTextList?.get(0)
            findViewById<AppCompatTextView>(R.id.tvNavigate)?.text = buttonTextList?.get(1)
            setButtonListeners()
        } else {
            findViewById<AppCompatTextView>(R.id.tvNavigate)?.text = changeStatus?.buttonText
            setButtonListeners()
        }
    }

    private fun setButtonListeners() {
        findViewById<AppCompatTextView>(R.id.tvNavigate).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSkip).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvNavigate -> openPlayStore(adDataResponse.changeStatus?.playStoreUrl)
            R.id.tvSkip -> navigateToMain()
        }
    }

    private fun openPlayStore(playStoreUrl: String?) {
        // A null URL makes the navigate button do nothing.
        if (playStoreUrl != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(playStoreUrl)
            startActivity(intent)
        }
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // The "comeFromDemo" flag tells MainActivity that it was reached from this screen.
        intent.putExtra("comeFromDemo", true)
        startActivity(intent)
        finish()
    }
}
