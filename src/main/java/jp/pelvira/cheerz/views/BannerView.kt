/*
 * Lays out a horizontally scrolling row of banner images, or an empty placeholder when there are
 * none, and forwards taps to pluggable listeners. initBanners replaces the row's children with one
 * inflated item per banner, loading each cover through Glide tied to the given fragment, and each
 * step first checks that the fragment's activity exists and is not finishing. Taps on an item go
 * to onClickListenerBanner with that item's banner, and taps on the placeholder go to
 * onClickListenerEmpty. Both listeners are read at tap time, so they may be set before or after
 * the banners.
 */
package jp.pelvira.cheerz.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.models.HomeInfo
import jp.pelvira.cheerz.utils.TrackUtil

class BannerView: FrameLayout {

    interface OnClickListenerEmpty {
        fun onClickEmpty()
    }

    interface OnClickListenerBanner {
        fun onClickBanner(homeBanner: HomeInfo.HomeBanner)
    }

    /**
     * Default banner handler that opens the banner URL with an ACTION_VIEW intent and logs a
     * tracking event. It does nothing when the fragment is null, has no activity, or its activity
     * is finishing.
     */
    open class OnClickListenerBannerStandard(private val fragment: Fragment?) : OnClickListenerBanner {

        private fun isAlive(): Boolean {
            return fragment != null && fragment.activity != null && !fragment.activity!!.isFinishing
        }

        override fun onClickBanner(homeBanner: HomeInfo.HomeBanner) {
            if (isAlive()) {
                val activity = fragment?.activity
                if (activity != null) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(homeBanner.url)))
                    TrackUtil(fragment!!).event("コンテンツフィード", "URL", "バナー")
                }
            }
        }
    }

    private val scrollView by bind<HorizontalScrollView>(R.id.banner_scroll_view)
    private val bannerLayout by bind<LinearLayout>(R.id.banner_layout)
    private val emptyView by bind<View>(R.id.banner_empty_view)

    var onClickListenerEmpty: OnClickListenerEmpty? = null
    var onClickListenerBanner: OnClickListenerBanner? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        LayoutInflater.from(context.applicationContext).inflate(R.layout.view_banner, this)

        emptyView.setOnClickListener {
            onClickListenerEmpty?.onClickEmpty()
        }
    }

    fun initBanners(fragment: Fragment?, homeBanners: List<HomeInfo.HomeBanner>) {
        // When the fragment is gone or its activity is finishing, the call returns without
        // touching the current banners, so the old ones stay on screen.
        if (fragment?.activity != null && !fragment.activity!!.isFinishing) {
            bannerLayout.removeAllViews()
            addHomeBannerViews(fragment, homeBanners)
        }
    }

    private fun addHomeBannerViews(fragment: Fragment?, homeBanners: List<HomeInfo.HomeBanner>) {
        if (fragment?.activity == null || fragment.activity!!.isFinishing) {
            return
        }

        val scale = resources.displayMetrics.density

        for (homeBanner in homeBanners) {
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_banner, bannerLayout, false)

            // カバー画像
            val coverImage = itemView.findViewById<ImageView>(R.id.cover_image)
            loadImage(coverImage, fragment, homeBanner.imageUrl)
            // クリックリスナー
            itemView.setOnClickListener {
                onClickListenerBanner?.onClickBanner(homeBanner)
            }
            bannerLayout.addView(itemView)
        }

        // どれも表示されていなければ、エンプティーを出す
        if (bannerLayout.childCount == 0) {
            // An empty list leaves no children, so the placeholder shows; any banner hides it.
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }
        // Resets scrolling to the first banner after the content is replaced.
        scrollView.scrollTo(0, 0)
    }

    private fun loadImage(imageView: ImageView, fragment: Fragment?, url: String) {
        if (fragment == null || !fragment.isAdded || fragment.activity == null || fragment.activity!!.isFinishing) {
            return
        }

        // An empty URL shows the not-found image at once without a Glide request. Otherwise the
        // loading image shows until the bitmap arrives, and the not-found image replaces it on
        // error; the bitmap is scaled with fitCenter and shown without animation.
        if (url.isNotEmpty()) {
            val options = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()
            Glide
                    .with(fragment)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(imageView)
        } else {
            imageView.setImageResource(R.drawable.lib_card_notfound)
        }
    }
}
