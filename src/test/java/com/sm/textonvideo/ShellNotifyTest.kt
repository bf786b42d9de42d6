/*
 * Tests the notification path under Robolectric. The paths covered are an alert screen whose OK
 * opens My projects and whose Cancel starts nothing, the minutes until the next notification
 * window as computed from the default time zone, and the WorkManager job that posts the
 * notification. Shell.device() gives each test a fresh WorkManager, so the enqueued job runs
 * alone.
 */
package com.sm.textonvideo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.util.getMinutesToNextWindow
import com.sm.textonvideo.Shell.click
import com.sm.textonvideo.Shell.idleUntil
import com.sm.textonvideo.Shell.started
import com.sm.textonvideo.activities.AlertDialogActivity
import com.sm.textonvideo.activities.MyProjectActivity
import com.sm.textonvideo.activities.SplashActivity
import com.sm.textonvideo.notification.workmanager.NotificationWorkStart
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ShellNotifyTest {
    @Before fun setUp() { Shell.device() }

    @Test fun notificationsBlockedPromptOkOpensMyProjectsCancelGoesBack() {
        val ok = Robolectric.buildActivity(AlertDialogActivity::class.java).setup().get()
        // OK must both start My projects and finish the alert screen.
        click(ok, R.id.tvOkay)
        started(MyProjectActivity::class.java)
        assertTrue(ok.isFinishing)
        // A second instance is built because the first is already finishing.
        val cancel = Robolectric.buildActivity(AlertDialogActivity::class.java).setup().get()
        click(cancel, R.id.tvCancel)
        // Null means Cancel started nothing; the OK intent was already consumed by started above.
        assertNull(shadowOf(Shell.app).nextStartedActivity)
        assertTrue(cancel.isFinishing)
    }

    @Test fun lateInTheEveningTheNextNotificationWindowIsTomorrowMorning() {
        // Picks a UTC offset that makes local time 22:mm. At 10:00 UTC, floorMod(12, 24) is 12,
        // giving UTC+12. At 02:00 UTC the result is 20, which is over 14, so -4 is used. Shifts
        // stay within -9 to 14.
        val shift = Math.floorMod(22 - ZonedDateTime.now(ZoneOffset.UTC).hour, 24).let { if (it > 14) it - 24 else it }
        val zone = TimeZone.getDefault()
        // The default zone is global to the JVM, so the old one is put back in finally.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(shift)))
        try {
            // From 22:mm, a span of 540 to 660 minutes lands between 07:00 and 09:59 the next day.
            assertTrue(getMinutesToNextWindow() in 540L..660L)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun scheduledWorkPostsTheNotificationThatOpensTheApp() {
        val work = OneTimeWorkRequest.from(NotificationWorkStart::class.java)
        val manager = WorkManager.getInstance(Shell.app)
        manager.enqueue(work)
        // The job finishes later; idleUntil pumps the main looper until WorkManager reports
        // SUCCEEDED and fails after ten seconds.
        idleUntil("notification work") { manager.getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }

        // single() checks that the job posted exactly one notification.
        val posted = shadowOf(Shell.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Text On Video", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Shell.app.getString(R.string.scheduled_notification), posted.extras.getString(Notification.EXTRA_TEXT))
        val opens = shadowOf(posted.contentIntent).savedIntent
        // Tapping the notification must open the splash screen in a new task.
        assertEquals(SplashActivity::class.java.name, opens.component?.className)
        assertTrue(opens.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
