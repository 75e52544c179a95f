/*
 * Adds a heart for a comment to the live cheer display, using its cheer count, name and image URL,
 * and routes sparks to the heart raising view.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.lib.models.LiveComment
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class InitCommentAddHeart(val activity: LiveStreamingActivity) : Lambda<Unit>(1), Function1<LiveComment, Unit> {
    override fun invoke(it: LiveComment) {
        activity.liveCheer.addHeart(activity, it.cheerCount, it.name, it.imageUrl, InitCommentAddHeartSpark(this))
    }
}
