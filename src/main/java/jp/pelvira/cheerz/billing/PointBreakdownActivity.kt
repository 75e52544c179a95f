/*
 * Screen that shows point balances by kind for the user held by Backend's shared instance, read
 * once in onCreate. The total counts app and free points only, and the web-point explanations are
 * hidden when there are none.
 */
package jp.pelvira.cheerz.billing

import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.os.Bundle

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.TrackUtil

class PointBreakdownActivity : AppCompatActivity() {
    private val toolbar: Toolbar by Views.bind(this, jp.pelvira.cheerz.R.id.toolbar)
    private val backButton: View by Views.bind(this, jp.pelvira.cheerz.R.id.back_button)
    private val appPointText: TextView by Views.bind(this, jp.pelvira.cheerz.R.id.app_point_text)
    private val freePointText: TextView by Views.bind(this, jp.pelvira.cheerz.R.id.free_point_text)
    private val webPointText: TextView by Views.bind(this, jp.pelvira.cheerz.R.id.web_point_text)
    private val totalPointText: TextView by Views.bind(this, jp.pelvira.cheerz.R.id.total_point_text)
    private val usableText: TextView by Views.bind(this, jp.pelvira.cheerz.R.id.usable_text)
    private val description2: View by Views.bind(this, jp.pelvira.cheerz.R.id.breakdown_description_2)
    private val description3: View by Views.bind(this, jp.pelvira.cheerz.R.id.breakdown_description_3)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any bound view is touched below.
        setContentView(jp.pelvira.cheerz.R.layout.activity_point_breakdown)
        setSupportActionBar(toolbar)

        LogUtil.i("ClippedNewsActivity", "onCreate")

        // The back button behaves like the system back key.
        backButton.setOnClickListener { onBackPressed() }

        //  ユーザーのポイント
        val user = Backend.sharedInstance(this).user
        appPointText.text = getString(R.string.n_pt, user.points.appPoint)
        webPointText.text = getString(R.string.n_pt, user.points.webPoint)
        freePointText.text = getString(R.string.n_pt, user.points.freePoint)
        // Web points are left out: app 300, free 50 and web 200 show a total of 350.
        totalPointText.text = getString(R.string.n_pt, user.points.appPoint + user.points.freePoint)
        // Hidden when the layout leaves the text empty.
        if (usableText.text.toString().isEmpty()) {
            usableText.visibility = View.GONE
        }
        // Both web-point explanations go away when there are no web points.
        if (user.points.webPoint == 0) {
            description2.visibility = View.GONE
            description3.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        // Recorded on every start, so returning to this screen counts again.
        TrackUtil(this).screen("ポイント内訳")
    }
}
