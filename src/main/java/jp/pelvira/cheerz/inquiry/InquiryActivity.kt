/*
 * Shows a support screen whose three inquiry buttons each open a mail composer to the support
 * address, with a subject and a body built from string resources plus the user's unique code. The
 * code comes from the cached Backend user profile when it is non-empty. Otherwise the profile is
 * fetched with a loading indicator, and the buttons get listeners only on success, so they do
 * nothing until then. The FAQ button opens a URL through an ACTION_VIEW intent, and the caution
 * text is hidden when the layout leaves it empty.
 */
package jp.pelvira.cheerz.inquiry

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.MailLauncher
import jp.pelvira.cheerz.utils.TrackUtil

class InquiryActivity : AppCompatActivity() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val faqButton: View by Views.bind(this, R.id.faq_button)
    private val pointButton: View by Views.bind(this, R.id.inquiry_point_button)
    private val loginButton: View by Views.bind(this, R.id.inquiry_login_button)
    private val otherButton: View by Views.bind(this, R.id.inquiry_other_button)
    private val specialCaution: TextView by Views.bind(this, R.id.special_caution)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inquiry)
        LogUtil.i("InquiryActivity", "onCreate")
        backButton.setOnClickListener { finish() }
        // Each listener captures the code when it is created, so a later change to the profile is
        // not seen by these buttons.
        if (Backend.sharedInstance(this).user.profile.uniqueCode.isNotEmpty()) {
            val code = Backend.sharedInstance(this).user.profile.uniqueCode
            pointButton.setOnClickListener { inquiryPoint(code) }
            loginButton.setOnClickListener { inquiryLogin(code) }
            otherButton.setOnClickListener { inquiryOther(code) }
        } else {
            // Failures are handled in the ApiTask.Failed.Toast mode. The inquiry listeners are
            // attached only inside onSuccess, so after a failed request the three inquiry buttons
            // stay without a click action.
            ApiTask2(this, ApiTask.Failed.Toast) { context ->
                Backend.sharedInstance(context).usersMyProfile()
            }.onSuccess { user ->
                val code = user.profile.uniqueCode
                pointButton.setOnClickListener { inquiryPoint(code) }
                loginButton.setOnClickListener { inquiryLogin(code) }
                otherButton.setOnClickListener { inquiryOther(code) }
            }.withLoading().execute()
        }
        faqButton.setOnClickListener { faq() }

        // Nothing in this class sets this text, so whether the view is hidden depends only on the
        // text the layout gives it.
        if (specialCaution.text.toString().isEmpty()) {
            specialCaution.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from the mail app or the browser reports the screen
        // again.
        TrackUtil(this).screen("お問い合わせ画面")
    }

    /**
     * The body is built in this order: the common text, the topic text, then a caption between two
     * separator lines with blank lines left for the user to write in, and finally the inquiry code
     * line when a code is given.
     */
    private fun buildContent(contentId: Int, code: String?): String {
        return StringBuilder().run {
            append(getString(R.string.content_inquiry_common))
            append("\n")
            append(getString(contentId))

            append("\n==========================\n")
            append(getString(R.string.content_inquiry_caption))
            append("\n\n\n")
            append("\n==========================\n")
            if (code != null) {
                append(getString(R.string.inquiry_code, code))
            }
            append("\n")
        }.toString()
    }

    private fun inquiryPoint(code: String) {
        // The three inquiry methods differ only in their subject resource and topic text. All
        // three go to the same support mail resource.
        MailLauncher(this, R.string.support_mail).send(R.string.subject_inquiry_1, buildContent(R.string.content_inquiry_point, code))
    }

    private fun inquiryLogin(code: String) {
        MailLauncher(this, R.string.support_mail).send(R.string.subject_inquiry_2, buildContent(R.string.content_inquiry_login, code))
    }

    private fun inquiryOther(code: String) {
        MailLauncher(this, R.string.support_mail).send(R.string.subject_inquiry_3, buildContent(R.string.content_inquiry_other, code))
    }

    private fun faq() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url))))
    }

}
