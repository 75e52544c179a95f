package jp.pelvira.cheerz.lib.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.R
import jp.pelvira.cheerz.lib.Views
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pops a heart badge showing a cheer count, a name and a round icon, then fades it out and removes
 * it; the heart's size and behaviour follow from the count.
 */
class LiveCheerView : FrameLayout {

    /**
     * Keeps the last small-heart position, so each small heart is placed relative to the one
     * before it.
     */
    private val locator: Locator = Locator()
    /**
     * While false, both addHeart overloads return before inflating anything.
     */
    private var enabledEffects: Boolean = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun enableEffects() {
        enabledEffects = true
    }

    fun disableEffects() {
        enabledEffects = false
    }

    /**
     * Synchronized on this view, so calls from several threads reach the shared locator one at a
     * time.
     */
    @Synchronized
    fun addHeart(activity: Activity, cheerCount: Int, name: String, imageUrl: String, chainAnimation: (cx: Int, cy: Int, w: Int, h: Int) -> Unit) {
        if (!enabledEffects) return
        addHeartView(cheerCount, name, imageUrl, chainAnimation) { imageView, url -> imageView.loadCircleImage(activity, url) }
    }

    @Synchronized
    fun addHeart(fragment: Fragment, cheerCount: Int, name: String, imageUrl: String, chainAnimation: (cx: Int, cy: Int, w: Int, h: Int) -> Unit) {
        if (!enabledEffects) return
        addHeartView(cheerCount, name, imageUrl, chainAnimation) { imageView, url -> imageView.loadCircleImage(fragment, url) }
    }

    /**
     * Returns without loading if the fragment is detached or its activity is null or finishing,
     * leaving the icon as inflated.
     */
    private fun ImageView.loadCircleImage(fragment: Fragment, url: String) {
        if (!fragment.isAdded) return
        if (fragment.activity?.isFinishing ?: true) return

        if (url.isNotEmpty()) {
            val requestOptions = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading_circle)
                    .error(R.drawable.lib_card_notfound_circle)
                    .fallback(R.drawable.lib_card_notfound_circle)
                    .dontAnimate()
                    .fitCenter()
                    .circleCrop()

            Glide.with(fragment)
                    .asBitmap()
                    .load(url)
                    .apply(requestOptions)
                    .into(this)
        } else {
            setImageResource(R.drawable.lib_card_notfound_circle)
        }
    }

    /**
     * An empty URL skips Glide and sets a fixed drawable directly.
     */
    fun ImageView.loadCircleImage(activity: Activity, url: String) {
        if (activity.isFinishing) return

        if (url.isNotEmpty()) {
            val requestOptions = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading_circle)
                    .error(R.drawable.lib_card_notfound_circle)
                    .fallback(R.drawable.lib_card_notfound_circle)
                    .dontAnimate()
                    .fitCenter()
                    .circleCrop()

            Glide.with(activity)
                    .asBitmap()
                    .load(url)
                    .apply(requestOptions)
                    .into(this)
        } else {
            setImageResource(R.drawable.lib_card_notfound)
        }
    }

    private fun addHeartView(cheerCount: Int, name: String, imageUrl: String, chain: (Int, Int, Int, Int) -> Unit, loadImage: (ImageView, String) -> Unit) {
        // Picks the layout from the count: 29 or less (including negatives) gives small, 30 to 49
        // gives middle, and 50 or more gives large.
        val heartType = when {
            cheerCount < 30 -> R.layout.live_heart_small
            cheerCount < 50 -> R.layout.live_heart_middle
            else -> R.layout.live_heart_large
        }

        // Views are inflated with this as parent but not attached, so they get this layout's
        // params; the gravity casts below rely on that.
        val inflater = LayoutInflater.from(context.applicationContext)

        // create heart-view
        val view = inflater.inflate(heartType, this, false)
        val cheerText = Views.bindNow<TextView>(view, R.id.cheer_text)
        val nameText = Views.bindNow<TextView>(view, R.id.name_text)
        val iconImage = Views.bindNow<ImageView>(view, R.id.icon_image)

        // bind heart
        cheerText.text = context.getString(R.string.lib_digit_3, cheerCount)
        nameText.text = name
        loadImage(iconImage, imageUrl)

        // set pop-up point
        val point = if (heartType == R.layout.live_heart_small) {
            // Only small hearts scatter; middle and large hearts keep zero translation and are
            // centred by gravity.
            locator.nextPoint()
        } else {
            PointF(0f, 0f)
        }

        // set position
        view.translationX = point.x
        view.translationY = point.y
        // Starts invisible so the heart appears only through the fade-in of showAnimation.
        view.alpha = 0f

        val haloView: View? = when (heartType) {
            R.layout.live_heart_middle -> inflater.inflate(R.layout.halo_heart_middle, this, false)
            R.layout.live_heart_large -> inflater.inflate(R.layout.halo_heart_large, this, false)
            else -> null
        }
        haloView?.translationX = point.x
        haloView?.translationY = point.y
        haloView?.alpha = 0f

        // set gravity
        if (heartType != R.layout.live_heart_small) {
            (view.layoutParams as LayoutParams).gravity = Gravity.CENTER
            haloView?.let {
                (it.layoutParams as LayoutParams).gravity = Gravity.CENTER
            }
        }

        // Small hearts fade in at full size, while the others grow from 0 to 1; the halo grows
        // from 1 to end, here 4, and small hearts have no halo.
        val start = if (heartType == R.layout.live_heart_small) 1f else 0f
        val end = if (heartType == R.layout.live_heart_small) 1f else 4f

        // add to view-tree
        haloView?.let {
            // The halo is added before the heart, so it draws underneath it.
            addView(it)
        }
        addView(view)

        // show the heart
        showAnimation(view, start) {
            // Runs once the show animation ends or is cancelled: a 1.8 s fade-out, then the heart
            // and halo are removed, and any exception during removal is swallowed.
            hideAnimation(view) {
                try {
                    view.visibility = View.GONE
                    removeView(view)
                    haloView?.let { removeView(it) }
                } catch(e: Exception) {}
            }
            // The halo expands and fades over the same 1.8 s as the heart's fade-out, so both
            // finish together.
            haloView?.let { haloAnimation(it, 1f, end) }

            if (heartType == R.layout.live_heart_large) {
                // Gives the heart's on-screen centre after layout: translation plus left plus half
                // the width. For example, translation 0, left 100 and width 200 give x = 200.
                val x = point.x + view.left + view.width / 2
                val y = point.y + view.top + view.height / 2
                chain(x.toInt(), y.toInt(), view.width, view.height)
            }
        }
    }

    /**
     * Runs for 600 ms and hands end to a ChainListener so the next step starts when this one
     * stops.
     */
    private fun showAnimation(v: View, start: Float, end: () -> Unit) {
        ObjectAnimator.ofPropertyValuesHolder(
                v,
                PropertyValuesHolder.ofFloat("scaleX", start, 1f),
                PropertyValuesHolder.ofFloat("scaleY", start, 1f),
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
        ).apply {
            duration = 600L
            addListener(ChainListener(end))
            start()
        }
    }

    private fun hideAnimation(v: View, end: () -> Unit) {
        ObjectAnimator.ofPropertyValuesHolder(
                v,
                PropertyValuesHolder.ofFloat("alpha", 1f, 0f)
        ).apply {
            duration = 1800L
            addListener(ChainListener(end))
            start()
        }
    }

    /**
     * Has no listener; the halo is removed in the hide callback instead.
     */
    private fun haloAnimation(v: View, start: Float, end: Float) {
        ObjectAnimator.ofPropertyValuesHolder(
                v,
                PropertyValuesHolder.ofFloat("scaleX", start, end),
                PropertyValuesHolder.ofFloat("scaleY", start, end),
                PropertyValuesHolder.ofFloat("alpha", 0.5f, 0f)
        ).apply {
            duration = 1800L
            start()
        }
    }

    /**
     * 別アニメーションに連鎖させるためのリスナー
     */
    private class ChainListener(private val end: () -> Unit) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}
        /**
         * end runs both when the animation ends and when it is cancelled, so the chained step is
         * not skipped by a cancel.
         */
        override fun onAnimationEnd(animation: Animator?) = end()
        override fun onAnimationCancel(animation: Animator?) = end()
        override fun onAnimationStart(animation: Animator?) {}
    }

    /**
     * Inner class so it can read this view's width, height and resources.
     */
    private inner class Locator {
        private val point = PointF()
        private val random = Random(System.currentTimeMillis())
        /**
         * Lazy, so display metrics are read only on first use, once the view has resources.
         */
        private val density : Float by lazy { resources.displayMetrics.density }
        private val margin : Float by lazy { 120 * density }

        fun nextPoint(): PointF {
            val diameter = 50 * density
            // Jumps 3 to 4 diameters from the previous point in a random direction. With density
            // 2, the diameter is 100 px and the jump is 300 to 400 px.
            val radius = diameter * (3f + random.nextFloat())
            val theta = random.nextFloat() * 2.0 * Math.PI
            var x = point.x + (radius * cos(theta)).toFloat()
            var y = point.y + (radius * sin(theta)).toFloat()
            // Keeps y inside a band below the top 40% of the view and above a bottom margin of 120
            // dp.
            val headerSpace = 0.4f * height
            val limitY = height - headerSpace - margin

            // Shifts y into band coordinates and wraps it once by the band height. For example,
            // with height 1000 and density 2: headerSpace is 400, limitY is 360, and y = 900
            // becomes 500, then 140, then 540.
            y -= headerSpace
            if (y > limitY) y -= limitY
            if (y < 0) y += limitY
            y += headerSpace

            // x wraps once in the same way within the width minus the margin.
            val limitX = width - margin
            if (x > limitX) x -= limitX
            if (x < 0) x += limitX

            // Mutates and returns the same PointF, so callers must read x and y before the next
            // call; addHeartView copies them into translations at once.
            point.x = x
            point.y = y

            LogUtil.d("LiveCheerView", "locate: ($x, $y)")
            return point
        }
    }
}
