package com.sm.textonvideo.activities

import com.sm.textonvideo.application.BaseApplication

internal class ActivityCheckTask : Runnable {
    override fun run() {
        if (AdsBillingActivity.visibleActivities.size == 0) {
            BaseApplication.adsEnabled = true

        } else {
            if (BaseApplication.adsEnabled) {
                BaseApplication.adsEnabled = false
            }
        }
    }

   companion object {
       val instance = ActivityCheckTask()

   }
}
