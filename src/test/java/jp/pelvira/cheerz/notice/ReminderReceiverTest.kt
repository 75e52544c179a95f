/*
 * Tests the two reminder alarms that MainActivity manages. Pausing it schedules one alarm for full
 * cheer recovery and one seven days ahead for an unused app, and resuming cancels both. A fired
 * alarm posts a recovery notification that opens MainActivity. Each switch in
 * NoticeSettingActivity removes its own alarm, and the alarm stays off on later pauses. The seeded
 * user's cheer is first lowered to 15, and the test waits until fullRecoveryTime is above zero.
 */
package jp.pelvira.cheerz.notice

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.widget.ToggleButton
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SEED_UID
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.info.NoticeSettingActivity
import jp.pelvira.cheerz.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Test
    fun leavingSchedulesBothRemindersComingBackCancelsThemTheSwitchesTurnThemOffAndOneThatFiresIsPosted() {
        val backend: Backend = signIn()
        synchronized(BackendStandin.state) { BackendStandin.state.userByUid(SEED_UID)!!.cheer = 15 }
        val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        await { backend.user.fullRecoveryTime > 0 }

        main.pause()
        // Sorting by trigger time puts the recovery alarm first, as long as it is due within seven
        // days. The destructuring throws if fewer than two alarms are scheduled.
        val (recovery, unused) = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }
        val now = System.currentTimeMillis()
        // Times are compared as doubles with a 2000 ms tolerance because now is read after the
        // pause has already scheduled the alarms. 7 * 86_400_000 is seven days in milliseconds.
        assertEquals((now + backend.user.fullRecoveryTime).toDouble(), recovery.triggerAtTime.toDouble(), 2000.0)
        assertEquals((now + 7 * 86_400_000L).toDouble(), unused.triggerAtTime.toDouble(), 2000.0)
        main.resume()
        // Resuming cancels both alarms.
        assertEquals(0, alarms.scheduledAlarms.size)

        // When it fires, the receiver posts its notification, which opens MainActivity.
        main.pause()
        // Fires the earlier alarm, which is the recovery alarm. The wait covers the receiver
        // posting its notification.
        alarms.fireAlarm(alarms.scheduledAlarms.minByOrNull { it.triggerAtTime }!!)
        await { shadowOf(notifications).size() == 1 }
        val note = shadowOf(notifications).allNotifications.single()
        assertEquals(app.getString(R.string.notification_recovery), note.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(note.channelId?.let { notifications.getNotificationChannel(it) })
        assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)

        // Settings are opened from MainActivity, which schedules the reminders on leaving.
        main.resume().pause()
        // Pausing again schedules both alarms anew.
        assertEquals(2, alarms.scheduledAlarms.size)
        val settings = Robolectric.buildActivity(NoticeSettingActivity::class.java).setup().get()
        settings.findViewById<ToggleButton>(R.id.recovery_button).performClick()
        // Each switch click removes its alarm at once: recovery first, then unused.
        assertEquals(1, alarms.scheduledAlarms.size)
        settings.findViewById<ToggleButton>(R.id.unused_button).performClick()
        assertEquals(0, alarms.scheduledAlarms.size)
        main.resume().pause()
        // With both switches off, the next pause schedules no alarms.
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
