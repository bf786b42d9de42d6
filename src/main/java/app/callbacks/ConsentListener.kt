/*
 * Consent flow events: shown, dismissed and the resulting Consent, plus setters for completion and
 * close callbacks.
 */
package app.callbacks

import com.common.module.model.Consent

interface ConsentListener {
    fun setOnCompleteListener(complete: CompletionCallback)
    fun setOnCloseListener(complete: CompletionCallback)
    fun onConsentShown()
    fun onConsentDismissed()
    fun onConsentResult(consent: Consent)
}
