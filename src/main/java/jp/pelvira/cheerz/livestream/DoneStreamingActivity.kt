/*
 * A screen shown after a stream ends that offers to favorite the poster unless the caller says it
 * is already a favorite. Callers open it through the companion's start, which locks, sets a busy
 * flag and launches it for a result. Further start calls are ignored until onCreate clears the
 * flag. Back and close just finish; the favorite button sends a request and finishes only when it
 * succeeds.
 */
package jp.pelvira.cheerz.livestream

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.TrackUtil

class DoneStreamingActivity : AppCompatActivity() {

    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val closeButton by Views.bind<View>(this, R.id.close_button)
    private val favoriteButton by Views.bind<View>(this, R.id.favorite_button)
    private val favoriteDescription by Views.bind<View>(this, R.id.favorite_description)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_done_streaming)
        LogUtil.i("DoneStreamingActivity", "onCreate")

        // Clears the flag set in start, so the next start call can launch this screen again.
        busy = false
        // A missing extra yields 0, which favoriteForce treats as no poster and ignores.
        val posterId = intent.getLongExtra(POSTER_ID, 0)
        val favorite = intent.getBooleanExtra(FAVORITE, false)
        // If favorite is true, the button and its description are hidden, leaving only back and
        // close.
        if (favorite) {
            favoriteButton.visibility = View.GONE
            favoriteDescription.visibility = View.GONE
        } else {
            favoriteButton.visibility = View.VISIBLE
            favoriteDescription.visibility = View.VISIBLE
        }
        backButton.setOnClickListener { finish() }
        closeButton.setOnClickListener { finish() }
        favoriteButton.setOnClickListener { favoriteForce(posterId) }
    }

    private fun favoriteForce(posterId: Long) {
        if (posterId == 0L) return
        // Failures use the ApiTask.Failed.Toast mode; on success a tracking event is recorded with
        // the poster id and the screen closes.
        ApiTask2(this, ApiTask.Failed.Toast, FavoriteForceTask(posterId))
                .onSuccess {
                    TrackUtil(this).event("ちあスト詳細", "お気に入り登録", "タップ", posterId)
                    finish()
                }
                .withLoading().execute()
    }

    companion object {

        private val lock = Object()
        /**
         * Set under the lock when a launch starts and cleared in onCreate; while it is true, start
         * does nothing.
         */
        private var busy = false

        private const val POSTER_ID = "POSTER_ID"
        private const val FAVORITE = "FAVORITE"

        fun start(activity: Activity, posterId: Long, favorite: Boolean, requestCode: Int) {
            synchronized(lock) {
                if (!busy) {
                    busy = true
                    val intent = Intent(activity, DoneStreamingActivity::class.java)
                    intent.putExtra(POSTER_ID, posterId)
                    intent.putExtra(FAVORITE, favorite)
                    activity.startActivityForResult(intent, requestCode)
                }
            }
        }
    }
}
