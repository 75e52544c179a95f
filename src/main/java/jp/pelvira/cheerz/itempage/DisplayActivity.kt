/*
 * Opens a full-screen web view on a URL passed in through start(). The user's uid and token are
 * sent as the extra request headers "u" and "t". JavaScript, a wide viewport, overview mode and
 * zoom controls are enabled. A restriction notice is shown only when the caller marks the content
 * as video. On pause the page is swapped for about:blank, and onCreate is the only place that
 * loads the original URL.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.FragmentActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views

class DisplayActivity : FragmentActivity() {

    private val closeButton: View by Views.bind(this, R.id.close_button)

    private val webView: WebView by Views.bind(this, R.id.web_view)
    private val alertText: View by Views.bind(this, R.id.alert_video_restriction)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the layout inflates with PopTheme.
        setTheme(R.style.PopTheme)
        setContentView(R.layout.activity_display)

        LogUtil.i("DisplayActivity", "onCreate")

        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true

        webView.settings.builtInZoomControls = true

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = WebViewClient()

        webView.setBackgroundColor(Color.BLACK)

        // With no LOAD_URL extra this is null, and the let below skips loading, leaving an empty
        // black view.
        val url = intent.getStringExtra(LOAD_URL)

        val additional = HashMap<String, String>()
        // The map passed to loadUrl holds extra HTTP headers. A null token becomes "", so header
        // "t" is still sent, only with an empty value.
        additional["u"] = Backend.sharedInstance(this).user.profile.uid
        additional["t"] = Backend.sharedInstance(this).user.token ?: ""

        url?.let {
            webView.loadUrl(it, additional)
        }

        closeButton.setOnClickListener { finish() }

        if (intent.getBooleanExtra(IS_VIDEO, false)) {
            alertText.visibility = View.VISIBLE
        } else {
            alertText.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()

        // Replacing the page stops its scripts and media while the activity is in the background.
        // Since only onCreate loads the URL, coming back shows a blank page.
        webView.loadUrl("about:blank")
    }

    companion object {
        private const val LOAD_URL = "LOAD_URL"
        private const val IS_VIDEO = "IS_VIDEO"

        /**
         * The extra keys are private, so this is the only shown way to supply the URL and the
         * video flag.
         */
        fun start(context: Context, url: String, isVideo: Boolean) {
            val intent = Intent(context, DisplayActivity::class.java)
            intent.putExtra(LOAD_URL, url)
            intent.putExtra(IS_VIDEO, isVideo)
            context.startActivity(intent)
        }
    }

}
