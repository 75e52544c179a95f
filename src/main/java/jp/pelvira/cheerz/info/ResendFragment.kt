/*
 * Shows a resend help screen whose back button returns and whose inquiry button opens a mail draft
 * to the support address. The draft body is the inquiry text, then the user's unique code
 * formatted through inquiry_code, then a newline, so each message names its account.
 */
package jp.pelvira.cheerz.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.MailLauncher

class ResendFragment : SlideFragment() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val inquiryButton: View by Views.bind(this, R.id.inquiry_button)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_resend, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("ResendFragment", "onActivityCreated")

        backButton.setOnClickListener { activity?.onBackPressed() }

        inquiryButton.setOnClickListener { inquiry() }
    }

    private fun inquiry() {
        val context = activity
        // Returns quietly when the fragment is detached, since both Backend and MailLauncher need
        // a context.
        if (context == null) {
            return
        }
        val user = Backend.sharedInstance(context).user
        MailLauncher(context, R.string.support_mail)
                .send(
                        R.string.subject_inquiry_mail,
                        getString(R.string.content_inquiry_mail) +
                                getString(R.string.inquiry_code, user.profile.uniqueCode) +
                                "\n"
                )
    }
}
