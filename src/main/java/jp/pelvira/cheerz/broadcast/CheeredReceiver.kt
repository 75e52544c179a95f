/*
 * Carries cheer counts for items between parts of the same app process. sendBroadcast packs an
 * item id and a count into an intent, and every CheeredReceiver created through register unpacks
 * them in onReceive and hands them to its callback. Creating the receiver already registers it, so
 * whoever holds it must call unregister when it is no longer needed.
 */
package jp.pelvira.cheerz.broadcast

import android.content.Context
import android.content.Intent

class CheeredReceiver private constructor(context: Context,
                                          private val callback: (id: Long, count: Int) -> Unit
) : EventReceiver(context, ACTION_CHEERED) {

    companion object {
        private const val ACTION_CHEERED = "jp.pelvira.cheerz.mainpages.MainPagesReceiver.ACTION_CHEERED"
        private const val ID = "ID"
        private const val COUNT = "COUNT"

        /**
         * The returned receiver is already listening, and its callback runs for each later cheered
         * broadcast until unregister is called.
         */
        fun register(context: Context, callback: (id: Long, count: Int) -> Unit): CheeredReceiver {
            return CheeredReceiver(context, callback)
        }

        /**
         * A null context turns this into a no-op, so nothing is sent.
         */
        fun sendBroadcast(context: Context?, itemId: Long, count: Int) {
            context?.let {
                val intent = Intent(ACTION_CHEERED)
                intent.putExtra(ID, itemId)
                intent.putExtra(COUNT, count)
                EventReceiver.sendBroadcast(it, intent)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_CHEERED -> {
                val id = intent.getLongExtra(ID, 0)
                val count = intent.getIntExtra(COUNT, 0)
                // A missing ID extra reads as 0, so an intent without an item id never reaches the
                // callback. A missing COUNT still arrives as 0.
                if (id != 0L) {
                    callback.invoke(id, count)
                }
            }
        }
    }

}
