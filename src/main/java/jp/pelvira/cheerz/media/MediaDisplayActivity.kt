/*
 * Opens a full-screen media viewer and chooses which fragment fills it. Callers use startImage or
 * startVideo, and both go through start, which packs the URL and three flags into intent extras.
 * onCreate reads the extras back, swaps the close button icon for news, and adds either a video or
 * an image fragment to the container. The fragment is added only on a fresh creation, because
 * after re-creation the fragment manager restores the one already present.
 */
package jp.pelvira.cheerz.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.fragment.app.FragmentActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views

/**
 * 画像を最大一面に表示するダイアログActivity。
 */
class MediaDisplayActivity : FragmentActivity() {
    companion object {
        /** URLのエクストラキー */
        private const val LOAD_URL = "LOAD_URL"
        /** 動画判定フラグのエクストラキー */
        private const val IS_VIDEO = "IS_VIDEO"
        /** おたより判定フラグのエクストラキー */
        private const val IS_NEWS = "IS_NEWS"
        /**
         * Extra key for the supporter-limited flag, which is passed on only to the video fragment.
         */
        private const val LIMITED = "LIMITED"

        /** 起動部分のメソッド。画像用 */
        fun startImage(context: Context?, url: String, news: Boolean) {
            // An image launch never sets the limited flag, and startVideo never sets the news
            // flag.
            start(context, url, isVideo = false, isNews = news, supporterLimited = false)
        }

        fun startVideo(context: Context, url: String, supporterLimited: Boolean) {
            start(context, url, isVideo = true, isNews = false, supporterLimited = supporterLimited)
        }

        private fun start(context: Context?, url: String, isVideo: Boolean, isNews: Boolean, supporterLimited: Boolean) {
            // With a null context nothing is launched.
            context?.startActivity(Intent(context, MediaDisplayActivity::class.java).apply {
                putExtra(LOAD_URL, url)
                putExtra(IS_VIDEO, isVideo)
                putExtra(IS_NEWS, isNews)
                putExtra(LIMITED, supporterLimited)
            })
        }
    }

    private val closeButton: ImageView by Views.bind(this, R.id.close_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the inflated layout picks it up.
        setTheme(R.style.PopTheme)
        setContentView(R.layout.activity_media_display)
        LogUtil.i("MediaDisplayActivity", "onCreate")

        closeButton.setOnClickListener {
            finish()
        }
        val loadUrl = intent.getStringExtra(LOAD_URL)
        val isVideo = intent.getBooleanExtra(IS_VIDEO, false)
        val isNews = intent.getBooleanExtra(IS_NEWS, false)
        val supporterLimited = intent.getBooleanExtra(LIMITED, false)
        if (isNews) {
            // For news, the close button shows a down arrow in place of its default icon.
            closeButton.setImageResource(R.drawable.common_arrow_green_down)
        }
        // If the URL extra is missing, the container stays empty. The null check on
        // savedInstanceState stops a second fragment from being stacked on top of the restored
        // one.
        if (loadUrl != null && savedInstanceState == null) {
            if (isVideo) {
                supportFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, VideoDisplayFragment.newInstance(loadUrl, supporterLimited))
                        .commit()
            } else {
                supportFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, ImageDisplayFragment.newInstance(loadUrl))
                        .commit()
            }
        }
    }
}
