/*
 * Shows one event's detail screen: a header describing the event above a list of its posters, each
 * with up to five supporter icons. newInstance stores the event id in the arguments, and
 * eventLabelId reads it back. onActivityCreated inflates the header and requests the event summary
 * from Backend. On success, initViews fills the header, adds it to listView and installs an
 * ArtistAdapter over the same EventSummary. Every click handler in the header, rows and icons
 * opens another screen or URL and sends a tracking event tagged with event.posterLabelId.
 */
package jp.pelvira.cheerz.event

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.artist.FanRankingActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.utils.TrackUtil

class PresentEventFragment : EventBaseFragment() {
    private val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val listView: ListView by Views.bind(this, R.id.list_view)
    /**
     * Falls back to 0 when the fragment has no arguments, so the request below still runs with id
     * 0 rather than failing here.
     */
    private val eventLabelId by lazy { arguments?.getLong(EVENT_ID) ?: 0L }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_present_event, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("PresentEventFragment", "onActivityCreated")

        val inflater = activity?.layoutInflater
        // If there is no activity, the method returns here, so no refresh listener is set and no
        // request is made.
        val headerView = if (activity != null && inflater != null) {
            inflater.inflate(R.layout.header_present_event, listView, false)
        } else {
            null
        }
        headerView ?: return

        // The swipe gesture only clears the spinner; it does not reload the event.
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = false
        }

        // The header is captured by the success callback, so the list gets its header and adapter
        // only after the request succeeds; until then listView stays empty.
        ApiTask2(this, ApiTask.Failed.Toast, {
            Backend.sharedInstance(it).eventsDetail(eventLabelId)
        }).onSuccess { event ->
            initViews(headerView, event)
        }.withLoading().execute()
    }

    private fun initViews(headerView: View, event: EventSummary) {
        val coverImage = Views.bindNow(headerView, R.id.cover_image) as ImageView
        val descriptionText = Views.bindNow(headerView, R.id.description_text) as TextView
        val detailButton: View = Views.bindNow(headerView, R.id.detail_button)
        val countDownText = Views.bindNow(headerView, R.id.count_down_text) as TextView
        val targetDescriptionText = Views.bindNow(headerView, R.id.target_description_text) as TextView
        val reportButton: View = Views.bindNow(headerView, R.id.report_button)

        loadImage(coverImage, event.imageUrl)
        descriptionText.text = event.description
        // The target description is passed as the argument of the target_prefix format string
        // rather than shown on its own.
        targetDescriptionText.text = getString(R.string.target_prefix, event.targetDescription)

        // The countdown is filled before the status check below, which may then hide
        // countDownText.
        setupCountDown(event, countDownText)

        detailButton.setOnClickListener {
            openUrl(event.detailUrl)
            TrackUtil(activity).event("イベント詳細", "イベント詳細を見る", "画面遷移", event.posterLabelId)
        }

        // The header is added before the adapter is set, because on older Android versions
        // ListView rejects addHeaderView once an adapter is attached.
        listView.addHeaderView(headerView)
        listView.adapter = ArtistAdapter(event)

        // ステータス判定
        if ((event.status == EventSummary.Status.Report) && (event.reportUrl.isNotEmpty())) {
            reportButton.visibility = View.VISIBLE

            reportButton.setOnClickListener {
                openUrl(event.reportUrl)
                TrackUtil(activity).event("イベント詳細", "イベント報告を見る", "画面遷移", event.posterLabelId)
            }

            countDownText.visibility = View.GONE
            targetDescriptionText.visibility = View.GONE
        } else {
            reportButton.visibility = View.GONE
            countDownText.visibility = View.VISIBLE
            targetDescriptionText.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(activity).screen("イベント詳細（ファンランキング）")
    }

    /**
     * Uses positions in event.posters as item ids; the header row is handled by listView and never
     * reaches this adapter.
     */
    inner class ArtistAdapter(val event: EventSummary) : BaseAdapter() {
        override fun getCount(): Int {
            return event.posters.size
        }

        override fun getItem(position: Int): Any {
            return event.posters[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A recycled convertView keeps the ViewHolder in its tag, so views are only looked up when
         * a row is first inflated; without an activity, a new row cannot be built and null is
         * returned.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            var view = convertView
            if (view == null) {
                val inflater = activity?.layoutInflater ?: return view
                view = inflater.inflate(R.layout.item_present_event, parent, false)
                if (view != null) {
                    val viewHolder = ViewHolder(view)
                    view.tag = viewHolder
                } else {
                    view = null
                }
            }

            if (view != null) {
                // The cast relies on every row inflated above having been tagged with its
                // ViewHolder.
                val holder = view.tag as ViewHolder
                val poster = event.posters[position]
                holder.update(poster, event.supporterTargetCount)
                // The listener is replaced on every bind, so a recycled row always opens the
                // ranking for the poster it currently shows.
                view.setOnClickListener {
                    FanRankingActivity.start(activity, Supporter.Event.createLabelEvent(event.name, poster.posterId, event.posterLabelId))
                    TrackUtil(activity).event("イベント詳細", "ファンランキングを見る", "画面遷移", event.posterLabelId)
                }
            }
            return view
        }

        /**
         * The five slot holders match the fixed supporter_*_0 to supporter_*_4 ids in the row
         * layout, so no more than five supporters are ever shown.
         */
        inner class ViewHolder(view: View) {
            private val coverImage: ImageView by Views.bind(view, R.id.cover_image)
            private val favoriteFrame: View by Views.bind(view, R.id.favorite_frame)
            private val favoriteIcon: View by Views.bind(view, R.id.favorite_icon)
            private val unitName: TextView by Views.bind(view, R.id.unit_name)
            private val nameText: TextView by Views.bind(view, R.id.name_text)
            private val iconViewHolders = arrayOf(
                    IconViewHolder(view, R.id.supporter_frame_0, R.id.supporter_back_0, R.id.supporter_icon_0),
                    IconViewHolder(view, R.id.supporter_frame_1, R.id.supporter_back_1, R.id.supporter_icon_1),
                    IconViewHolder(view, R.id.supporter_frame_2, R.id.supporter_back_2, R.id.supporter_icon_2),
                    IconViewHolder(view, R.id.supporter_frame_3, R.id.supporter_back_3, R.id.supporter_icon_3),
                    IconViewHolder(view, R.id.supporter_frame_4, R.id.supporter_back_4, R.id.supporter_icon_4))

            fun update(poster: EventSummary.Poster, targetCount: Int) {
                // 画像表示
                loadImage(coverImage, poster.imageUrl)

                // お気に入りアイコン表示
                if (poster.isFavorite) {
                    favoriteFrame.visibility = View.VISIBLE
                    favoriteIcon.visibility = View.VISIBLE
                } else {
                    favoriteFrame.visibility = View.GONE
                    favoriteIcon.visibility = View.GONE
                }

                // テキスト表示
                unitName.text = poster.groups.joinToString("/") { it.name }
                nameText.text = poster.name

                // サポーターアイコン表示
                iconViewHolders.forEachIndexed { index, viewHolder ->
                    if (index < poster.supporters.size) {
                        viewHolder.update(poster.supporters[index], targetCount > index)
                    } else {
                        viewHolder.update(null, targetCount > index)
                    }
                }

                // These listeners are also set again on every update, so recycled rows open the
                // current poster's artist page.
                coverImage.setOnClickListener {
                    ArtistPageActivity.start(activity, poster.posterId)
                    TrackUtil(activity).event("イベント詳細", "アーティストページ", "画面遷移", event.posterLabelId)
                }

                nameText.setOnClickListener {
                    ArtistPageActivity.start(activity, poster.posterId)
                    TrackUtil(activity).event("イベント詳細", "アーティストページ", "画面遷移", event.posterLabelId)
                }
            }

            private inner class IconViewHolder(view: View, frameId: Int, backId: Int, iconId: Int) {
                private val frame: View by Views.bind(view, frameId)
                private val backImage: View by Views.bind(view, backId)
                private val iconImage: ImageView by Views.bind(view, iconId)

                /**
                 * A missing supporter hides the whole frame. For a present supporter, the back
                 * image uses INVISIBLE rather than GONE, so the icon keeps the same position
                 * whether or not it is a target.
                 */
                fun update(supporter: EventSummary.Supporter?, target: Boolean) {
                    if (supporter == null) {
                        frame.visibility = View.GONE
                    } else {
                        frame.visibility = View.VISIBLE
                        iconImage.loadCircleImage(supporter.imageUrl)
                        if (target) {
                            backImage.visibility = View.VISIBLE
                        } else {
                            backImage.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val EVENT_ID = "EVENT_ID"

        /**
         * The id is stored under EVENT_ID, the same key eventLabelId reads, so this is the way to
         * give the fragment its event.
         */
        fun newInstance(eventId: Long): Fragment {
            return PresentEventFragment().apply {
                arguments = Bundle().apply {
                    putLong(EVENT_ID, eventId)
                }
            }
        }
    }
}
