/*
 * Opens a community thread from its panel on the item page. The thread loads in the background
 * behind a loading indicator, a failure raises an alert, and a loaded thread opens its own screen.
 */
package jp.pelvira.cheerz.itempage

import android.view.View

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2

internal class ThreadPanelClickListener(
        val adapter: ItemPagerAdapter,
        val threadId: Long) : View.OnClickListener {

    override fun onClick(v: View) {
        // Drops this thread's cached comments before refetching, so the reload cannot reuse them.
        adapter.threadCommentCache.remove(threadId)

        ApiTask2(adapter.activity, ApiTask.Failed.Alert, CommunityThreadFailedHandler(this))
                .onSuccess(CommunityThreadSuccessHandler(this))
                .withLoading()
                .execute()
    }
}
