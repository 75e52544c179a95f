/*
 * Parses a mute-list response and returns its items as a list of MuteUser models.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.MuteUser

internal object MuteUserList : (String) -> List<MuteUser> {
    override fun invoke(json: String): List<MuteUser> {
        return ResponsePosterUserMute.MuteList.fromJson(json).getItems()
    }
}
