/*
 * Screen for changing the account's email address. On activity creation it wires the buttons,
 * loads the current profile to show the old address and its verification status, and hides the
 * bottom button panel while the keyboard is open. Submitting checks the entered address, sends it
 * to the backend, pops this screen and opens a follow-up screen chosen by the stored user's
 * verification state. The isVerified flag, set by the profile load, decides whether cancel leaves
 * at once or first asks for confirmation.
 */
package jp.pelvira.cheerz.info

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.views.KeyboardDetectLayout

class EditMailAddressFragment : SlideFragment() {
    enum class OpenType {
        Optional, Compulsory
    }

    private val detector: KeyboardDetectLayout by Views.bind(this, R.id.detector)
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val oldMailAddress: TextView by Views.bind(this, R.id.old_mail_address)
    private val verificationCaption: View by Views.bind(this, R.id.verification_caption)
    private val newMailAddress: EditText by Views.bind(this, R.id.new_mail_address)
    private val submitButton: View by Views.bind(this, R.id.submit_button)
    private val resendButton: View by Views.bind(this, R.id.resend_button)
    private val buttonPanel: View by Views.bind(this, R.id.button_panel)
    /**
     * Read only in onActivityCreated, so it must be set before the fragment's activity is created.
     * Compulsory hides the back button and labels the cancel button "close".
     */
    var openType: OpenType = OpenType.Optional

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_mail_address, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("EditMailAddressFragment", "onActivityCreated")
        backButton.setOnClickListener { activity?.onBackPressed() }
        submitButton.setOnClickListener { submit() }
        resendButton.setOnClickListener {
            ResendFragment().replaceToMe(fragmentManager)
        }
        // The cancel button belongs to the hosting activity's layout, not this fragment's view,
        // and the !! throws if it is not found.
        val cancelButton = activity?.findViewById<Button>(R.id.cancel_button)!!
        cancelButton.setOnClickListener { back() }
        if (openType == OpenType.Compulsory) {
            backButton.visibility = View.INVISIBLE
            cancelButton.setText(R.string.close)
        } else {
            cancelButton.setText(R.string.cancel)
        }
        // Hide the bottom buttons while the soft keyboard is shown
        detector.setOnKeyboardDetect { isKeyboardOpen -> buttonPanel.visibility = if (isKeyboardOpen) View.GONE else View.VISIBLE }
        // On success this fills in the old address, shows the verification caption only for an
        // unverified profile, and records isVerified for back().
        ApiTask2<User>(this, ApiTask.Failed.None,
                { context -> Backend.sharedInstance(context).usersMyProfile() })
                .onSuccess({ user ->
                    oldMailAddress.text = user.profile.email
                    verificationCaption.visibility = if (user.profile.isVerified) View.GONE else View.VISIBLE
                    isVerified = user.profile.isVerified
                })
                .withLoading()
                .execute()
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("メールアドレス変更")
    }

    /**
     * Stays false until the profile load succeeds, so pressing cancel before then always takes the
     * confirmation path.
     */
    private var isVerified = false

    private fun submit() {
        // The trim drops every leading and trailing character whose code is at most a space, which
        // covers whitespace and control characters.
        val newMailAddressString = newMailAddress.text.toString().trim { it <= ' ' }
        val matcher = Patterns.EMAIL_ADDRESS.matcher(newMailAddressString)
        val user = Backend.sharedInstance(activity).user
        // Any input that is not a full email match, empty input included, shows the empty-address
        // error.
        if (!matcher.matches()) {
            DialogUtil.forEntry(activity).errorMessage(R.string.err_empty_mail_address)
            return
        } else if (newMailAddressString == user.profile.email && user.profile.isVerified) {
            DialogUtil.forEntry(activity).errorMessage(R.string.already_verified)
            return
        }
        ApiTask2<User>(this, ApiTask.Failed.Alert,
                { context -> Backend.sharedInstance(context).usersEditEMail(newMailAddressString) })
                .onSuccess({
                    fragmentManager?.popBackStack()
                    // The page is chosen from the stored user after the edit call. A verified
                    // profile gives ChangeVerifiedAddress, and any other gives ChangeMailAddress.
                    if (Backend.sharedInstance(context).user.profile.isVerified) {
                        AfterSendActivity.start(activity, AfterSendFragment.Pattern.ChangeVerifiedAddress)
                    } else {
                        AfterSendActivity.start(activity, AfterSendFragment.Pattern.ChangeMailAddress)
                    }
                })
                .withLoading().execute()
    }

    private fun back() {
        // A verified user leaves directly. Otherwise the mail_caution_5 confirmation must be
        // accepted before the back press runs.
        if (isVerified) {
            activity?.onBackPressed()
        } else {
            activity?.let {
                DialogUtil.forConfirm(it)
                        .confirm(R.string.mail_caution_5) { it.onBackPressed() }
            }
        }
    }
}
