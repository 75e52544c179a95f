/*
 * Reports a comment when clicked. It sends the request with a loading indicator and toast-style
 * failure handling, and on success ReportClickDone swaps the button for the reported text.
 */
package jp.pelvira.cheerz.livestream

import android.view.View
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.lib.models.LiveComment

internal class ReportClick(val activity: ReportActivity, val comment: LiveComment) : View.OnClickListener {
    override fun onClick(view: View) {
        ApiTask2(activity, ApiTask.Failed.Toast, ReportClickRequest(this))
                .onSuccess(ReportClickDone(this))
                .withLoading()
                .execute()
    }
}
