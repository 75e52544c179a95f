/*
 * Plays a posted video in a VideoView with the platform media controller. newInstance stores the
 * URL and a supporter-limited flag in the arguments. onActivityCreated installs an error dialog
 * and passes the URL to playAt, and onStart reports a screen name that depends on the flag.
 * Playback begins on a fixed delay posted to the view.
 */
package jp.pelvira.cheerz.media

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView

import androidx.fragment.app.Fragment

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.TrackUtil

/**
 * 投稿動画を再生するFragment。
 */
class VideoDisplayFragment : Fragment() {

    companion object {
        private const val LOAD_URL = "LOAD_URL"
        /**
         * Argument key for the flag that chooses the screen name reported in onStart.
         */
        private const val LIMITED = "LIMITED"

        fun newInstance(loadUrl: String, supporterLimited: Boolean): Fragment {
            return VideoDisplayFragment().apply {
                arguments = Bundle().apply {
                    putString(LOAD_URL, loadUrl)
                    putBoolean(LIMITED, supporterLimited)
                }
            }
        }
    }

    private val videoView: VideoView by Views.bind(this, R.id.video_view)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_display, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("VideoDisplayFragment", "onActivityCreated")

        // Returning true marks the error as handled, so VideoView does no error handling of its
        // own. The dialog's button backs out through the hosting activity.
        videoView.setOnErrorListener { _, _, _ ->
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setMessage(R.string.cannot_play_video)
            builder.setPositiveButton(R.string.close) { _, _ ->
                activity?.onBackPressed()
            }
            builder.create().show()
            true
        }
        // Without a URL argument, no playback is started.
        arguments?.getString(LOAD_URL)?.let { loadUrl ->
            playAt(loadUrl, videoView)
        }
    }

    override fun onStart() {
        super.onStart()
        // A missing flag reads as false, so the plain screen name is reported.
        if (arguments?.getBoolean(LIMITED) == true) {
            TrackUtil(this).screen("投稿動画再生（サポーター限定）")
        } else {
            TrackUtil(this).screen("投稿動画再生")
        }
    }

    /**
     * 動画を再生する。
     */
    private fun playAt(url: String, videoView: VideoView) {
        val controller = MediaController(activity)
        // The view takes focus so the attached media controller can respond to input.
        videoView.requestFocus()
        videoView.setMediaController(controller)
        videoView.setVideoURI(Uri.parse(url))
        // start runs 1500 ms after the runnable is posted to the view's message queue.
        videoView.postDelayed({ videoView.start() }, 1500L)
    }
}
