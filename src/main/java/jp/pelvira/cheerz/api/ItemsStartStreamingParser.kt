/*
 * Parses the start-streaming response and converts it to a LiveStreaming with toLiveStreaming().
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.LiveStreaming

internal object ItemsStartStreamingParser : (String)-> LiveStreaming {
    override fun invoke(json: String) = ResponsesItems.ItemsStartStreaming.fromJson(json).toLiveStreaming()
}
