/*
 * Timer task that posts its runnable to the given Handler on each run, so the work executes on the
 * handler's thread.
 */
package com.sm.textonvideo.activities

import android.os.Handler

import java.util.TimerTask

internal class ScheduleTask(
    private val handler: Handler,
    private val runnable: Runnable
) : TimerTask() {

    override fun run() {
        handler.post(runnable)
    }
}
