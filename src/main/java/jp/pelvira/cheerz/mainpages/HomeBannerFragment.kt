/*
 * Shows one home banner image with left and right arrows, built from a url, an image url and a tab
 * position stored in its arguments. onCreate reads the arguments, onCreateView inflates the
 * layout, and onActivityCreated fills in the banner and hides the arrow that would point past the
 * first or last tab. Taps are not handled here: the banner tap goes to onClickListenerBanner and
 * the arrow taps go to the two View.OnClickListener fields, which the host sets.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.models.HomeInfo.HomeBanner
import jp.pelvira.cheerz.utils.TrackUtil

/**
 * ホーム用のバナーを表示するFragment
 */
class HomeBannerFragment : Fragment() {
    interface OnClickListenerBanner {
        fun onClickBanner(homeBanner: HomeBanner)
    }

    /**
     * Ready-made banner listener that opens the banner url with ACTION_VIEW, then logs a banner
     * tap event; it does nothing once the fragment is gone or its activity is finishing.
     */
    open class OnClickListenerBannerStandard(private val fragment: Fragment?) :
        OnClickListenerBanner {
        private fun isAlive(): Boolean {
            // A null at any step makes the whole chain null, which is not equal to false, so a
            // missing fragment or activity counts as not alive.
            return this.fragment?.activity?.isFinishing == false
        }

        override fun onClickBanner(homeBanner: HomeBanner) {
            if (!isAlive()) return
            fragment?.activity?.also {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(homeBanner.url))
                it.startActivity(intent)

                TrackUtil(fragment)
                    .event("コンテンツフィード", "URL", "バナー")
            }
        }
    }

    private val bannerLayout: LinearLayout by bind(R.id.banner_layout)
    private val leftButton: ImageButton by bind(R.id.arrow_pink_left_button)
    private val leftRect: RelativeLayout by bind(R.id.arrow_pink_left_rect)
    private val rightButton: ImageButton by bind(R.id.arrow_pink_right_button)
    private val rightRect: RelativeLayout by bind(R.id.arrow_pink_right_rect)

    /**
     * Read only when the banner is tapped, so it may be set or changed at any time.
     */
    var onClickListenerBanner: OnClickListenerBanner? = null
    /**
     * The arrow listeners are copied onto the views in addHomeBannerView, so they must be set
     * before onActivityCreated, or before a later initBanners call, to take effect.
     */
    var onClickListenerLeftButton: View.OnClickListener? = null
    var onClickListenerRightButton: View.OnClickListener? = null

    /**
     * Stays this empty banner unless the arguments hold both a url and an image url.
     */
    private var homeBanner: HomeBanner? = HomeBanner()
    private var tabPosition = 0
    private var tabSize = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            val url = args.getString(URL)
            val imageUrl = args.getString(IMAGE_URL)
            if (url != null && imageUrl != null) {
                homeBanner = HomeBanner(url, imageUrl)
            }
            // A missing key yields 0, which makes the fragment behave as the first tab.
            tabPosition = args.getInt(TAB_POSITION)
            tabSize = args.getInt(TAB_SIZE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_home_banner, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initBanners(this, homeBanner)
        // With tabSize 3, position 0 shows only the right arrow, position 2 only the left, and
        // position 1 both. The first branch wins for a single tab, so position 0 of 1 still shows
        // the right arrow.
        if (tabPosition == 0) {
            leftButtonVisible(false)
            rightButtonVisible(true)
        } else if (tabPosition == tabSize - 1) {
            leftButtonVisible(true)
            rightButtonVisible(false)
        } else {
            leftButtonVisible(true)
            rightButtonVisible(true)
        }
    }

    /**
     * Clears the layout before adding, so calling this again replaces the banner instead of
     * stacking another one.
     */
    fun initBanners(fragment: Fragment?, homeBanner: HomeBanner?) {
        if (fragment == null) return
        val activity = fragment.activity
        if (activity == null || activity.isFinishing) return
        bannerLayout.removeAllViews()
        addHomeBannerView(fragment, homeBanner)
    }

    fun leftButtonVisible(isVisible: Boolean) {
        if (isVisible) {
            leftButton.visibility = View.VISIBLE
        } else {
            leftButton.visibility = View.GONE
        }
    }

    fun rightButtonVisible(isVisible: Boolean) {
        if (isVisible) {
            rightButton.visibility = View.VISIBLE
        } else {
            rightButton.visibility = View.GONE
        }
    }

    private fun addHomeBannerView(fragment: Fragment?, homeBanner: HomeBanner?) {
        if (fragment == null) return
        val activity = fragment.activity
        if (activity == null || activity.isFinishing) return
        if (homeBanner == null) return
        val homeBannerView =
            LayoutInflater.from(context).inflate(R.layout.item_banner, bannerLayout, false)
        val coverImage = homeBannerView.findViewById<ImageView>(R.id.cover_image)
        loadImage(coverImage, fragment, homeBanner.imageUrl)
        homeBannerView.setOnClickListener { onClickListenerBanner?.onClickBanner(homeBanner) }
        // Each arrow listener goes on both the button and its surrounding rect, so either area
        // takes the tap; a null field clears both.
        leftButton.setOnClickListener(onClickListenerLeftButton)
        leftRect.setOnClickListener(onClickListenerLeftButton)
        rightButton.setOnClickListener(onClickListenerRightButton)
        rightRect.setOnClickListener(onClickListenerRightButton)
        bannerLayout.addView(homeBannerView)
    }

    private fun loadImage(imageView: ImageView, fragment: Fragment?, url: String) {
        if (fragment == null) return
        if (!fragment.isAdded) return
        fragment.activity?.also {
            // also is inline, so this return leaves loadImage itself.
            if (it.isFinishing) return
            // An empty url skips Glide and shows the not-found card at once.
            if (url.isNotEmpty()) {
                val options = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()
                // Glide.with(fragment) ties the request to the fragment's lifecycle; the error
                // image shows on a failed load and the fallback on a null url.
                Glide.with(fragment)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }
    }

    companion object {

        private const val URL = "url"
        private const val IMAGE_URL = "image_url"
        private const val TAB_POSITION = "tab_position"
        private const val TAB_SIZE = "tab_size"

        fun newInstance(homeBanner: HomeBanner, tabPosition: Int, tabSize: Int): HomeBannerFragment {
            val fragment = HomeBannerFragment()
            val bundle = Bundle()
            bundle.putString(URL, homeBanner.url)
            bundle.putString(IMAGE_URL, homeBanner.imageUrl)
            bundle.putInt(TAB_POSITION, tabPosition)
            bundle.putInt(TAB_SIZE, tabSize)
            fragment.arguments = bundle
            return fragment
        }
    }
}
