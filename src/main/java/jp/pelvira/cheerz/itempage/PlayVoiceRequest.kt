/*
 * Background call that counts one more play of the item's voice and returns the backend's Long
 * result.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.Item

class PlayVoiceRequest(private val item: Item) : (Context) -> Long {
    override fun invoke(context: Context): Long {
        return Backend.sharedInstance(context).itemsVoiceIncrementPlayCount(item.itemId)
    }
}
