/*
 * Shows a single item image in a fragment, taking its URL from the arguments that newInstance
 * stores under SELECTED_ITEM_URL. The URL is read lazily on first use, after the arguments are in
 * place. The image is loaded once the host activity is created, with the same Glide options as the
 * list rows: a loading placeholder, and the not-found card on an error or an empty URL.
 */
package jp.pelvira.cheerz.ec

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views

class EcImageFragment : Fragment() {

    private val itemImage: ImageView by Views.bind(this, R.id.item_image)
    /**
     * Missing arguments or a missing key give an empty string, which loadImage shows as the
     * not-found card.
     */
    private val itemImageUrl: String by lazy { arguments?.getString(SELECTED_ITEM_URL) ?: "" }

    companion object {

        // アイテム画像表示用
        private const val SELECTED_ITEM_URL = "SELECTED_ITEM_URL"

        /**
         * Keeping the URL in the arguments Bundle lets it come back when the system recreates the
         * fragment.
         */
        fun newInstance(url: String): EcImageFragment {
            val fragment = EcImageFragment()

            val bundle = Bundle()
            bundle.putString(SELECTED_ITEM_URL, url)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ec_image, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // At this point onCreateView has run, so the bound itemImage view exists and context is
        // the host activity.
        itemImage.loadImage(context, itemImageUrl)
    }

    private fun ImageView.loadImage(context: Context?, url: String) {
        val activity = context as Activity
        if (activity.isFinishing)
            return

        if (0 < url.length) {
            val options = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()

            Glide.with(activity)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(this)
        } else {
            this.setImageResource(R.drawable.lib_card_notfound)
        }
    }
}
