/*
 * Shows the signed-in user's point balance on the withdrawal screen and, once the user confirms in
 * a dialog, sends the withdrawal request to the backend on a background task. On success the whole
 * app is restarted through MainActivity. The back button only closes this screen.
 */
package jp.pelvira.cheerz

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.TrackUtil

class WithdrawalActivity: FragmentActivity() {
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val pointText: TextView by Views.bind(this, R.id.point_text)
    private val withdrawalButton: View by Views.bind(this, R.id.withdrawal_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdrawal)

        LogUtil.i("WithdrawalActivity", "onCreate")

        val user = Backend.sharedInstance(this).user

        // The balance is read once when the screen is created and is not refreshed while the
        // screen stays open.
        pointText.text = getString(R.string.withdrawal_description_4, user.state.point)

        backButton.setOnClickListener {
            finish()
        }

        withdrawalButton.setOnClickListener {
            // Nothing is sent unless the user accepts the confirmation dialog.
            DialogUtil.forConfirm(this@WithdrawalActivity).confirm(R.string.confirm_withdrawal, R.string.do_withdrawal) {
                // With Failed.Alert, a failed request shows an error dialog rather than a toast.
                ApiTask2(this@WithdrawalActivity, ApiTask.Failed.Alert) { context ->
                    Backend.sharedInstance(context).usersWithdrawal()
                }.onSuccess {
                     MainActivity.restart(this@WithdrawalActivity)
                }.execute()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("退会画面")
    }
}
