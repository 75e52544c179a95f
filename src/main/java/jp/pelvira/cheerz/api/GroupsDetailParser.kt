/*
 * Parses the group detail response and converts it with toGroup().
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Group

internal object GroupsDetailParser : (String)-> Group {
    override fun invoke(json: String) = ResponsesGroups.GroupsDetail.fromJson(json).toGroup()
}
