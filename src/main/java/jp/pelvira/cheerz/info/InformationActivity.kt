/*
 * Hosts the login-information screens in one container and picks the first fragment from an intent
 * flag that only the two companion starters set.
 */
package jp.pelvira.cheerz.info

import android.content.Context
import android.content.Intent
import android.os.Bundle

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil

import androidx.fragment.app.FragmentActivity

class InformationActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_artist)
        LogUtil.i("InformationActivity", "onCreate")

        // After recreation the fragment manager puts back the fragment that was already in the
        // container, so adding one here would stack a duplicate.
        if (savedInstanceState != null) {
            return
        }

        // Only startDemand sets DEMAND_REGISTER. A missing intent or a missing extra falls back to
        // InformationFragment.
        if (intent != null && intent.getBooleanExtra(DEMAND_REGISTER, false)) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, DemandInformationFragment()).commit()
        } else {
            // 通常のはいでログイン情報画面
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, InformationFragment()).commit()
        }
    }


    companion object {
        private const val DEMAND_REGISTER = "DEMAND_REGISTER"

        fun start(context: Context) {
            context.startActivity(Intent(context, InformationActivity::class.java))
        }

        /**
         * Works like start but marks the intent, so onCreate opens DemandInformationFragment
         * first.
         */
        fun startDemand(context: Context) {
            val i = Intent(context, InformationActivity::class.java)
            i.putExtra(DEMAND_REGISTER, true)
            context.startActivity(i)
        }
    }

}
