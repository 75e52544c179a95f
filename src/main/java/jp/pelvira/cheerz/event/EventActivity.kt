/*
 * Shows one event's detail screen for a label id carried in the launching intent. The id is
 * fetched from the backend, and the returned summary chooses which fragment fills the container,
 * or opens its detail URL elsewhere when it has no type. onCreate and onNewIntent both run setup,
 * so a relaunch can reload the screen in place. The loaded event is kept in a field that the share
 * button reads to build a plain-text share.
 */
package jp.pelvira.cheerz.event

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.utils.TrackUtil

/**
 *  イベント詳細画面のActivity
 */
class EventActivity : AppCompatActivity() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val shareButton: View by Views.bind(this, R.id.share_button)

    /**
     * 現在表示しているイベント情報
     */
    private var event: EventSummary? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)

        LogUtil.i("EventActivity", "onCreate")

        backButton.setOnClickListener { onBackPressed() }
        shareButton.setOnClickListener { share(event) }

        setup(intent)
    }

    override fun onNewIntent(intent: Intent) {
        LogUtil.d("onNewIntent")
        setup(intent)
    }

    private fun setup(intent: Intent) {
        // A missing extra reads as 0, so an intent without an id closes the screen without calling
        // the backend.
        val labelId = intent.getLongExtra(LABEL_ID, 0)
        if (labelId != 0L) {
            startEventFragment(labelId)
        } else {
            finish()
        }
    }

    private fun startEventFragment(labelId: Long) {
        // The request runs with a loading indicator; on failure the activity closes, with
        // ApiTask.Failed.Toast passed as the failure mode.
        ApiTask2(this, ApiTask.Failed.Toast) { context: Context ->
            Backend.sharedInstance(context).eventsDetail(labelId)
        }.onSuccess {
            startEventFragment(it)
        }.onFailure {
            finish()
        }.withLoading().execute()
    }

    private fun startEventFragment(event: EventSummary) {
        // Events of type None are not shown in a fragment; they take the detail-URL branch below.
        if (event.type != EventSummary.Type.None) {
            try {
                when (event.type) {
                    EventSummary.Type.Ranking -> {
                        if (event.status == EventSummary.Status.Announce) {
                            // 結果発表範囲表示
                            start(EventAnnounceFragment.newInstance(event.posterLabelId))
                        } else {
                            // 投票範囲表示
                            start(RankingEventFragment.newInstance(event.posterLabelId))
                        }
                    }
                    EventSummary.Type.Present -> {
                        // プレゼントイベント表示
                        start(PresentEventFragment.newInstance(event.posterLabelId))
                    }
                    EventSummary.Type.Audition -> {
                        // オーディションイベント表示
                        start(AuditionEventFragment.newInstance(event.posterLabelId, event.itemLabelId))
                    }
                    else -> {
                        // 未対応イベント
                        finish()
                    }
                }
            } catch (ignore: IllegalStateException) {
                if (!isFinishing) {
                    finish()
                }
            }

            // Stored even when the else branch already called finish; until a load succeeds the
            // field stays null and share does nothing.
            this.event = event
        } else {
            // A non-blank URL is handed to any app that can view it, and the activity closes in
            // either case.
            if (event.detailUrl.isNotBlank()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.detailUrl)))
            }
            finish()
        }
    }

    /**
     * シェアボタンのアクション
     */
    private fun share(event: EventSummary?) {
        event?.let { event ->
            // ツイート実行時のトラッキング
            TrackUtil(this).event("イベント詳細", "Twitterシェア", "タップ", event.posterLabelId)

            // ツイートする内容を作成する
            // ツイート文言とURLとタグの文字数を計算し、140文字を超えた場合文言側をカットする
            var twitterText = event.twitterText
            val textTag = "\n" + getString(R.string.cheerz_tag) + " "// ツイートする内容のタグ
            val textUrl = event.detailUrl// 投票ページのURL
            // Example: if the tag plus the URL take 40 characters, limitCount is 100. A
            // 120-character text keeps its first 99 characters plus "…", giving exactly 140
            // characters in the whole message.
            val limitCount = 140 - (textTag + textUrl).length // ツイートに使用してもいい文字数

            if (twitterText.length > limitCount) {
                twitterText = twitterText.substring(0, limitCount - 1) + "…"
            }

            val tweetText = twitterText + textTag + textUrl

            LogUtil.d("share", tweetText)

            try {
                // インテントでツイートする
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, tweetText)
                startActivity(intent)
            } catch (ignore: Exception) {
                DialogUtil.getInstance(this).errorMessage(R.string.err_activity_not_found)
            }
        }
    }

    private fun start(fragment: Fragment) {
        // Uses replace, so a later event loaded through onNewIntent or after a recreation takes
        // the place of the earlier fragment.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    companion object {
        private const val LABEL_ID = "LABEL_ID"
        /**
         * A null context makes this a no-op.
         */
        fun start(context: Context?, labelId: Long) {
            context?.let {
                val intent = Intent(it, EventActivity::class.java).apply {
                    // With CLEAR_TOP and SINGLE_TOP, an existing instance on top of the task
                    // receives the intent through onNewIntent instead of a new activity being
                    // created.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra(LABEL_ID, labelId)
                }
                it.startActivity(intent)
            }
        }
    }
}
