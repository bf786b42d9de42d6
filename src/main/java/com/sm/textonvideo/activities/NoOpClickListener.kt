/*
 * Click listener with an empty body, for dialog buttons that need no action.
 */
package com.sm.textonvideo.activities

import android.view.View

internal class NoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) {}
}
