/*
 * Shows a popup dialog for one poster with a cheer thank-you message, a favorite thank-you
 * message, the poster image and buttons to register a favorite or close. showPopup packs the
 * messages and poster data into the arguments Bundle, and lazy properties rebuild the
 * ThanksMessage values from it when first read. onCreateDialog must run first: it sets dialogView,
 * and the lazy view lookups read it only once, so an earlier read would store null for good.
 * onActivityCreated fills both message sections, loads the image and wires the buttons.
 * registerFavorite then refreshes the favorite section with the message the backend returns.
 */
package jp.pelvira.cheerz.utils

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.models.ThanksMessage

class ThanksMessagesFragment : DialogFragment() {
    /**
     * Holds the title, body and dummy views of one message section; any of them may be null if the
     * layout lacks that id.
     */
    private class ThanksViews(
        val title: TextView?,
        val body: TextView?,
        val dummy: View?,
    ) {
        /**
         * An empty message hides all three views; otherwise the title is shown and exactly one of
         * body or dummy is visible, e.g. isEnabled = false gives body GONE and dummy VISIBLE.
         */
        fun update(message: ThanksMessage) {
            if (message.isEmpty()) {
                title?.visibility = View.GONE
                body?.visibility = View.GONE
                dummy?.visibility = View.GONE
            } else {
                title?.visibility = View.VISIBLE
                title?.text = message.title
                body?.text = message.body
                if (message.isEnabled) {
                    body?.visibility = View.VISIBLE
                    dummy?.visibility = View.GONE
                } else {
                    body?.visibility = View.GONE
                    dummy?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Missing arguments fall back to false and empty strings, so a dialog shown without arguments
     * yields a message with blank title and body.
     */
    private val cheer: ThanksMessage by lazy {
        val enabled = arguments?.getBoolean(ENABLED_CHEER) ?: false
        val title = arguments?.getString(TITLE_CHEER) ?: ""
        val body = arguments?.getString(BODY_CHEER) ?: ""
        val imageUrl = arguments?.getString(IMAGE_URL) ?: ""
        ThanksMessage(enabled, title, body, imageUrl)
    }

    private val favorite: ThanksMessage by lazy {
        val enabled = arguments?.getBoolean(ENABLED_FAVORITE) ?: false
        val title = arguments?.getString(TITLE_FAVORITE) ?: ""
        val body = arguments?.getString(BODY_FAVORITE) ?: ""
        // Reads the same IMAGE_URL key as cheer, so both messages carry the poster image.
        val imageUrl = arguments?.getString(IMAGE_URL) ?: ""
        ThanksMessage(enabled, title, body, imageUrl)
    }
    /**
     * Zero when the arguments or the key are missing; registerFavorite sends no request for zero.
     */
    private val posterId: Long by lazy {
        arguments?.getLong(POSTER_ID) ?: 0
    }

    /**
     * Set in onCreateDialog; the lazy lookups below depend on it being set before their first
     * read.
     */
    private var dialogView: View? = null

    private val imageView: ImageView? by lazy { dialogView?.findViewById<ImageView>(R.id.image_view) }
    private val favoriteButton: View? by lazy { dialogView?.findViewById<View>(R.id.favorite_button) }
    private val closeButton: View? by lazy { dialogView?.findViewById<View>(R.id.close_button) }
    private val cheerViews: ThanksViews by lazy {
        ThanksViews(
            dialogView?.findViewById<TextView>(R.id.cheer_title_text),
            dialogView?.findViewById<TextView>(R.id.cheer_body_text),
            dialogView?.findViewById<View>(R.id.cheer_dummy_text)
        )
    }

    private val favoriteViews: ThanksViews by lazy{
        ThanksViews(
            dialogView?.findViewById<TextView>(R.id.favorite_title_text),
            dialogView?.findViewById<TextView>(R.id.favorite_body_text),
            dialogView?.findViewById<View>(R.id.favorite_dummy_text)
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireActivity()
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        dialogView = context.layoutInflater.inflate(R.layout.fragment_thanks_messages, null, false)

        val dialog = AlertDialog.Builder(context).setView(dialogView).create()
        // Removes the default dialog background so only the inflated layout is drawn.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        )
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("ThanksMessagesFragment", "onActivityCreated")

        // Runs after onCreateDialog, so dialogView is already set when these lazy views are first
        // resolved.
        cheerViews.update(cheer)
        favoriteViews.update(favorite)

        // イメージurl
        imageView?.let{ loadUrl(it, cheer.imageUrl)}

        // お気に入りボタン
        if (favorite.isNotEmpty() && !favorite.isEnabled) {
            // The button appears only when a favorite message exists but is not enabled, the same
            // case in which favoriteViews shows the dummy view instead of the body.
            favoriteButton?.apply {
                visibility = View.VISIBLE
                setOnClickListener{
                    registerFavorite()
                }
            }
        } else {
            favoriteButton?.visibility = View.GONE
        }

        // バツボタン
        closeButton?.setOnClickListener { dismiss() }

    }

/**
 * A blank URL (empty or whitespace only) skips Glide and shows the not-found image at once;
 * otherwise Glide shows a placeholder while loading, the not-found image on error, and a
 * circle-cropped bitmap on success, with the request tied to this fragment's lifecycle.
 */
private fun loadUrl(imageView: ImageView, url: String) {
    if (url.isNotBlank()) {
        // ロード中とエラー時の画像指定、画像の加工を行う
        val options = RequestOptions()
            .placeholder(R.drawable.lib_card_loading_circle)
            .error(R.drawable.lib_card_notfound_circle)
            .fallback(R.drawable.lib_card_notfound_circle)
            .dontAnimate()
            .fitCenter()
            .circleCrop()

        // URLの画像をBitmapとして取得し、options で指定した加工を行う (ロード中は指定した Drawable を表示・エラー時は別の Drawable を表示)
        Glide.with(this)
            .asBitmap()
            .load(url)
            .apply(options) // 表示する画像に指定したoptionsを設定
            .into(imageView) // ImageView に取得した Bitmap を設定
    } else {
        imageView.setImageResource(R.drawable.lib_card_notfound_circle)
    }
}
    /**
     * No request is sent when posterId is zero. The backend call runs inside ApiTask2 with failure
     * mode ApiTask.Failed.Toast and a loading indicator, and the success result is used as the new
     * favorite message.
     */
    private fun registerFavorite() {
        if (posterId != 0L) {
            ApiTask2(this, ApiTask.Failed.Toast) {
                Backend.sharedInstance(it).postersFavoriteForce(posterId)

            }.onSuccess {
                // 成功時の処理
                favoriteViews.update(it)
                // Hidden after success so the same poster cannot be registered twice from this
                // dialog.
                favoriteButton?.visibility = View.GONE

                // The poster id is sent as a Long label, which selects the Long overload of
                // TrackUtil.event.
                TrackUtil(activity).event(
                    "アーティスト",
                    "お気に入り",
                    "タップ",
                    posterId
                )

            }.withLoading().execute()
        }
    }

    companion object {
        /**
         * Does nothing when both messages are empty, so no blank dialog is shown.
         */
        fun showPopup(
            manager: FragmentManager,  //  親のFragmentManager(子供のFragmentManagerじゃない)
            messages: ThanksMessage.CheerAndFavorite,
            poster: Poster
        ) {
            if (messages.cheer.isNotEmpty() || messages.favorite.isNotEmpty()) {
                val dialog = ThanksMessagesFragment()
                val bundle = Bundle().apply {
                    putBoolean(ENABLED_CHEER, messages.cheer.isEnabled)
                    putString(TITLE_CHEER, messages.cheer.title)
                    putString(BODY_CHEER, messages.cheer.body)

                    putBoolean(ENABLED_FAVORITE, messages.favorite.isEnabled)
                    putString(TITLE_FAVORITE, messages.favorite.title)
                    putString(BODY_FAVORITE, messages.favorite.body)

                    putString(IMAGE_URL, poster.imageUrl)
                    putBoolean(IS_CHEERED, poster.counts.myCheer > 0)
                    putBoolean(IS_FAVORITE, poster.isFavorite)
                    putLong(POSTER_ID, poster.posterId)
                }
                dialog.arguments = bundle
                // Shown with a null tag, so the fragment cannot be found later by tag.
                dialog.show(manager, null)
            }
        }

        /**
         * Argument keys; showPopup writes and the lazy properties read these same constants, so
         * renaming one side alone would lose the value.
         */
        private const val ENABLED_CHEER = "ENABLED_CHEER"
        private const val TITLE_CHEER = "TITLE_CHEER"
        private const val BODY_CHEER = "BODY_CHEER"
        private const val ENABLED_FAVORITE = "ENABLED_FAVORITE"
        private const val TITLE_FAVORITE = "TITLE_FAVORITE"
        private const val BODY_FAVORITE = "BODY_FAVORITE"
        private const val IMAGE_URL = "IMAGE_URL"
        private const val IS_CHEERED = "IS_CHEERED"
        private const val IS_FAVORITE = "IS_FAVORITE"
        private const val POSTER_ID = "POSTER_ID"
    }
}
