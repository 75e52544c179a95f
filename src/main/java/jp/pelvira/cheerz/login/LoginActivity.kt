/*
 * Hosts the login flow: start launches this activity for a result under LOGIN_REQUEST, and
 * onCreate places OpeningFragment in the fragment container.
 */
package jp.pelvira.cheerz.login

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil

class LoginActivity : FragmentActivity() {

	companion object {

		const val LOGIN_REQUEST = 21373

		fun start(activity: FragmentActivity) {
			activity.startActivityForResult(Intent(activity, LoginActivity::class.java), LOGIN_REQUEST)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_login)
		LogUtil.i("LoginActivity", "onCreate")
		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, so adding again would stack a duplicate.
		if (savedInstanceState == null) {
			val fragment = OpeningFragment()
			supportFragmentManager.beginTransaction()
					.add(R.id.fragment_container, fragment)
					.commit()
		}
	}
}
