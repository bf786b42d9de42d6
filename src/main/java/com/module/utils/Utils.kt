/*
 * Builds two modal dialogs as Context extensions. Each inflates its own layout, sets a transparent
 * window background and blocks dismissal on outside touch. The caller's listener runs only from
 * the dialog's positive actions, and the dialog then dismisses itself. The rating dialog also runs
 * a timed sequence: a zoom animation on the rating view, then a Handler that moves the selected
 * smiley up in 200 ms steps until the rate section appears. Each button and the rating selection
 * remove the pending runnable, so the sequence stops when the dialog closes through them.
 */
package com.module.utils

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.utils.SCREEN_WIDTH
import com.hsalf.smilerating.SmileRating
import com.module.R

/**
 * The Buy button passes its view to onClickListener and then dismisses the dialog; Cancel only
 * dismisses it.
 */
fun Context.showDialogBuyAdFree(onClickListener: View.OnClickListener) {
    val alertDialog = Dialog(this)
    alertDialog.setContentView(R.layout.sm_dialog_buy_adfree)
    val layoutParams = WindowManager.LayoutParams()
    val window = alertDialog.window
    if (window != null) {
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This replaces the MATCH_PARENT width set above with 90% of SCREEN_WIDTH, so 1080 px
        // becomes 1080 - 108 = 972 px. Integer division truncates, so 1085 gives 1085 - 108 = 977.
        // These params are applied only when the window is non-null.
        layoutParams.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = layoutParams
    }
    alertDialog.setCanceledOnTouchOutside(false)
    val tvCancel: TextView = alertDialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val tvBuy: AppCompatTextView = alertDialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    tvBuy.setOnClickListener {
        onClickListener.onClick(it)
        alertDialog.dismiss()
    }
    tvCancel.setOnClickListener {
        alertDialog.dismiss()
    }
    alertDialog.setCanceledOnTouchOutside(false)
    alertDialog.show()
}


fun Context.showRateAppDialog(rateNowClickListener: View.OnClickListener) {
    val alertDialog = Dialog(this)
    alertDialog.setContentView(R.layout.sm_dialog_rate_app)
    alertDialog.setCanceledOnTouchOutside(false)

    val window = alertDialog.window
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    val ivCancel: ImageView = alertDialog.findViewById<AppCompatImageView>(R.id.ivCancel)
    val tvLater: TextView = alertDialog.findViewById<AppCompatTextView>(R.id.tvLater)
    val tvRateApp: TextView = alertDialog.findViewById<AppCompatTextView>(R.id.tvRateApp)
    val llRateApp = alertDialog.findViewById<LinearLayout>(R.id.llRateApp)
    val rlMain = alertDialog.findViewById<RelativeLayout>(R.id.rlMain)
    // Enabling CHANGING lets rlMain animate its own size change when llRateApp later becomes
    // visible.
    rlMain.layoutTransition
        .enableTransitionType(LayoutTransition.CHANGING)

    val animation = AnimationUtils.loadAnimation(this, R.anim.list_item_zoom)
    val smileRating: SmileRating = alertDialog.findViewById<SmileRating>(R.id.ratingView)
    smileRating.clearAnimation()
    smileRating.startAnimation(animation)

    // Handler() binds to the calling thread's Looper, so this function must run on a thread that
    // has one, normally the main thread.
    val handler = Handler()
    // Steps through the smileys one by one, then reveals the rate button
    val runnable = object : Runnable {
        // Each run reads the current smiley, raises it by one and posts itself again 200 ms later.
        // Counting from the end of the animation, the smiley is 1 at 200 ms, 2 at 400, 3 at 600
        // and 4 at 800, and the rate section is shown at 1000 ms. Any other value matches no
        // branch, so nothing is posted again and the loop stops.
        override fun run() {
            when (smileRating.selectedSmile) {
                0 -> {
                    smileRating.selectedSmile = 1
                    handler.postDelayed(this, 200)
                }

                1 -> {
                    smileRating.selectedSmile = 2
                    handler.postDelayed(this, 200)
                }

                2 -> {
                    smileRating.selectedSmile = 3
                    handler.postDelayed(this, 200)
                }

                3 -> {
                    smileRating.selectedSmile = 4
                    handler.postDelayed(this, 200)
                }

                4 -> {
                    handler.removeCallbacks(this)
                    llRateApp.visibility = View.VISIBLE
                }
            }
        }
    }

    tvLater.setOnClickListener {
        alertDialog.dismiss()
        handler.removeCallbacks(runnable)
    }
    tvRateApp.setOnClickListener {
        rateNowClickListener.onClick(it)
        handler.removeCallbacks(runnable)
        alertDialog.dismiss()
    }
    //Rating View Zoom Animation
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationRepeat(animation: Animation) {}
        // Resetting to 0 makes the sequence start from the first smiley whatever was selected
        // before. The sequence begins only after the zoom finishes.
        override fun onAnimationEnd(animation: Animation) {
            smileRating.selectedSmile = 0
            handler.postDelayed(runnable, 200)
        }
    })
    ivCancel.setOnClickListener {
        alertDialog.dismiss()
        handler.removeCallbacks(runnable)
    }
    //RatingView Listener
    smileRating.setOnSmileySelectionListener { smiley, reselected ->
        rateNowClickListener.onClick(smileRating)
        // Picking any smiley counts the same as Rate Now. The listener receives the rating view
        // instead of a button, and the chosen smiley value is ignored.
        handler.removeCallbacks(runnable)
        alertDialog.dismiss()
    }
    alertDialog.setCanceledOnTouchOutside(false)
    alertDialog.show()
}
