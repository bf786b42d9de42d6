/*
 * Builds and shows the app's modal dialogs: text and name entry, consent, purchase pending, delete
 * and discard confirmations, update prompts and a no-connection notice. Each function creates a
 * new Dialog, inflates one layout and, where the window exists, gives it a transparent background
 * and a width of the screen less a tenth. It then wires its buttons and shows it. Results go back
 * through the listener interfaces or View.OnClickListener passed in. No state is kept between
 * calls, and every call builds its own dialog.
 */
package app.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import app.callbacks.CompletionCallback
import app.callbacks.ConsentListener
import app.callbacks.RenameDialogListener
import com.common.module.model.Consent
import com.sm.textonvideo.R

/**
 * Pre-fills the field with textData. Save checks the trimmed text, dismisses, then passes that
 * text, the dialog and the field to onRenameConfirmed. Cancel dismisses and calls onCancel.
 */
fun Context.dialogTextSticker(
    context: Context,
    textData: String,
    clickOfCreate: RenameDialogListener
){
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_enter_text)
    val wmlp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        // Starts from the window's current attributes so that only the size set below changes and
        // the other fields keep their values.
        wmlp.copyFrom(window.attributes)
        // Swaps the window's default background for a transparent one, so only what the layout
        // draws is seen.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wmlp.width = MATCH_PARENT
        wmlp.height = WRAP_CONTENT
        // This replaces the MATCH_PARENT set above. A width of 1080 gives 1080 - 108 = 972.
        // Integer division drops the remainder, so 1085 gives 1085 - 108 = 977.
        wmlp.width = getScreenWidth() - getScreenWidth() / 10
        window.attributes = wmlp
    }

    // The back key and outside touches do nothing, so the dialog closes only through its two
    // buttons.
    dialog.setCancelable(false)
    val edtText = dialog.findViewById<AppCompatEditText>(R.id.edtText)
    val btnSave = dialog.findViewById<AppCompatTextView>(R.id.btnSave)
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)

    edtText.setText(textData)
    // Puts the cursor after the last character. The length matches because the same string was
    // just set.
    edtText.setSelection(textData.length)

    btnSave.setOnClickListener {
        // Trimming makes whitespace-only input count as empty. The error shows on the field and
        // the dialog stays open.
        if (edtText.text.toString().trim().isEmpty()) {
            edtText.error = getString(R.string.type_text)
        } else {
            dialog.dismiss()
            // The dialog is already dismissed when the listener receives it, along with the field.
            clickOfCreate.onRenameConfirmed(edtText.text.toString().trim(),dialog,edtText)
        }
    }
    tvCancel.setOnClickListener {
        dialog.dismiss()
        clickOfCreate.onCancel()
    }
    dialog.show()
}

/**
 * Same sizing and pre-fill as dialogTextSticker. Save adds a rule against a leading dot and does
 * not close the dialog. Cancel only dismisses and does not call onCancel.
 */
fun Context.dialogVideoName(
    context: Context,
    textData: String,
    clickOfCreate: RenameDialogListener
){
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_enter_video_name)
    val wmlp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        wmlp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wmlp.width = MATCH_PARENT
        wmlp.height = WRAP_CONTENT
        wmlp.width = getScreenWidth() - getScreenWidth() / 10
        window.attributes = wmlp
    }


    dialog.setCancelable(false)
    val edtText = dialog.findViewById<AppCompatEditText>(R.id.edtText)
    val tvSave = dialog.findViewById<AppCompatTextView>(R.id.tvSave)
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    edtText.setText(textData)
    edtText.setSelection(textData.length)


    tvSave.setOnClickListener {
        if (edtText.text.toString().trim().isEmpty()) {
            edtText.error = getString(R.string.type_text)
        } else if (edtText.text.toString().trim().startsWith(".")) {
            edtText.error = getString(R.string.name_not_start_with_dot)
        } else {
            // The dialog stays open here, so closing it is up to the listener, which gets the
            // dialog for that purpose.
            clickOfCreate.onRenameConfirmed(edtText.text.toString().trim(),dialog,edtText)
        }
    }
    tvCancel.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Fills a consent dialog from consent.data.account, hides the optional buttons whose labels are
 * empty, and routes each button to a different ConsentListener method.
 */
fun Context.showAdMobConsentDialog(
    cancelable: Boolean,
    callback: CompletionCallback?,
    consent: Consent,
    consentClick: ConsentListener
){
    val dialog = Dialog(
        this,
        R.style.TransparentBackground
    )
    // Removes the title bar before the content view is set.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_user_consent)
    // Whether back or an outside touch can close the dialog depends on the caller.
    dialog.setCancelable(cancelable)
    val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
    val tvCare = dialog.findViewById<TextView>(R.id.tvCare)
    val tvNonPersonalize = dialog.findViewById<TextView>(R.id.tvNonPersonalize)
    val tvAskToContinue = dialog.findViewById<TextView>(R.id.tvAskToContinue)
    val tvDesc = dialog.findViewById<TextView>(com.module.R.id.tvDesc)
    val tvLearnMore = dialog.findViewById<TextView>(R.id.tvLearnMore)
    val tvPrivacyTitle = dialog.findViewById<TextView>(R.id.tvPrivacyTitle)
    val tvContinue = dialog.findViewById<TextView>(R.id.tvContinue)
    val tvInApp = dialog.findViewById<TextView>(R.id.tvInApp)
    val cvNonPersonalize: CardView = dialog.findViewById(R.id.cvNonPersonalize)
    val cvInApp: CardView = dialog.findViewById(R.id.cvInApp)
    // Without data or account, the layout's own texts stay and both optional cards stay visible.
    // The click listeners below are still attached.
    if (consent.data != null && consent.data!!.account != null) {
        tvLearnMore.paintFlags = tvLearnMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val button3 = consent.data?.account?.button3
        // TextUtils.isEmpty is true for both null and "", so a missing or blank label hides the
        // whole card.
        if (TextUtils.isEmpty(button3)) {
            cvInApp.visibility = View.GONE
        }
        val button2 = consent.data?.account?.button2
        if (TextUtils.isEmpty(button2)) {
            cvNonPersonalize.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(button3)) {
            tvInApp.text = consent.data!!.account!!.button3
        }
        tvTitle.text = consent.data?.account?.title
        tvCare.text = consent.data?.account?.careData
        tvAskToContinue.text = consent.data?.account?.askContinueData
        tvDesc.text = consent.data?.account?.description
        if (!TextUtils.isEmpty(button2)) {
            tvNonPersonalize.text = consent.data!!.account!!.button2
        }
        val learnMore = consent.data?.account?.learnMore
        if (!TextUtils.isEmpty(learnMore)) {
            // Splits on '#' into a title and link text. For example, "Privacy#Learn more" sets the
            // title to "Privacy" and the link to "Learn more".
            val parts = learnMore?.split("#".toRegex())!!.toTypedArray()
            tvPrivacyTitle.text = parts[0]
            tvLearnMore.text = parts[1]
        }
        tvContinue.text = consent.data?.account?.button1
    }
    // Cancels first, then hands the callback to setOnCompleteListener.
    tvContinue?.setOnClickListener {
        dialog.cancel()
        consentClick.setOnCompleteListener(callback!!)
    }
    // Here the listener runs before cancel, the reverse of the continue button.
    tvNonPersonalize?.setOnClickListener {
        consentClick.setOnCloseListener(callback!!)
        dialog.cancel()
    }
    tvInApp?.setOnClickListener {
        dialog.cancel()
        consentClick.onConsentShown()
    }
    // Leaves the dialog open and passes the whole consent object.
    tvLearnMore?.setOnClickListener { consentClick.onConsentResult(consent) }
    // The receiver is cast to Activity, and the dialog is not shown while that activity is
    // finishing.
    if (!(this as Activity).isFinishing) {
        dialog.show()
    }
    // Dialog.cancel() goes through dismiss, so every button that cancels, and back when
    // cancelable, also reaches onConsentDismissed.
    dialog.setOnDismissListener { consentClick.onConsentDismissed() }
}

/**
 * Notice with a single button that just closes it. Back and outside touches are disabled.
 */
fun showBuyAdFreePendingDialog(context: Context){
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val wmlp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        wmlp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wmlp.width = MATCH_PARENT
        wmlp.height = WRAP_CONTENT
        wmlp.width = getScreenWidth() - getScreenWidth() / 10
        window.attributes = wmlp
    }
    dialog.setCancelable(false)

    val tvBuy: AppCompatTextView = dialog.findViewById(R.id.tvBuy)
    tvBuy.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Back and outside touches keep the default cancelable behaviour. OK dismisses, then calls
 * clickOfDelete with tvOk as the view. Cancel only dismisses.
 */
fun showDeleteConfirmDialog(
    context: Context?,
    message : String?,
    clickOfDelete : View.OnClickListener
){
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_delete)
    val wmlp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        wmlp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        wmlp.width = MATCH_PARENT
        wmlp.height = WRAP_CONTENT
        wmlp.width = getScreenWidth() - getScreenWidth() / 10
        window.attributes = wmlp
    }

    val tvOk: AppCompatTextView = dialog.findViewById(R.id.tvOk)
    val tvCancel: AppCompatTextView = dialog.findViewById(R.id.tvCancel)
    val tvMessage: AppCompatTextView = dialog.findViewById(R.id.tvMessage)
    // A null message leaves the text view empty.
    tvMessage.text = message
    tvCancel.setOnClickListener {
        dialog.dismiss()
    }
    tvOk.setOnClickListener {
        dialog.dismiss()
        clickOfDelete.onClick(tvOk)
    }
    dialog.show()
}
/**
 * Confirms discarding data. The OK button calls the listener with the clicked view before
 * dismissing.
 */
fun showLostDataDialog(title : String, context: Context?, onClickListener: View.OnClickListener){
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_lost_data_confirmation)
    val wmlp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        wmlp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        wmlp.width = MATCH_PARENT
        wmlp.height = WRAP_CONTENT
        wmlp.width = getScreenWidth() - getScreenWidth() / 10
        window.attributes = wmlp
    }
    val tvTitle: AppCompatTextView = dialog.findViewById(R.id.dialogTitle)

    // An empty title keeps the layout's default title.
    if (!title.isEmpty()){
        tvTitle.text = title
    }

    val tvOk: AppCompatTextView = dialog.findViewById(R.id.tvStop)
    val tvCancel: AppCompatTextView = dialog.findViewById(R.id.tvCancel)
    // Only outside touches are blocked, so the back key can still close this dialog.
    dialog.setCanceledOnTouchOutside(false)
    tvCancel.setOnClickListener {
        dialog.dismiss()
    }
    tvOk.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    dialog.show()
}
/**
 * Proceed calls the listener with the clicked view, then cancels. Cancel just closes the dialog.
 */
fun showOnBackPressDialog(
    context: Context?,
    message: String?,
    deleteClickListener: View.OnClickListener
){
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_on_backpress)
    val wmlp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        wmlp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wmlp.width = MATCH_PARENT
        wmlp.height = WRAP_CONTENT
        wmlp.width = getScreenWidth() - getScreenWidth() / 10
        window.attributes = wmlp
    }


    val tvDeleteMsg = dialog.findViewById<TextView>(R.id.tvDeleteMsg)
    val tvCancel = dialog.findViewById<TextView>(R.id.tvCancel)
    val tvProceed = dialog.findViewById<TextView>(R.id.tvProceed)

    // The message shown comes entirely from the caller. With null the label stays empty.
    tvDeleteMsg.text = message
    tvProceed.setOnClickListener {
        deleteClickListener.onClick(it)
        dialog.cancel()
    }
    tvCancel.setOnClickListener { dialog.cancel() }

    dialog.show()
}

/**
 * Update Now calls rateApp on this context before closing. Later only closes.
 */
fun Context.showDialogForCheckUpdate(){
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_check_temp)
    val wmlp = WindowManager.LayoutParams()
    val window = dialog.window

    if (window != null) {
        wmlp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wmlp.width = MATCH_PARENT
        wmlp.height = WRAP_CONTENT
        wmlp.width = getScreenWidth() - getScreenWidth() / 10
        window.attributes = wmlp
    }
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)
    tvUpdateNow.setOnClickListener {
        rateApp()
        dialog.cancel()
    }
    tvLater.setOnClickListener { dialog.cancel() }
    // Outside touches are ignored, but back still closes.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()

}
/**
 * Shows the new version and hands Update Now straight to the caller's listener. That button does
 * not close the dialog, while Later cancels it.
 */
fun Context.showDialogForUpdateApplication(
    newAppVersion : String,
    updateNowClickListener : View.OnClickListener
){
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_app_update_available)
    val wmlp = WindowManager.LayoutParams()
    val window = dialog.window

    if (window != null) {
        wmlp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wmlp.width = MATCH_PARENT
        wmlp.height = WRAP_CONTENT
        wmlp.width = getScreenWidth() - getScreenWidth() / 10
        window.attributes = wmlp
    }
    val tvAppVersion = dialog.findViewById<TextView>(R.id.tvAppVersion)
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)
    // The string resource is followed directly by newAppVersion with no separator added, so any
    // spacing must come from the resource.
    tvAppVersion.text = resources.getString(R.string.new_version) + newAppVersion
    tvUpdateNow.setOnClickListener(updateNowClickListener)
    tvLater.setOnClickListener { dialog.cancel() }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()

}
/**
 * Informs that there is no connection. Close dismisses, and the default cancelable behaviour also
 * lets back and outside touches close it.
 */
fun  Context.showDialogNoConnection(){
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)
    val wmlp = WindowManager.LayoutParams()
    val window = dialog.window

    if (window != null) {
        wmlp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wmlp.width = MATCH_PARENT
        wmlp.height = WRAP_CONTENT
        wmlp.width = getScreenWidth() - getScreenWidth() / 10
        window.attributes = wmlp
    }

    val tvClose = dialog.findViewById<AppCompatTextView>(R.id.tvClose)
    tvClose.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}
