/*
 * Asks listeners to switch to a tab, optionally with an id. sendBroadcast packs the tab number and
 * the id into an intent. Each MoveTabReceiver made by register reads them back in onReceive and
 * invokes its callback. Construction registers the receiver, so the holder must call unregister.
 */
package jp.pelvira.cheerz.broadcast

import android.content.Context
import android.content.Intent

class MoveTabReceiver private constructor(context: Context,
                                          private val callback: (tab: Int, id: Long) -> Unit
) : EventReceiver(context, ACTION_MOVE_TAB) {

    companion object {
        private const val ACTION_MOVE_TAB = "jp.pelvira.cheerz.mainpages.MainPagesReceiver.ACTION_MOVE_TAB"
        private const val TAB = "TAB"
        private const val ID = "ID"
        /**
         * VIDEO and LABEL are the public tab values that callers pass as tab.
         */
        const val VIDEO = 2
        const val LABEL = 3

        fun register(context: Context, callback: (tab: Int, id: Long) -> Unit): MoveTabReceiver {
            return MoveTabReceiver(context, callback)
        }

        /**
         * A null context sends nothing.
         */
        fun sendBroadcast(context: Context?, tab: Int, id: Long) {
            context?.let {
                val intent = Intent(ACTION_MOVE_TAB)
                intent.putExtra(TAB, tab)
                intent.putExtra(ID, id)
                EventReceiver.sendBroadcast(it, intent)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_MOVE_TAB -> {
                val tab = intent.getIntExtra(TAB, 0)
                val id = intent.getLongExtra(ID, 0)
                // Tab 0 is dropped, which also covers a missing TAB extra. The id is passed on
                // even when it is 0 or missing.
                if (tab != 0) {
                    callback.invoke(tab, id)
                }
            }
        }
    }

}
