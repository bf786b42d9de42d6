/*
 * One handler serves all four rows, chosen by view id; the privacy row starts the base activity's
 * consent flow, and fetchConsent gets this activity, whose onComplete is empty, so the screen
 * stays open when the flow ends.
 */
package com.sm.textonvideo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.callbacks.CompletionCallback
import app.callbacks.ConsentLoadedListener
import app.util.shareApp
import app.util.showDialogForCheckUpdate
import com.sm.textonvideo.R

/**
 * Settings, opened by Home's end icon: licence credits, share app, privacy consent, update check.
 */
class SettingActivity : AdsBillingActivity(), CompletionCallback, View.OnClickListener {

    override fun getLayoutResId(): Int? {
        return R.layout.activity_setting
    }

    /**
     * Supplies this activity as the completion callback the base activity asks for.
     */
    override fun getCompleteListener(): CompletionCallback? {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle).text = getString(R.string.settings)
        // The end icon works as back and leaves the screen.
        findViewById<AppCompatImageView>(R.id.ivEnd).setOnClickListener { onBackPressed() }
        // Each id must exist in activity_setting, else findViewById gives null and setting the
        // listener throws.
        for (id in intArrayOf(R.id.tvLicense, R.id.tvShareApp, R.id.tvPrivacy, R.id.tvCheckUpdate)) {
            findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch.
        when (v?.id) {
            R.id.tvLicense -> launchActivity(Intent(this, LicenseDetailActivity::class.java))
            R.id.tvShareApp -> shareApp(getString(R.string.share_app_text))
            // Once the consent server answers, the consent dialog is shown again.
            R.id.tvPrivacy -> requestPrivacyConsent(object : ConsentLoadedListener {
                override fun onConsentLoaded() {
                    fetchConsent(this@SettingActivity)
                }
            })
            R.id.tvCheckUpdate -> showDialogForCheckUpdate()
        }
    }

    override fun onComplete() {
    }
}
