/*
 * Spreads a poster's favorite state to listeners inside the app. sendBroadcast copies the poster's
 * id and isFavorite into an intent. Each FavoriteReceiver obtained from register reads both values
 * back in onReceive and passes them to its callback. Registration happens on construction, so the
 * owner must call unregister to stop delivery.
 */
package jp.pelvira.cheerz.broadcast

import android.content.Context
import android.content.Intent

import jp.pelvira.cheerz.lib.models.Poster

class FavoriteReceiver private constructor(context: Context,
                                           private val callback: (id: Long, favorite: Boolean) -> Unit
) : EventReceiver(context, ACTION_FAVORITE) {

    companion object {
        private const val ACTION_FAVORITE = "jp.pelvira.cheerz.mainpages.MainPagesReceiver.ACTION_FAVORITE"
        private const val ID = "ID"
        private const val FAVORITE = "FAVORITE"

        fun register(context: Context, callback: (id: Long, favorite: Boolean) -> Unit): FavoriteReceiver {
            return FavoriteReceiver(context, callback)
        }

        /**
         * The id and flag are read from the poster at send time. A null context sends nothing.
         */
        fun sendBroadcast(context: Context?, poster: Poster) {
            context?.let {
                val intent = Intent(ACTION_FAVORITE)
                intent.putExtra(ID, poster.posterId)
                intent.putExtra(FAVORITE, poster.isFavorite)
                EventReceiver.sendBroadcast(it, intent)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_FAVORITE -> {
                val id: Long = intent.getLongExtra(ID, 0)
                val favorite: Boolean = intent.getBooleanExtra(FAVORITE, false)
                // Id 0 is skipped, and a missing ID extra also reads as 0. A missing FAVORITE
                // extra arrives as false.
                if (id != 0L) {
                    callback.invoke(id, favorite)
                }
            }
        }
    }

}
