/*
 * Shows a thank-you message as a full-screen dialog with a title, body and round image, and can
 * hold one message to show later. A message reaches the dialog through its arguments bundle. The
 * layout is inflated when the dialog is built and filled once the activity exists. The companion
 * keeps one stored message tied to a poster id; showMessage consumes it and shows it only for the
 * matching poster.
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
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.models.ThanksMessage

class ThanksMessageFragment : DialogFragment() {
    private var dialogView: View? = null

    /**
     * The layout is kept in dialogView so onActivityCreated can fill it; the transparent window
     * background lets the layout's own shape show.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity!!
        dialogView = activity!!.layoutInflater.inflate(R.layout.fragment_thanks_message, null, false)
        return AlertDialog.Builder(context)
            .setView(dialogView)
            .create()
            .also {
                it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                )
            }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i(TAG, "onActivityCreated")
        // Every field is looked up with a null check except the close button, which the layout
        // must contain.
        dialogView?.apply {
            val titleView = findViewById<TextView>(R.id.title_text)
            titleView?.text = title
            val bodyView = findViewById<TextView>(R.id.body_text)
            bodyView?.text = body
            val imageView = findViewById<ImageView>(R.id.image_view)
            imageView?.let { loadUrl(it, imageUrl) }
            findViewById<View>(R.id.close_button).setOnClickListener {
                dismiss()
            }
        }
    }

    /**
     * A screen event is logged only when a title was supplied.
     */
    override fun onStart() {
        super.onStart()
        if (title.isNotEmpty()) {
            TrackUtil(this).screen(title)
        }
    }

    // Extras
    private val title by lazy {
        // Missing arguments or a missing key yield an empty string, so the views never get null.
        arguments?.let { it.getString(TITLE) } ?: ""
    }
    private val body by lazy {
        arguments?.let { it.getString(BODY) } ?: ""
    }
    private val imageUrl by lazy {
        arguments?.let { it.getString(IMAGE_URL) } ?: ""
    }

    private fun loadUrl(imageView: ImageView, url: String) {
        // A blank URL skips Glide and shows the not-found image directly.
        if (!url.isBlank()) {
            val requestOptions = RequestOptions()
                .placeholder(R.drawable.lib_card_loading_circle) // while loading
                .error(R.drawable.lib_card_notfound_circle) // load failed
                .fallback(R.drawable.lib_card_notfound_circle) // passed url was null or empty
                .dontAnimate()
                .fitCenter()
                .circleCrop()

            Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(requestOptions)
                .into(imageView)
        } else {
            imageView.setImageResource(R.drawable.lib_card_notfound_circle)
        }
    }

    companion object {
        /**
         * Shared by every instance and guarded by the companion's synchronized methods; holds at
         * most one pending message.
         */
        private var posterId = 0L
        private var message: ThanksMessage? = null
        private const  val TAG = "ThanksMessageFragment"
        private const val TITLE = "TITLE"
        private const val BODY = "BODY"
        private const val IMAGE_URL = "IMAGE_URL"

        /**
         * Shows nothing unless the fragment is attached and its activity is not finishing; an
         * IllegalStateException from show, such as after state is saved, is caught.
         */
        fun showPopup(fragment: Fragment, message: ThanksMessage) {
            if (fragment.isAdded) {
                val activity = fragment.activity
                if (activity != null && !activity.isFinishing) {
                    fragment.fragmentManager?.let {
                        try {
                            val newFragment = ThanksMessageFragment()
                            newFragment.arguments = Bundle().apply {
                                putString(TITLE, message.title)
                                putString(BODY, message.body)
                                putString(IMAGE_URL, message.imageUrl)
                            }
                            newFragment.show(it, null)
                        } catch (e: IllegalStateException) {

                        }
                    }
                }
            }
        }

        /**
         * Same as the fragment overload, but the caller supplies the manager and only a null
         * manager is checked.
         */
        fun showPopup(manager: FragmentManager?, message: ThanksMessage) {
            manager?.let {
                try {
                    val fragment = ThanksMessageFragment()
                    fragment.arguments = Bundle().apply {
                        putString(TITLE, message.title)
                        putString(BODY, message.body)
                        putString(IMAGE_URL, message.imageUrl)
                    }
                    fragment.show(it, null)
                } catch (e: IllegalStateException) {

                }
            }
        }

        /**
         * Empty messages are ignored, so they never replace one already stored; a new one
         * overwrites the old one and its poster id.
         */
        @Synchronized fun stockMessage(stock: ThanksMessage, poster: Poster) {
            if (stock.isNotEmpty()) {
                posterId = poster.posterId
                message = stock
            }
        }

        @Synchronized fun showMessage(activity: FragmentActivity, poster: Poster): Boolean {
            val stock = message
            if (stock != null) {
                // The message is cleared before the poster check, so a mismatch or a finishing
                // activity still discards it.
                message = null
                if (poster.posterId == posterId && !activity.isFinishing) {
                    ThanksMessageFragment.showPopup(activity.supportFragmentManager, stock)
                    return true
                }
            }
            return false
        }
    }
}
