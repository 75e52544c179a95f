/*
 * Hosts the video side of a live stream and launches a streaming screen for result as soon as it
 * is created, finishing with that screen's result when it returns. The companion's current points
 * at this activity from creation until destroy, so other code can reach it while it lives.
 * playStreaming builds one LiveEngine, embeds the poster's view and any known guest's view, joins
 * the channel and registers this activity for guest callbacks. Those callbacks update guestUid and
 * the guest layout on the UI thread and show or hide the profile button on the streaming screen.
 * The mask and still-image methods drive two overlay image views.
 */
package jp.pelvira.cheerz.livestream

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.views.FullScreenLayout
import org.parceler.Parcels
import java.lang.reflect.InvocationTargetException

class LiveVideoActivity : AppCompatActivity(), liveEventHandler {
    private val fullView: FullScreenLayout by Views.bind(this, R.id.full_view)
    private val liveLayout: FrameLayout by Views.bind(this, R.id.live_view_layout)
    private val guestLayout: FrameLayout by Views.bind(this, R.id.live_view_layout_guest)
    private val maskView: ImageView by Views.bind(this, R.id.mask_view_1)
    private val stillImage: ImageView by Views.bind(this, R.id.still_image)

    /**
     * Unwrapped on first use, which is in onCreate; the extra is only put there by start.
     */
    private val item by lazy { Parcels.unwrap<Item>(intent.getParcelableExtra(ITEM)) }

    private var engine: LiveEngine? = null
    var onComplete: (() -> Unit)? = null
    /**
     * Starts empty, so the first non-blank URL passed to stillImage always loads.
     */
    private var lastStillUrl = ""
    /**
     * A value of 0 means no guest is shown.
     */
    var guestUid = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(jp.pelvira.cheerz.R.layout.activity_live_video)
        // The layout flags are applied only from API 19 on.
        if (Build.VERSION.SDK_INT >= 19) {
            fullView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
        // This is the default result, which onActivityResult replaces with the streaming screen's
        // own result.
        setResult(Activity.RESULT_OK)

        maskView.setOnClickListener { unmasking() }

        // Registered before the streaming screen is launched, so current already holds this
        // activity while that screen starts.
        setCurrent(this)
        LiveStreamingActivity.start(this, item, REQUEST_STREAMING)

        item.streaming?.let {
            // When collaboration_status is 3, guestUid is seeded from guestId so that a later
            // playStreaming embeds the guest view right away; a null guestId throws here.
            if (it.collaboration_status == 3) {
                guestUid = item.streaming?.guestId!!.toInt()
            }
        }

    }

    override fun onDestroy() {
        // Cleared before the engine is torn down, so current stops holding an activity that
        // is being destroyed.
        setCurrent(null)
        engine?.onDestroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_STREAMING -> {
                // Forwards the streaming screen's result code and data to whoever started this
                // activity, then closes it.
                setResult(resultCode, data)
                finish()
            }
        }
    }

    override
    fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            // Extends edge-to-edge layout and drops the translucent bar flags, then finds the
            // bar-background flag and the colour setters by reflection so that both bars can be
            // made transparent.
            val attrs = window.getAttributes()
            attrs.systemUiVisibility =
                (attrs.systemUiVisibility
                        or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN))

            window.clearFlags(
                (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            )
            try {
                val FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS = WindowManager.LayoutParams::class.java.getField("FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS")
                val setStatusBarColor = Window::class.java.getDeclaredMethod("setStatusBarColor", *arrayOf<Class<*>>(Integer.TYPE))
                val setNavigationBarColor = Window::class.java.getDeclaredMethod("setNavigationBarColor", *arrayOf<Class<*>>(Integer.TYPE))

                this.window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.getInt(null))
                setStatusBarColor.invoke(getWindow(), Color.TRANSPARENT)
                setNavigationBarColor.invoke(getWindow(), Color.TRANSPARENT)

            } catch (e: NoSuchFieldException) {
                // The reflective lookup failed, so the translucent bar flags that were just
                // cleared are restored instead.
                this.window.addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                LogUtil.w("LiveActivity", "NoSuchFieldException while setting up transparent bars")
            } catch (e: NoSuchMethodException) {
                this.window.addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                LogUtil.w("LiveActivity", "NoSuchMethodException while setting up transparent bars")
            }

        } catch (e: IllegalAccessException) {
            LogUtil.w("LiveActivity", "IllegalAccessException while setting up transparent bars")
        } catch (e: IllegalArgumentException) {
            LogUtil.w("LiveActivity", "IllegalArgumentException while setting up transparent bars")
        } catch (e: InvocationTargetException) {
            LogUtil.w("LiveActivity", "InvocationTargetException while setting up transparent bars")
        }
    }

    override fun onGuestOffline() {
        // Reset on the calling thread straight away, while the view changes are posted to the UI
        // thread.
        guestUid = 0

        runOnUiThread {
            guestLayout.removeAllViews()
            guestLayout.visibility = View.GONE

            LiveStreamingActivity.current?.apply {
                hideProfileButton()
            }
        }
    }

    override fun onGuestOnline(uid: Int) {
        // A uid equal to the poster's id is not treated as a guest. For example, with posterId
        // 100, onGuestOnline(100) leaves guestUid at 0 and shows nothing.
        guestUid = if (uid != item.poster!!.posterId.toInt()) uid else 0
        if (guestUid != 0) {
            runOnUiThread {
                guestLayout.visibility = View.VISIBLE
                engine?.collabView(guestLayout, uid)

                LiveStreamingActivity.current?.apply {
                    showProfileButton()
                }
            }
        }
    }

    fun playStreaming(appId: String, token: String, force: Boolean) {
        // Runs when forced or when the engine is not playing, which includes the case where no
        // engine exists yet.
        if (force || engine?.isPlaying() != true) {
            if (engine == null) {
                // The engine is built only once, so the appId passed on later calls is not used.
                engine = LiveEngine(this, appId).also { engine ->
                    engine.embedView(liveLayout, item.poster?.posterId!!.toInt()) {
                        onComplete?.invoke()
                    }!!.setOnClickListener { masking() }
                    // guestUid may already be set by onCreate or by an earlier onGuestOnline.
                    if (guestUid != 0) {
                        guestLayout.visibility = View.VISIBLE
                        engine.collabView(guestLayout, guestUid)
                    } else {
                        guestLayout.visibility = View.GONE
                    }
                }
            }

            engine?.apply {
                start(
                    token,
                    getString(jp.pelvira.cheerz.R.string.channel_name,  item.itemId),
                    item.poster.posterId)
            }

            // Registers this activity so that the engine can deliver onGuestOnline and
            // onGuestOffline.
            engine?.addEventHandler(this)
        }
    }

    fun masking() {
        maskView.visibility = View.VISIBLE
    }

    fun unmasking() {
        maskView.visibility = View.GONE
    }

    fun highMask() {
        maskView.setImageResource(jp.pelvira.cheerz.R.drawable.cheerst_backshadow_b)
    }

    fun lowMask() {
        maskView.setImageResource(jp.pelvira.cheerz.R.drawable.cheerst_backshadow_a)
    }

    val maskVisibility: Int get() {
        return maskView.visibility
    }

    fun stillImage(imageUrl: String) {
        // A blank URL hides the image. A URL equal to the last one loaded is skipped, so calling
        // with "a" twice loads it only once.
        if (imageUrl.isBlank()) {
            stillImage.visibility = View.GONE
        } else if (imageUrl != lastStillUrl) {
            stillImage.visibility = View.VISIBLE
            loadImage(stillImage, imageUrl)
            lastStillUrl = imageUrl
        }
    }

    private fun loadImage(imageView: ImageView, url: String) {
        // Nothing is loaded once the activity is finishing. An empty URL shows the not-found
        // drawable directly.
        if (!isFinishing) {
            if (url.isNotEmpty()) {
                val options = RequestOptions()
                    .placeholder(jp.pelvira.cheerz.R.drawable.lib_card_loading)
                    .error(jp.pelvira.cheerz.R.drawable.lib_card_notfound)
                    .fallback(jp.pelvira.cheerz.R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()

                // Glide.with(this) ties the request to this activity's lifecycle.
                Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .into(imageView)
            } else {
                imageView.setImageResource(jp.pelvira.cheerz.R.drawable.lib_card_notfound)
            }
        }
    }

    companion object {
        /**
         * Holds the live instance between onCreate and onDestroy and is writable only through
         * setCurrent.
         */
        var current: LiveVideoActivity? = null
            private set

        private fun setCurrent(activity: LiveVideoActivity?) {
            current = activity
        }

        private const val ITEM = "ITEM"
        /**
         * Used only to recognise the streaming screen's result in onActivityResult.
         */
        private const val REQUEST_STREAMING = 5676

        /**
         * The item is wrapped with Parceler and unwrapped by the lazy item property. The caller
         * receives this activity's result under its own requestCode.
         */
        fun start(activity: Activity, item: Item, requestCode: Int) {
            val intent = Intent(activity, LiveVideoActivity::class.java).apply {
                putExtra(ITEM, Parcels.wrap(item))
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
