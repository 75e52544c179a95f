/*
 * Handles the result of a Twitter login on the live-streaming screen. On success it marks the
 * Twitter button selected; on failure it shows an error toast. Both outcomes then run the same
 * cleanup.
 */
package jp.pelvira.cheerz.livestream

import android.view.View
import android.widget.Toast
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import jp.pelvira.cheerz.R

class AuthTwitterIdCallback(val activity: LiveStreamingActivity) : Callback<TwitterSession>() {
    override fun failure(exception: TwitterException) {
        Toast.makeText(activity, R.string.err_register_twitter_id, Toast.LENGTH_SHORT).show()
        this.postProc()
    }

    override fun success(result: Result<TwitterSession>?) {
        activity.twitterButton.isSelected = true
        this.postProc()
    }

    private fun postProc() {
        // 入力欄を隠し、少し待ってから再読み込みとキーボード表示を行う
        activity.twitterIdLayout.visibility = View.GONE
        // The delay is in milliseconds, and the runnable is posted through the layout's own
        // message queue.
        activity.twitterIdLayout.postDelayed(AuthTwitterIdCallbackPostProc(this), 200)
    }
}
