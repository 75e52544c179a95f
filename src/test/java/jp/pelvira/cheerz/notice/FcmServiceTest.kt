/*
 * Tests push handling. FcmService receives a RemoteMessage whose "default" entry holds the JSON
 * payload and posts one notification. A tap replays that notification's content intent through
 * MainActivity, which then starts the screen named by the payload's options. The first test also
 * checks that a token given to onNewToken before any screen runs ends up on user 1's device record
 * after MainActivity has run. The second test checks that a later push does not change where an
 * earlier notification leads.
 */
package jp.pelvira.cheerz.notice

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.messagebox.MessageBoxActivity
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
class FcmServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Asserts that the notification count rose by exactly one, so a dropped or doubled post fails
     * here. It then returns the newest notification.
     */
    private fun push(service: FcmService, json: String): Notification {
        val before = notifications.size()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("default", json) }))
        assertEquals(before + 1, notifications.size())
        return notifications.allNotifications.last()
    }

    /** Taps the notification: MainActivity logs in, then routes the push to the screen it names. */
    private fun tap(note: Notification): Intent {
        // The notification's channel must be registered. The content intent must target
        // MainActivity, which is built with that intent, and the first activity MainActivity
        // starts is returned.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(note.channelId))
        val intent = shadowOf(note.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        await { shadowOf(main).peekNextStartedActivity() != null }
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun aPushPostsANotificationWhoseTapOpensItsScreenAndANewTokenIsSentAtLogIn() {
        signIn()
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        // The token is handed over before any screen runs. It is checked on the backend only after
        // the tap below has launched MainActivity.
        service.onNewToken("fcm-token-1")

        // Type 9 leads to the message box. Type 2 with poster_id 3 leads to the artist page with
        // POSTER_ID 3.
        val note = push(service, """{"message":"新しいメッセージが届きました","options":{"type":9}}""")
        assertEquals("新しいメッセージが届きました", note.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MessageBoxActivity::class.java.name, tap(note).component!!.className)
        // single fails if user 1 has no device or more than one.
        assertEquals("fcm-token-1", synchronized(BackendStandin.state) {
            BackendStandin.state.devices.values.single { it.userId == 1L }.pushToken
        })

        val artist = tap(push(service, """{"message":"白石みおが投稿しました","options":{"type":2,"poster_id":3}}"""))
        assertEquals(ArtistPageActivity::class.java.name, artist.component!!.className)
        assertEquals(3L, artist.getLongExtra("POSTER_ID", 0))
    }

    @Test
    fun anEarlierNotificationStillOpensItsOwnScreenAfterALaterPush() {
        signIn()
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        // The earlier notification is tapped after a second push has been posted. If both used the
        // same PendingIntent, Android could replace the first one's extras with the second's, so
        // this checks that the first still routes to poster 3.
        val first = push(service, """{"message":"白石みおが投稿しました","options":{"type":2,"poster_id":3}}""")
        push(service, """{"message":"新しいメッセージが届きました","options":{"type":9}}""")
        val artist = tap(first)
        assertEquals(ArtistPageActivity::class.java.name, artist.component!!.className)
        assertEquals(3L, artist.getLongExtra("POSTER_ID", 0))
    }
}
