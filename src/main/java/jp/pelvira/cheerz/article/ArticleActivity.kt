/*
 * Shows one media article and gates its content on payment and timing. The screen starts either
 * from a wrapped article plus a load time, or from an article id that is fetched from the backend
 * behind a loading indicator. initViews is the one rendering path: it runs after the article
 * arrives and again from onPay after a purchase. The shared article field holds the current model,
 * and loadedTime is the fixed reference for isVisible and isTrailer. A bottom banner animates with
 * scrolling and opens the top page when tapped.
 */
package jp.pelvira.cheerz.article

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.broadcast.PaidReceiver
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.models.MediaArticle
import jp.pelvira.cheerz.lib.views.AutoRatioImageView
import jp.pelvira.cheerz.lib.views.InformingScrollView
import jp.pelvira.cheerz.media.MediaDisplayActivity
import jp.pelvira.cheerz.utils.BannerAnimator
import jp.pelvira.cheerz.utils.TrackUtil

import org.parceler.Parcels

class ArticleActivity : AppCompatActivity(), PayForArticleFragment.OnPaidListener {

    companion object {

        /**
         * Intent extra keys: ARTICLE and LOADED_TIME are sent together, while ARTICLE_ID is sent
         * alone.
         */
        private const val ARTICLE_ID = "ARTICLE_ID"
        private const val ARTICLE = "ARTICLE"
        private const val LOADED_TIME = "LOADED_TIME"

        /**
         * Wraps the article with Parceler so it can travel as a Parcelable extra; a null context
         * launches nothing.
         */
        fun start(context: Context?, article: MediaArticle, loadedTime: Long) {
            context?.let {
                context.startActivity(Intent(context, ArticleActivity::class.java).apply {
                    putExtra(ARTICLE, Parcels.wrap(article))
                    putExtra(LOADED_TIME, loadedTime)
                })
            }
        }

        /**
         * Sends only the id; onCreate then loads the article itself.
         */
        fun start(context: Context?, articleId: Long) {
            context?.let {
                context.startActivity(Intent(context, ArticleActivity::class.java).apply {
                    putExtra(ARTICLE_ID, articleId)
                })
            }
        }
    }

    private val backButton by bind<View>(R.id.back_button)
    private val scrollView by bind<InformingScrollView>(R.id.scroll_view)
    private val coverImage by bind<AutoRatioImageView>(R.id.cover_image)
    private val titleText by bind<TextView>(R.id.title_text)
    private val dateText by bind<TextView>(R.id.date_text)
    private val cautionText by bind<TextView>(R.id.caution_text)
    private val limitText by bind<TextView>(R.id.limit_text)
    private val captionSpace by bind<View>(R.id.caption_space)
    private val endText by bind<TextView>(R.id.end_text)
    private val prefaceText by bind<TextView>(R.id.preface_text)
    private val blocksLayout by bind<LinearLayout>(R.id.blocks_layout)
    private val imagesLayout by bind<LinearLayout>(R.id.related_images)
    private val buttonPanel by bind<View>(R.id.button_panel)
    private val trailerText by bind<TextView>(R.id.trailer_text)
    private val pointButton by bind<TextView>(R.id.point_button)
    private val sugotokuButton by bind<TextView>(R.id.sugotoku_button)
    private val bottomBanner by bind<View>(R.id.bottom_banner)

    /**
     * On the id-only path there is no extra, so the time of first access is used. Being lazy, the
     * value stays fixed, so every later initViews call compares against the same moment.
     */
    private val loadedTime: Long by lazy {
        intent.getLongExtra(LOADED_TIME, System.currentTimeMillis())
    }
    /**
     * Lazy because bottomBanner can only be bound after setContentView has run in onCreate.
     */
    private val bannerAnimator by lazy {
        BannerAnimator(bottomBanner)
    }

    /**
     * Stays null until the article is unwrapped or fetched; onPay ignores payments while it is
     * null.
     */
    private var article: MediaArticle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article)
        LogUtil.i("ArticleActivity", "onCreate")

        backButton.setOnClickListener { onBackPressed() }
        // The scroll view reports a visibility flag, which is forwarded to the banner animation.
        scrollView.onScrollListener = { isVisible ->
            bannerAnimator.animate(isVisible)
        }

        article = if (intent.hasExtra(ARTICLE)) {
            Parcels.unwrap<MediaArticle>(intent.getParcelableExtra(ARTICLE))
        } else {
            null
        }

        article?.let {
            initViews(it)
        } ?: run {
            // 0 is the default for a missing id, and in that case nothing is requested.
            val articleId = intent.getLongExtra(ARTICLE_ID, 0)
            if (articleId != 0L) {
                ApiTask2(this, ApiTask.Failed.Alert) { context ->
                    Backend.sharedInstance(context).mediaArticleArticle(articleId)
                }.onSuccess {
                    // Stored before rendering so that a later onPay can match the fetched article.
                    article = it
                    initViews(it)
                }.withLoading().execute()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        bannerAnimator.clear()
    }

    override fun onStart() {
        super.onStart()

        TrackUtil(this).screen("コラム詳細")
    }

    /**
     * Acts only when the paid id matches the shown article. It marks the model paid, broadcasts
     * the id through PaidReceiver, then re-runs initViews so the visible or locked branch is
     * chosen again.
     */
    override fun onPay(articleId: Long) {
        article?.let {
            if (it.articleId == articleId) {
                it.pay()

                PaidReceiver.sendBroadcast(this, articleId)

                // 表示の切替
                initViews(it)
            }
        }
    }

    override fun onCancel() {

    }

    /**
     * Fills the header and captions, then picks one of two branches: full content when
     * isVisible(loadedTime) holds, otherwise the purchase panel. Calling it again clears the block
     * and image containers before refilling them.
     */
    private fun initViews(article: MediaArticle?) {
        article?.let {
            loadImage(coverImage, it.image)
            titleText.text = it.title
            dateText.text = CalendarUtil.sharedInstance()
                .getFormatted(getString(R.string.date_format_ymd), it.postedTime)

            if (it.preface.forApp.isEmpty()) {
                cautionText.visibility = View.GONE
            } else {
                cautionText.visibility = View.VISIBLE
                cautionText.text = it.preface.forApp
            }

            // A closeTime of 0 or less means no close date, so the end caption is hidden.
            if (it.closeTime > 0) {
                endText.visibility = View.VISIBLE
                endText.text = getEncloseTime(it)
            } else {
                endText.visibility = View.GONE
            }

            prefaceText.text = it.preface.forArticle

            // Readable branch: show the blocks and related images and hide the purchase panel.
            if (it.isVisible(loadedTime)) {
                addBlocks(blocksLayout, it.blocks)
                addImages(imagesLayout, it.relatedImages)

                buttonPanel.visibility = View.GONE

                // Only a Limited article that has not been paid shows when its free period ends.
                if (it.payment.type == MediaArticle.PaymentType.Limited && !it.payment.paid) {
                    limitText.visibility = View.VISIBLE
                    limitText.text = getFreeTime(it)
                } else {
                    limitText.visibility = View.GONE
                }
            } else {
                // Locked branch: no related images, and the panel offers either points or the
                // external site.
                imagesLayout.visibility = View.GONE

                buttonPanel.visibility = View.VISIBLE
                limitText.visibility = View.GONE
                // While in trailer state, only the opening date and the external-site button are
                // offered; points cannot be spent yet.
                if (it.isTrailer(loadedTime)) {
                    trailerText.visibility = View.VISIBLE
                    trailerText.text = getOpenTime(it)
                    pointButton.visibility = View.GONE
                    sugotokuButton.setText(R.string.read_at_sugotoku_now)
                } else {
                    trailerText.visibility = View.GONE
                    pointButton.visibility = View.VISIBLE
                    pointButton.text = getString(
                        R.string.read_article_more,
                        it.payment.point
                    )
                    // Opens the payment popup with this activity as listener, which leads to onPay
                    // or onCancel.
                    pointButton.setOnClickListener {
                        PayForArticleFragment.showPopup(article, supportFragmentManager, this)
                    }
                    sugotokuButton.setText(R.string.read_at_sugotoku)
                }

                // Logs the tap with the article id and opens the article's URL in an external
                // viewer.
                sugotokuButton.setOnClickListener {
                    TrackUtil(this).event(
                        "コラム詳細", "スゴ得誘導", "タップ", article.articleId
                    )
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(article.articleUrl))
                    )
                }
            }

            // The spacer is shown if any of the three captions is visible, so this must run after
            // all three are set. For example, caution GONE, limit VISIBLE and end GONE gives a
            // visible spacer.
            if (cautionText.visibility == View.GONE && limitText.visibility == View.GONE && endText.visibility == View.GONE) {
                captionSpace.visibility = View.GONE
            } else {
                captionSpace.visibility = View.VISIBLE
            }

            // Logs the tap and opens the top URL from resources, whichever branch was taken.
            bottomBanner.setOnClickListener {
                TrackUtil(this).event(
                    "コラム詳細", "スゴ得誘導", "タップ", "コラムトップ"
                )
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.sugotoku_top_url))
                    )
                )
            }
        }
    }

    /**
     * Clears old views first so that re-rendering does not duplicate blocks. Each block is
     * inflated fresh, and any empty title, image URL, description or body hides its view.
     */
    private fun addBlocks(parent: LinearLayout, blocks: List<MediaArticle.Block>) {
        parent.removeAllViews()

        val inflater = layoutInflater
        blocks.forEach {
            val itemView = inflater.inflate(R.layout.layout_article_block, parent, false)

            val headerText = itemView.findViewById<TextView>(R.id.header_text)
            val imageView = itemView.findViewById<AutoRatioImageView>(R.id.image_view)
            val descriptionText = itemView.findViewById<TextView>(R.id.description_text)
            val contentText = itemView.findViewById<TextView>(R.id.content_text)

            if (it.title.isEmpty()) {
                headerText.visibility = View.GONE
            } else {
                headerText.text = it.title
            }
            if (it.image.url.isEmpty()) {
                imageView.visibility = View.GONE
            } else {
                loadImage(imageView, it.image)
            }
            if (it.imageDescription.isEmpty()) {
                descriptionText.visibility = View.GONE
            } else {
                descriptionText.text = it.imageDescription
            }
            if (it.body.isEmpty()) {
                contentText.visibility = View.GONE
            } else {
                contentText.text = it.body
            }

            parent.addView(itemView)
        }
    }

    /**
     * Lays images out in rows of five. With 7 images, indices 0–4 fill row one. At index 5 that
     * row is added and row two is inflated; indices 5 and 6 take columns 0 and 1, and columns 2–4
     * stay INVISIBLE.
     */
    private fun addImages(parent: LinearLayout, relatedImages: List<MediaArticle.RelatedImage>) {
        imagesLayout.removeAllViews()

        if (relatedImages.isEmpty()) {
            imagesLayout.visibility = View.GONE
        } else {
            imagesLayout.visibility = View.VISIBLE

            var row: LinearLayout? = null
            val views = arrayOfNulls<ImageView?>(5)
            relatedImages.forEachIndexed { i, itemImage ->
                val column = i % 5
                if (column == 0) {
                    row?.let {
                        addTo(it, parent)
                    }

                    row = layoutInflater.inflate(
                        R.layout.layout_article_images, parent, false
                    ) as LinearLayout

                    views[0] = row?.findViewById(R.id.image_0)
                    views[1] = row?.findViewById(R.id.image_1)
                    views[2] = row?.findViewById(R.id.image_2)
                    views[3] = row?.findViewById(R.id.image_3)
                    views[4] = row?.findViewById(R.id.image_4)

                    // INVISIBLE rather than GONE keeps the empty slots' space, so a partial row
                    // keeps the same column widths.
                    0.until(5).forEach { j ->
                        views[j]?.visibility = View.INVISIBLE
                    }
                }

                // Loading through the URL overload makes that slot visible again.
                views[column]?.let { imageView ->
                    loadImage(imageView, itemImage.imageUrl)
                }
            }

            // A row is only added when the next one starts, so the last one, full or partial, is
            // added here.
            row?.let {
                addTo(it, parent)
            }
        }
    }

    /**
     * Sets the height ratio from the image's width and height before the bitmap arrives, so the
     * layout does not jump. A placeholder shows while loading, and a tap opens the image full
     * screen.
     */
    private fun loadImage(imageView: AutoRatioImageView, image: MediaArticle.ImageInfo) {
        imageView.resetHeightRatio(image.width, image.height)

        Glide.with(this)
            .asBitmap()
            .load(image.url)
            .apply(RequestOptions().placeholder(R.drawable.lib_card_loading))
            .into(imageView)
        imageView.setOnClickListener {
            MediaDisplayActivity.startImage(this, image.url, true)
        }
    }

    /**
     * Makes the view visible, which undoes the INVISIBLE set in addImages. A tap opens the URL
     * full screen.
     */
    private fun loadImage(imageView: ImageView, url: String) {
        imageView.visibility = View.VISIBLE

        Glide.with(this)
            .asBitmap()
            .load(url)
            .apply(RequestOptions().placeholder(R.drawable.lib_card_loading))
            .into(imageView)
        imageView.setOnClickListener {
            MediaDisplayActivity.startImage(this, url, true)
        }
    }

    /**
     * Adds the row to the given parent.
     */
    private fun addTo(view: View, parent: ViewGroup) {
        parent.addView(view)
    }

    /**
     * The end of free reading is postedTime + previewPeriod + freePeriod. For example, 1000 + 200
     * + 300 = 1500, formatted both as a date and as hours and minutes.
     */
    private fun getFreeTime(article: MediaArticle): String {
        val time = article.postedTime
            .plus(article.payment.previewPeriod)
            .plus(article.payment.freePeriod)
        return getString(
            R.string.article_free_time,
            CalendarUtil.sharedInstance().getFormatted(getString(R.string.date_format_ymd2), time),
            CalendarUtil.sharedInstance().getFormatted(getString(R.string.date_format_hm2), time)
        )
    }

    /**
     * Opening time is postedTime + previewPeriod, shown as a date only.
     */
    private fun getOpenTime(article: MediaArticle): String {
        val time = article.postedTime.plus(article.payment.previewPeriod)
        return getString(
            R.string.article_open_time,
            CalendarUtil.sharedInstance().getFormatted(getString(R.string.date_format_ymd2), time)
        )
    }

    /**
     * Formats closeTime as a date inside the closing caption; it is only called when closeTime is
     * above 0.
     */
    private fun getEncloseTime(article: MediaArticle): String {
        return getString(
            R.string.article_enclose,
            CalendarUtil.sharedInstance()
                .getFormatted(getString(R.string.date_format_ymd2), article.closeTime)
        )
    }
}
