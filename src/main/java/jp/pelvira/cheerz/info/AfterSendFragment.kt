/*
 * Shows a completion screen after a mail or login-information request, with header and description
 * text chosen by a Pattern passed in the fragment arguments. newInstance stores the pattern's
 * ordinal, and the lazy pattern property reads it back through the Bundle extension.
 * onActivityCreated wires both back buttons to the activity's back press and fills the four text
 * views, and onStart reports a tracking screen name for the same pattern. replaceToMe slides the
 * fragment into fragment_container with a back stack entry, so a back press returns to the
 * previous fragment.
 */
package jp.pelvira.cheerz.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.TrackUtil

class AfterSendFragment : SlideFragment() {

    /**
     * Kept in arguments as its ordinal, so reordering or inserting constants changes which stored
     * number maps to which pattern.
     */
    enum class Pattern {
        ChangeMailAddress,
        ChangeVerifiedAddress,
        AddLoginInformation,
        AddLoginInformationCompulsory,
    }

    //---------------------------------------------------------------------------------------------
    // Internal
    companion object {
        private val PATTERN = "PATTERN"

        /**
         * Use this rather than the constructor, because the pattern property needs the arguments
         * Bundle set here.
         */
        fun newInstance(pattern: Pattern) : AfterSendFragment {
            val fragment = AfterSendFragment()
            val arguments = Bundle().apply {
                putInt(PATTERN, pattern.ordinal)
            }
            fragment.arguments = arguments
            return fragment
        }
    }

    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val headerCaption by Views.bind<TextView>(this, R.id.header_caption)
    private val description1 by Views.bind<TextView>(this, R.id.description_text_1)
    private val description2 by Views.bind<TextView>(this, R.id.description_text_2)
    private val description3 by Views.bind<TextView>(this, R.id.description_text_3)

    /**
     * Reads on first access: arguments!! throws if newInstance was not used, a missing key gives
     * index 0 (ChangeMailAddress), and an index beyond values() throws.
     */
    private val pattern: Pattern by lazy { arguments!!.getPattern(PATTERN) }


    //---------------------------------------------------------------------------------------------
    // Implements SlideFragment
    override fun replaceToMe(manager: FragmentManager?) {
        // The four animations apply to enter, exit, pop-enter and pop-exit, and addToBackStack
        // lets BackListener's back press undo this replace.
        manager?.beginTransaction()?.setCustomAnimations(
            R.anim.slide_in,
            R.anim.fade_out,
            R.anim.slide_out,
            R.anim.fade_in)?.addToBackStack(null)?.replace(R.id.fragment_container, this)?.commit()
    }


    //---------------------------------------------------------------------------------------------
    // Internal Private
    private fun Bundle.getPattern(key: String) : Pattern = Pattern.values()[getInt(key)]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_after_send, container, false)
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("AfterSendFragment", "onActivityCreated")
        backButton.setOnClickListener(BackListener())
        // This button belongs to the hosting activity's layout rather than the fragment, and !!
        // throws if the activity lacks it.
        val backButton2 = activity?.findViewById<Button>(R.id.back_button2)!!
        backButton2.setOnClickListener(BackListener())

        // Both login patterns share loginInfo text; for example, AddLoginInformationCompulsory
        // also hides the fragment's own back button and labels the activity button close, leaving
        // that button as the only exit.
        when (pattern) {
            Pattern.ChangeMailAddress -> showChangedMailAddress()
            Pattern.ChangeVerifiedAddress -> showChangedVerifiedAddress()
            Pattern.AddLoginInformation -> {
                backButton2.setText(R.string.back)
                loginInfo()
            }
            Pattern.AddLoginInformationCompulsory -> {
                backButton.visibility = View.INVISIBLE
                backButton2.setText(R.string.close)
                loginInfo()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // The two login patterns report one screen name, and the two mail-change patterns fall to
        // the other.
        when (pattern) {
            Pattern.AddLoginInformation,
            Pattern.AddLoginInformationCompulsory ->
                TrackUtil(this).screen("ログイン情報登録完了")
            else -> {
                TrackUtil(this).screen("メールアドレス変更完了")
            }
        }
    }


    //---------------------------------------------------------------------------------------------
    // Inner Class
    private inner class BackListener : View.OnClickListener {
        /**
         * With the back stack entry from replaceToMe, this pops the fragment rather than finishing
         * the activity directly.
         */
        override fun onClick(v: View) {
            activity?.onBackPressed();
        }
    }


    //---------------------------------------------------------------------------------------------
    // Private
    private fun showChangedMailAddress() {
        headerCaption.setText(R.string.header_changed_mail_address)
        description1.setText(R.string.sent_mail_description_1_1)
        description2.setText(R.string.sent_mail_description_1_2)
        description3.setText(R.string.sent_mail_description_1_3)
    }

    private fun showChangedVerifiedAddress() {
        headerCaption.setText(R.string.header_changed_verified_address)
        description1.setText(R.string.sent_mail_description_2_1)
        description2.setText(R.string.sent_mail_description_2_2)
        description3.setText(R.string.sent_mail_description_2_3)
    }

    private fun loginInfo() {
        headerCaption.setText(R.string.header_added_login_information)
        description1.setText(R.string.sent_mail_description_3_1)
        description2.setText(R.string.sent_mail_description_3_2)
        description3.setText(R.string.sent_mail_description_3_3)
    }
}
