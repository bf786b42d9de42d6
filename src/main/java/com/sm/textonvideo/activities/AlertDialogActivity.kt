/*
 * Shows a two-button prompt. Okay opens MyProjectActivity and closes this screen. Cancel behaves
 * like the back key. Either way, this prompt does not stay behind in the back stack.
 */
package com.sm.textonvideo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.sm.textonvideo.R

class AlertDialogActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert_dialog)
        findViewById<AppCompatTextView>(R.id.tvCancel)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvOkay)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvOkay -> navigateToMyProject()
            R.id.tvCancel -> onBackPressed()
        }
    }

    private fun navigateToMyProject() {
        val intent = Intent(this, MyProjectActivity::class.java)
        startActivity(intent)
        // Finishing after the start means back from MyProjectActivity skips this prompt.
        finish()
    }
}
