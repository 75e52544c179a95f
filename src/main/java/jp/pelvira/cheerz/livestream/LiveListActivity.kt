/*
 * Shows a pull-to-refresh list of streaming items, and tapping a row opens the item page. Each
 * onResume turns the refresh spinner on and calls reload, which fetches the list through ApiTask2
 * and Backend. On success, ListAdapter.reset swaps the rows and asks initList to add or remove a
 * bonus-point header. Each row is bound by ViewHolder.update, which picks the image, markers and
 * counters from the item's status. When the adapter is empty, the ListView shows emptyView.
 */
package jp.pelvira.cheerz.livestream

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.utils.TrackUtil
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.pelvira.cheerz.R

class LiveListActivity: AppCompatActivity() {

    companion object {
        /**
         * Starts this screen from any context without extras.
         */
        fun start(context: Context) {
            Intent(context, LiveListActivity::class.java)
                .let { context.startActivity(it) }
        }
    }

    /**
     * These delegates are only read after setContentView in onCreate has inflated the layout that
     * holds the ids.
     */
    private val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val emptyView: View by Views.bind(this, R.id.empty_view)
    private val listView: ListView by Views.bind(this, R.id.list_view)

    /**
     * One adapter lives as long as the activity, and reset replaces its contents instead of
     * creating a new adapter.
     */
    private val adapter = ListAdapter()
    /**
     * Both getters return this, so the inner ListAdapter and ViewHolder can reach the activity by
     * these names.
     */
    val context: Context get() = this
    val activity: Activity get() = this

    // Life Cycles ----------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_list)
        LogUtil.i("LiveListActivity", "onCreate")

        backButton.setOnClickListener { onBackPressed() }

        listView.adapter = adapter
        // While the adapter count is 0, ListView shows emptyView in place of the rows.
        listView.emptyView = emptyView
        refreshLayout.setOnRefreshListener { reload() }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("ちあスト")
    }

    override fun onResume() {
        super.onResume()

        // This runs on every resume, including a return from ItemActivity, and shows the spinner
        // before the request is sent.
        refreshLayout.isRefreshing = true
        reload()
    }

    // API Calls ------------------------------------------------------

    /** ストリームリストを読み込み */
    private fun reload() {
        // On success the whole list is replaced through adapter.reset; refreshLayout is handed to
        // the task through with().
        ApiTask2(this, ApiTask.Failed.Toast, { context: Context -> Backend.sharedInstance(context).itemsStreamingList() })
            .onSuccess { adapter.reset(it) }
            .with(refreshLayout)
            .execute()
    }

    // Methods --------------------------------------------------------

    /** ヘッダーを設定 */
    private fun initList(isListNotEmpty: Boolean, bonusPoint: Int) {
        // An empty result leaves the header as it is; a bonus of 0 or less removes the remembered
        // header.
        if (!isListNotEmpty) return
        if (bonusPoint <= 0) {
            listHeader?.let { listView.removeHeaderView(it) }
            return
        }

        // Adding only when no header exists keeps at most one header on the list.
        if (listView.headerViewsCount == 0) {
            val listHeader = layoutInflater
                .inflate(R.layout.header_live_list, listView, false)
                .also { view ->
                    // 獲得可能ポイント
                    view.findViewById<TextView>(R.id.bonus_text)
                        .text = getString(R.string.get_n_point_by_cheerst, bonusPoint)
                }

            // The adapter is detached around addHeaderView and then set again, so the ListView
            // rebuilds its header wrapper with the new view; older Android versions do not accept
            // headers added after setAdapter.
            val temp = listView.adapter
            listView.adapter = null
            listView.addHeaderView(listHeader)
            listView.adapter = temp
            this.listHeader = listHeader
        }
    }
    /**
     * Remembers the last inflated header so initList can remove it later. After removal it still
     * holds that view, and a new header is inflated the next time the count is 0.
     */
    private var listHeader: View? = null


    // Types ----------------------------------------------------------

    // ListViewアダプタ.
    inner class ListAdapter : BaseAdapter() {

        /**
         * The click handlers read this same list and pass it to ItemActivity.
         */
        private val listItems = ArrayList<Item>()

        /** 差し替える */
        fun reset(newItems: List<Item>) {
            // initList runs after clear and before addAll, so the header decision uses only the
            // new items and the Backend user's bonus point.
            listItems.clear()
            initList(
                isListNotEmpty = newItems.isNotEmpty(),
                bonusPoint = Backend.sharedInstance(context).user.streaming.bonus.point)
            listItems.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun getCount() = listItems.size
        override fun getItem(position: Int) = listItems[position]
        /**
         * Ids are plain positions, so they are not stable across resets.
         */
        override fun getItemId(position: Int) = position.toLong()

        /**
         * A fresh row gets a ViewHolder stored in its tag, and a recycled row reuses its holder;
         * either way update rebinds the row to the item at position.
         */
        override fun getView(position: Int, view: View?, parent: ViewGroup?): View =
            (view ?: layoutInflater
                .inflate(R.layout.item_live_list, parent, false)
                .also { it.tag = ViewHolder(it) })
            .apply { (tag as ViewHolder).update(listItems[position]) }

        // ViewHolder Items
        inner class ViewHolder(private val view: View) {
            private val itemLayout: CardView by Views.bind(view, R.id.item_layout)
            private val coverImage0: ImageView by Views.bind(view, R.id.cover_image_0)
            private val viewerCountText: TextView by Views.bind(view, R.id.viewer_count)
            private val leftTimeText: TextView by Views.bind(view, R.id.left_time)
            private val standbyMarker: View by Views.bind(view, R.id.standby_marker)
            private val liveMarker: View by Views.bind(view, R.id.live_marker)
            private val liveCollabMarker: View by Views.bind(view, R.id.live_collab_marker)
            private val textLiveCollaboration: TextView by Views.bind(view, R.id.text_live_collaboration)
            private val nameText0: TextView by Views.bind(view, R.id.name_text_0)
            private val cheerText: TextView by Views.bind(view, R.id.cheer_text)
            private val commentText0: TextView by Views.bind(view, R.id.comment_text_0)

            /**
             * Rows are recycled, so every visibility, text, color and listener is set again here
             * rather than relying on layout defaults.
             */
            fun update(item: Item) {
                itemLayout.visibility = View.VISIBLE
                // Standby items show the blurred thumbnail and "--" cheers. Other items show the
                // full cover; a collaboration of 0 shows the solo marker, while any other value,
                // including a null streaming, shows the collab marker with the poster and guest
                // names.
                if (item.status == Item.Status.StandByStreaming) {
                    loadBlurImage(coverImage0, item.coverThumbnailUrl)
                    standbyMarker.visibility = View.VISIBLE
                    liveMarker.visibility = View.GONE
                    liveCollabMarker.visibility = View.GONE
                    cheerText.text = "--"
                } else {
                    loadImage(coverImage0, item.coverImageUrl)
                    standbyMarker.visibility = View.GONE
                    if (item.streaming?.collaboration == 0) {
                        liveMarker.visibility = View.VISIBLE
                        liveCollabMarker.visibility = View.GONE
                    } else {
                        liveMarker.visibility = View.GONE
                        liveCollabMarker.visibility = View.VISIBLE
                        textLiveCollaboration.text = getString(
                            R.string.item_live_collaboration,
                            item.poster.name,
                            item.streaming?.guestName)
                    }
                    cheerText.text = getString(R.string.digit_3, item.cheerCount)
                }
                nameText0.text = item.poster.name
                commentText0.text = item.comment
                view.setOnClickListener {
                    // The index is looked up when the row is tapped, and indexOf returns the first
                    // equal item.
                    val itemIndex = listItems.indexOf(item)
                    ItemActivity.start(activity, listItems, itemIndex, "")
                }

                if (item.poster.isParticipatedRanking) {
                    nameText0.setTextColor(ContextCompat.getColor(context, R.color.cheerz_pink))
                    nameText0.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_icon_ranking, 0, 0, 0)
                } else {
                    nameText0.setTextColor(ContextCompat.getColor(context, R.color.gray))
                    nameText0.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }

                // Both counters start hidden and are shown only for LiveStreaming items that have
                // a streaming object; the early return skips only this block.
                viewerCountText.visibility = View.GONE
                leftTimeText.visibility = View.GONE
                if (item.status == Item.Status.LiveStreaming) {
                    val streaming = item.streaming ?: return
                    viewerCountText.visibility = View.VISIBLE
                    leftTimeText.visibility = View.VISIBLE
                    viewerCountText.text = getString(R.string.digit_3, streaming.viewerCount)
                    // The remaining time is end time minus now, converted from milliseconds to
                    // seconds. For example, 5,400,000 ms left gives 5400, which is passed to h_mm
                    // as 90 and 0. Past the end, the values go negative.
                    val leftTime = (streaming.startTime + streaming.duration - System.currentTimeMillis()) / 1000 // [sec].
                    leftTimeText.text = getString(R.string.h_mm, leftTime / 60, leftTime % 60)
                }
            }

            private fun loadBlurImage(imageView: ImageView, imageUrl: String) {
                // Glide.with rejects destroyed activities, so a finishing activity skips the load
                // and the view keeps its old image.
                if (activity.isFinishing) return

                // An empty URL sets the not-found drawable directly, with no Glide request.
                if (imageUrl.isNotEmpty()) {
                    // The options match loadImage except for the added BlurTransformation.
                    val requestOptions = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading)
                        .error(R.drawable.lib_card_notfound)
                        .fallback(R.drawable.lib_card_notfound)
                        .dontAnimate()
                        .fitCenter()
                        .transform(BlurTransformation())
                    Glide.with(activity)
                        .asBitmap()
                        .load(imageUrl)
                        .apply(requestOptions)
                        .into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.lib_card_notfound)
                }
            }

            /**
             * This is the same as loadBlurImage without the blur, used for streams that are not on
             * standby.
             */
            private fun loadImage(imageView: ImageView, imageUrl: String) {
                if (activity.isFinishing) return

                if (imageUrl.isNotEmpty()) {
                    val requestOptions = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading)
                        .error(R.drawable.lib_card_notfound)
                        .fallback(R.drawable.lib_card_notfound)
                        .dontAnimate()
                        .fitCenter()
                    Glide.with(activity)
                        .asBitmap()
                        .load(imageUrl)
                        .apply(requestOptions)
                        .into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.lib_card_notfound)
                }
            }
        }
    }
}
