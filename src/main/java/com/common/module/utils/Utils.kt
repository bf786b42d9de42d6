/*
 * Holds the screen width for the whole process and shows a confirm dialog for an advertised app.
 */
package com.common.module.utils

import android.app.AlertDialog
import android.content.Context
import android.view.View
import com.common.module.model.AdsOfThisCategory

/**
 * Stays 0 until setBaseWindowDimensions runs.
 */
var SCREEN_WIDTH = 0

fun setBaseWindowDimensions(context: Context) {
    SCREEN_WIDTH = context.resources.displayMetrics.widthPixels
}

fun showNavigateToPlaystoreDialog(context: Context, ad: AdsOfThisCategory, onClickListener: View.OnClickListener) {
    AlertDialog.Builder(context)
        .setMessage(ad.appName)
        .setPositiveButton(android.R.string.ok) { _, _ -> onClickListener.onClick(null) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
