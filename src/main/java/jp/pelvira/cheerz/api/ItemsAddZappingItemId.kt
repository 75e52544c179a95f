/*
 * Ignores the response text and returns the itemId passed at construction.
 */
package jp.pelvira.cheerz.api

internal class ItemsAddZappingItemId(private val itemId: Long) : (String)-> Long {
    override fun invoke(it: String) = itemId
}
