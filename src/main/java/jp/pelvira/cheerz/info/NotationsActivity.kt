/*
 * Lists licensing and legal notices. The license button and the two notation buttons open text
 * through ShowTextActivity, passing a title and a file name from resources. The privacy and terms
 * buttons open their URLs with ACTION_VIEW. The activity is launched through the companion start
 * and reports itself to tracking on each start.
 */
package jp.pelvira.cheerz.info

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.ShowTextActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.TrackUtil

class NotationsActivity : FragmentActivity() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val licenseButton: View by Views.bind(this, R.id.license_button)
    private val privacyButton: View by Views.bind(this, R.id.privacy_button)
    private val termButton: View by Views.bind(this, R.id.term_button)
    private val notation1Button: View by Views.bind(this, R.id.notation_1_button)
    private val notation2Button: View by Views.bind(this, R.id.notation_2_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notation)
        LogUtil.i("NotationsActivity", "onCreate")

        backButton.setOnClickListener { onBackPressed() }
        licenseButton.setOnClickListener {
            // Each text entry pairs a title string id, which showInformation resolves, with a file
            // name that is already resolved here.
            showInformation(R.string.license, getString(R.string.filename_license))
        }
        privacyButton.setOnClickListener { goToPrivacy() }
        termButton.setOnClickListener { goToTerm() }
        notation1Button.setOnClickListener {
            showInformation(R.string.law_description_1, getString(R.string.filename_notation1))
        }
        notation2Button.setOnClickListener {
            showInformation(R.string.law_description_2, getString(R.string.filename_notation2))
        }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("ライセンスなど画面")
    }

    /**
     * Both web links open in any app that handles ACTION_VIEW, and this activity stays behind it.
     */
    private fun goToTerm() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.term_url))))
    }

    private fun goToPrivacy() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url))))
    }

    /**
     * Takes the title as a resource id but the file name as a string, so callers must resolve the
     * file name first.
     */
    private fun showInformation(titleId: Int, filename: String) {
        ShowTextActivity.start(this, getString(titleId), filename)
    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, NotationsActivity::class.java))
        }
    }

}
