/*
 * Shows one community thread as a list of comments under a header with the cover, poster, title
 * and two sort buttons, and lets the user post, reply to, like, delete and report comments.
 * onCreate wires the views, builds the header, binds the inner CommentAdapter to the ListView and
 * connects the send key and pull-to-refresh. The adapter pages comments in through ApiTask2 with
 * small callback objects and keeps its items ordered by createAt, newest or oldest first. After a
 * post, loadAll pulls in every newer page. The thread comes from the launching Intent, so start in
 * the companion object is the entry point that supplies it.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.Locale

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LoadMoreAdapter
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.models.CommunityThread
import jp.pelvira.cheerz.models.CommentAdded

import org.parceler.Parcels

class CommunityThreadActivity : AppCompatActivity() {

    /**
     * These views are looked up lazily on first use, so nothing may read them before
     * setContentView runs in onCreate.
     */
    private val backButton by lazy { findViewById<View>(R.id.back_button) }
    private val refreshLayout by lazy { findViewById<SwipeRefreshLayout>(R.id.refresh_layout) }
    internal val listView by lazy { findViewById<ListView>(R.id.list_view) }
    internal val entryPanel by lazy { findViewById<View>(R.id.entry_panel) }
    internal val entryText by lazy { findViewById<EditText>(R.id.enter_text) }
    private val userIcon by lazy { findViewById<ImageView>(R.id.user_icon) }

    /**
     * The thread is unwrapped from the extra that start writes under THREAD; the first read
     * happens in createHeader during onCreate.
     */
    internal val thread by lazy { Parcels.unwrap<CommunityThread>(intent.getParcelableExtra(THREAD)) }
    internal val adapter by lazy { CommentAdapter() }

    /**
     * Used only by getAsPast, for comments at least a day old.
     */
    private val formatter by lazy { SimpleDateFormat(getString(R.string.date_format_ymd), Locale.getDefault()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_thread)
        LogUtil.i("CommunityThreadActivity", "onCreate")

        val session = Backend.sharedInstance(this)
        val user = session.user

        // The panel starts hidden. Each row's buttons copy its visibility, and openKeyboard and
        // closeKeyboard do nothing while it is hidden.
        entryPanel.visibility = View.GONE
        loadCircle(userIcon, user.profile.thumbnailUrl)

        // Building the header reads adapter.isLatestFirst, so the lazy adapter already exists
        // before bind is called.
        listView.addHeaderView(createHeader(listView))
        listView.addFooterView(layoutInflater.inflate(R.layout.edge_community_list, listView, false))
        adapter.bind(listView)

        // Only the IME send action is handled and consumed; any other action returns false and
        // falls through. The field is cleared and the keyboard closed even when submit skips empty
        // text.
        entryText.setOnEditorActionListener { v, actionId, _ ->
            val result = (actionId == EditorInfo.IME_ACTION_SEND)
            if (result) {
                submit(entryText.text.toString())
                entryText.setText("")
                closeKeyboard()
            }
            result
        }

        // Pull-to-refresh restarts paging from the first page; loadItems also passes refreshLayout
        // to its task through with().
        refreshLayout.setOnRefreshListener {
            adapter.loadInit()
        }
        backButton.setOnClickListener { onBackPressed() }
    }

    /**
     * Empty text sends nothing. On success, a reply (non-zero parentId) bumps the parent's reply
     * count locally before loadAll fetches the new comment. A top-level comment has parentId 0, so
     * find returns null and nothing is bumped.
     */
    private fun submit(s: String) {
        if (s.isNotEmpty()) {
            ApiTask2<CommentAdded>(this, ApiTask.Failed.Alert, { context: Context ->
                Backend.sharedInstance(context).communityThreadCommentAdd(thread.threadId, s)
            }).onSuccess({ added: CommentAdded? ->
                added ?: return@onSuccess
                val parent = adapter.find(added.parentId)
                parent?.incReply()
                adapter.loadAll()
            }).withLoading().execute()
        }

    }

    /**
     * Inflated with the list as parent but not attached; onCreate adds it with addHeaderView.
     */
    private fun createHeader(parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.header_thread_comment, parent, false)

        val coverImage = view.findViewById<ImageView>(R.id.cover_image)
        val posterImage = view.findViewById<ImageView>(R.id.poster_image)
        val nameText = view.findViewById<TextView>(R.id.name_text)
        val titleText = view.findViewById<TextView>(R.id.title_text)
        val latestButton = view.findViewById<View>(R.id.latest_button)
        val oldestButton = view.findViewById<View>(R.id.oldest_button)

        loadCircle(posterImage, thread.ownerImageUrl)
        nameText.text = thread.supporterName
        loadImage(coverImage, thread.imageUrl)
        titleText.text = thread.title

        // The two buttons act as a radio pair. The order methods may ignore a click while loading
        // or when that order is already set, so both selections are recomputed from isLatestFirst
        // after each click instead of being assumed.
        latestButton.isSelected = adapter.isLatestFirst
        oldestButton.isSelected = !adapter.isLatestFirst
        latestButton.setOnClickListener {
            adapter.orderLatestFirst()
            latestButton.isSelected = adapter.isLatestFirst
            oldestButton.isSelected = !adapter.isLatestFirst
        }
        oldestButton.setOnClickListener {
            adapter.orderOldestFirst()
            latestButton.isSelected = adapter.isLatestFirst
            oldestButton.isSelected = !adapter.isLatestFirst
        }

        return view
    }


    /**
     * Cover images are fit-centred and get the card placeholder and error drawables; dontAnimate
     * shows the bitmap without a fade.
     */
    private fun loadImage(imageView: ImageView, url: String) {
        val options = RequestOptions()
                .placeholder(R.drawable.lib_card_loading)
                .error(R.drawable.lib_card_notfound)
                .fallback(R.drawable.lib_card_notfound)
                .dontAnimate()
                .fitCenter()

        Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(imageView)

    }

    /**
     * Same as loadImage but circle-cropped with the round placeholder drawables, for user and
     * poster icons.
     */
    private fun loadCircle(imageView: ImageView, url: String) {
        val options = RequestOptions()
                .placeholder(R.drawable.lib_card_loading_circle)
                .error(R.drawable.lib_card_notfound_circle)
                .fallback(R.drawable.lib_card_notfound_circle)
                .dontAnimate()
                .fitCenter()
                .circleCrop()

        Glide.with(this)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(imageView)
    }

    /**
     * Integer division truncates. A comment 30 minutes old gives min 30 and the minutes string. At
     * 90 minutes, min is 90 and hour is 1, giving the hours string. At 1500 minutes, hour is 25,
     * so the date is formatted. A future createAt gives a negative min and takes the minutes
     * branch.
     */
    private fun getAsPast(time: Long): String {
        val min = (System.currentTimeMillis() - time) / 1000 / 60
        if (min < 60) {
            return getString(R.string.past_minutes, min)
        }
        val hour = min / 60
        if (hour < 24) {
            return getString(R.string.past_hours, hour)
        }
        return formatter.format(time)
    }

    /**
     * The name and comment are both escaped before being wrapped in markup, so user text cannot
     * add tags. Artists get a pink bold name and others a grey one, joined to the text by an
     * ideographic space.
     */
    private fun getAsHtml(comment : CommunityThread.Comment): Spanned {
        val header : String = if (comment.poster.isArtist) {
            "<font color=\"#E38EC7\"><b>${Html.escapeHtml(comment.poster.name)}</b></font>"
        } else {
            "<font color=\"#999999\"><b>${Html.escapeHtml(comment.poster.name)}</b></font>"
        }
        val footer = Html.escapeHtml(comment.comment)

        val text = header + "　" + footer

        return Html.fromHtml(text)
    }

    /**
     * The items list is ordered by createAt in the direction set by isLatestFirst; paging, loadAll
     * and the local re-sorts all assume that order.
     */
    internal inner class CommentAdapter : LoadMoreAdapter<CommunityThread.Comment>() {

        val activity = this@CommunityThreadActivity
        private val DESC = "DESC"
        val ASC = "ASC"

        /**
         * Turns the current direction into the DESC or ASC string.
         */
        val order : String
            get() = if (isLatestFirst) DESC else ASC

        /**
         * Handler() binds to the looper of the constructing thread, which is the main thread
         * because the adapter is first created during onCreate.
         */
        private val postHandler = Handler()

        var isLatestFirst = true
            private set

        /**
         * This acts only when the order actually changes and no load is running. The loaded items
         * are re-sorted in place rather than fetched again; zero or one item needs no sort.
         */
        @Synchronized
        fun orderLatestFirst() {
            if (!isLatestFirst && !isLoading) {
                isLatestFirst = true
                items.apply {
                    if (count() > 1){
                        sortByDescending { it.createAt }
                    }
                }
                notifyDataSetChanged()
            }
        }

        /**
         * This mirrors orderLatestFirst: an ascending in-place sort, with the same guard against
         * loading and against no change.
         */
        @Synchronized
        fun orderOldestFirst() {
            if (isLatestFirst && !isLoading) {
                isLatestFirst = false
                items.apply {
                    if (count() > 1){
                        sortBy { it.createAt }
                    }
                }
                notifyDataSetChanged()
            }
        }

        /**
         * An id of 0 marks a top-level comment (see update and submit), so it returns null without
         * searching. Otherwise it returns the first loaded item with that id, or null if that
         * comment is not loaded.
         */
        fun find(commentId : Long): CommunityThread.Comment? {
            if (commentId != 0L) {
                return items.find { it.commentId == commentId }
            }
            return null
        }

        override fun onItemClick(item: CommunityThread.Comment) {
        }

        /**
         * The ViewHolder is stored in the tag, and updateView casts it back, so every recycled
         * view must come from this method.
         */
        override fun createView(parent: ViewGroup): View {
            val view = layoutInflater.inflate(R.layout.item_thread_comment, parent, false)
            view.tag = ViewHolder(view)
            return view
        }

        override fun updateView(view: View, item: CommunityThread.Comment) {
            (view.tag as ViewHolder).update(item)
        }

        /**
         * The last-loaded item serves as the paging cursor.
         */
        override fun loadItems(last: CommunityThread.Comment?) {
            // Pages in the current order after last, or the first page when last is null. Each
            // page's commentable flag shows or hides the entry panel.
            ApiTask2(this@CommunityThreadActivity, ApiTask.Failed.Toast, LoadItemsFetch(this, last))
                    .onSuccess(LoadItemsApply(this, last))
                    .onFinish(LoadItemsFinish(this))
                    .with(refreshLayout)
                    .execute()
        }

        /**
         * The request and the local update of the like state are done by the helper objects, which
         * receive this adapter and the comment; withLoading shows progress while the request runs.
         */
        fun toggleLike(comment : CommunityThread.Comment) {
            ApiTask2(this@CommunityThreadActivity, ApiTask.Failed.Alert, ToggleLikeRequest(this, comment))
                    .onSuccess(ToggleLikeApplied(this, comment))
                    .withLoading().execute()
        }

        /**
         * Deletion runs only after the user confirms; the action object gets this adapter and the
         * comment.
         */
        fun confirmedDelete(comment : CommunityThread.Comment) {
            DialogUtil.forConfirm(this@CommunityThreadActivity).confirm(R.string.confirm_delete_comment, CommentAdapterConfirmedDelete(this, comment))
        }

        /**
         * Like delete, the report runs only after the confirm dialog.
         */
        fun confirmedReport(comment : CommunityThread.Comment) {
            DialogUtil.forConfirm(this@CommunityThreadActivity).confirm(R.string.confirm_report_comment, ConfirmedReportAction(this, comment))
        }

        /**
         * This queues loadAll on postHandler's looper instead of running it inline.
         * removeCallbacks(this) drops any further pending copy of this same runnable.
         */
        fun postLoadAll() {
            postHandler.post (object : Runnable{
                override fun run() {
                    loadAll()
                    postHandler.removeCallbacks(this)
                }
            })
        }

        /**
         * 全取得のための処理
         */
        fun loadAll() {
            // With nothing loaded, the first page is fetched. Otherwise every non-empty page
            // schedules another pass, so pages keep coming until one comes back empty.
            if (items.isEmpty()) {
                ApiTask2(this@CommunityThreadActivity, ApiTask.Failed.Toast, LoadAllFetchInitial(this))
                .onSuccess(LoadAllApplyInitial(this))
                .onFinish(LoadAllFinish(this)).withLoading().execute()
            } else {
                // 最新か古いかで最新のアイテムを決める
                if (isLatestFirst) {
                    // Newest-first puts the newest loaded comment at the head, so pages newer than
                    // items.first() are fetched and prepended.
                    ApiTask2(this@CommunityThreadActivity, ApiTask.Failed.Toast, LoadAllFetchAfterFirst(this, items.first()))
                    .onSuccess(LoadAllPrepend(this))
                    .onFinish(LoadAllFinishPrepend(this)).withLoading().execute()
                } else {
                    // Oldest-first keeps the newest comment at the tail, so pages newer than
                    // items.last() are fetched and appended.
                    ApiTask2(this@CommunityThreadActivity, ApiTask.Failed.Toast, LoadAllFetchAfterLast(this, items.last()))
                    .onSuccess(LoadAllAppend(this))
                    .onFinish(LoadAllFinishAppend(this)).withLoading().execute()
                }
            }
        }

        /**
         * One holder per row view caches its child lookups. The holder is rebound through update
         * each time the view is reused.
         */
        inner class ViewHolder(val view: View) {

            val adapter = this@CommentAdapter

            /**
             * Both icon groups use the same child ids, so each lookup is scoped to its own side's
             * layout to get the right view.
             */
            private val iconLeft = object {
                val layout : View = view.findViewById(R.id.icon_layout_left)
                val iconImage : ImageView by lazy { layout.findViewById<ImageView>(R.id.icon_image) }
                val ringImage : ImageView by lazy { layout.findViewById<ImageView>(R.id.ring_image) }
                val supportNo : TextView by lazy { layout.findViewById<TextView>(R.id.support_no) }
            }
            private val iconRight = object {
                val layout : View = view.findViewById(R.id.icon_layout_right)
                val iconImage : ImageView by lazy { layout.findViewById<ImageView>(R.id.icon_image) }
                val ringImage : ImageView by lazy { layout.findViewById<ImageView>(R.id.ring_image) }
                val supportNo : TextView by lazy { layout.findViewById<TextView>(R.id.support_no) }
            }
            private val layout : View by lazy { view.findViewById<View>(R.id.layout) }
            private val noText : TextView by lazy { view.findViewById<TextView>(R.id.no_text)}
            private val timeText : TextView by lazy { view.findViewById<TextView>(R.id.time_text) }
            private val commentText : TextView by lazy { view.findViewById<TextView>(R.id.comment_text) }
            private val replyText : TextView by lazy { view.findViewById<TextView>(R.id.reply_text) }
            private val buttons : View by lazy { view.findViewById<View>(R.id.buttons) }

            private val replyCount : TextView by lazy { view.findViewById<TextView>(R.id.reply_count) }
            private val likeCount : TextView by lazy { view.findViewById<TextView>(R.id.like_count) }

            fun update(comment: CommunityThread.Comment) {

                // Your own comments show the right-hand icon on a pink background; others show the
                // left-hand icon on white. A supporterNo above 0 shows that number with the ring,
                // and 0 or less hides both.
                if (comment.isMyComment) {
                    iconLeft.layout.visibility = View.GONE
                    iconRight.layout.visibility = View.VISIBLE
                    loadCircle(iconRight.iconImage, comment.poster.imageUrl)
                    if (comment.supporterNo > 0) {
                        iconRight.supportNo.text = getString(R.string.digit_3, comment.supporterNo)
                        iconRight.supportNo.visibility = View.VISIBLE
                        iconRight.ringImage.visibility = View.VISIBLE
                    } else {
                        iconRight.supportNo.visibility = View.GONE
                        iconRight.ringImage.visibility = View.GONE
                    }
                    layout.setBackgroundResource(R.drawable.bg_light_pink_rect_r8)
                } else {
                    iconLeft.layout.visibility = View.VISIBLE
                    iconRight.layout.visibility = View.GONE
                    loadCircle(iconLeft.iconImage, comment.poster.imageUrl)
                    if (comment.supporterNo > 0) {
                        iconLeft.supportNo.text = getString(R.string.digit_3, comment.supporterNo)
                        iconLeft.supportNo.visibility = View.VISIBLE
                        iconLeft.ringImage.visibility = View.VISIBLE
                    } else {
                        iconLeft.supportNo.visibility = View.GONE
                        iconLeft.ringImage.visibility = View.GONE
                    }
                    layout.setBackgroundResource(R.drawable.bg_white_rect_r8)
                }

                noText.text = getString(R.string.comment_no, comment.commentId)
                timeText.text = getAsPast(comment.createAt)
                // A parentId of 0 means top-level, so the reply marker is hidden; otherwise it
                // names the parent comment.
                if (comment.parentId != 0L) {
                    replyText.visibility = View.VISIBLE
                    replyText.text = getString(R.string.comment_no_reply, comment.parentId)
                } else {
                    replyText.visibility = View.GONE
                }
                commentText.text = getAsHtml(comment)
                // Action buttons follow the entry panel, so they are hidden whenever commenting
                // is.
                buttons.visibility = entryPanel.visibility

                // 返信数
                replyCount.text = getString(R.string.digit_3, comment.replyCount)
                // Listeners are set again on every bind because rows are recycled. Tapping the
                // reply count on comment 42 fills the field with "@42 ", moves the cursor to the
                // end and opens the keyboard.
                replyCount.setOnClickListener {
                    entryText.setText("@" + comment.commentId + " ")
                    entryText.setSelection(entryText.text.length)
                    openKeyboard()
                }

                // いいね
                val icon = if (comment.isLiked) R.drawable.icon_comment_fav_on else R.drawable.icon_comment_fav
                // The like icon is set on the left of the count, and both reflect the comment's
                // current like state.
                likeCount.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                likeCount.text = getString(R.string.digit_3, comment.likeCount)
                likeCount.setOnClickListener {
                    toggleLike(comment)
                }

                // Returning true consumes the long click so no normal click follows.
                view.setOnLongClickListener {
                    showPopupMenu(comment)
                    true
                }

            }

            /**
             * The menu is anchored to the row view; a tap on any item other than delete or report
             * returns false and is left unhandled.
             */
            fun showPopupMenu(comment: CommunityThread.Comment) {

                val popup = PopupMenu(this@CommunityThreadActivity, view)
                popup.menuInflater
                        .inflate(R.menu.popup_community_thread_comment, popup.menu)

                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.menu_delete -> {
                            confirmedDelete(comment)
                            true
                        }
                        R.id.menu_report -> {
                            confirmedReport(comment)
                            true
                        }
                        else -> false
                    }
                }
                popup.show()
            }

        }
    }

    /**
     * The keyboard is shown only while the entry panel is visible.
     */
    internal fun openKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.also {
            if (entryPanel.visibility == View.VISIBLE) {
                it.showSoftInput(entryText, 0)
            }
        }
    }

    /**
     * This hides the keyboard only when the panel is visible and the field has focus, using the
     * field's window token.
     */
    private fun closeKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.also {
            if (entryPanel.visibility == View.VISIBLE && entryText.isFocused) {
                it.hideSoftInputFromWindow(entryText.windowToken, 0)
            }
        }
    }


    companion object {

        private const val THREAD = "THREAD"


        /**
         * Wraps the thread with Parceler under THREAD, the same key the activity's thread property
         * reads back.
         */
        fun start(context: Context, thread: CommunityThread) {
            val intent = Intent(context, CommunityThreadActivity::class.java)
            intent.putExtra(THREAD, Parcels.wrap(thread))
            context.startActivity(intent)
        }
    }

}
