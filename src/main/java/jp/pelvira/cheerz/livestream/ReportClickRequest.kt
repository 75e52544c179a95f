/*
 * Report request: it calls the backend's comment notice endpoint with the comment's id and returns
 * its string result.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import kotlin.jvm.internal.Lambda

internal class ReportClickRequest(val click: ReportClick) : Lambda<String>(1), Function1<Context, String> {
    override fun invoke(context: Context) = Backend.sharedInstance(context).itemsCommentNotice(click.comment.commentId)
}
