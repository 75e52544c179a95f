/*
 * Serves as the base for single-action receivers on the app-wide LocalBroadcastManager.
 * Constructing an instance subscribes it to its action, and unregister removes it.
 */
package jp.pelvira.cheerz.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

abstract class EventReceiver(context: Context, action: String): BroadcastReceiver() {

    companion object {
        fun sendBroadcast(context: Context, intent: Intent) {
            // Uses the application context, matching the manager that receivers register with in
            // init.
            LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
        }
    }

    private val manager: LocalBroadcastManager

    /**
     * Runs as part of construction, so every instance is listening as soon as it exists.
     */
    init {
        val m = LocalBroadcastManager.getInstance(context.applicationContext)
        val filter = IntentFilter()
        filter.addAction(action)
        m.registerReceiver(this, filter)
        manager = m
    }

    fun unregister() {
        manager.unregisterReceiver(this)
    }

}
