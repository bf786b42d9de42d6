/*
 * Rename dialog hooks: confirm gets the text, the dialog and the field; cancel gets nothing.
 */
package app.callbacks

import android.app.Dialog
import androidx.appcompat.widget.AppCompatEditText

interface RenameDialogListener {
    fun onRenameConfirmed(text: String, dialog: Dialog, editText: AppCompatEditText)
    fun onCancel()
}
