/*
 * Turns Firebase push messages into system notifications that open MainActivity, and keeps the
 * latest push token in the default shared preferences. The "default" data entry of a message is
 * parsed as JSON into Message. Only a message with text is shown, and its options become intent
 * extras under the public key constants. A counter in preferences gives each notification its own
 * id and tap request code. On Android 8 and later the shared channel is created before a
 * Notification is built; older versions get a NotificationCompat one.
 */
package jp.pelvira.cheerz.notice

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.preference.PreferenceManager

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil

class FcmService : FirebaseMessagingService() {

    companion object {

        /**
         * ReminderReceiver posts into a channel with this same id and name, so changing either
         * affects both kinds of notification.
         */
        const val CHANNEL_ID = "CHANNEL_ID"
        const val CHANNEL_NAME = "CHEERZ for Idol"
        private const val NEXT_NOTIFICATION_ID = "NEXT_NOTIFICATION_ID"
        const val NOTIFICATION_TYPE = "NOTIFICATION_TYPE" // MainActivityで使う
        const val POSTER_ID = "POSTER_ID" // MainActivityで使う
        const val LABEL_ID = "LABEL_ID" // MainActivityで使う
        const val THREAD_ID = "THREAD_ID" // MainActivityで使う
        const val TYPE_LAUNCH_APP = 1
        const val TYPE_POSTER = 2
        const val TYPE_FAVORITE = 4
        const val TYPE_LIVE_START = 5
        const val TYPE_LIVE_PROMISE = 6
        const val TYPE_POSTER_EVENT = 7
        const val TYPE_ITEM_EVENT = 8
        const val TYPE_MAG_FAVORITE = 9
        const val TYPE_MAG_SUPPORT = 10
        const val TYPE_THREAD_REPLY = 11
        const val TYPE_THREAD_POSTER = 12

        // 通知IDを算出
        fun notificationId(context: Context): Int {

            // 通知IDを保存／取得
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Returns the stored counter and saves it plus one, so ids run 0, 1, 2, and so on
            // across launches. ReminderReceiver draws from the same counter. apply() writes to
            // disk later but updates the in-memory preferences at once, so the next call in the
            // same process already sees the new value.
            val nextId = sp.getInt(NEXT_NOTIFICATION_ID, 0)
            val editor = sp.edit()
            editor.putInt(NEXT_NOTIFICATION_ID, nextId + 1)
            editor.apply()

            return nextId
        }
    }

    /**
     * Called for each data message; the payload is expected as a JSON string under the "default"
     * key.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // If the data has no "default" key, the null result's toString() gives the text "null".
        // Gson parses that to a null Message, so sendNotification returns without posting
        // anything.
        val json = remoteMessage.data?.get("default").toString()

        // Only JsonSyntaxException is caught: a payload that is not valid JSON posts nothing and
        // writes no log.
        try {
            // 置換結果は使われず、元の文字列をそのまま解析する
            json.replace("　", " ").replace(" ", "")
            // Gson fills Message's fields by reflection from JSON keys with the same names, so
            // poster_id and the other fields must keep the payload's spelling. Keys that are
            // missing leave their field null.
            val msg = Gson().fromJson(json, Message::class.java)
            sendNotification(msg)
        } catch (e: JsonSyntaxException) {
        }
    }

    /**
     * The newest token replaces the previous one under NOTIFICATION_TOKEN. The log line records
     * only that a refresh happened, not the token.
     */
    override fun onNewToken(token: String) {
        LogUtil.d("fcm_token", "Refreshed token")

        val sp = PreferenceManager.getDefaultSharedPreferences(baseContext)
        val editor = sp.edit()
        editor.putString("NOTIFICATION_TOKEN", token)
        editor.apply()
    }

    /**
     * NewApi lint is silenced because the Android 8 calls below are guarded by the SDK_INT check
     * inside the method.
     */
    @SuppressLint("NewApi")
    private fun sendNotification(msg: Message?) {
        // A null Message or one without text posts nothing, and in that case the id counter is not
        // advanced.
        if (msg?.message == null)
            return


        val intent = Intent(this, MainActivity::class.java)

        // Each extra is added only when present, so an absent option leaves no key at all. type
        // goes in as an Int and the three ids go in as Long.
        msg.options?.type?.let { intent.putExtra(NOTIFICATION_TYPE, it) }
        msg.options?.poster_id?.let { intent.putExtra(POSTER_ID, it) }
        msg.options?.poster_label_id?.let { intent.putExtra(LABEL_ID, it) }
        msg.options?.community_thread_id?.let { intent.putExtra(THREAD_ID, it) }

        // FLAG_IMMUTABLE exists only from API 23, hence the version split.
        // Each notification's tap intent has its own request code (its notification id), so an
        // earlier notification keeps its own extras.
        val id = notificationId(this)
        val pendingIntent = PendingIntent.getActivity(this, id, intent, if (Build.VERSION.SDK_INT >= 23) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val note: Notification

        // Androidのバージョン
        if ( Build.VERSION.SDK_INT >= 26 ) {

            // チャンネルを作成
            val channel = channel(msg.message)
            // The channel id is the same on every call, so every push lands in one channel.
            manager.createNotificationChannel(channel)

            note = notificationO(msg.message, pendingIntent)

        } else {

            note = notificationGB(msg.message, pendingIntent)

        }

        // 通知を実行
        manager.notify(id, note)


    }

    @Suppress("DEPRECATION")
    private fun notificationGB(message: String, pendingIntent: PendingIntent): Notification {

        // Before Android 8 there are no channels, so sound, vibration and lights come from
        // setDefaults here, and the channel id given to the compat builder has no effect. This
        // path does not set auto-cancel, unlike notificationO.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
        builder.setWhen(System.currentTimeMillis())
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))
        builder.setSmallIcon(R.drawable.ic_stat_notice)
        builder.setTicker(getString(R.string.app_name))
        builder.setNumber(0)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(message)
        builder.setContentIntent(pendingIntent)
        builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)


        return builder.build()

    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun notificationO(message: String, pendingIntent: PendingIntent): Notification {

        // On Android 8 and later, sound, vibration and lights come from the channel built in
        // channel(), not from this builder. setAutoCancel removes the notification when it is
        // tapped.
        val builder = Notification.Builder(this, CHANNEL_ID)
        builder.setWhen(System.currentTimeMillis())
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher))
        builder.setSmallIcon(R.drawable.ic_stat_notice)
        builder.setTicker(getString(R.string.app_name))
        builder.setNumber(0)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(message)
        builder.setContentIntent(pendingIntent)
        builder.setChannelId(CHANNEL_ID)
        builder.setAutoCancel(true)

        return builder.build()

    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun channel(message: String): NotificationChannel {

        // チャンネルを作成
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // IMPORTANCE_DEFAULT lets the notification make sound but does not show it as a heads-up
        // pop-up.
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
        channel.description = message

        // ライトの設定
        channel.enableLights(true)
        channel.lightColor = Color.RED

        // ロック画面での通知表示の設定
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

        // バイブレーションの設定
        channel.enableVibration(true)
        // The pattern alternates off and on durations in ms, starting with off: no wait, then four
        // 50 ms pulses separated by 100 ms pauses, 500 ms in all.
        channel.vibrationPattern = longArrayOf(0, 50, 100, 50, 100, 50, 100, 50)

        return channel

    }

    /**
     * Shape of the JSON in the "default" entry, for example
     * {"message":"...","options":{"type":2,"poster_id":10}}. Gson writes the fields directly, so
     * these vals are still filled despite their null initializers.
     */
    private class Message {
        val message: String? = null
        val options: Options? = null

        class Options {
            val type: Int? = null
            val poster_id: Long? = null
            val poster_label_id: Long? = null
            val community_thread_id: Long? = null
        }
    }

}
