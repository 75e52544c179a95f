/*
 * Parses the label name response and returns getName(), throwing NullPointerException if that is
 * null.
 */
package jp.pelvira.cheerz.api

internal object ItemsLabelNameParser : (String)->String {
    override fun invoke(json: String) = ResponsesItems.ItemsLabelName.fromJson(json).getName()!!
}
