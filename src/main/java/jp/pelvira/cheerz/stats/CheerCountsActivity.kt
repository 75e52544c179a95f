/*
 * Shows the cheer counts screen by inflating its layout and placing a UserSummaryFragment in the
 * fragment container; the companion start method launches it from any Context.
 */
package jp.pelvira.cheerz.stats

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil

class CheerCountsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cheer_counts)

        LogUtil.i("CheerCountsActivity", "onCreate")

        // A restored state means the fragment manager has already re-created the fragment, so it
        // is added only on a fresh creation to avoid stacking duplicates.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, UserSummaryFragment())
                .commit()
        }
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, CheerCountsActivity::class.java))
        }

    }

}
