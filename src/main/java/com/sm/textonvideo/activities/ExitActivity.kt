/*
 * Shows a full-screen exit prompt with four ad slots, a privacy-policy link and Yes/No buttons.
 * onCreate parses the cached ad data into the shared ads list, then wires the click listeners.
 * Each slot reads that list through its own index field. Yes closes every activity in the task,
 * while No and back close only this screen. On each resume, if the ads-removal preference is set,
 * the button row is recentred in its parent.
 */
package com.sm.textonvideo.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.model.AdDataResponse
import com.common.module.model.AdsOfThisCategory
import com.common.module.storage.AppPref
import com.common.module.utils.showNavigateToPlaystoreDialog
import com.google.gson.Gson
import com.sm.textonvideo.R
import app.util.readFromDataFile

class ExitActivity : AppCompatActivity() {
    /**
     * Each index picks the entry of ads that its matching slot (llAds1 to llAds4) shows in the
     * store dialog.
     */
    private var adIndex1 = 0
    private var adIndex2 = 0
    private var adIndex3 = 0
    private var adIndex4 = 0
    private var adDataResponse: AdDataResponse? = null
    private var ads: MutableList<AdsOfThisCategory> = ArrayList()

    /**
     * Each code point is turned into a string by codePointToString and appended to the matching
     * button label.
     */
    private var yesEmojiCodePoint = 0x1F61E
    private var noEmojiCodePoint = 0x1F60A

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)
        // The ad slots and the privacy link use the ad data cached by the last server fetch.
        adDataResponse = Gson().fromJson(readFromDataFile(), AdDataResponse::class.java)
        // Only the first category in data supplies ads. A null response, data field or category
        // list leaves ads empty, and the slot click handlers check for that.
        adDataResponse?.data?.get(0)?.adsOfThisCategory?.let { ads.addAll(it) }

        setupClickListeners()

        // Stretches this activity's window to fill both width and height.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        AnimationUtils.loadAnimation(this, R.anim.ad_zoom)
        AnimationUtils.loadAnimation(this, R.anim.ad_zoom)
        AnimationUtils.loadAnimation(this, R.anim.ad_zoom)

        AnimationUtils.loadAnimation(this, R.anim.ad_zoom)

        // Labels are padded with spaces and end with the emoji built from the code point fields.
        findViewById<AppCompatTextView>(R.id.btnYes)?.setText(" Yes " + codePointToString(yesEmojiCodePoint))
        findViewById<AppCompatTextView>(R.id.btnNo)?.setText(" No " + codePointToString(noEmojiCodePoint))
    }

    private fun setupClickListeners() {
        findViewById<AppCompatTextView>(R.id.btnNo)?.setOnClickListener {
            finish()
        }

        findViewById<AppCompatTextView>(R.id.btnYes)?.setOnClickListener {
            // Yes ends the whole task through finishAffinity, while No above only drops this
            // screen.
            finishAffinity()
        }

        findViewById<LinearLayout>(R.id.llAds1)?.setOnClickListener {
            // The isNotEmpty guard stops a tap from indexing an empty list when no ad data was
            // loaded.
            if (ads.isNotEmpty()) {
                showPlayStoreDialog(ads[adIndex1])
            }
        }
        findViewById<LinearLayout>(R.id.llAds2)?.setOnClickListener {
            if (ads.isNotEmpty()) {
                showPlayStoreDialog(ads[adIndex2])
            }
        }
        findViewById<LinearLayout>(R.id.llAds3)?.setOnClickListener {
            if (ads.isNotEmpty()) {
                showPlayStoreDialog(ads[adIndex3])
            }
        }
        findViewById<LinearLayout>(R.id.llAds4)?.setOnClickListener {
            if (ads.isNotEmpty()) {
                showPlayStoreDialog(ads[adIndex4])
            }
        }
        findViewById<RelativeLayout>(R.id.rlPolicy)?.setOnClickListener {
            openPrivacyPolicy()
        }
    }

    private fun showPlayStoreDialog(ad: AdsOfThisCategory) {
        // The listener handed to the shared dialog opens the ad's playStoreUrl. TextUtils.isEmpty
        // skips both null and empty URLs, and any failure to start the viewer is ignored.
        showNavigateToPlaystoreDialog(this, ad, View.OnClickListener {
            if (!TextUtils.isEmpty(ad.playStoreUrl)) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(ad.playStoreUrl)
                    startActivity(intent)
                } catch (e: Exception) {
                }
            }
        })
    }

    private fun openPrivacyPolicy() {
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        // If the data or privacyUrl is missing, the extra is put as null.
        intent.putExtra("url", adDataResponse?.privacyUrl)
        startActivity(intent)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        // When REMOVE_ADS_KEY is true, the button row gets new params that centre it in its
        // RelativeLayout parent, replacing whatever params the layout gave it.
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            findViewById<LinearLayout>(R.id.llExitButtonLayout)?.layoutParams = params
        }
        super.onResume()
    }

    // Function to convert a Unicode code point to an emoji string
    fun codePointToString(unicode: Int): String {
        // Character.toChars returns one char for code points up to 0xFFFF and a surrogate pair
        // above that, so the result can be two chars long.
        return String(Character.toChars(unicode))
    }
}
