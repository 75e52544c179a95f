/*
 * Background step that adds an item through itemsAddZappingItem; its Long result goes to
 * ZappingSuccess.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import jp.pelvira.cheerz.api.Backend

/**
 * Synchronous backend call returning its Long; exceptions reach the caller.
 */
class ZappingRequest(private val itemId: Long) : (Context) -> Long {
    override fun invoke(context: Context): Long {
        return Backend.sharedInstance(context).itemsAddZappingItem(itemId)
    }
}
