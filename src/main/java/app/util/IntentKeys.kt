/*
 * Gathers shared string keys, ad identifiers and a color palette as fixed values, plus mutable
 * process-wide state. saveConsent serializes a Consent to JSON with Gson and stores it in AppPref
 * under "CONSENT_DATA". The first-launch flag is read and written on the BaseApplication instance.
 */
package app.util

import com.common.module.model.Consent
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.sm.textonvideo.R
import com.sm.textonvideo.application.BaseApplication

const val KEY_VIDEO_PATH = "video_path"

fun openedFlagKey() = "opened_from_home"

/**
 * Intent keys, ad types and the overlay geometry that screens and the sticker view share.
 */
object IntentKeys {
    // The sticker view reads these as static fields.
    @JvmField var controlsLocked = false
    /**
     * These start at 0 and are shared by every reader until a caller assigns them.
     */
    @JvmField var frameWidth = 0
    @JvmField var frameHeight = 0
    var stickerX = 0
    var stickerY = 0

    fun editModeKey() = "is_edit_mode"
    fun textModelKey() = "text_model"
    fun mergeFinishedExtra() = "merge_finished"
    fun queueEmptyExtra() = "queue_empty"
    fun videoCreatedExtra() = "video_created"
    fun imageExtension() = ".png"

    /**
     * Returns a fresh array on each call, so a caller may change it without affecting others.
     */
    fun colorResIds() = intArrayOf(
        R.color.color_2, R.color.color_6, R.color.color_10, R.color.color_11, R.color.color_17,
        R.color.color_18, R.color.color_19, R.color.color_22, R.color.color_23, R.color.color_28,
        R.color.color_36, R.color.color_41, R.color.color_50, R.color.color_62, R.color.color_66
    )

    fun adType() = "demo"
    fun getAdManagerType() = "admanager"
    fun appOpenAdType() = "appopen"
    fun appId() = "ca-app-pub-0000000000000000~0000000000"

    fun selectionKey() = "selection"
    fun packageKey() = "packageName"
    fun accountKey() = "accountName"

    /**
     * A null consent is stored as the JSON text "null".
     */
    fun saveConsent(consent: Consent?) {
        AppPref.getInstance().setValue("CONSENT_DATA", Gson().toJson(consent))
    }

    fun isFirstLaunchDone() = BaseApplication.getInstance().firstLaunchDone

    fun setFirstLaunchDone(done: Boolean) {
        BaseApplication.getInstance().firstLaunchDone = done
    }
}
