/*
 * Collects an email address and password, validates them, and runs a two-stage login against
 * Backend. The login button passes trimmed inputs to login, which calls usersPreLogin in a
 * background task and, when it returns true, asks the user to confirm a point reset before calling
 * performLogin. performLogin runs usersLogin, usersToken, usersDailyInit and an optional
 * push-token registration in one task. On success it calls DailyStamp.stamp and finishes the
 * hosting activity with RESULT_OK.
 */
package jp.pelvira.cheerz.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.DailyStamp
import jp.pelvira.cheerz.utils.TrackUtil

class LoginFragment : Fragment() {

	private val backButton by Views.bind<View>(this, R.id.back_button)
	private val loginButton by Views.bind<View>(this, R.id.login_button)
	private val mailAddressText by Views.bind<EditText>(this, R.id.mail_address_text)
	private val passwordText by Views.bind<EditText>(this, R.id.password_text)
	private val resetButton by Views.bind<View>(this, R.id.password_reset_button)

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                          savedInstanceState: Bundle?): View =
			inflater.inflate(R.layout.fragment_login, container, false)

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		LogUtil.i("LoginFragment", "onActivityCreated")
		backButton.setOnClickListener {
			activity?.onBackPressed()
		}
		loginButton.setOnClickListener {
			login(mailAddress(), password())
		}
		resetButton.setOnClickListener { passwordReset() }
	}

	override fun onStart() {
		super.onStart()
		TrackUtil(this).screen("引き継ぎログイン")
	}

	/**
	 * Strips characters at or below space from both ends and returns null when nothing remains, so
	 * "  " gives null and " a@b " gives "a@b".
	 */
	private fun mailAddress(): String? {
		val text = mailAddressText.text.toString()
		val isBlank = text.trim { it <= ' ' }.isEmpty()
		return if (isBlank) null else text.trim { it <= ' ' }
	}

	private fun password(): String? {
		val text = passwordText.text.toString()
		val isBlank = text.trim { it <= ' ' }.isEmpty()
		return if (isBlank) null else text.trim { it <= ' ' }
	}

	private fun login(mailAddress: String?, password: String?) {
		// The email is checked before the password, so with both blank only the email error is
		// shown.
		when {
			mailAddress == null -> DialogUtil.forEntry(activity)
					.errorMessage(R.string.err_empty_mail_address)
			password == null -> DialogUtil.forEntry(activity)
					.errorMessage(R.string.err_empty_password)
			else -> {
				ApiTask2(this, ApiTask.Failed.Alert, { context ->
					Backend.sharedInstance(context).usersPreLogin(mailAddress, password)
				})
						.onSuccess {
							// When pre-login returns true, the user must confirm the point reset
							// first. Declining never reaches performLogin.
							if (it) {
								DialogUtil.forConfirm(activity)
										.confirm(R.string.confirm_reset_point) {
											performLogin(mailAddress, password)
										}
							} else {
								performLogin(mailAddress, password)
							}
						}
						.withLoading()
						.execute()
			}
		}

	}

	internal fun performLogin(mailAddress: String, password: String) {
		// Read once before the task starts; when no token is stored, usersPushToken is skipped.
		val fcm_token: String? = PreferenceManager.getDefaultSharedPreferences(activity).getString("NOTIFICATION_TOKEN", null);
		LogUtil.d("fcm_login_token", fcm_token.toString())
		// The backend calls run one after another inside this single task block, so token fetch
		// and daily init only start once usersLogin returns.
		ApiTask2(this, ApiTask.Failed.Alert, { context ->
			Backend.sharedInstance(context).usersLogin(mailAddress, password)
			Backend.sharedInstance(context).usersToken()
			Backend.sharedInstance(context).usersDailyInit()
			if (fcm_token != null) {
				Backend.sharedInstance(context).usersPushToken(fcm_token)
			}
		})
				.onSuccess {
					// The fragment may be detached by the time the task succeeds; the local copy
					// keeps the null check and its later uses on the same value.
					val activity = activity
					if (activity != null) {
						DailyStamp.stamp(activity, false)
						activity.setResult(Activity.RESULT_OK)
						activity.finish()
					}
				}
				.withLoading()
				.execute()
	}

	private fun passwordReset() {
		// If no app can open the reset URL, the exception is caught and nothing happens.
		try {
			startActivity(Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.password_reset_url))));
		} catch (e: Exception) {

		}
	}
}
