/*
 * Parses the message box list response and returns the list from getMessages().
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Message

internal object MessageBoxesListParser : (String)-> List<Message> {
    override fun invoke(json: String) = ResponsesMessageBoxes.MessageBoxesList.fromJson(json).getMessages()
}
