/*
 * Shows one image, full size, inside the media viewer. The URL goes into the arguments bundle in
 * newInstance and is read back in onActivityCreated. There, an image view that reacts to gestures
 * is built in code and added to the content layout, and then loadImage either starts a Glide
 * request or shows the not-found drawable. onStart records a screen view each time the fragment
 * becomes visible.
 */
package jp.pelvira.cheerz.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.TrackUtil
import jp.ogwork.gesturetransformableview.view.GestureTransformableImageView

/**
 * 画像を拡大表示するダイアログの画像表示部分担当Fragment。
 */
class ImageDisplayFragment : Fragment() {
    companion object {
        /**
         * Bundle key under which newInstance stores the URL and onActivityCreated reads it back.
         */
        private const val LOAD_URL = "LOAD_URL"

        /**
         * 指定のデータを持ったFragmentのインスタンスを返す。
         *
         * @param loadUrl 画像のURL
         */
        fun newInstance(loadUrl: String): Fragment {
            // The URL travels in the arguments bundle rather than a constructor parameter, so it
            // is still there when the framework re-creates the fragment.
            return ImageDisplayFragment().apply {
                arguments = Bundle().apply {
                    putString(LOAD_URL, loadUrl)
                }
            }
        }
    }

    private val contentLayout: FrameLayout by Views.bind(this, R.id.content_layout)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_display, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("ImageDisplayFragment", "onActivityCreated")

        // A missing argument becomes an empty string, which loadImage turns into the not-found
        // drawable instead of a network request.
        val loadUrl = arguments?.getString(LOAD_URL) ?: ""
        // The draggable and scalable flags are OR-ed into one bit mask for the view's constructor.
        val imageView = GestureTransformableImageView(
                activity,
                GestureTransformableImageView.GESTURE_DRAGGABLE or GestureTransformableImageView.GESTURE_SCALABLE)
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        contentLayout.addView(imageView)
        loadImage(imageView, loadUrl)
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("投稿画像拡大")
    }

    /**
     * 画像を読み込む
     */
    private fun loadImage(imageView: ImageView, url: String) {
        // Loading is skipped when the fragment is detached or the activity is finishing. A null
        // activity also fails the check, because null == false is false.
        if (isAdded && activity?.isFinishing == false) {
            if (url.isNotEmpty()) {
                val options = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading)
                        .error(R.drawable.lib_card_notfound)
                        .fallback(R.drawable.lib_card_notfound)
                        .dontAnimate()
                        .fitCenter()
                // Glide.with(this) ties the request to this fragment's lifecycle. The placeholder
                // shows while loading, the error drawable on a failed load, and the fallback when
                // the model is null.
                Glide.with(this)
                        .asBitmap()
                        .load(url)
                        .apply(options)
                        .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }
    }
}
