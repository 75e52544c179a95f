/*
 * Lets the user change their password. Three text fields feed submit(), which trims each entry and
 * checks the new and confirmation values locally before it sends the change to the backend. The
 * back button, the cancel button and a successful change all leave the screen through the
 * activity's back handling. onStart reports the screen to tracking each time it becomes visible.
 */
package jp.pelvira.cheerz.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.TrackUtil

class EditPasswordFragment : SlideFragment() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val submitButton: View by Views.bind(this, R.id.submit_button)
    private val cancelButton: View by Views.bind(this, R.id.cancel_button)
    private val oldPasswordText: EditText by Views.bind(this, R.id.old_password_text)
    private val newPasswordText: EditText by Views.bind(this, R.id.new_password_text)
    private val confirmPasswordText: EditText by Views.bind(this, R.id.confirm_password_text)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_password, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("EditPasswordFragment", "onActivityCreated")

        backButton.setOnClickListener { _ -> activity?.onBackPressed() }
        cancelButton.setOnClickListener { _ -> activity?.onBackPressed() }
        submitButton.setOnClickListener { _ -> submit() }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("パスワード変更")
    }

    private fun submit() {
        // Trimming drops every character up to and including a space at either end, so control
        // characters go too, and a field holding only "  " becomes empty.
        val oldPass = oldPasswordText.text.toString().trim { it <= ' ' }
        val newPass = newPasswordText.text.toString().trim { it <= ' ' }
        val confirmPass = confirmPasswordText.text.toString().trim { it <= ' ' }

        // Checks run in order and the first failure wins. An empty new entry and an empty
        // confirmation entry share one message, and new "abc" with confirmation "abd" gives
        // err_different_password.
        var errorMessageId: Int?
        if (newPass.isEmpty()) {
            errorMessageId = R.string.err_empty_password
        } else if (confirmPass.isEmpty()) {
            errorMessageId = R.string.err_empty_password
        } else if (newPass != confirmPass) {
            errorMessageId = R.string.err_different_password
        } else {
            errorMessageId = null
        }

        if (errorMessageId != null) {
            DialogUtil.forEntry(activity).errorMessage(errorMessageId)
        } else {
            // usersEditPassword takes newPass first and oldPass second. The screen closes only
            // from onSuccess, so after a failed request the user stays here with the entries still
            // filled in.
            ApiTask2(this, ApiTask.Failed.Alert) { context -> Backend.sharedInstance(context).usersEditPassword(newPass, oldPass) }
                    .onSuccess { _ -> activity?.onBackPressed() }.withLoading().execute()
        }
    }

}
