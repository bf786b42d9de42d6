/*
 * Sets the application's ads flag from the shared list of visible screens: on when the list is
 * empty, off when any screen is listed.
 */
package com.sm.textonvideo.activities

import com.sm.textonvideo.application.BaseApplication

internal class ActivityCheckTask : Runnable {
    override fun run() {
        if (AdsBillingActivity.visibleActivities.size == 0) {
            BaseApplication.setAdsEnabled(true)

        } else {
            if (BaseApplication.isAdsEnabled()) {
                BaseApplication.setAdsEnabled(false)
            }
        }
    }

   companion object {
       val instance = ActivityCheckTask()

   }
}
