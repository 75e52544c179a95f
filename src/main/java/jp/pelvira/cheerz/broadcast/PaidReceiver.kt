/*
 * Announces that an article was paid for to listeners in the same process. sendBroadcast sends the
 * article id, and each PaidReceiver from register forwards it to its callback. Construction
 * registers the receiver, so its owner must call unregister.
 */
package jp.pelvira.cheerz.broadcast

import android.content.Context
import android.content.Intent

class PaidReceiver private constructor(context: Context,
                                       private val callback: (articleId: Long) -> Unit
) : EventReceiver(context, ACTION_PAID) {

    companion object {
        private const val ACTION_PAID = "jp.pelvira.cheerz.mainpages.MainPagesReceiver.ACTION_PAID"
        private const val ARTICLE_ID = "ARTICLE_ID"

        fun register(context: Context, callback: (articleId: Long) -> Unit): PaidReceiver {
            return PaidReceiver(context, callback)
        }

        /**
         * Unlike the other senders, this one requires a non-null context.
         */
        fun sendBroadcast(context: Context, articleId: Long) {
            val intent = Intent(ACTION_PAID)
            intent.putExtra(ARTICLE_ID, articleId)
            EventReceiver.sendBroadcast(context, intent)
        }
    }

    /**
     * A null intent gives a null action, which matches no branch. Inside the ACTION_PAID branch,
     * intent is known to be non-null.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            ACTION_PAID -> {
                val articleId = intent.getLongExtra(ARTICLE_ID, 0)
                // Article id 0, which a missing extra also yields, never reaches the callback.
                if (articleId != 0L) {
                    callback.invoke(articleId)
                }
            }
        }
    }

}
