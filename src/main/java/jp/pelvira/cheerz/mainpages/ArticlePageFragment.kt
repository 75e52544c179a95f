/*
 * Shows a pull-to-refresh feed of media articles, with a header of two pickup cards above it, and
 * opens an article screen when a card or row is tapped. The first page loads on first show or on
 * refresh through loadInit, which replaces the header pickups and the adapter contents. The
 * adapter doubles as the scroll listener: when the list end comes into view it calls loadMore with
 * the last article, and pages are appended until an empty page sets fullLoaded. The shared loading
 * flag keeps loadInit and loadMore from overlapping. loadedTime, stamped when the first page
 * arrives, is passed to every badge check and to the article screen.
 */
package jp.pelvira.cheerz.mainpages

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.article.ArticleActivity
import jp.pelvira.cheerz.broadcast.PaidReceiver
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.models.MediaArticle
import jp.pelvira.cheerz.lib.views.TopButton
import jp.pelvira.cheerz.utils.BannerAnimator
import jp.pelvira.cheerz.utils.TrackUtil

class ArticlePageFragment: MainPageFragment() {

    private val refreshLayout by bind<SwipeRefreshLayout>(R.id.refresh_layout)
    private val listView by bind<ListView>(R.id.list_view)
    private val topButton by bind<TopButton>(R.id.top_button)
    private val bottomBanner by bind<View>(R.id.bottom_banner)

    private val adapter = ArticleAdapter()
    private var loading = false
    /**
     * Starts true so scroll callbacks before any explicit load do nothing: with an empty list
     * checkLoadMore calls loadInit, which then only stops the spinner. onFirstShow and refresh set
     * it to false before loading.
     */
    private var fullLoaded = true
    /**
     * Zero until the first page arrives; only loadInit updates it, so every later page's badges
     * are judged against the same time.
     */
    private var loadedTime = 0L
    private var receiver: PaidReceiver? = null

    /**
     * Lazy because bottomBanner can only be bound once the fragment view exists.
     */
    private val bannerAnimator by lazy { BannerAnimator(bottomBanner) }

    /**
     * Inflated with listView as parent for layout params but not attached; onActivityCreated adds
     * it as the list header.
     */
    private val header by kotlin.lazy {
        val header = activity!!.layoutInflater.inflate(R.layout.header_article, listView, false)
        ListHeader(header)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_article_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("ArticlePageFragment", "onActivityCreated")
        // Clearing fullLoaded lets a list that already reached its end reload from the first page.
        refreshLayout.setOnRefreshListener {
            fullLoaded = false
            loadInit()
        }
        listView.addHeaderView(header.view)
        listView.addFooterView(activity!!.layoutInflater.inflate(R.layout.footer_movie_news, listView, false))
        listView.adapter = adapter
        listView.setOnScrollListener(adapter)
        // Scrolls only when there are rows, but always hides the button.
        topButton.setOnClickListener {
            if (adapter.count > 0) {
                listView.setSelection(0)
            }
            topButton.visibility = View.GONE
        }
        topButton.hideAnimation()
        bottomBanner.setOnClickListener {
            TrackUtil(this).event("コラムフィード", "スゴ得誘導", "タップ", "コラムトップ")
            val uri = Uri.parse(getString(R.string.sugotoku_top_url))
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Shows the spinner and clears fullLoaded so that loadInit actually sends a request.
     */
    override fun onFirstShow() {
        refreshLayout.isRefreshing = true
        fullLoaded = false
        loadInit()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The receiver passes a paid article's id, and the adapter marks that article and redraws.
        receiver = PaidReceiver.register(context) { adapter.pay(it) }
    }

    override fun onDetach() {
        super.onDetach()
        receiver?.unregister()
    }

    /**
     * When fullLoaded is set, this only stops the refresh spinner. Otherwise it requests the first
     * page with a null cursor. An empty result sets fullLoaded so scrolling stops requesting, but
     * the header and list are still replaced, which clears them.
     */
    private fun loadInit() {
        if (!loading) {
            if (fullLoaded) {
                refreshLayout.isRefreshing = false
            } else {
                loading = true
                ApiTask2(this, ApiTask.Failed.Toast) { Backend.sharedInstance(it).mediaArticleList(null) }.onSuccess {
                    if (it.articles.isEmpty()) {
                        fullLoaded = true
                    }
                    loadedTime = System.currentTimeMillis()
                    header.update(it.pickups)
                    adapter.reset(it.articles)
                }.onFinish {
                    // Clears the flag so the next refresh or scroll can start a request.
                    loading = false
                }.with(refreshLayout).execute()
            }
        }
    }

    /**
     * Uses the last shown article as the paging cursor. An empty page only marks the end. A
     * non-empty page replaces the header pickups with that page's pickups and appends its
     * articles.
     */
    private fun loadMore(last: MediaArticle) {
        if (!loading && !fullLoaded) {
            loading = true
            ApiTask2(this, ApiTask.Failed.Toast) { Backend.sharedInstance(it).mediaArticleList(last) }.onSuccess {
                if (it.articles.isEmpty()) {
                    fullLoaded = true
                } else {
                    header.update(it.pickups)
                    adapter.add(it.articles)
                }
            }.onFinish {
                loading = false
            }.with(refreshLayout).execute()
        }
    }

    override fun showButtons() {
        topButton.showAnimation()
        bannerAnimator.show()
    }

    override fun hideButtons() {
        topButton.hideAnimation()
        bannerAnimator.hide()
    }

    /**
     * Binds the two fixed pickup slots of the header layout to holders in slot order.
     */
    internal inner class ListHeader(val view: View) {
        val pickupViews: Array<ViewHolder>

        init {
            val layout0 = view.findViewById<View>(R.id.pickup_layout_0)
            val imageView0 = view.findViewById<ImageView>(R.id.pickup_image_0)
            val titleText0 = view.findViewById<TextView>(R.id.pickup_title_0)
            val newArticle0 = view.findViewById<View>(R.id.pickup_new_article_0)
            val trailerArticle0 = view.findViewById<View>(R.id.pickup_trailer_article_0)
            val freeArticle0 = view.findViewById<View>(R.id.pickup_free_article_0)
            val layout1 = view.findViewById<View>(R.id.pickup_layout_1)
            val imageView1 = view.findViewById<ImageView>(R.id.pickup_image_1)
            val titleText1 = view.findViewById<TextView>(R.id.pickup_title_1)
            val newArticle1 = view.findViewById<View>(R.id.pickup_new_article_1)
            val trailerArticle1 = view.findViewById<View>(R.id.pickup_trailer_article_1)
            val freeArticle1 = view.findViewById<View>(R.id.pickup_free_article_1)

            pickupViews = arrayOf(ViewHolder(layout0, imageView0, titleText0, newArticle0, trailerArticle0, freeArticle0),
                    ViewHolder(layout1, imageView1, titleText1, newArticle1, trailerArticle1, freeArticle1))
        }

        /**
         * Slot i shows pickups[i], or is blanked when there is none. For example, one pickup fills
         * slot 0 and blanks slot 1, and any pickups after the second are ignored.
         */
        fun update(pickups: List<MediaArticle>) {
            pickupViews.forEachIndexed { index, viewHolder ->
                viewHolder.update(if (index < pickups.size) pickups[index] else null)
            }
        }

        internal inner class ViewHolder(val layout: View, val imageView: ImageView, val titleText: TextView,
                val newArticle: View, val trailerArticle: View, val freeArticle: View) {
            fun update(article: MediaArticle?) {
                if (article == null) {
                    // INVISIBLE keeps the slot's space so the header does not shift, and dropping
                    // the listener stops a blank slot from opening an earlier article.
                    layout.visibility = View.INVISIBLE
                    layout.setOnClickListener(null)
                } else {
                    layout.visibility = View.VISIBLE
                    Glide.with(this@ArticlePageFragment).asBitmap().load(article.pickupImage.url)
                            .apply(RequestOptions().placeholder(R.drawable.lib_card_loading)).into(imageView)
                    titleText.text = article.pickupTitle
                    newArticle.visibility = visibilityOf(article.isNew(loadedTime))
                    trailerArticle.visibility = visibilityOf(article.isTrailer(loadedTime))
                    freeArticle.visibility = visibilityOf(article.isFree(loadedTime))
                    layout.setOnClickListener {
                        TrackUtil(this@ArticlePageFragment).event("コラムフィード", "注目記事", "タップ", article.articleId)
                        ArticleActivity.start(activity, article, loadedTime)
                    }
                }
            }
        }
    }

    /**
     * GONE lets hidden badges take no room in the row layout.
     */
    private fun visibilityOf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    inner class ArticleAdapter: BaseAdapter(), AbsListView.OnScrollListener {

        private val items = ArrayList<MediaArticle>()

        fun reset(articles: List<MediaArticle>) {
            items.clear()
            add(articles)
        }

        fun add(articles: List<MediaArticle>) {
            items.addAll(articles)
            notifyDataSetChanged()
        }

        /**
         * Null when the list is empty, which checkLoadMore treats as needing a first-page load.
         */
        val last: MediaArticle? get() = if (items.isEmpty()) null else items[items.size - 1]

        override fun getCount() = items.size

        override fun getItem(position: Int) = items[position]

        override fun getItemId(position: Int) = position.toLong()

        /**
         * Reuses a recycled row when one is given; otherwise it inflates a row and stores its
         * holder in the tag, so later reuse skips the lookups.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var v = convertView
            if (v == null) {
                v = activity?.layoutInflater?.inflate(R.layout.item_article, parent, false)
                v?.tag = ViewHolder(v!!)
            }
            v?.run {
                val holder = tag as ViewHolder
                holder.update(items[position])
            }
            return v
        }

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            // The bottom banner is hidden during any scrolling or flinging and shown again once
            // the list is idle.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                bannerAnimator.hide()
            } else {
                bannerAnimator.show()
            }
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            checkLoadMore(firstVisibleItem, visibleItemCount, totalItemCount)
        }

        // Loads the next page once the end of the list becomes visible.
        private fun checkLoadMore(firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            // The end counts as visible when the visible rows reach the total. For example, 20
            // rows with the first visible at 15 and 5 visible gives 20 <= 20, which triggers a
            // load. This fires on every scroll callback while the end is in view, so the loading
            // and fullLoaded checks in loadInit and loadMore prevent duplicate requests.
            if (totalItemCount <= firstVisibleItem + visibleItemCount) {
                val last = last
                if (last == null) {
                    loadInit()
                } else {
                    loadMore(last)
                }
            }
        }

        /**
         * Marks only the first article with a matching id, and redraws even when none matches.
         */
        fun pay(articleId: Long) {
            items.firstOrNull { it.articleId == articleId }?.pay()
            notifyDataSetChanged()
        }

        /**
         * One holder per row view; it is kept in the view's tag and rebound whenever the row is
         * recycled.
         */
        internal inner class ViewHolder(private val view: View) {
            private val imageView by view.bind<ImageView>(R.id.image_view)
            private val titleText by view.bind<TextView>(R.id.title_text)
            private val newArticle by view.bind<View>(R.id.new_article)
            private val trailerArticle by view.bind<View>(R.id.trailer_article)
            private val freeArticle by view.bind<View>(R.id.free_article)

            fun update(article: MediaArticle) {
                Glide.with(this@ArticlePageFragment).asBitmap().load(article.image.url)
                        .apply(RequestOptions().placeholder(R.drawable.lib_card_loading)).into(imageView)
                titleText.text = article.title
                newArticle.visibility = visibilityOf(article.isNew(loadedTime))
                trailerArticle.visibility = visibilityOf(article.isTrailer(loadedTime))
                freeArticle.visibility = visibilityOf(article.isFree(loadedTime))
                // The listener is replaced on every bind, so a recycled row always opens the
                // article it currently shows.
                view.setOnClickListener {
                    TrackUtil(this@ArticlePageFragment).event("コラムフィード", "コラム詳細", "タップ", article.articleId)
                    ArticleActivity.start(activity, article, loadedTime)
                }
            }
        }
    }
}
