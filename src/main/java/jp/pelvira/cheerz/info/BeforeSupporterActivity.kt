/*
 * Collects a mail address and password to add login details to the user, then hands the caller
 * back the support URL it was started with. Callers launch it through either start variant and
 * read the URL from the result Intent with supportUrlOf. onCreate sets RESULT_CANCELED first, so
 * back, cancel or an unsuccessful request report a cancel; submit validates the fields, calls
 * usersAddLogin, and sets RESULT_OK with the URL only when the returned user has a mail. The
 * button panel hides while the keyboard is detected and shows again when it closes.
 */
package jp.pelvira.cheerz.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.views.KeyboardDetectLayout

class BeforeSupporterActivity : AppCompatActivity() {

    //---------------------------------------------------------------------------------------------
    // Internal
    companion object {
        private val SUPPORT_URL = "SUPPORT_URL"

        /**
         * Does nothing when the fragment has no activity; the result is delivered to the
         * fragment's onActivityResult.
         */
        fun start(fragment: Fragment, supportUrl: String, requestCode: Int) {
            fragment.activity?.let {activity ->
                val intent = Intent(activity, BeforeSupporterActivity::class.java)
                intent.putExtra(SUPPORT_URL, supportUrl)
                fragment.startActivityForResult(intent, requestCode)
            }
        }

        fun start(activity: Activity, supportUrl: String, requestCode: Int) {
            val intent = Intent(activity, BeforeSupporterActivity::class.java)
            intent.putExtra(SUPPORT_URL, supportUrl)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Returns an empty string when data is null or lacks the extra, which is the case for the
         * cancel result because no Intent is set with it.
         */
        fun supportUrlOf(data: Intent?) : String {
            return data?.getStringExtra(SUPPORT_URL) ?: ""
        }
    }

    private val detector by Views.bind<KeyboardDetectLayout>(this, R.id.detector)
    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val submitButton by Views.bind<View>(this, R.id.submit_button)
    private val cancelButton by Views.bind<View>(this, R.id.cancel_button)
    private val mailAddressText by Views.bind<EditText>(this, R.id.mail_address_text)
    private val passwordText by Views.bind<EditText>(this, R.id.password_text)
    private val confirmPasswordText by Views.bind<EditText>(this, R.id.confirm_password_text)
    private val buttonPanel by Views.bind<View>(this, R.id.button_panel)

    /**
     * Falls back to an empty string, so the URL echoed in the OK result is empty if none was
     * passed.
     */
    private val supportUrl: String by lazy { intent.getStringExtra(SUPPORT_URL) ?: "" }


    //---------------------------------------------------------------------------------------------
    // Override Activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_before_supporter)
        LogUtil.i("BeforeSupporterActivity", "onCreate")
        LogUtil.d("supportUrl: ${supportUrl}")

        // Default result, replaced only by the successful branch in submit.
        setResult(Activity.RESULT_CANCELED)

        backButton.setOnClickListener { onBackPressed() }
        cancelButton.setOnClickListener { onBackPressed() }
        submitButton.setOnClickListener { submit() }
        detector.setOnKeyboardDetect { detected: Boolean ->
            buttonPanel.visibility = if (detected) View.GONE else View.VISIBLE
        }
    }


    //---------------------------------------------------------------------------------------------
    // Internal Private
    private fun submit() {
        // All three fields are trimmed, so surrounding spaces never reach the address check, the
        // comparison or the request.
        val address = mailAddressText.text.toString().trim()
        val password = passwordText.text.toString().trim()
        val confirmPassword = confirmPasswordText.text.toString().trim()

        // Checks run in order and stop at the first failure with one dialog; an empty address
        // fails this match and gets the empty-address message.
        val pattern = Patterns.EMAIL_ADDRESS
        if (!pattern.matcher(address).matches()) {
            DialogUtil.forEntry(this).errorMessage(R.string.err_empty_mail_address)
            return
        }

        if (password.isEmpty()) {
            DialogUtil.forEntry(this).errorMessage(R.string.err_empty_password)
            return
        }

        // An empty confirmation shows the same message as an empty password.
        if (confirmPassword.isEmpty()) {
            DialogUtil.forEntry(this).errorMessage(R.string.err_empty_password)
            return
        }

        if (confirmPassword != password) {
            DialogUtil.forEntry(this).errorMessage(R.string.err_different_password)
            return
        }

        // Runs with a loading indicator; a returned user without a mail leaves the activity open
        // with the cancel result still set.
        ApiTask2<User>(this, ApiTask.Failed.Alert, { context ->
            Backend.sharedInstance(context).usersAddLogin(address, password)
        }).onSuccess { user ->
            if (user.hasMail()) {
                val intent = Intent().apply {
                    putExtra(SUPPORT_URL, supportUrl)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }.withLoading().execute()
    }
}
