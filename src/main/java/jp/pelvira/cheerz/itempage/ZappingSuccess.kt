/*
 * Stores in ZappingCache the id that the backend returned after adding a zapping item, and logs
 * it.
 */
package jp.pelvira.cheerz.itempage

import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.utils.ZappingCache

class ZappingSuccess(private val cache: ZappingCache) : (Long) -> Unit {
    override fun invoke(itemId: Long) {
        LogUtil.d("itemsAddZappingItem: $itemId")
        // Logged before caching, so the id is logged even if add throws.
        cache.add(itemId)
    }
}
