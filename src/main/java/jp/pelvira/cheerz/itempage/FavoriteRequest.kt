/*
 * Background call that favourites the item's poster through the backend and returns the thanks
 * message the backend sends back.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.models.ThanksMessage

class FavoriteRequest(private val item: Item) : (Context) -> ThanksMessage {
    override fun invoke(context: Context): ThanksMessage {
        return Backend.sharedInstance(context).postersFavoriteForce(item.poster.posterId)
    }
}
