/*
 * Shows one message-box message passed in as a Parcels-wrapped extra and lets the user claim its
 * free points, follow its link or open its magazine item. It fills the poster row, images, title
 * and text from that message. start launches the screen for a result, and messageIdOf reads that
 * result back. The result becomes RESULT_OK carrying the message id once the message counts as
 * read: it has no points, its points were already received, or a claim succeeds. Otherwise the
 * result stays RESULT_CANCELED. The point section passes through initReceivePoint and then
 * showReceived, and both rebind the same button.
 */
package jp.pelvira.cheerz.messagebox

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.google.android.material.snackbar.Snackbar

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Message
import jp.pelvira.cheerz.utils.TrackUtil

import org.parceler.Parcels

class MessageDetailActivity : AppCompatActivity() {
    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val groupName by Views.bind<TextView>(this, R.id.group_name)
    private val posterName by Views.bind<TextView>(this, R.id.poster_name)
    private val coverImage by Views.bind<ImageView>(this, R.id.cover_image)
    private val bodyImage by Views.bind<ImageView>(this, R.id.body_image)
    private val titleText by Views.bind<TextView>(this, R.id.title_text)
    private val descriptionText by Views.bind<TextView>(this, R.id.description_text)
    private val pointLayout by Views.bind<View>(this, R.id.point_layout)
    private val pointText by Views.bind<TextView>(this, R.id.point_text)
    private val limitText by Views.bind<TextView>(this, R.id.limit_text)
    private val pointButton by Views.bind<TextView>(this, R.id.point_button)
    private val linkButton by Views.bind<View>(this, R.id.link_button)
    private val linkText by Views.bind<TextView>(this, R.id.link_text)
    private val flArtistDetail by Views.bind<View>(this, R.id.fl_artist_details)
    private val magazineButton by Views.bind<TextView>(this, R.id.magazine_button)
    private val llPoster by Views.bind<LinearLayout>(this, R.id.llPoster)

    /**
     * Unwrapped on first access, which in onCreate comes after setContentView; it expects the
     * MESSAGE extra exactly as start puts it.
     */
    private val message: Message by lazy { Parcels.unwrap<Message>(intent.getParcelableExtra<Parcelable>(MESSAGE)) }

    private val rootLayout by Views.bind<View>(this, R.id.root_layout)

    /**
     * Gives the click and API callback lambdas a plain Activity reference to pass as the context
     * for tracking, ApiTask2 and screen starts.
     */
    internal val activity: Activity get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)

        LogUtil.i("MessageDetailActivity", "onCreate")

        backButton.setOnClickListener { onBackPressed() }

        // A posterId of 0 marks a message without a poster, so the poster row then gets no click
        // listener at all.
        if (message.poster.posterId != 0L) {
            llPoster.setOnClickListener {
                val posterId = message.poster.posterId
                TrackUtil(activity).event("メッセージ詳細", "画面遷移", posterId.toString())
                ArtistPageActivity.start(activity, posterId)
            }
        }

        // Artist details are shown only for messages with a poster and of type 1, 6 or 7
        if (message.poster.posterId != 0L && (message.intType == 1 || message.intType in 6..7)) {
            flArtistDetail.visibility = View.VISIBLE
        } else {
            flArtistDetail.visibility = View.GONE
        }

        groupName.text = message.poster.groupCaption
        posterName.text = message.poster.name
        loadCircleImage(coverImage, message.poster.imageUrl)
        loadUrl(bodyImage, message.bodyImageUrl, null)
        titleText.text = message.titleHtml.asHtml()
        descriptionText.text = message.text

        // The check reads the view's text after binding, so an empty group caption removes the row
        // instead of leaving a blank gap.
        if (groupName.text.isBlank()) {
            groupName.visibility = View.GONE
        } else {
            groupName.visibility = View.VISIBLE
        }

        if (descriptionText.text.isBlank()) {
            descriptionText.visibility = View.GONE
        } else {
            descriptionText.visibility = View.VISIBLE
        }

        // There are three cases. With no points, the message is read and the section is hidden.
        // With points already received, the message is read and the section shows its received
        // state. Otherwise the result stays canceled until a claim succeeds. For example,
        // freePoint 50 with pointReceived false gives RESULT_CANCELED and a claim button.
        if (message.freePoint == 0) {
            setResultRead()

            pointLayout.visibility = View.GONE
        } else if (message.pointReceived) {
            setResultRead()

            // Order matters here: showReceived overwrites the text, background and listener that
            // initReceivePoint sets, so reversing the two calls would leave a claimable button on
            // an already-claimed message.
            initReceivePoint()
            showReceived()
        } else {
            setResult(RESULT_CANCELED)
            
            initReceivePoint()
        }

        // An empty URL hides the whole link button; otherwise its label shows the link title.
        if (message.link.url.isNotEmpty()) {
            linkButton.visibility = View.VISIBLE
            linkText.text = message.link.title
            linkButton.setOnClickListener {
                openUrl(message.link.url)
            }
        } else {
            linkButton.visibility = View.GONE
        }

        // Only types 6 and 7 get the magazine button. A tap fetches the single item with
        // message.itemId through the items feed and opens ItemActivity with it; failures appear as
        // a toast.
        if (message.intType in 6..7) {
            magazineButton.visibility = View.VISIBLE
            magazineButton.setOnClickListener {
                ApiTask2(
                    activity = activity,
                    failedMode = ApiTask.Failed.Toast,
                    backendTasker = {
                        Backend.sharedInstance(activity).itemsFeed(FeedConf().one(message.itemId))
                    })
                    .onSuccess {
                        ItemActivity.start(activity, it, 0, "Message")
                    }
                    .execute()
            }
        } else {
            magazineButton.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()

        TrackUtil(this).screen("メッセージ詳細")
    }

    /**
     * Each call replaces any earlier result, so calling it again after a claim is harmless.
     */
    internal fun setResultRead() {
        val intent = Intent()
        intent.putExtra(MESSAGE_ID, message.messageId)

        setResult(Activity.RESULT_OK, intent)
    }

    private fun initReceivePoint() {
        pointLayout.visibility = View.VISIBLE
        pointButton.setText(R.string.point_receive)
        pointText.text = getString(R.string.n_pt, message.freePoint)

        // endAt is compared with System.currentTimeMillis, so it is epoch milliseconds. Before
        // that moment the button is pink and claimable and the deadline is shown; at or after it,
        // the button is grey and does nothing.
        if (System.currentTimeMillis() < message.endAt) {
            limitText.text = CalendarUtil.sharedInstance().getFormatted(getString(R.string.receive_limit), message.endAt)
            pointButton.setBackgroundResource(R.drawable.bg_round_pink_button_48)
            pointButton.setOnClickListener {
                TrackUtil(activity).event("メッセージ詳細", "受け取り", "タップ", message.messageId)
                ApiTask2(
                    activity = activity,
                    failedMode = ApiTask.Failed.Alert,
                    backendTasker = {
                        Backend.sharedInstance(it).messageBoxesReceive(message.messageId)
                    })
                    .onSuccess {
                        // On a successful claim the result turns to RESULT_OK and the button is
                        // disabled. The in-memory flag is also set. The snackbar formats the value
                        // returned by messageBoxesReceive into the received-points text, while
                        // failures appear as an alert.
                        setResultRead()
                        showReceived()

                        message.pointReceived = true

                        Snackbar
                            .make(rootLayout, getString(R.string.received_n_pt, it), Snackbar.LENGTH_SHORT)
                            .show()
                    }
                    .withLoading()
                    .execute()
            }
        } else {
            limitText.text = getString(R.string.end_receive)
            pointButton.setBackgroundResource(R.drawable.bg_disable_rect_gray)
            // A no-op listener replaces any listener an earlier call may have set.
            pointButton.setOnClickListener { }
        }
    }

    /**
     * The empty listener replaces the claim listener, so further taps send no second receive
     * request.
     */
    internal fun showReceived() {
        pointButton.setText(R.string.point_received)
        pointButton.setBackgroundResource(R.drawable.bg_disable_rect_gray)
        pointButton.setOnClickListener { }
    }

    /**
     * The URL is tracked first and then handed to whatever app handles a view intent for it.
     */
    private fun openUrl(url: String) {
        TrackUtil(this).event("メッセージ詳細", "関連リンク", "画面遷移", url)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Returns early once the activity is finishing, so no load starts for a closing screen. A
     * non-blank URL loads through Glide with loading and not-found placeholders; a blank URL shows
     * defaultDrawableId if given, else hides the view. The body image passes null, so a blank URL
     * hides it.
     */
    private fun loadUrl(imageView: ImageView, url: String, defaultDrawableId: Int?) {
        if (isFinishing) {
            return
        }

        if (url.isNotBlank()) {
            imageView.visibility = View.VISIBLE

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
                .into(imageView)
        } else if (defaultDrawableId != null) {
            imageView.visibility = View.VISIBLE
            imageView.setImageResource(defaultDrawableId)
        } else {
            imageView.visibility = View.GONE
        }
    }

    /**
     * Unlike loadUrl, this never hides the view: an empty URL shows the round not-found image. It
     * tests isNotEmpty rather than isNotBlank, so a whitespace-only URL still goes to Glide.
     */
    private fun loadCircleImage(imageView: ImageView, url: String) {
        if (isFinishing) {
            return
        }

        if (url.isNotEmpty()) {
            val options = RequestOptions()
                .placeholder(R.drawable.lib_card_loading_circle)
                .error(R.drawable.lib_card_notfound_circle)
                .fallback(R.drawable.lib_card_notfound_circle)
                .dontAnimate()
                .fitCenter()
                .circleCrop()

            Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(imageView)
        } else {
            imageView.setImageResource(R.drawable.lib_card_notfound_circle)
        }
    }

    /**
     * The single-argument Html.fromHtml is deprecated on newer API levels, which the annotation
     * silences.
     */
    private fun String.asHtml(): Spanned {
        @Suppress("DEPRECATION")
        return Html.fromHtml(this)
    }

    companion object {
        private const val MESSAGE = "MESSAGE"

        private const val MESSAGE_ID = "MESSAGE_ID"

        /**
         * Launched with startActivityForResult, so the caller receives requestCode together with
         * the result that setResultRead or setResult set.
         */
        fun start(context: Activity, message: Message, requestCode: Int) {
            val intent = Intent(context, MessageDetailActivity::class.java)

            intent.putExtra(MESSAGE, Parcels.wrap<Message>(message))

            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Returns 0 for a null intent or a missing extra, which is what a canceled result
         * produces.
         */
        fun messageIdOf(intent: Intent?): Long {
            return intent?.getLongExtra(MESSAGE_ID, 0L) ?: 0L
        }
    }
}
