/*
 * Posts the given comment to the activity's current item through the shared backend and returns
 * the backend's Long result.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import jp.pelvira.cheerz.api.Backend

internal class CommentSubmitter(private val comment: String, private val activity: LiveStreamingActivity) : Function1<Context, Long> {
  override fun invoke(context: Context): Long {
    return Backend.sharedInstance(context).itemsAddComment(activity.item.itemId, comment)
  }
}
