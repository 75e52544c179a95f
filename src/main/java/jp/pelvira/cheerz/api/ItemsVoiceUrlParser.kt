/*
 * Parses the voice URL response and calls voiceUrl(alarm), throwing NullPointerException if that
 * returns null.
 */
package jp.pelvira.cheerz.api

internal class ItemsVoiceUrlParser(private val alarm: Boolean) : (String)-> String {
    override fun invoke(json: String) = ResponsesItems.ItemsVoiceUrl.fromJson(json).voiceUrl(alarm)!!
}
