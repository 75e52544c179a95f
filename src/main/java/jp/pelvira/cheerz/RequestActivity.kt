/*
 * Pop-up screen inviting the user to rate the app. The later and cancel buttons both just close
 * it. Submit records a tracking event and opens the store URL from resources through an
 * ACTION_VIEW Intent. onStart records a separate event each time the screen becomes visible.
 */
package jp.pelvira.cheerz

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

class RequestActivity : android.app.Activity() {
    private val submitButton: View by jp.pelvira.cheerz.lib.Views.bind(this, R.id.submit_button)
    private val laterButton: View by jp.pelvira.cheerz.lib.Views.bind(this, R.id.later_button)
    private val cancelButton: View by jp.pelvira.cheerz.lib.Views.bind(this, R.id.cancel_button)

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, RequestActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme has to be set before setContentView, so the layout inflates with the pop-up
        // styling.
        setTheme(R.style.PopTheme)
        setContentView(R.layout.activity_request)
        jp.pelvira.cheerz.lib.LogUtil.i("RequestActivity", "onCreate")

        laterButton.setOnClickListener {
            finish()
        }

        cancelButton.setOnClickListener {
            finish()
        }

        submitButton.setOnClickListener {
            submit()
        }
    }

    override fun onStart() {
        super.onStart()
        jp.pelvira.cheerz.utils.TrackUtil(this).event(
            "アプリ評価促進画面",
            "表示",
            "画面遷移"
        )
    }

    /**
     * submit does not call finish, so this screen stays behind the store page and reappears when
     * the user comes back.
     */
    private fun submit() {
        jp.pelvira.cheerz.utils.TrackUtil(this).event(
            "アプリ評価促進画面",
            "促進成功",
            "画面遷移"
        )
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_url))))
    }
}
