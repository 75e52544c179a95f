/*
 * Tells listeners in the same process that an item's commented state changed. sendBroadcast puts
 * the item id and the flag into an intent. Each CommentedReceiver made by register reads them back
 * in onReceive and invokes its callback. Because construction registers the receiver, the caller
 * owns it and must call unregister when it is done.
 */
package jp.pelvira.cheerz.broadcast

import android.content.Context
import android.content.Intent

class CommentedReceiver private constructor(context: Context,
                                            private val callback: (id: Long, commented: Boolean) -> Unit
) : EventReceiver(context, ACTION_COMMENTED) {

    companion object {
        private const val ACTION_COMMENTED = "jp.pelvira.cheerz.mainpages.MainPagesReceiver.ACTION_COMMENTED"
        private const val ID = "ID"
        private const val COMMENTED = "COMMENTED"

        fun register(context: Context, callback: (id: Long, commented: Boolean) -> Unit): CommentedReceiver {
            return CommentedReceiver(context, callback)
        }

        /**
         * When context is null, nothing is sent.
         */
        fun sendBroadcast(context: Context?, itemId: Long, commented: Boolean) {
            context?.let {
                val intent = Intent(ACTION_COMMENTED)
                intent.putExtra(ID, itemId)
                intent.putExtra(COMMENTED, commented)
                EventReceiver.sendBroadcast(it, intent)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_COMMENTED -> {
                val id = intent.getLongExtra(ID, 0)
                val commented = intent.getBooleanExtra(COMMENTED, false)
                // Id 0, which is also what a missing ID extra yields, is filtered out. A missing
                // COMMENTED extra arrives as false.
                if (id != 0L) {
                    callback.invoke(id, commented)
                }
            }
        }
    }

}
