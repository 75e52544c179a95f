/*
 * Disregards the response body and returns the itemId held since construction.
 */
package jp.pelvira.cheerz.api

internal class ItemsVoiceIncrementPlayCountId(private val itemId: Long) : (String)-> Long {
    override fun invoke(it: String) = itemId
}
