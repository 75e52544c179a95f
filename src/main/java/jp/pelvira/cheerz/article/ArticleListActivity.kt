/*
 * Shows a paged list of media articles under a header of up to two pickup articles, with a back
 * button, a scroll-to-top button and a bottom banner that hides while the list scrolls.
 * ArticleAdapter fetches each page from Backend through ApiTask2. On success it records
 * loadedTime, appends the articles with loaded() and pushes the pickups into ListHeader. Both
 * kinds of view holder use loadedTime to choose badges and pass it on to ArticleActivity. A
 * PaidReceiver is registered in onCreate and unregistered in onDestroy; it marks a paid article in
 * the adapter and redraws the list.
 */
package jp.pelvira.cheerz.article

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.broadcast.PaidReceiver
import jp.pelvira.cheerz.lib.LoadMoreAdapter
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.models.MediaArticle
import jp.pelvira.cheerz.lib.views.TopButton
import jp.pelvira.cheerz.utils.BannerAnimator
import jp.pelvira.cheerz.utils.TrackUtil

class ArticleListActivity : AppCompatActivity() {
    private val refreshLayout by bind<SwipeRefreshLayout>(R.id.refresh_layout)
    private val listView by bind<ListView>(R.id.list_view)
    private val backButton by bind<View>(R.id.back_button)
    private val topButton by bind<TopButton>(R.id.top_button)
    private val bottomBanner by bind<View>(R.id.bottom_banner)
    private val adapter = ArticleAdapter()
    private val bannerAnimator by lazy { BannerAnimator(bottomBanner) }
    /**
     * Lazy, and inflated with listView as parent but not attached, so it must first be touched
     * after setContentView has provided listView.
     */
    internal val header by lazy { ListHeader(layoutInflater.inflate(R.layout.header_article, listView, false)) }
    /**
     * Stays 0 until the first successful load, so rows and pickups bound before then compare their
     * badges against 0.
     */
    internal var loadedTime: Long = 0
    /**
     * Kept so that onDestroy can unregister it; it is null until onCreate registers it, hence the
     * safe call there.
     */
    private var receiver: PaidReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_list)
        LogUtil.i("ArticleListActivity", "onCreate")

        backButton.setOnClickListener { onBackPressed() }
        // The refresh spinner is tied to the request by with(refreshLayout) in loadItems.
        refreshLayout.setOnRefreshListener {
            // リロード処理
            adapter.loadInit()
        }
        // ヘッダーとフッター
        listView.addHeaderView(header.view)
        listView.addFooterView(layoutInflater.inflate(R.layout.footer_movie_news, listView, false))
        // リストの追加読み込み
        adapter.bind(listView)
        // 上へ戻る
        topButton.setOnClickListener {
            // Selection 0 is the header view, so this returns to the very top of the list; it is
            // skipped when the adapter holds no articles.
            if (adapter.count > 0) {
                listView.setSelection(0)
            }
            // Hidden after every tap, whether or not the list moved.
            topButton.visibility = View.GONE
        }
        topButton.hideAnimation()
        // 広告
        bottomBanner.setOnClickListener {
            // The tap is tracked before the external page is opened with ACTION_VIEW.
            TrackUtil(this).event("コラムフィード", "スゴ得誘導", "タップ", "コラムトップ")
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.sugotoku_top_url))))
        }
        // 支払い完了を受信
        receiver = PaidReceiver.register(this) { articleId ->
            adapter.pay(articleId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Uses a safe call because receiver is null if registration never happened.
        receiver?.unregister()
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden badge takes up no space.
     */
    private fun visibilityOf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ArticleListActivity::class.java))
        }
    }

    // ヘッダーの表示項目
    internal inner class ListHeader(val view: View) {
        /**
         * There are exactly two slots; any pickups beyond the second are never shown.
         */
        val pickupViews = arrayOf(
            ViewHolder(
                view.findViewById(R.id.pickup_layout_0),
                view.findViewById(R.id.pickup_image_0),
                view.findViewById(R.id.pickup_title_0),
                view.findViewById(R.id.pickup_new_article_0),
                view.findViewById(R.id.pickup_trailer_article_0),
                view.findViewById(R.id.pickup_free_article_0)
            ),
            ViewHolder(
                view.findViewById(R.id.pickup_layout_1),
                view.findViewById(R.id.pickup_image_1),
                view.findViewById(R.id.pickup_title_1),
                view.findViewById(R.id.pickup_new_article_1),
                view.findViewById(R.id.pickup_trailer_article_1),
                view.findViewById(R.id.pickup_free_article_1)
            )
        )

        /**
         * A slot with no matching pickup receives null. For example, one pickup fills slot 0 and
         * leaves slot 1 invisible, and an empty list hides both slots.
         */
        fun update(pickups: List<MediaArticle>) {
            pickupViews.forEachIndexed { index, viewHolder ->
                viewHolder.update(if (index < pickups.size) pickups[index] else null)
            }
        }

        internal inner class ViewHolder(
            val layout: View,
            val imageView: ImageView,
            val titleText: TextView,
            val newArticle: View,
            val trailerArticle: View,
            val freeArticle: View
        ) {
            fun update(article: MediaArticle?) {
                if (article == null) {
                    // 見えないように
                    layout.visibility = View.INVISIBLE
                    // Cleared so that a hidden slot cannot still open the article it showed
                    // before.
                    layout.setOnClickListener(null)
                } else {
                    layout.visibility = View.VISIBLE
                    val options = RequestOptions().placeholder(R.drawable.lib_card_loading)
                    // Loads pickupImage rather than the row image; the placeholder shows until the
                    // bitmap arrives.
                    Glide.with(this@ArticleListActivity).asBitmap().load(article.pickupImage.url).apply(options)
                        .into(imageView)
                    titleText.text = article.pickupTitle
                    // バッジ
                    newArticle.visibility = visibilityOf(article.isNew(loadedTime))
                    trailerArticle.visibility = visibilityOf(article.isTrailer(loadedTime))
                    freeArticle.visibility = visibilityOf(article.isFree(loadedTime))
                    // 詳細に飛ぶ
                    layout.setOnClickListener {
                        TrackUtil(this@ArticleListActivity).event("コラムフィード", "注目記事", "タップ", article.articleId)
                        // loadedTime is read when the slot is tapped, not when it was bound, so a
                        // reload in between passes the newer time.
                        ArticleActivity.start(this@ArticleListActivity, article, loadedTime)
                    }
                }
            }
        }
    }

    internal inner class ArticleAdapter : LoadMoreAdapter<MediaArticle>() {
        /**
         * Left empty on purpose; taps are handled by the listener that ViewHolder.update sets on
         * each row.
         */
        override fun onItemClick(item: MediaArticle) {
        }

        override fun createView(parent: ViewGroup): View {
            val view = layoutInflater.inflate(R.layout.item_article, parent, false)
            // The holder is stored in the tag, and updateView casts it back, so updateView only
            // works on views made here.
            view.tag = ViewHolder(view)
            return view
        }

        override fun updateView(view: View, item: MediaArticle) {
            val viewHolder = view.tag as ViewHolder
            viewHolder.update(item)
        }

        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            // The super call keeps LoadMoreAdapter's own scroll handling; the banner is hidden
            // during touch scrolling or a fling and shown again once the list is idle.
            super.onScrollStateChanged(view, scrollState)
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                bannerAnimator.hide()
            } else {
                bannerAnimator.show()
            }
        }

        /**
         * last is passed to mediaArticleList to choose the page. In onSuccess, loadedTime is set
         * before loaded(), so rows bound from the new data use the new time. Failures are reported
         * in ApiTask.Failed.Toast mode, and finished() runs from onFinish.
         */
        override fun loadItems(last: MediaArticle?) {
            ApiTask2(this@ArticleListActivity, ApiTask.Failed.Toast, { context ->
                Backend.sharedInstance(context).mediaArticleList(last)
            })
                .onSuccess { result ->
                    // 読み込み時刻を記録
                    loadedTime = System.currentTimeMillis()
                    // コンテンツの追加
                    loaded(last, result.articles)
                    // 注目記事をヘッダーに反映
                    header.update(result.pickups)
                }
                .onFinish { finished() }
                .with(refreshLayout)
                .execute()
        }

        internal inner class ViewHolder(private val view: View) {
            /**
             * Each lookup is bound lazily against this row's view.
             */
            private val imageView: ImageView by view.bind(R.id.image_view)
            private val titleText: TextView by view.bind(R.id.title_text)
            private val newArticle: View by view.bind(R.id.new_article)
            private val trailerArticle: View by view.bind(R.id.trailer_article)
            private val freeArticle: View by view.bind(R.id.free_article)

            fun update(article: MediaArticle) {
                val options = RequestOptions().placeholder(R.drawable.lib_card_loading)
                Glide.with(this@ArticleListActivity).asBitmap().load(article.image.url).apply(options)
                    .into(imageView)
                titleText.text = article.title
                // バッジ
                newArticle.visibility = visibilityOf(article.isNew(loadedTime))
                trailerArticle.visibility = visibilityOf(article.isTrailer(loadedTime))
                freeArticle.visibility = visibilityOf(article.isFree(loadedTime))
                // 詳細に飛ぶ
                view.setOnClickListener {
                    TrackUtil(this@ArticleListActivity).event("コラムフィード", "コラム詳細", "タップ", article.articleId)
                    ArticleActivity.start(this@ArticleListActivity, article, loadedTime)
                }
            }
        }

        /**
         * Marks only the first loaded article with a matching id. If none matches, nothing is
         * marked, but the list is still redrawn. Header pickups are not changed here.
         */
        fun pay(articleId: Long) {
            // 該当する記事を探す
            items.firstOrNull { it.articleId == articleId }?.run {
                // 支払い済みにする
                pay()
            }
            // Redraws the rows so their badges are worked out again.
            notifyDataSetChanged()
        }
    }
}
