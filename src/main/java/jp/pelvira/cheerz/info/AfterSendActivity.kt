/*
 * Shows the result screen after sending, hosting one AfterSendFragment. start passes the chosen
 * pattern as its ordinal in the intent, and onCreate maps it back to the enum.
 */
package jp.pelvira.cheerz.info

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil

class AfterSendActivity: FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_after_send)
        LogUtil.i("EditActivity", "onCreate")
        // A missing extra gives 0, the first Pattern. Reordering Pattern constants changes what
        // each stored index means.
        val patternIndex = intent.getIntExtra(PATTERN, 0)
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, AfterSendFragment.newInstance(AfterSendFragment.Pattern.values()[patternIndex]))
                    .commit()
        }
    }

    companion object {
        private const val PATTERN = "PATTERN"
        fun start(context: Context?, pattern: AfterSendFragment.Pattern) {
            // A null context starts nothing.
            context?.also {
                val intent = Intent(it, AfterSendActivity::class.java)
                intent.putExtra(PATTERN, pattern.ordinal)
                it.startActivity(intent)
            }
        }
    }
}
