/*
 * Shows a paged, pull-to-refresh list of messages fetched from the backend, with a toggle between
 * all messages and a narrowed view. onCreate wires up the list, the endless scroll listener and
 * the filter buttons, then reload fetches page one and hands it to MessageAdapter. loadMore
 * appends later pages until an empty page sets isLoaded. Read state is kept locally in
 * MessageReadIds through readIt and readAll, and the collected ids are posted to the backend on
 * pull-to-refresh and on back. Tapping a row routes by message type to the detail, artist, event,
 * item or prize screens.
 */
package jp.pelvira.cheerz.messagebox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.Locale

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.event.EventActivity
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Message
import jp.pelvira.cheerz.prize.PrizeStatusActivity
import jp.pelvira.cheerz.utils.TrackUtil

class MessageBoxActivity : AppCompatActivity() {

    private val backButton by bind<View>(R.id.back_button)
    private val refreshLayout by bind<SwipeRefreshLayout>(R.id.refresh_layout)
    private val listView by bind<RecyclerView>(R.id.list_view)
    private val emptyView by bind<View>(R.id.empty_view)
    private val filterAll by bind<View>(R.id.filterAll)
    private val filterMagazine by bind<View>(R.id.filterMagazine)
    private val adapter: MessageAdapter by lazy { MessageAdapter() }

    private lateinit var endlessScrollListener: EndlessScrollListener

    /**
     * Holds the last page-one result from reload only; pages appended by loadMore are not added
     * here.
     */
    private var msgList: List<Message> = emptyList()
    /**
     * Page number for the next loadMore request. Every reload path resets it to 1, and onLoadMore
     * increments it just before fetching, so the first scroll-triggered request asks for page 2.
     */
    private var currentPage: Long = 1
    /**
     * Set once loadMore receives an empty page, which stops further onLoadMore fetches; every
     * filter click and pull-to-refresh clears it.
     */
    private var isLoaded = false
    // 0: すべて、1: メールマガジンで絞り込み
    private var isMailMagazine = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_box)
        LogUtil.i("MessageBoxActivity", "onCreate")

        backButton.setOnClickListener { onBackPressed() }
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The page argument the listener supplies is ignored; currentPage is the only counter the
        // requests use.
        endlessScrollListener = object : EndlessScrollListener(layoutManager, startingPageIndex = 1) {
            override fun onLoadMore(page: Int) {
                if (!isLoaded) {
                    currentPage++
                    loadMore()
                }
            }
        }
        // All is selected by default, and MessageAdapter.reset and add read filterAll.isSelected
        // to choose client-side filtering, so the selected flags must be set before reload's
        // result arrives.
        filterAll.isSelected = true
        filterAll.setOnClickListener {
            filterAll.isSelected = true
            filterMagazine.isSelected = false
            isMailMagazine = 0
            currentPage = 1
            isLoaded = false
            reload(false)
        }
        filterMagazine.setOnClickListener {
            filterAll.isSelected = false
            filterMagazine.isSelected = true
            //絞り込み条件を指定
            isMailMagazine = 1
            currentPage = 1
            isLoaded = false
            reload(false)
        }

        listView.layoutManager = layoutManager
        listView.adapter = adapter
        listView.addOnScrollListener(endlessScrollListener)
        // Pending read ids are posted before reloading. In the narrowed view readClear is false,
        // so MessageReadIds keeps its current ids; only the All view rebuilds them from the
        // fetched page.
        refreshLayout.setOnRefreshListener {
            postReadedMessage()
            currentPage = 1
            isLoaded = false
            if (isMailMagazine == 1) {
                reload(false)
            } else {
                reload(true)
            }
        }

        // The spinner is switched on by hand for the first load, because no swipe has triggered
        // it.
        refreshLayout.isRefreshing = true
        reload(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // MessageDetailActivity is started with REQUEST_CODE from jumpToDetail; on RESULT_OK its
        // returned id is marked read, which hides that row's unread background.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val messageId = MessageDetailActivity.messageIdOf(data)
            adapter.readIt(messageId)
        }

    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("メッセージボックス")
    }

    /**
     * readAll(false) first marks eligible rows read without redrawing, then the whole id set in
     * MessageReadIds is sent. Nothing is sent when the set is empty.
     */
    private fun postReadedMessage() {
        adapter.readAll(false)
        val ids = MessageReadIds.asList
        if (ids.isNotEmpty()) {
            val api = ApiTask2(this, ApiTask.Failed.Toast) { Backend.sharedInstance(it).messageBoxesRead(ids) }
            api.onSuccess { LogUtil.e(it.size) }.onFailure { LogUtil.e(it?.localizedMessage ?: "unknown error") }.execute()
        }
    }

    /**
     * Does the same posting as postReadedMessage, but the screen closes only from onFinish, after
     * the request ends whether it succeeded or failed. With no ids, it closes at once.
     */
    override fun onBackPressed() {
        adapter.readAll(false)
        val ids = MessageReadIds.asList
        if (ids.isNotEmpty()) {
            val api = ApiTask2(this, ApiTask.Failed.Toast) { Backend.sharedInstance(it).messageBoxesRead(ids) }
            api.onSuccess { LogUtil.e(it.size) }
                    .onFailure { LogUtil.e(it?.localizedMessage ?: "unknown error") }
                    .onFinish { super.onBackPressed() }
                    .execute()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Always requests page 1 with the current filter value; errors are silent (Failed.None).
     * emptyView is decided from the list as returned, before the adapter's client-side filter
     * runs.
     */
    private fun reload(readClear: Boolean) {
        val api = ApiTask2(this, ApiTask.Failed.None) { Backend.sharedInstance(it).messageBoxesListV2(1, isMailMagazine) }
        api.onSuccess {
                adapter.reset(it, readClear)
                msgList = it
                if (it.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                }else{
                    emptyView.visibility = View.GONE
                }
            }
            .with(refreshLayout)
            .execute()
    }

    /**
     * Fetches currentPage and appends the result; an empty result is treated as the end of the
     * list.
     */
    private fun loadMore() {
        val api = ApiTask2(this, ApiTask.Failed.None) { Backend.sharedInstance(it).messageBoxesListV2(currentPage, isMailMagazine) }
        api.onSuccess {
            if (it.isNotEmpty()) {
              adapter.add(it)
            } else {
                isLoaded = true
            }
        }
            .with(refreshLayout)
            .execute()
    }

    /**
     * The request block runs the feed query for one item id, keeps every returned item in source
     * and yields the first one. ItemActivity then opens at that item's index within source. When
     * no item comes back, nothing opens. Errors are shown as an alert.
     */
    private fun jumpToItem(itemId: Long) {
        // 取得したアイテム一覧を ItemActivity に渡すために保持する
        val source = mutableListOf<Item>()
        val api = ApiTask2(this, ApiTask.Failed.Alert) {
            val items = Backend.sharedInstance(it).itemsFeed(FeedConf().one(itemId))
            source.addAll(items)
            items.firstOrNull()
        }
        api.onSuccess {
            if (it != null) {
                ItemActivity.start(this, source, source.indexOf(it), null)
            }
        }.withLoading().execute()
    }

    private fun jumpToArtist(posterId: Long) {
        TrackUtil(this).event("メッセージボックス","アーティスト","画面遷移",posterId)
        ArtistPageActivity.start(this, posterId)
    }

    private fun jumpToEvent(labelId: Long) {
        TrackUtil(this).event("メッセージボックス","イベント詳細","画面遷移",labelId)
        EventActivity.start(this, labelId)
    }

    private fun jumpToDetail(message: Message) {
        MessageDetailActivity.start(this, message, REQUEST_CODE)
    }

    private fun jumpToPrize() {
        PrizeStatusActivity.start(this)
    }

    /**
     * Keeps the visible rows in items, rebuilt by reset and extended by add. Both apply the same
     * filter: every message when All is selected, otherwise only messages whose intType is 6 or 7.
     */
    inner class MessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val items = mutableListOf<Message>()

        private val formatter = SimpleDateFormat(getString(R.string.date_format_ymd), Locale.getDefault())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_list, parent, false)
            return DataViewHolder(view)
        }

        /**
         * The click listener captures the position at bind time and reads items[position] again
         * when tapped.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            if (holder is DataViewHolder) {
                holder.update(item, position == 0)
                holder.itemView.setOnClickListener {
                    val item = items[position]
                    // Message, Poster and Event rows navigate without marking anything read here.
                    // ReadComment, Prize and both magazine types are marked read first through
                    // read, and any other type does nothing.
                    when (item.type) {
                        Message.Type.Message -> jumpToDetail(item)
                        Message.Type.Poster -> jumpToArtist(item.poster.posterId)
                        Message.Type.Event -> jumpToEvent(item.labelId)
                        Message.Type.ReadComment -> item.read { jumpToItem(item.itemId) }
                        Message.Type.Prize -> item.read { jumpToPrize() }
                        Message.Type.Magazine,Message.Type.SupportMagazine -> item.read {
                            TrackUtil(this@MessageBoxActivity).event("メッセージボックス","メッセージ確認","画面遷移",item.messageId)
                            jumpToDetail(item)
                        }
                        else -> {}
                    }
                }
            }
        }

        override fun getItemCount(): Int = items.count()

        /**
         * With readClear, MessageReadIds.reset receives the full unfiltered list, including rows
         * the filter left out of items.
         */
        fun reset(messages: List<Message>, readClear: Boolean) {
            items.clear()
            var filterList = listOf<Message>()
            if (filterAll.isSelected) {
                for (message in messages) {
                    filterList += message
                }
            } else {
                for (message in messages) {
                    if (message.intType in 6..7) {
                        filterList += message
                    }
                }
            }
            items.addAll(filterList)
            if (readClear) MessageReadIds.reset(messages)
            notifyDataSetChanged()
        }

        /**
         * Read ids are recorded from every fetched message whose read flag is set, including rows
         * the filter left out of items.
         */
        fun add(messages: List<Message>) {
            var filterList = listOf<Message>()
            if (filterAll.isSelected) {
                for (message in messages) {
                    filterList += message
                }
            } else {
                for (message in messages) {
                    if (message.intType in 6..7) {
                        filterList += message
                    }
                }
            }
            items.addAll(filterList)
            messages
                    .filter { it.read }
                    .forEach { MessageReadIds.add(it.messageId) }
            notifyDataSetChanged()
        }

        /**
         * Every row with this id gets pointReceived set when it carries freePoint above 0, and is
         * then marked read. The list redraws only when MessageReadIds.add returns true.
         */
        fun readIt(messageId: Long) {
            items.filter { it.messageId == messageId }
                    .onEach { if (it.freePoint > 0) it.pointReceived = true }
                    .forEach { it.readIt() }
            if (MessageReadIds.add(messageId)) {
                notifyDataSetChanged()
            }
        }

        /**
         * Skips Prize and Magazine rows, as well as rows whose free points are not yet received; a
         * row with freePoint 10 and pointReceived false stays unread. All other rows are marked
         * read and added to MessageReadIds. Both callers in this class pass false, so nothing
         * redraws here.
         */
        fun readAll(refresh: Boolean) {
            items
                    .filter { it.type != Message.Type.Prize && it.type != Message.Type.Magazine }
                    .filter { it.freePoint == 0 || it.pointReceived }
                    .forEach {
                        it.readIt()
                        MessageReadIds.add(it.messageId)
                    }
            if (refresh) {
                notifyDataSetChanged()
            }
        }

        /**
         * Nothing loads once the activity is finishing. An empty url sets the not-found image
         * directly, without a Glide request.
         */
        private fun loadImage(imageView: ImageView, url: String) {
            val activity = this@MessageBoxActivity
            if (!activity.isFinishing) {
                if (url.isNotEmpty()) {
                    val options = RequestOptions()
                            .placeholder(R.drawable.lib_card_loading)
                            .error(R.drawable.lib_card_notfound)
                            .fallback(R.drawable.lib_card_notfound)
                            .dontAnimate()
                            .fitCenter()
                    Glide.with(activity).asBitmap().load(url).apply(options).into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.lib_card_notfound)
                }
            }
        }

        /**
         * Marks the message read through readIt, which may redraw the list, then runs after.
         */
        private fun Message.read(after: () -> Unit) {
            readIt(messageId)
            after()
        }

        inner class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val headClearance by itemView.bind<View>(R.id.head_clearance)
            private val unreadBack by itemView.bind<View>(R.id.unread_back)
            private val coverImage by itemView.bind<ImageView>(R.id.cover_image)
            private val nameText by itemView.bind<TextView>(R.id.name_text)
            private val titleText by itemView.bind<TextView>(R.id.title_text)
            private val detailText by itemView.bind<TextView>(R.id.detail_text)
            private val dateText by itemView.bind<TextView>(R.id.date_text)
            private val clipIcon by itemView.bind<ImageView>(R.id.clip_icon)
            private val supportOnly by itemView.bind<ImageView>(R.id.supporter_only_text)

            /**
             * For intType 6 and 7, the clip icon shows when bodyImageUrl is non-empty, and only 7
             * shows supportOnly. The unread background hides when the id is in MessageReadIds or
             * the message's own read flag is set. headClearance shows only for position 0.
             */
            fun update(message: Message, first: Boolean) {
                loadImage(coverImage, message.poster.imageUrl)
                nameText.text = message.poster.name
                titleText.text = message.titleHtml.asHtml()
                if (message.intType in 6..7) {
                    if (message.bodyImageUrl != "") {
                        clipIcon.visibility = View.VISIBLE
                    } else {
                        clipIcon.visibility = View.GONE
                    }

                    if (message.intType == 7) {
                        supportOnly.visibility = View.VISIBLE
                    } else {
                        supportOnly.visibility = View.GONE
                    }

                } else {
                    clipIcon.visibility = View.GONE
                    supportOnly.visibility = View.GONE
                }
                if (message.text.isBlank()) {
                    detailText.visibility = View.GONE
                } else {
                    detailText.visibility = View.VISIBLE
                    detailText.text = message.text
                }
                dateText.text = message.postedAt.asPast()

                if (MessageReadIds.contains(message.messageId) || message.read) {
                    unreadBack.visibility = View.GONE
                } else {
                    unreadBack.visibility = View.VISIBLE
                }
                if (first) {
                    headClearance.visibility = View.VISIBLE
                } else {
                    headClearance.visibility = View.GONE
                }
            }

            private fun String.asHtml(): Spanned { return Html.fromHtml(this) }

            /**
             * Converts the elapsed time since this millisecond timestamp into seconds. For
             * example, 1500 s gives 25 minutes and uses past_minutes. 7200 s gives 120 minutes,
             * which fails the first test, then 2 hours and past_hours. 90000 s gives 25 hours,
             * which falls through to the formatted date.
             */
            private fun Long.asPast(): String {
                val past = (System.currentTimeMillis() - this) / 1000
                return when {
                    past / 60 < 60 -> getString(R.string.past_minutes, past / 60)
                    past / (60 * 60) < 24 -> getString(R.string.past_hours, past / (60 * 60))
                    else -> formatter.format(this)
                }
            }
        }
    }

    companion object {
        /**
         * The same value starts MessageDetailActivity in jumpToDetail and is matched in
         * onActivityResult.
         */
        private const val REQUEST_CODE = 4527
        fun start(context: Context) {
            context.startActivity(Intent(context, MessageBoxActivity::class.java))
        }
    }
}
