/*
 * Ignores the response text and returns the message ids given at construction.
 */
package jp.pelvira.cheerz.api

internal class MessageBoxesReadIds(private val messageIds: List<Long>) : (String)  -> List<Long> {
    override fun invoke(it: String): List<Long> {
        return messageIds
    }
}
