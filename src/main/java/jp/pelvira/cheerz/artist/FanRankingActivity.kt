/*
 * Hosts a FanRankingFragment for one Supporter.Event. start() wraps the event with Parceler into
 * the intent extra, and onCreate unwraps it and adds the fragment to the container. A screen view
 * is tracked on each onStart.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.utils.TrackUtil
import org.parceler.Parcels

class FanRankingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fan_ranking)

        LogUtil.i("FanRankingActivity", "onCreate")

        val event = Parcels.unwrap<Supporter.Event>(intent.getParcelableExtra(EVENT))
        val fragment = FanRankingFragment.newInstance(event)

        // Adds the fragment only on a fresh launch, because after recreation the fragment manager
        // restores the earlier one and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()
        }
    }

    override fun onStart() {
        super.onStart()

        TrackUtil(this).screen("ファンランキング")
    }

    companion object {

        private const val EVENT = "EVENT"

        /**
         * Does nothing when context is null.
         */
        fun start(context: Context?, event: Supporter.Event) {
            if (context != null) {
                val intent = Intent(context, FanRankingActivity::class.java)
                intent.putExtra(EVENT, Parcels.wrap<Supporter.Event>(event))
                context.startActivity(intent)
            }
        }
    }
}
