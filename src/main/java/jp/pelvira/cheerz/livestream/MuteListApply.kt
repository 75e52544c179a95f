/*
 * Applies a fetched mute list to the comment list. Each muted user not already blocked is blocked,
 * but the list's myUserId is never blocked, and an empty list changes nothing.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.lib.models.MuteUser
import kotlin.jvm.internal.Lambda

internal class MuteListApply(val load: MuteListLoadAction) : Lambda<Unit>(1), Function1<List<MuteUser>, Unit> {
    override fun invoke(it: List<MuteUser>) {
        for (user in it) {
            if (!load.activity.commentList.blocked(user.userId) && user.userId != load.activity.commentList.myUserId) {
                load.activity.commentList.blockId(user.userId)
            }
        }
    }
}
