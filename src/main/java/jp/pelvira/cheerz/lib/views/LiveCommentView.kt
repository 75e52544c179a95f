/*
 * A ListView that shows a live chat feed: user comments, share notices, cheers, top-three
 * rankings, favorites, room entries and system messages. An inner BaseAdapter holds the entries,
 * and each recycled row shows exactly one of six sub-layouts for the entry's type. initialize must
 * get a non-null Activity before any rows appear, because getCount reports zero until then.
 * Blocked user ids are kept in memory, filter incoming entries and hide comment rows.
 * loadBlockedIds and saveBlockedIds copy them to and from the table that
 * CREATE_COMMENT_BLOCKED_IDS defines.
 */
package jp.pelvira.cheerz.lib.views

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.lib.R
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.LiveComment

class LiveCommentView : ListView {

    companion object {
        private const val COMMENT_BLOCKED_IDS = "COMMENT_BLOCKED_IDS"

        private const val USER_ID = "USER_ID"

        /**
         * Public DDL so a database helper can create the table used by loadBlockedIds and
         * saveBlockedIds. USER_ID is the primary key, so inserting the same id twice fails for the
         * second row.
         */
        const val CREATE_COMMENT_BLOCKED_IDS = """
                create table $COMMENT_BLOCKED_IDS (
                    $USER_ID integer primary key
                );
        """
    }

    /**
     * Non-null only after initialize with a real Activity. Row counting, avatar loading and
     * scrollToLast all check it.
     */
    private var activity: Activity? = null

    private val commentAdapter = CommentAdapter()

    /**
     * Horizontal padding applied to every row kind except cheer rows, which are reset to zero.
     */
    private var contentLeftPadding = 0

    private var contentRightPadding = 0

    /**
     * In-memory block list. blockId appends without checking for an existing entry, and addItem
     * and the comment rows look it up with contains.
     */
    private val commentBlockedIds = ArrayList<Long>()

    /**
     * Id of the current user. blockId and unblockId ignore it, so the user can never block their
     * own comments.
     */
    var myUserId = 0L

    val initialized: Boolean
        get() = activity != null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * A null activity is ignored completely, so padding and adapter stay as they were. Otherwise
     * getCount switches from 0 to the real list size, and the adapter is attached.
     */
    fun initialize(activity: Activity?, leftPadding: Int, rightPadding: Int) {
        if (activity != null) {
            this.activity = activity
            contentLeftPadding = leftPadding
            contentRightPadding = rightPadding
            commentAdapter.notifyDataSetChanged()
            setAdapter(commentAdapter)
        }
    }

    /**
     * Blocked users' entries are dropped rather than stored, so unblocking later does not bring
     * them back. Example: if the last positive id is 10, an entry with id 11 is appended, ids 10
     * or 9 are discarded, and id 0 is always appended.
     */
    fun addItem(comment: LiveComment) {
        if (!commentBlockedIds.contains(comment.userId)) {
            val commentId = lastCommentId()
            if (commentId == null || commentId < comment.commentId || comment.commentId == 0L) {
                // scroll to end
                val isFirst = commentAdapter.count == 0
                // Checked before appending. It is true when the current last row, counting header
                // views, is on screen. Example: 5 entries and 1 header give a last position of 5,
                // so the list auto-scrolls only if position 5 is visible.
                val scroll = lastVisiblePosition == commentAdapter.count + headerViewsCount - 1

                commentAdapter.comments += comment
                commentAdapter.notifyDataSetChanged()

                if (scroll || isFirst) {
                    // Posted so the scroll runs after the ListView has processed the data change,
                    // when the new row position exists.
                    post {
                        scrollToLast()
                    }
                }
            }
        }
    }

    /**
     * Local entry with id 0: it always passes the ordering check in addItem and is removed again
     * by clearZero.
     */
    fun addMessage(message: String) {
        addItem(LiveComment(
                commentId = 0, itemId = 0,
                type = LiveComment.Type.System,
                comment = message
        ))
    }

    fun blocked(userId: Long): Boolean {
        return commentBlockedIds.contains(userId)
    }

    /**
     * Existing comments from this user stay in the list. The refresh makes their rows render
     * hidden through updateHidden.
     */
    fun blockId(userId: Long) {
        if (userId != myUserId) {
            commentBlockedIds += userId
            commentAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Only the block list changes, so rows from this user show again after the refresh. Entries
     * dropped by addItem while the user was blocked stay gone.
     */
    fun unblockId(userId: Long) {
        if (userId != myUserId) {
            commentBlockedIds.remove(userId)
            commentAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Goes through blockId, so a stored row equal to myUserId is skipped. Call it after myUserId
     * is set. A null cursor leaves the list empty.
     */
    @Synchronized
    fun loadBlockedIds(db: SQLiteDatabase) {
        commentBlockedIds.clear()
        val c = db.query(COMMENT_BLOCKED_IDS, arrayOf(USER_ID), null, null, null, null, null)
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    blockId(c.getLong(0))
                } while (c.moveToNext())
            }
            c.close()
        }
    }

    /**
     * Replaces the table contents with the in-memory list: all rows are deleted, then each id is
     * inserted.
     */
    @Synchronized
    fun saveBlockedIds(db: SQLiteDatabase) {
        db.delete(COMMENT_BLOCKED_IDS, null, null)

        for (commentUserId in commentBlockedIds) {
            val v = ContentValues()
            v.put(USER_ID, commentUserId)
            db.insert(COMMENT_BLOCKED_IDS, null, v)
        }
    }

    /**
     * Stored with id 0, like system messages, so clearZero removes it too.
     */
    fun addFavorite(name: String) {
        addItem(LiveComment(
                commentId = 0, itemId = 0,
                type = LiveComment.Type.Favorite,
                name = name
        ))
    }

    /**
     * Only server-numbered entries (id above 0) count. Returns null when there are none, which
     * lets addItem accept anything.
     */
    private fun lastCommentId(): Long? {
        return commentAdapter.comments.lastOrNull { it.commentId > 0 }?.commentId
    }

    /**
     * Removes every entry with id 0, which covers system messages, favorites and any incoming
     * entry that arrived with id 0.
     */
    fun clearZero() {
        val removeComments = commentAdapter.comments.filter { it.commentId == 0L }
        commentAdapter.comments -= removeComments
        commentAdapter.notifyDataSetChanged()
    }

    /**
     * Jumps to the last row, counting header views. It does nothing before initialize, while the
     * activity is finishing, or when the list is empty.
     */
    fun scrollToLast() {
        val activity = activity
        val activityAlive = if (activity != null) !activity.isFinishing else false

        if (commentAdapter.count > 0 && activityAlive) {
            setSelection(commentAdapter.count + headerViewsCount - 1)
        }
    }

    fun refresh() {
        commentAdapter.notifyDataSetChanged()
    }

    /**
     * Its synchronized methods lock on the adapter instance, not on the view used by
     * loadBlockedIds and saveBlockedIds.
     */
    private inner class CommentAdapter : BaseAdapter() {
        val comments = ArrayList<LiveComment>()

        @Synchronized
        override fun getCount(): Int {
            // Zero until initialize sets an activity, so the list shows nothing even if entries
            // were already added.
            return if (activity == null) 0 else comments.size
        }

        @Synchronized
        override fun getItem(position: Int): Any = comments[position]

        /**
         * Ids are positions, so they are not stable across clearZero removals.
         */
        @Synchronized
        override fun getItemId(position: Int): Long = position.toLong()

        @Synchronized
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var rowView = convertView
            if (rowView == null) {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.lib_item_live_comment, parent, false)
                rowView.tag = ViewHolder(rowView)
            }
            // set data
            val viewHolder = rowView.tag as ViewHolder
            val comment = comments[position]
            viewHolder.update(comment)
            return rowView
        }

        private inner class ViewHolder(view: View) {
            val commentLayout by Views.bind<View>(view, R.id.comment_layout)

            val twitterLayout by Views.bind<View>(view, R.id.twitter_layout)

            val cheerLayout by Views.bind<View>(view, R.id.cheer_layout)

            val rankingLayout by Views.bind<View>(view, R.id.ranking_layout)

            /**
             * Three fixed ranking slots. updateRanking ignores ranking entries beyond the third.
             */
            val rankingLayout1 = RankingLayout(
                    Views.bindNow(view, R.id.ranking_layout_1),
                    Views.bindNow(view, R.id.ranking_text_1),
                    Views.bindNow(view, R.id.ranking_image_1),
                    Views.bindNow(view, R.id.ranking_name_1),
                    Views.bindNow(view, R.id.ranking_count_1)
            )

            val rankingLayout2 = RankingLayout(
                    Views.bindNow(view, R.id.ranking_layout_2),
                    Views.bindNow(view, R.id.ranking_text_2),
                    Views.bindNow(view, R.id.ranking_image_2),
                    Views.bindNow(view, R.id.ranking_name_2),
                    Views.bindNow(view, R.id.ranking_count_2)
            )

            val rankingLayout3 = RankingLayout(
                    Views.bindNow(view, R.id.ranking_layout_3),
                    Views.bindNow(view, R.id.ranking_text_3),
                    Views.bindNow(view, R.id.ranking_image_3),
                    Views.bindNow(view, R.id.ranking_name_3),
                    Views.bindNow(view, R.id.ranking_count_3)
            )

            val favoriteLayout by Views.bind<View>(view, R.id.favorite_layout)

            val enterLayout by Views.bind<View>(view, R.id.enter_layout)

            val iconImage by Views.bind<ImageView>(view, R.id.icon_image)

            val nameText by Views.bind<TextView>(view, R.id.name_text)

            val commentText by Views.bind<TextView>(view, R.id.comment_text)

            val twitterText by Views.bind<TextView>(view, R.id.twitter_text)

            val cheerText by Views.bind<TextView>(view, R.id.cheer_text)

            val favoriteText by Views.bind<TextView>(view, R.id.favorite_text)

            val enterText by Views.bind<TextView>(view, R.id.enter_text)

            val itemRoot by Views.bind<LinearLayout>(view, R.id.item_root)

            /**
             * Every branch sets the visibility of all six sub-layouts, because a recycled row may
             * still show another type. Only the Comment type checks the block list.
             */
            fun update(comment: LiveComment) {
                when (comment.type) {
                    LiveComment.Type.Comment -> {
                        if (commentBlockedIds.contains(comment.userId)) {
                            updateHidden()
                        } else {
                            updateCommentText(
                                    comment.name,
                                    comment.comment,
                                    comment.imageUrl
                            )
                        }
                    }

                    LiveComment.Type.Twitter -> {
                        updateTwitterText(comment.name)
                    }

                    LiveComment.Type.Cheer -> {
                        updateCheerText(comment.comment)
                    }

                    LiveComment.Type.Ranking -> {
                        updateRanking(comment.ranking)
                    }

                    LiveComment.Type.Favorite -> {
                        updateFavorite(comment.name)
                    }

                    LiveComment.Type.Enter -> {
                        updateEnter(comment.name)
                    }

                    LiveComment.Type.System -> {
                        updateSystem(comment.comment)
                    }
                }
            }

            /**
             * A blocked comment keeps its row but shows no content; the row's own padding is left
             * as is.
             */
            private fun updateHidden() {
                commentLayout.visibility = View.GONE
                twitterLayout.visibility = View.GONE
                cheerLayout.visibility = View.GONE
                rankingLayout.visibility = View.GONE
                favoriteLayout.visibility = View.GONE
                enterLayout.visibility = View.GONE
            }

            private fun updateCommentText(name: String, comment: String, imageUrl: String) {
                commentLayout.visibility = View.VISIBLE
                twitterLayout.visibility = View.GONE
                cheerLayout.visibility = View.GONE
                rankingLayout.visibility = View.GONE
                favoriteLayout.visibility = View.GONE
                enterLayout.visibility = View.GONE

                nameText.text = name
                commentText.text = comment
                // The avatar is only requested once an activity is set.
                activity?.let {
                    loadCircleImage(iconImage, it, imageUrl)
                }

                // Keeps the layout's vertical padding and overrides only the horizontal sides with
                // the values from initialize.
                val topPadding = itemRoot.paddingTop
                val bottomPadding = itemRoot.paddingBottom
                itemRoot.setPadding(contentLeftPadding, topPadding, contentRightPadding, bottomPadding)
            }

            private fun updateTwitterText(name: String) {
                commentLayout.visibility = View.GONE
                twitterLayout.visibility = View.VISIBLE
                cheerLayout.visibility = View.GONE
                rankingLayout.visibility = View.GONE
                favoriteLayout.visibility = View.GONE
                enterLayout.visibility = View.GONE

                twitterText.text = context.getString(R.string.lib_cheerst_share, name)

                val topPadding = itemRoot.paddingTop
                val bottomPadding = itemRoot.paddingBottom
                itemRoot.setPadding(contentLeftPadding, topPadding, contentRightPadding, bottomPadding)
            }

            private fun updateCheerText(comment: String) {
                commentLayout.visibility = View.GONE
                twitterLayout.visibility = View.GONE
                cheerLayout.visibility = View.VISIBLE
                rankingLayout.visibility = View.GONE
                favoriteLayout.visibility = View.GONE
                enterLayout.visibility = View.GONE

                cheerText.text = comment

                val topPadding = itemRoot.paddingTop
                val bottomPadding = itemRoot.paddingBottom
                // Cheer rows drop the horizontal padding so they span the full row width.
                itemRoot.setPadding(0, topPadding, 0, bottomPadding)
            }

            private fun updateRanking(ranking: List<LiveComment.Ranking>) {
                commentLayout.visibility = View.GONE
                twitterLayout.visibility = View.GONE
                cheerLayout.visibility = View.GONE
                rankingLayout.visibility = View.VISIBLE
                favoriteLayout.visibility = View.GONE
                enterLayout.visibility = View.GONE

                // All three slots are hidden first so a recycled row does not keep slots from a
                // longer ranking. Example: a list of 2 shows slots 1 and 2, and slot 3 stays
                // hidden.
                rankingLayout1.layout.visibility = View.GONE
                rankingLayout2.layout.visibility = View.GONE
                rankingLayout3.layout.visibility = View.GONE

                if (ranking.isNotEmpty()) {
                    rankingLayout1.update(ranking[0])
                }

                if (ranking.size > 1) {
                    rankingLayout2.update(ranking[1])
                }

                if (ranking.size > 2) {
                    rankingLayout3.update(ranking[2])
                }

                val topPadding = itemRoot.paddingTop
                val bottomPadding = itemRoot.paddingBottom
                itemRoot.setPadding(contentLeftPadding, topPadding, contentRightPadding, bottomPadding)
            }

            private fun updateFavorite(name: String) {
                commentLayout.visibility = View.GONE
                twitterLayout.visibility = View.GONE
                cheerLayout.visibility = View.GONE
                rankingLayout.visibility = View.GONE
                favoriteLayout.visibility = View.VISIBLE
                enterLayout.visibility = View.GONE

                favoriteText.text = context.getString(R.string.lib_cheerst_favorite, name)

                val topPadding = itemRoot.paddingTop
                val bottomPadding = itemRoot.paddingBottom
                itemRoot.setPadding(contentLeftPadding, topPadding, contentRightPadding, bottomPadding)
            }

            private fun updateEnter(name: String) {
                commentLayout.visibility = View.GONE
                twitterLayout.visibility = View.GONE
                cheerLayout.visibility = View.GONE
                rankingLayout.visibility = View.GONE
                favoriteLayout.visibility = View.GONE
                enterLayout.visibility = View.VISIBLE

                enterText.text = context.getString(R.string.lib_enter_the_room, name)

                val topPadding = itemRoot.paddingTop
                val bottomPadding = itemRoot.paddingBottom
                itemRoot.setPadding(contentLeftPadding, topPadding, contentRightPadding, bottomPadding)
            }

            /**
             * System messages reuse the enter sub-layout and show the raw message instead of a
             * formatted string.
             */
            private fun updateSystem(message: String) {
                commentLayout.visibility = View.GONE
                twitterLayout.visibility = View.GONE
                cheerLayout.visibility = View.GONE
                rankingLayout.visibility = View.GONE
                favoriteLayout.visibility = View.GONE
                enterLayout.visibility = View.VISIBLE

                enterText.text = message

                val topPadding = itemRoot.paddingTop
                val bottomPadding = itemRoot.paddingBottom
                itemRoot.setPadding(contentLeftPadding, topPadding, contentRightPadding, bottomPadding)
            }

            /**
             * Skips Glide when the activity is null or finishing. An empty url gets the static
             * not-found drawable without a Glide request. Otherwise the image is loaded as a
             * circle-cropped bitmap, with placeholder, error and fallback drawables and no
             * animation.
             */
            fun loadCircleImage(imageView: ImageView, activity: Activity?, url: String) {
                if (activity == null || activity.isFinishing) {
                    return
                }

                if (url.isNotEmpty()) {
                    val options = RequestOptions()
                            .placeholder(R.drawable.lib_card_loading_circle)
                            .error(R.drawable.lib_card_notfound_circle)
                            .fallback(R.drawable.lib_card_notfound_circle)
                            .dontAnimate()
                            .fitCenter()
                            .circleCrop()
                    Glide.with(activity)
                            .asBitmap()
                            .load(url)
                            .apply(options)
                            .into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.lib_card_notfound)
                }
            }

            /**
             * One ranking slot: the container view plus its rank, avatar, name and count views.
             */
            inner class RankingLayout(
                    val layout: View,
                    val rankingText: TextView,
                    val imageView: ImageView,
                    val nameText: TextView,
                    val countText: TextView
            ) {
                fun update(ranking: LiveComment.Ranking) {
                    layout.visibility = View.VISIBLE
                    // The rank and the cheer count are both formatted with the lib_digit_3 string
                    // resource.
                    rankingText.text = context.getString(R.string.lib_digit_3, ranking.rank)
                    loadCircleImage(imageView, activity, ranking.imageUrl)
                    nameText.text = ranking.name
                    countText.text = context.getString(R.string.lib_digit_3, ranking.cheerCount)
                }
            }

        }
    }
}
