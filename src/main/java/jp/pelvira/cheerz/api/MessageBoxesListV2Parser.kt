/*
 * Parses exactly as MessageBoxesListParser does, with MessageBoxesList.fromJson then
 * getMessages(), so the same input gives the same list.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Message

internal object MessageBoxesListV2Parser : (String)-> List<Message> {
    override fun invoke(json: String) = ResponsesMessageBoxes.MessageBoxesList.fromJson(json).getMessages()
}
