/*
 * Schedules two reminder alarms through AlarmManager and posts their notifications when they fire.
 * Each alarm is a broadcast back to this receiver whose NOTIFICATION_ALARM_ID extra equals its
 * request code; onReceive uses that extra to pick the recovery or the unused notification. Each
 * kind can be switched off in the default shared preferences, where it counts as on until saved
 * otherwise, and switching one off also cancels its pending alarm. The notifications open
 * MainActivity with REMINDER_NOTIFICATION set and take their ids from FcmService's counter, apart
 * from the ids of push notifications.
 */
package jp.pelvira.cheerz.notice

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.preference.PreferenceManager

import java.util.Calendar

import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.R

class ReminderReceiver : BroadcastReceiver() {

    /**
     * Selects which of the two preference keys and alarms a call acts on.
     */
    enum class Reminder { Recovery, Unused }

    companion object {

        /**
         * Request code shared by the tap intents of both reminder notifications; it is kept apart
         * from the two alarm request codes below.
         */
        private const val NOTIFICATION_REQUEST_CODE = 12542

        private const val REMINDER_AT_RECOVERY = "REMINDER_AT_RECOVERY"
        private const val REMINDER_AT_UNUSED = "REMINDER_AT_UNUSED"
        /**
         * These request codes keep the two alarms apart. A PendingIntent is matched by request
         * code and intent, not by extras, so each alarm needs its own code to be scheduled or
         * cancelled on its own.
         */
        private const val RECOVERY_REQUEST_CODE = 12532
        private const val UNUSED_REQUEST_CODE = 12533
        const val NOTIFICATION_ALARM_ID = "NOTIFICATION_ALARM_ID"
        const val REMINDER_NOTIFICATION = "REMINDER_NOTIFICATION" // MainActivityで使う

        // スケジュール通知のオン／オフを取得
        fun isReminder(context: Context, reminder: Reminder): Boolean {

            // スケジュール通知のオン／オフを保存／取得
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // A reminder whose setting has never been saved counts as on.
            return when (reminder) {
                Reminder.Recovery -> sp.getBoolean(REMINDER_AT_RECOVERY, true)
                Reminder.Unused -> sp.getBoolean(REMINDER_AT_UNUSED, true)
            }
        }

        // スケジュール通知のオン／オフを保存
        fun setReminder(context: Context, reminder: Reminder, notice: Boolean) {

            // スケジュール通知のオン／オフを保存／取得
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            when (reminder) {
                Reminder.Recovery -> editor.putBoolean(REMINDER_AT_RECOVERY, notice)
                Reminder.Unused -> editor.putBoolean(REMINDER_AT_UNUSED, notice)
            }
            editor.apply()
            // MainActivity set the alarms when it was left for the settings: one turned off goes now.
            if (!notice) if (reminder == Reminder.Recovery) cancelRecoveryReminder(context) else cancelUnusedReminder(context)
        }

        // スケジュール通知を設定
        fun scheduleReminder(context: Context, sec: Long) {
            // Each reminder is scheduled only if its preference is on. A reminder that is off
            // keeps its current alarm state, which setReminder cleared when it was turned off.
            if (isReminder(context, Reminder.Recovery)) {
                scheduleRecoveryReminder(context, sec)
            }
            if (isReminder(context, Reminder.Unused)) {
                scheduleUnusedReminder(context)
            }
        }

        // スケジュール通知を設定
        private fun scheduleRecoveryReminder(context: Context, sec: Long) {

            // 実行するインテントを生成
            val intent = Intent(context, ReminderReceiver::class.java)
            intent.putExtra(NOTIFICATION_ALARM_ID, RECOVERY_REQUEST_CODE)
            // The fixed request code makes each call refer to the same PendingIntent, so setting
            // it again replaces the earlier alarm instead of adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(context, RECOVERY_REQUEST_CODE, intent, if (Build.VERSION.SDK_INT >= 23) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT)

            // アラームマネージャーを取得
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // アラームを設定
            var calendar: Calendar? = null
            // sec is an offset from now in seconds, split into minutes and seconds. For example,
            // sec = 3725 gives 62 minutes and 5 seconds; Calendar.add carries the overflow into
            // hours, so the alarm falls 1 h 2 min 5 s from now. A sec of zero or less cancels the
            // pending recovery alarm instead.
            if (sec > 0) {
                calendar = Calendar.getInstance()
                calendar.add(Calendar.MINUTE, (sec / 60).toInt())
                calendar.add(Calendar.SECOND, (sec % 60).toInt())
            }
            if (calendar != null) {
                // RTC_WAKEUP wakes the device at that wall-clock time. With set(), the system may
                // deliver the alarm somewhat late so it can batch alarms.
                manager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
            } else {
                manager.cancel(pendingIntent)
            }

        }

        // スケジュール通知を設定
        private fun scheduleUnusedReminder(context: Context) {

            // END: ７日後を取得
            val endDate = Calendar.getInstance()
            // The PendingIntent is the same each time, so every call replaces the previous unused
            // alarm and moves it to seven days after this call. The sec argument of
            // scheduleReminder plays no part here.
            endDate.add(Calendar.DATE, 7) // 終了日

            // 実行するインテントを生成
            val intent = Intent(context, ReminderReceiver::class.java)
            intent.putExtra(NOTIFICATION_ALARM_ID, UNUSED_REQUEST_CODE)
            val pendingIntent = PendingIntent.getBroadcast(context, UNUSED_REQUEST_CODE, intent, if (Build.VERSION.SDK_INT >= 23) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT)

            // アラームマネージャーを取得
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // アラームを設定
            manager.set(AlarmManager.RTC_WAKEUP, endDate.timeInMillis, pendingIntent)
        }

        // スケジュール通知をキャンセル
        fun cancelReminder(context: Context) {
            // Cancels both alarms without touching the preferences, so a later scheduleReminder
            // call sets them again if they are on.
            cancelRecoveryReminder(context)
            cancelUnusedReminder(context)
        }

        // スケジュール通知をキャンセル
        @SuppressWarnings("ConstantConditions")
        private fun cancelRecoveryReminder(context: Context) {

            // 実行するインテントを生成
            val intent = Intent(context, ReminderReceiver::class.java)
            // This intent has no NOTIFICATION_ALARM_ID extra, yet it still matches the scheduled
            // one because extras are not compared. The request code alone selects the recovery
            // alarm.
            val pendingIntent = PendingIntent.getBroadcast(context, RECOVERY_REQUEST_CODE, intent, if (Build.VERSION.SDK_INT >= 23) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT)

            // アラームをキャンセル
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            manager.cancel(pendingIntent)
        }

        /**
         * Same matching as cancelRecoveryReminder, selected by UNUSED_REQUEST_CODE.
         */
        private fun cancelUnusedReminder(context: Context) {

            // 実行するインテントを生成
            val intent = Intent(context, ReminderReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context, UNUSED_REQUEST_CODE, intent, if (Build.VERSION.SDK_INT >= 23) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT)

            // アラームをキャンセル
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            manager.cancel(pendingIntent)
        }
    }

    /**
     * An intent without the extra reads as 0, which matches neither code, so nothing is posted.
     */
    override fun onReceive(context: Context, intent: Intent) {

        // 処理を分岐
        when (intent.getIntExtra(NOTIFICATION_ALARM_ID, 0)) {
            RECOVERY_REQUEST_CODE -> sendRecoveryNotification(context)
            UNUSED_REQUEST_CODE -> sendUnusedNotification(context)
        }
    }

    // Android 8 and later drop a notification that has no channel: reminders go to the push channel.
    private fun Notification.Builder.inChannel(manager: NotificationManager) = apply {
        // The channel is created with the push channel's id and name but default settings. If
        // FcmService created it first, the existing channel keeps its light and vibration
        // settings.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(FcmService.CHANNEL_ID, FcmService.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT))
            setChannelId(FcmService.CHANNEL_ID)
        }
    }

    // 復旧のお知らせ
    private fun sendRecoveryNotification(context: Context) {

        // Both reminder kinds use the same request code and an identical intent, so they share one
        // tap PendingIntent. Without FLAG_UPDATE_CURRENT, an existing one is reused as it is.
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra(REMINDER_NOTIFICATION, true)
        val contentIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE, intent, if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 通知を作成する
        val builder = Notification.Builder(context).inChannel(manager)
        builder.setWhen(System.currentTimeMillis())
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
        builder.setSmallIcon(R.drawable.ic_stat_notice)
        builder.setTicker(context.getString(R.string.app_name))
        builder.setNumber(0)
        builder.setAutoCancel(true)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(context.getString(R.string.notification_recovery))
        builder.setContentIntent(contentIntent)
        builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)

        // BigTextStyle lets the text expand past one line. Calling build() on the style returns
        // the notification of the builder it wraps.
        val bigText = Notification.BigTextStyle(builder)
        bigText.bigText(context.getString(R.string.notification_recovery))
        val note = bigText.build()
        note.flags = note.flags or Notification.FLAG_AUTO_CANCEL

        // The shared counter gives each reminder its own id, so a second recovery reminder appears
        // beside the first instead of replacing it.
        manager.notify(FcmService.notificationId(context), note)

    }

    // リマインダーのお知らせ
    private fun sendUnusedNotification(context: Context) {

        // Same steps as sendRecoveryNotification; only the text resource for the body differs.
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra(REMINDER_NOTIFICATION, true)
        val contentIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE, intent, if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 通知を作成する
        val builder = Notification.Builder(context).inChannel(manager)
        builder.setWhen(System.currentTimeMillis())
        builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
        builder.setSmallIcon(R.drawable.ic_stat_notice)
        builder.setTicker(context.getString(R.string.app_name))
        builder.setNumber(0)
        builder.setAutoCancel(true)
        builder.setContentTitle(context.getString(R.string.app_name))
        builder.setContentText(context.getString(R.string.notification_reminder))
        builder.setContentIntent(contentIntent)
        builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)

        val bigText = Notification.BigTextStyle(builder)
        bigText.bigText(context.getString(R.string.notification_reminder))
        val note = bigText.build()
        note.flags = note.flags or Notification.FLAG_AUTO_CANCEL

        // The unused reminder also takes a fresh id, so it stacks with any earlier reminder or
        // push notification.
        manager.notify(FcmService.notificationId(context), note)

    }

}
