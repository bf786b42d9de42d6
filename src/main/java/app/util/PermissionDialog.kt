/*
 * Checks and requests Android runtime permissions, and shows a custom, non-cancelable explanation
 * dialog before asking. The permission checks query ContextCompat for each permission and stop at
 * the first one that is not granted. showPermissionDialog stores its dialog in the shared
 * requestPermissionDialog field. dismissDialog and the delayed DismissDialogRunnable both read
 * that field, so a later call to showPermissionDialog points both of them at the newest dialog.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.sm.textonvideo.R
import app.logging.Logger

object PermissionDialog {
    @JvmStatic
    private fun findFirstDeniedPermission(context: Context, permissions: Array<String>): String {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return permission
            }
        }
        return ""
    }

    @JvmStatic
    fun shouldShowPermissionRationale(activity: Activity, permissions: Array<String>): Boolean {
        // Runtime permission rationale exists only from API 23, so older versions always report
        // false.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            false
        } else {
            // Only the first denied permission is asked about; rationale for later denied ones is
            // not checked.
            val first = findFirstDeniedPermission(activity, permissions)
            !TextUtils.isEmpty(first) && activity.shouldShowRequestPermissionRationale(first)
        }
    }

    @JvmStatic
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }



    /**
     * Readable from anywhere but set only inside this object; it is null until
     * showPermissionDialog runs and again after dismissDialog.
     */
    @JvmStatic
    var requestPermissionDialog: Dialog? = null
        private set

    @JvmStatic
    fun dismissDialog() {
        try {
            if (requestPermissionDialog != null) {
                if (requestPermissionDialog!!.isShowing) {
                    requestPermissionDialog!!.dismiss()
                }
            }
            Logger.log("hideDialogWhenDeniedPermission", "dismiss")
            // The reference is cleared whether or not the dialog was showing.
            requestPermissionDialog = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun showPermissionDialog(
        activity: Activity,
        requestMessage: String,
        purposeMessage: String,
        allowListener: View.OnClickListener, skipListener: View.OnClickListener
    ) {
        requestPermissionDialog = Dialog(activity)
        requestPermissionDialog!!.setContentView(R.layout.dialog_external_permisions)
        val layoutParams = WindowManager.LayoutParams()
        val window = requestPermissionDialog!!.window
        if (window != null) {
            layoutParams.copyFrom(window.attributes)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Overrides the MATCH_PARENT width with nine tenths of getScreenWidth() in integer
            // math, e.g. 1080 becomes 1080 - 108 = 972.
            layoutParams.width = getScreenWidth() - getScreenWidth()/10
            window.attributes = layoutParams
        }
        val cardView = requestPermissionDialog!!.findViewById<CardView>(R.id.cvMain)
        val tvAllow = requestPermissionDialog!!.findViewById<AppCompatTextView>(R.id.tvAllow)
        val tvSkip = requestPermissionDialog!!.findViewById<AppCompatTextView>(R.id.tvSkip)
        val tvPermissionTitle = requestPermissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionTitle)
        val tvPermissionMessage = requestPermissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionMessage)
        tvPermissionTitle.text = requestMessage
        tvPermissionMessage.text = purposeMessage
        cardView.startAnimation(
            AnimationUtils.loadAnimation(
                activity,
                R.anim.slide_out_bottom_coustom
            )
        )

        // Back presses and taps outside do not close the dialog, so only the two buttons lead out.
        requestPermissionDialog!!.setCancelable(false)
        tvAllow.setOnClickListener { view ->
            requestPermissionDialog!!.dismiss()
            allowListener.onClick(view)
        }
        tvSkip.setOnClickListener { view ->
            val animation = AnimationUtils.loadAnimation(
                activity,
                R.anim.fade_out_transit
            )
            cardView.startAnimation(animation)
            // The fade runs first and the dismissal is posted 206 ms later on this thread's
            // looper, while skipListener fires at once, before the dialog is gone.
            Handler().postDelayed(DismissDialogRunnable, 206L)
            skipListener.onClick(view)
        }
        requestPermissionDialog!!.show()
    }


    /**
     * Dismisses whatever dialog requestPermissionDialog holds when it runs, not necessarily the
     * one whose skip button posted it.
     */
    private object DismissDialogRunnable : java.lang.Runnable {
        override fun run() {
            requestPermissionDialog!!.dismiss()
        }
    }
}
