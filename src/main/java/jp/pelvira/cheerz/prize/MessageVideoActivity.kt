/*
 * Shows the details of a single prize message video. It takes a Prize that `start` wraps with
 * Parceler and puts into the intent under the PRIZE key. `onCreate` unwraps that Prize and fills
 * in the poster name, user name, message text and thumbnail. Tapping the thumbnail passes the
 * prize's playUrl to MediaDisplayActivity.startVideo. `onCreate` reads the extra without any
 * check, so it relies on the intent carrying that wrapped Prize.
 */
package jp.pelvira.cheerz.prize

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Prize
import jp.pelvira.cheerz.lib.views.AutoRatioImageView
import jp.pelvira.cheerz.media.MediaDisplayActivity
import jp.pelvira.cheerz.utils.TrackUtil

import org.parceler.Parcels

class MessageVideoActivity : AppCompatActivity() {
    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val posterNameText by Views.bind<TextView>(this, R.id.poster_name_text)
    private val userNameText by Views.bind<TextView>(this, R.id.user_name_text)
    private val messageText by Views.bind<TextView>(this, R.id.message_text)
    private val thumbnailImage by Views.bind<AutoRatioImageView>(this, R.id.thumbnail_image)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_video)
        // The extra is the Parcels wrapper that `start` stores, and unwrapping it gives back the
        // Prize.
        val prize = Parcels.unwrap<Prize>(intent.getParcelableExtra(PRIZE))

        posterNameText.text = prize.posterName
        userNameText.text = prize.userName
        messageText.text = prize.userMessage
        loadImage(thumbnailImage, prize.thumbnailUrl)

        backButton.setOnClickListener { onBackPressed() }
        thumbnailImage.setOnClickListener { play(prize.playUrl) }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("動画概要画面")
    }

    private fun play(url: String) {
        MediaDisplayActivity.startVideo(this, url, false)
    }

    private fun loadImage(view: ImageView, url: String) {
        // This returns before any Glide request starts once the activity is finishing, so no image
        // load begins for a screen that is closing.
        if (isFinishing) return
        // An empty URL skips Glide and shows the not-found card at once. A non-empty URL shows the
        // loading card until the bitmap arrives, and shows the not-found card on error or on a
        // null model.
        if (url.isNotEmpty()) {
            val options = RequestOptions()
                .placeholder(R.drawable.lib_card_loading)
                .error(R.drawable.lib_card_notfound)
                .fallback(R.drawable.lib_card_notfound)
                .dontAnimate()
                .fitCenter()
            Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(view)
        } else {
            view.setImageResource(R.drawable.lib_card_notfound)
        }
    }

    companion object {
        /**
         * This is the intent extra key that `start` writes and `onCreate` reads, so both must use
         * the same value.
         */
        private const val PRIZE = "PRIZE"

        fun start(context: Context, prize: Prize) {
            val intent = Intent(context, MessageVideoActivity::class.java)
            intent.putExtra(PRIZE, Parcels.wrap<Prize>(prize))
            context.startActivity(intent)
        }
    }
}
