/*
 * Shows a poster's name and cover image from the launching intent, then fetches that poster's
 * supporter ranking and shows one grid cell per event that has at least one supporter.
 * EventAdapter holds the filtered events and fills recycled cells through a ViewHolder kept in
 * each cell's tag. Tapping a cell opens FanRankingActivity for that event. Each cell shows the
 * first supporter as a large image, cropped by SquareTransform and shaped by UnderRoundTarget, and
 * the second and third supporters as circular thumbnails with cup icons. Launch through start so
 * that all three extras are set.
 */
package jp.pelvira.cheerz.artist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.security.MessageDigest

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.utils.TrackUtil

class FanRankingSummaryActivity : AppCompatActivity() {

    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val coverImage by Views.bind<ImageView>(this, R.id.cover_image)
    private val nameText by Views.bind<TextView>(this, R.id.name_text)
    private val gridView by Views.bind<GridView>(this, R.id.grid_view)
    /**
     * Read lazily on first use and falls back to 0 when the extra is absent, so it only carries a
     * real id when the screen was opened through start.
     */
    private val posterId: Long by lazy { intent.getLongExtra(POSTER_ID, 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fan_ranking_summary)
        LogUtil.i("FanRankingSummaryActivity", "onCreate")
        //base
        nameText.text = intent.getStringExtra(NAME)
        // A missing IMAGE_URL extra becomes an empty string, which makes loadImage show the
        // not-found drawable instead of starting a request.
        loadImage(coverImage, intent.getStringExtra(IMAGE_URL) ?: "")
        backButton.setOnClickListener {
            onBackPressed()
        }
        //contents
        val adapter = EventAdapter()
        gridView.adapter = adapter
        // The same adapter object supplies the cells and handles taps, so click positions index
        // the same filtered list that getView uses.
        gridView.onItemClickListener = adapter
        // The ranking request runs once per onCreate. On success the returned events replace the
        // adapter contents through reset. Failure handling is left to ApiTask2 with the Toast
        // option.
        ApiTask2(this, ApiTask.Failed.Toast, { Backend.sharedInstance(it).postersSupporterRankingList(posterId) })
            .onSuccess { result -> adapter.reset(result) }
            .execute()
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, so the screen event is sent every time the activity becomes visible
        // again, not just once on creation.
        TrackUtil(this).screen("アーティストファンランキングリスト")
    }

    inner class EventAdapter : BaseAdapter(), AdapterView.OnItemClickListener {

        /**
         * Holds only events with a non-empty supporter list. The grid count, cell contents and
         * click lookup all read from this list.
         */
        private val items = ArrayList<Supporter.Event>()

        /**
         * Replaces the contents rather than appending to them. For example, three incoming events
         * where the second has no supporters leave two items at positions 0 and 1. The grid then
         * redraws through notifyDataSetChanged.
         */
        fun reset(events: List<Supporter.Event>) {
            this.items.clear()
            for (event in events) {
                if (event.supporters.isNotEmpty()) {
                    this.items.add(event)
                }
            }
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any? {
            // Returns null for an out-of-range position instead of throwing, and getView turns
            // that null into a hidden cell.
            return if (position < items.size) items[position] else null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Inflates against gridView without attaching, so the cell gets the grid's layout
            // params. The ViewHolder is created once per new cell and reused whenever the cell is
            // recycled.
            val view = convertView ?: layoutInflater.inflate(R.layout.item_fan_ranking_summary, gridView, false).apply {
                tag = ViewHolder(this)
            }
            val holder = view.tag as ViewHolder
            when (val value = getItem(position)) {
                is Supporter.Event -> {
                    holder.update(value)
                }
                else -> {
                    // Hides the content of a recycled cell when there is no event. update sets
                    // contentLayout visible again, so a reused cell reappears once it gets real
                    // data.
                    holder.showMargin()
                }
            }
            return view
        }

        /**
         * Items here are only the filtered events, so position must be below items.size.
         */
        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val event = items[position]
            TrackUtil(this@FanRankingSummaryActivity).event("ファンランキング一覧", event.name, "画面遷移", event.posterId )
            FanRankingActivity.start(this@FanRankingSummaryActivity, event)
        }
    }

    private inner class ViewHolder(view: View) {

        private val contentLayout by Views.bind<View>(view, R.id.content_layout)
        private val captionText by Views.bind<TextView>(view, R.id.caption)
        private val image1 by Views.bind<ImageView>(view, R.id.image_1)
        private val image2 by Views.bind<ImageView>(view, R.id.image_2)
        private val image3 by Views.bind<ImageView>(view, R.id.image_3)
        private val cup1 by Views.bind<ImageView>(view, R.id.cup_1)
        private val cup2 by Views.bind<ImageView>(view, R.id.cup_2)
        private val cup3 by Views.bind<ImageView>(view, R.id.cup_3)
        private val nameText by Views.bind<TextView>(view, R.id.name_text)
        private val cheerCount by Views.bind<TextView>(view, R.id.cheer_count)
        private val trophyCount by Views.bind<TextView>(view, R.id.trophy_count)
        /**
         * One target per holder, so each new Glide request into it replaces the one from the
         * cell's previous event. The corner radius is read once from the card_round dimension.
         */
        private val topTarget by lazy {
            UnderRoundTarget(image1, resources.getDimensionPixelSize(R.dimen.card_round))
        }

        fun update(event: Supporter.Event) {
            contentLayout.visibility = View.VISIBLE
            captionText.text = event.name
            if (event.supporters.isNotEmpty()) {
                val supporter = event.supporters[0]
                nameText.text = supporter.name
                // Both counters get the same supporter.count formatted with digit_3. The icon type
                // then decides which of the two is visible.
                cheerCount.text = getString(R.string.digit_3, supporter.count)
                trophyCount.text = getString(R.string.digit_3, supporter.count)
                when(supporter.icon) {
                    Supporter.IconType.Heart -> showCheerCount()
                    Supporter.IconType.Trophy -> showTrophyCount()
                    else -> {}
                }
                // SquareTransform center-crops the image to a square, so the bitmap that
                // UnderRoundTarget gets has equal width and height.
                val option = RequestOptions()
                    .override(500, 500)
                    .transform(SquareTransform(this@FanRankingSummaryActivity))
                Glide.with(this@FanRankingSummaryActivity)
                    .asBitmap()
                    .load(supporter.imageUrl)
                    .apply(option)
                    .into(topTarget)
                cup1.visibility = View.VISIBLE
            } else {
                nameText.text = ""
                cheerCount.text = ""
                trophyCount.text = ""
                showCheerCount()
                // Clears the target so that a request still in flight for an earlier event cannot
                // paint into this recycled cell, then blanks the image directly.
                Glide.with(this@FanRankingSummaryActivity).clear(topTarget)
                image1.setImageDrawable(null)
                cup1.visibility = View.GONE
            }
            // Index 1 is the second supporter and index 2 the third. Lists with fewer entries hide
            // the matching image and cup.
            updateSupporterIcon(event.supporters, 1, image2, cup2)
            updateSupporterIcon(event.supporters, 2, image3, cup3)
        }

        private fun updateSupporterIcon(
            supporters: List<Supporter>,
            idx: Int,
            image: ImageView,
            cup: ImageView
        ) {
            if (idx < supporters.size) {
                val supporter = supporters[idx]
                image.visibility = View.VISIBLE
                loadCircleImage(image, this@FanRankingSummaryActivity, supporter.thumbnailUrl)
                cup.visibility = View.VISIBLE
                // Only ranks 1 to 3 set a cup drawable. Any other rank leaves the cup showing
                // whatever drawable it already had.
                when(supporter.rank) {
                    1 -> cup.setImageResource(R.drawable.event_ranking_icon_s1)
                    2 -> cup.setImageResource(R.drawable.event_ranking_icon_s2)
                    3 -> cup.setImageResource(R.drawable.event_ranking_icon_s3)
                }
            } else {
                image.visibility = View.GONE
                cup.visibility = View.GONE
            }
        }

        fun showMargin() {
            contentLayout.visibility = View.GONE
        }

        fun showTrophyCount() {
            cheerCount.visibility = View.GONE
            trophyCount.visibility = View.VISIBLE
        }

        fun showCheerCount() {
            cheerCount.visibility = View.VISIBLE
            trophyCount.visibility = View.GONE
        }

        /**
         * Does nothing while the activity is finishing. An empty URL shows the square not-found
         * drawable, not the circular one that the Glide options use for errors.
         */
        fun loadCircleImage(imageView: ImageView, activity: Activity, imageUrl: String) {
            if (!activity.isFinishing) {
                if (imageUrl.isNotEmpty()) {
                    val options = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading_circle)
                        .error(R.drawable.lib_card_notfound_circle)
                        .fallback(R.drawable.lib_card_notfound_circle)
                        .dontAnimate()
                        .fitCenter()
                        .circleCrop()
                    Glide.with(activity)
                        .asBitmap()
                        .load(imageUrl)
                        .apply(options)
                        .into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.lib_card_notfound)
                }
            }
        }
    }

    /**
     * The activity-level counterpart of loadCircleImage, used for the cover image: the same
     * finishing and empty-URL checks, but fit-center with no circle crop.
     */
    private fun loadImage(imageView: ImageView, imageUrl: String) {
        if (!isFinishing) {
            if (imageUrl.isNotEmpty()) {
                val options = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()
                Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(options)
                    .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }
    }

    private class SquareTransform(context: Context) : BitmapTransformation() {

        /**
         * Crops the centered square of the shorter side. For example, a 400×600 source gives size
         * 400 and a y offset of (600−400)/2 = 100, so rows 100 to 499 are kept.
         */
        private fun square(source: Bitmap): Bitmap {
            val size = Math.min(source.width, source.height)
            return if (source.width < source.height) {
                Bitmap.createBitmap(source, 0, (source.height - source.width) / 2, size, size)
            } else {
                Bitmap.createBitmap(source, (source.width - source.height) / 2, 0, size, size)
            }
        }

        @Synchronized
        override fun transform(
            pool: BitmapPool,
            toTransform: Bitmap,
            outWidth: Int,
            outHeight: Int
        ) = square(toTransform)

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            // A constant key, so every SquareTransform instance shares one disk-cache identity
            // regardless of the context it was built with.
            messageDigest.update("Square()".toByteArray())
        }
    }

    private class UnderRoundTarget(
        private val imageView: ImageView,
        private val cornerRadius: Int
    ) : CustomTarget<Bitmap>() {
        /**
         * Builds a new transparent ARGB bitmap the size of the resource and paints it through a
         * clamped BitmapShader. Only the drawn shapes take the source pixels, and everything else
         * stays transparent.
         */
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val bitmap = Bitmap.createBitmap(resource.width, resource.height, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply {
                isAntiAlias = true
                shader = BitmapShader(resource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            // The width is used as the one scale for both axes, which matches the square bitmaps
            // produced by SquareTransform.
            val size = bitmap.width
            val canvas = Canvas(bitmap)
            // The corner radius is given in view pixels and scaled to bitmap pixels. For example,
            // cornerRadius = 16 on a 250 px wide view with a 500 px bitmap gives a radius of 32.
            canvas.drawRoundRect(
                RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height / 2f),
                cornerRadius.toFloat() / imageView.width * size,
                cornerRadius.toFloat() / imageView.width * size,
                paint
            )
            // The circle's center and radius are fixed fractions of the bitmap width, so the shape
            // scales with the image. The arc starts at 180° and sweeps 360° with useCenter true,
            // which paints a full filled disc over the rounded top-half rectangle.
            val cx = size * 0.52356666f;
            val cy = size * 0.44766667f;
            val cr = size * 0.5523333f;
            canvas.drawArc(RectF(cx - cr, cy - cr, cx + cr, cy + cr), 180f, 360f, true, paint)
            imageView.setImageBitmap(bitmap)
        }

        /**
         * Nothing happens here, so the cell keeps its last bitmap when Glide clears the target.
         * update removes it with setImageDrawable(null) instead.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            // ignore
        }
    }

    companion object {
        private const val NAME = "NAME"
        private const val IMAGE_URL = "IMAGE_URL"
        private const val POSTER_ID = "POSTER_ID"

        /**
         * Copies the poster's name, thumbnail URL and id into the extras that onCreate and
         * posterId read.
         */
        fun start(context: Context, poster: Poster) {
            val intent = Intent(context, FanRankingSummaryActivity::class.java)
            intent.putExtra(NAME, poster.name)
            intent.putExtra(IMAGE_URL, poster.thumbnailUrl)
            intent.putExtra(POSTER_ID, poster.posterId)
            context.startActivity(intent)
        }
    }
}
