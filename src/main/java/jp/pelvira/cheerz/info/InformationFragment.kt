/*
 * Shows the login-information menu and adapts it to whether the current backend user has a mail
 * address. Each menu button hands a new editing fragment to replaceToMe with this fragment's
 * manager, while the back button returns through the activity. The registered and unregistered
 * layouts are chosen once, when the activity is created. The reset button and the tracked screen
 * name are decided again from hasMail on every resume and start.
 */
package jp.pelvira.cheerz.info

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.TrackUtil

class InformationFragment : SlideFragment() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val mailAddressButton: View by Views.bind(this, R.id.mail_address_button)
    private val passwordButton: View by Views.bind(this, R.id.password_button)
    private val informationButton: View by Views.bind(this, R.id.information_button)
    private val registeredLayout: View by Views.bind(this, R.id.registered_layout)
    private val notRegisteredLayout: View by Views.bind(this, R.id.not_registered_layout)
    private val resetButton: View by Views.bind(this, R.id.password_reset_button)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_information, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("InformationFragment", "onActivityCreated")

        backButton.setOnClickListener { activity?.onBackPressed() }
        mailAddressButton.setOnClickListener { EditMailAddressFragment().replaceToMe(fragmentManager) }
        passwordButton.setOnClickListener { EditPasswordFragment().replaceToMe(fragmentManager) }
        informationButton.setOnClickListener { AddInformationFragment.newInstance(false).replaceToMe(fragmentManager) }
        resetButton.setOnClickListener { passwordReset() }


        // Only one of the two layouts is made visible here, and this code hides neither of them.
        if (Backend.sharedInstance(activity).user.hasMail()) {
            // 登録済みの場合
            registeredLayout.visibility = View.VISIBLE
            resetButton.visibility = View.VISIBLE
        } else {
            notRegisteredLayout.visibility = View.VISIBLE
        }
    }

    /**
     * The reset button is checked again on each resume, so it follows the user's current mail
     * state when another screen returns here. The two layouts above keep the setting they got
     * first.
     */
    override fun onResume() {
        super.onResume()
        // password再設定ボタンの出し入れ
        if (Backend.sharedInstance(activity).user.hasMail()) {
            // 登録済みの場合
            resetButton.visibility = View.VISIBLE
        } else {
            resetButton.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // The tracked screen name depends on registration state, so this one fragment is reported
        // as two different screens.
        if (Backend.sharedInstance(activity).user.hasMail()) {
            // 登録済みの場合
            TrackUtil(this).screen("ログイン情報（登録済）")
        } else {
            TrackUtil(this).screen("ログイン情報（未登録）")
        }
    }

    private fun passwordReset() {
        // Opens the reset page URL from resources in whichever app handles ACTION_VIEW for it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.password_reset_url))))
    }

}
