/*
 * Collects an email address and password pair for the account, checks it on the device, and sends
 * it to the backend through usersAddLogin. On success it leaves this screen and opens
 * AfterSendActivity. openType sets whether back is hidden, whether cancel asks first, and which
 * pattern the next screen gets. The FINISH_AT_SUBMIT argument sets whether success finishes the
 * whole activity or only pops this fragment.
 */
package jp.pelvira.cheerz.info

import android.os.Bundle
import android.util.Patterns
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
import jp.pelvira.cheerz.views.KeyboardDetectLayout

//ログイン情報（メールアドレスとパスワード）を追加する画面
class AddInformationFragment:SlideFragment() {
    private val detector: KeyboardDetectLayout by Views.bind(this, R.id.detector)
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val submitButton: View by Views.bind(this, R.id.submit_button)
    private val cancelButton: View by Views.bind(this, R.id.cancel_button)
    private val mailAddressText: EditText by Views.bind(this, R.id.mail_address_text)
    private val passwordText: EditText by Views.bind(this, R.id.password_text)
    private val confirmPasswordText: EditText by Views.bind(this, R.id.confirm_password_text)
    private val buttonPanel: View by Views.bind(this, R.id.button_panel)
    /**
     * Defaults to Optional and is not put in the arguments, so a caller wanting Compulsory must
     * assign it directly.
     */
    var openType: OpenType = OpenType.Optional

    enum class OpenType {
        Optional,
        Compulsory,
    }

    companion object {
        private const val FINISH_AT_SUBMIT = "FINISH_AT_SUBMIT"
        fun newInstance(finishAtSubmit: Boolean): AddInformationFragment {
            return AddInformationFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(FINISH_AT_SUBMIT, finishAtSubmit)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_information, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("AddInformationFragment", "onActivityCreated")
        backButton.setOnClickListener { activity?.onBackPressed() }
        // INVISIBLE keeps the button's layout space, and its click listener stays attached.
        if (openType == OpenType.Compulsory) {
            backButton.visibility = View.INVISIBLE
        }
        // Optional cancel leaves at once; Compulsory cancel goes through the confirmation dialog
        // in back().
        cancelButton.setOnClickListener {
            if (openType == OpenType.Optional) {
                activity?.onBackPressed()
            } else {
                back()
            }
        }
        // A fragment built without newInstance has no arguments, so it falls back to finishing the
        // activity.
        submitButton.setOnClickListener { submit(arguments?.getBoolean(FINISH_AT_SUBMIT) ?: true)
        }
        // The button panel is hidden while the keyboard is shown.
        detector.setOnKeyboardDetect { isExpand ->
            buttonPanel.visibility = if (isExpand) View.GONE else View.VISIBLE
        }

    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("ログイン情報登録")
    }

    private fun submit(finishAtSubmit: Boolean) {
        // Trimming every char up to a space removes control characters as well as blanks at both
        // ends.
        val mail = mailAddressText.text.toString().trim { it <= ' ' }
        val password = passwordText.text.toString().trim { it <= ' ' }
        val confirmPassword = confirmPasswordText.text.toString().trim { it <= ' ' }
        // The checks stop at the first failure, so at most one error dialog shows; a blank address
        // fails this pattern check, which is why the empty-address message is used.
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            DialogUtil.forEntry(activity).errorMessage(R.string.err_empty_mail_address)
            return
        }
        if (password.isEmpty()) {
            DialogUtil.forEntry(activity).errorMessage(R.string.err_empty_password)
            return
        }
        // A missing confirmation reuses the empty-password message.
        if (confirmPassword.isEmpty()) {
            DialogUtil.forEntry(activity).errorMessage(R.string.err_empty_password)
            return
        }
        if (confirmPassword != password) {
            DialogUtil.forEntry(activity).errorMessage(R.string.err_different_password)
            return
        }
        ApiTask2(this, ApiTask.Failed.Alert) { context -> Backend.sharedInstance(context).usersAddLogin(mail, password) }.onSuccess {
            // This screen is left before the next activity is started, using the same activity
            // reference.
            if (finishAtSubmit) {
                activity?.finish()
            }else {
                fragmentManager?.popBackStackImmediate()
            }
            if (openType == OpenType.Compulsory){
                AfterSendActivity.start(activity, AfterSendFragment.Pattern.AddLoginInformationCompulsory)
            }else {
                AfterSendActivity.start(activity, AfterSendFragment.Pattern.AddLoginInformation)
            }

        }.withLoading().execute()
    }

    //編集中の画面から戻る時の処理
    private fun back() {
        activity?.let {
            DialogUtil.forConfirm(it)
                .confirm(R.string.mail_caution_5) { it.onBackPressed() }
        }
    }
}
