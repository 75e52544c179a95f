/*
 * Settings screen that binds its views lazily and wires the buttons to handlers, most of which
 * open another activity or an external URL. The Twitter row keeps the active Twitter session in a
 * field. toggleTwitter either starts authorization through TwitterAuthClient or clears the
 * session, and both paths refresh the caption. Authorization results come back through
 * onActivityResult before they reach the callback. The vibration toggle reads and writes its
 * setting through VibratorUtil, and onResume shows or hides the prize row and badge from the
 * backend user each time the screen returns.
 */
package jp.pelvira.cheerz

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.ToggleButton

import com.google.android.material.snackbar.Snackbar
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.info.BlockArtistListActivity
import jp.pelvira.cheerz.info.InformationActivity
import jp.pelvira.cheerz.info.NotationsActivity
import jp.pelvira.cheerz.info.NoticeSettingActivity
import jp.pelvira.cheerz.inquiry.InquiryActivity
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.User
import jp.pelvira.cheerz.prize.PrizeStatusActivity
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.utils.VibratorUtil

class SettingActivity : Activity() {
    /**
     * Active Twitter session, or null when no account is linked; getTwitterCaptionText and
     * toggleTwitter branch on it to offer linking or unlinking.
     */
    private var session: TwitterSession? = null

    private val rootLayout by Views.bind<View>(this, R.id.root_layout)
    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val eventCalendarButton by Views.bind<View>(this, R.id.event_calendar_button)
    private val loginButton by Views.bind<View>(this, R.id.login_button)
    private val artistBlockListButton by Views.bind<View>(this, R.id.artist_block_list)
    private val twitterButton by Views.bind<View>(this, R.id.twitter_button)
    private val twitterCaption by Views.bind<TextView>(this, R.id.twitter_caption)
    private val prizeButton by Views.bind<View>(this, R.id.prize_button)
    private val prizeBadge by Views.bind<View>(this, R.id.prize_badge)
    private val followButton by Views.bind<View>(this, R.id.follow_button)
    private val noticeButton by Views.bind<View>(this, R.id.notice_button)
    private val vibrateButton by Views.bind<ToggleButton>(this, R.id.vibrate_button)
    private val faqButton by Views.bind<View>(this, R.id.faq_button)
    private val inquiryButton by Views.bind<View>(this, R.id.inquiry_button)
    private val termsButton by Views.bind<View>(this, R.id.terms_button)
    private val withdrawalButton by Views.bind<View>(this, R.id.withdrawal_button)
    private val versionText by Views.bind<TextView>(this, R.id.version_text)

    /**
     * Created on first use and shared by toggleTwitter and onActivityResult, so the result
     * forwarded in onActivityResult reaches the same client whose authorize call is waiting for
     * it.
     */
    private val authClient by lazy { TwitterAuthClient() }

    private fun getTwitterCaptionText(): String {
        val session = session
        return if(session != null) {
            getString(R.string.unregister_twitter_id, "@" + session.userName)
        } else {
            getString(R.string.register_twitter_id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the inflated layout picks up SlideTheme.
        setTheme(R.style.SlideTheme)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_setting)
        LogUtil.i("SettingActivity", "onCreate")
        // Any exception while reading the session is only logged; session then stays null and the
        // caption keeps its layout text.
        try {
            session = TwitterCore.getInstance().sessionManager.activeSession
            twitterCaption.text = getTwitterCaptionText()
        } catch (e: Exception) {
            LogUtil.i("SettingActivity", "Twitter Error")
        }

        // Inserts the installed version name into the version string; if the package lookup fails,
        // the version row is hidden instead of showing an empty value.
        try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            versionText.text = getString(R.string.version, info.versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            versionText.visibility = View.GONE
        }

        backButton.setOnClickListener { onBackPressed() }
        loginButton.setOnClickListener { toLoginInfo() }
        artistBlockListButton.setOnClickListener { blockArtistList() }
        twitterButton.setOnClickListener { toggleTwitter() }
        followButton.setOnClickListener { follow() }
        noticeButton.setOnClickListener { noticeSetting() }
        // Fires on every checked change, including one caused by the setChecked call below, in
        // which case the stored setting is rewritten with the value just read.
        vibrateButton.setOnCheckedChangeListener { _, isChecked -> setVibrate(isChecked) }
        termsButton.setOnClickListener { toTerms() }
        withdrawalButton.setOnClickListener { withdrawal() }
        faqButton.setOnClickListener { faq() }
        inquiryButton.setOnClickListener { inquiry() }
        eventCalendarButton.setOnClickListener { eventSchedule() }
        prizeButton.setOnClickListener { prizeStatus() }

        vibrateButton.setChecked(VibratorUtil(this).isOn())
    }

    /**
     * Runs on each resume, so the prize row follows the backend user's current state whenever the
     * screen comes back. The badge is only updated while the row is visible; without a prize it
     * keeps its previous visibility inside the hidden row.
     */
    override fun onResume() {
        super.onResume()
        val backend = Backend.sharedInstance(this)
        val user = backend.user
        if (user.hasPrize()) {
            prizeButton.setVisibility(View.VISIBLE)
            if (user.hasUnreadPrize()) {
                prizeBadge.setVisibility(View.VISIBLE)
            } else {
                prizeBadge.setVisibility(View.GONE)
            }
        } else {
            prizeButton.setVisibility(View.GONE)
        }
    }

    override fun onStart() {
        super.onStart()
        // Called on every start, so each return to this screen records another screen view.
        TrackUtil(this).screen("設定画面")
    }

    private fun eventSchedule() {
        val url = Uri.parse(getString(R.string.event_schedule_url))
        startActivity(Intent(Intent.ACTION_VIEW, url))
    }

    private fun toLoginInfo() {
        InformationActivity.start(this)
    }

    private fun follow() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_url))))
    }

    private fun noticeSetting() {
        startActivity(Intent(this, NoticeSettingActivity::class.java))
    }

    /**
     * A fresh VibratorUtil is built per call, and onCreate reads the state through another new
     * instance, so the setting lives in VibratorUtil's storage rather than in any one instance.
     */
    private fun setVibrate(isChecked: Boolean) {
        VibratorUtil(this).setOn(isChecked)
    }


    private fun toTerms() {
        NotationsActivity.start(this)
    }

    private fun withdrawal() {
        startActivity(Intent(this, WithdrawalActivity::class.java))
    }

    private fun logout() {
        DialogUtil.forConfirm(this)
                .confirm(R.string.logout_confirm) {
                    val user = User(this)
                    user.clear()
                    MainActivity.restart(this)
                }
    }

    private fun faq() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url))))
    }

    private fun inquiry() {
        startActivity(Intent(this, InquiryActivity::class.java))
    }

    private fun prizeStatus() {
        startActivity(Intent(this, PrizeStatusActivity::class.java))
    }

    /**
     * Without a session, this starts the Twitter login flow. On success, the returned session
     * (null if the result carries none) replaces the field and the caption updates; on failure, a
     * short snackbar is shown and nothing changes. With a session, this clears the SDK's active
     * session as well as the field, so the next onCreate also finds no account.
     */
    private fun toggleTwitter() {
        if (session == null) {
            authClient.authorize(this, object : Callback<TwitterSession>() {
                override fun failure(exception: TwitterException) {
                    Snackbar.make(rootLayout, R.string.err_register_twitter_id, Snackbar.LENGTH_SHORT).show()
                }

                override fun success(result: Result<TwitterSession>?) {
                    session = result?.data
                    twitterCaption.text = getTwitterCaptionText()
                }
            })

        } else {
            TwitterCore.getInstance().sessionManager.clearActiveSession()
            session = null
            twitterCaption.text = getTwitterCaptionText()
        }
    }

    private fun blockArtistList() {
        startActivity(Intent(this, BlockArtistListActivity::class.java))
    }

    /**
     * Only results with the auth client's request code are forwarded, which is how the authorize
     * callback in toggleTwitter gets called; other results get only the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == authClient.requestCode) {
            authClient.onActivityResult(requestCode, resultCode, data)
        }
    }
}
