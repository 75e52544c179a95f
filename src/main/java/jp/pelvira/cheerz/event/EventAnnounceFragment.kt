/*
 * Shows an event's announcement, using the event id that newInstance stores in the fragment
 * arguments. Once the activity exists, the event detail is fetched through ApiTask2 and Backend.
 * On success, initViews fills a header view with the cover, description, target text, countdown
 * and detail button. It then attaches the header to the ListView and installs ArtistAdapter, which
 * packs the event's posters into rows of a configurable number of columns.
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
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.EventSummary
import jp.pelvira.cheerz.utils.TrackUtil

/**
 * Fragment show announcement of event.
 */
class EventAnnounceFragment : EventBaseFragment() {
    private val refreshLayout by Views.bind<SwipeRefreshLayout>(this, R.id.refresh_layout)
    private val gridView by Views.bind<ListView>(this, R.id.grid_view)
    /**
     * Read lazily from the arguments written by newInstance; if there are no arguments it falls
     * back to 0, and a missing key also yields 0 from getLong.
     */
    private val eventLabelId by lazy { arguments?.getLong(EVENT_ID) ?: 0L }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_announce, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("EventAnnounceFragment", "onActivityCreated")

        // The header is inflated with gridView as parent only for its layout params and is not
        // attached yet; initViews adds it once data arrives, and nothing is loaded when activity
        // is null.
        val header = activity?.layoutInflater?.inflate(R.layout.header_event_announce, gridView, false)
        if (header != null) {
            // Pull-to-refresh does not reload anything; it only stops the spinner at once.
            refreshLayout.setOnRefreshListener {
                refreshLayout.isRefreshing = false
            }

            // Success hands the fetched EventSummary to initViews together with the header created
            // above, so the views are built only after the request succeeds.
            ApiTask2(this, ApiTask.Failed.Toast) { context ->
                Backend.sharedInstance(context).eventsDetail(eventLabelId)

            }.onSuccess {
                initViews(header, it)

            }.withLoading().execute()
        }
    }

    private fun initViews(header: View, event: EventSummary) {
        val coverImage = Views.bindNow<ImageView>(header, R.id.cover_image)
        val descriptionText = Views.bindNow<TextView>(header, R.id.description_text)
        val detailButton = Views.bindNow<View>(header, R.id.detail_button)
        val countDownText = Views.bindNow<TextView>(header, R.id.count_down_text)
        val targetDescriptionText = Views.bindNow<TextView>(header, R.id.target_description_text)

        loadImage(coverImage, event.imageUrl)
        descriptionText.text = event.description
        targetDescriptionText.text = getString(R.string.target_prefix, event.targetDescription);

        setupCountDown(event, countDownText)
        detailButton.setOnClickListener {
            openUrl(event.detailUrl)
            // Tracking is sent after the URL is opened, tagged with the event's posterLabelId.
            TrackUtil(activity).event("イベント詳細", "イベント詳細を見る", "画面遷移", event.posterLabelId);
        }

        // The header is added before the adapter is set, which is the order older ListView
        // versions require.
        gridView.addHeaderView(header)
        gridView.adapter = ArtistAdapter(event)
    }

    inner class ArtistAdapter(val event: EventSummary) : BaseAdapter() {
        /**
         * Read from resources, so the value can differ per configuration; it must not exceed five,
         * the number of frames RowViewHolder holds.
         */
        val columns = resources.getInteger(R.integer.event_announce_cols)

        /**
         * Ceiling division gives the row count: for example, 7 posters in 3 columns give (7 + 2) /
         * 3 = 3 rows, and the last row holds one poster.
         */
        override fun getCount() = (event.posters.size + columns - 1) / columns
        /**
         * A row position maps to the first poster in that row.
         */
        override fun getItem(position: Int) = event.posters[position * columns]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            // Only freshly inflated views receive a RowViewHolder tag, so the cast below holds
            // because every row view comes from this branch.
            val view = convertView
                    ?: activity?.layoutInflater?.inflate(R.layout.item_event_announce2, parent, false)?.apply {
                tag = RowViewHolder(this)
            }

            if (view != null) {
                // Unfilled columns could also be hidden inside RowViewHolder.
                val rowHolder = view.tag as RowViewHolder
                for (indexInRow in 0 until columns) {
                    // For example, at position 2 with 3 columns, indexInRow 1 maps to poster 7.
                    val indexInPosters = columns * position + indexInRow
                    if (indexInPosters < event.posters.size) {
                        rowHolder.cols[indexInRow].update(event.posters[indexInPosters])
                    } else {
                        // INVISIBLE keeps the empty cell's space in the row, unlike GONE.
                        rowHolder.cols[indexInRow].hide()
                    }
                }
            }

            return view
        }

        private inner class RowViewHolder(view: View) {
            /**
             * Frames at an index of columns or higher are set to GONE once, when the row view is
             * created, and stay that way while the view is recycled.
             */
            val cols = arrayOf<ViewHolder>(
                    ViewHolder(view.findViewById(R.id.item_frame_0)),
                    ViewHolder(view.findViewById(R.id.item_frame_1)),
                    ViewHolder(view.findViewById(R.id.item_frame_2)),
                    ViewHolder(view.findViewById(R.id.item_frame_3)),
                    ViewHolder(view.findViewById(R.id.item_frame_4)))
                    .onEachIndexed { index, viewHolder ->
                        if (index >= columns) {
                            viewHolder.layout.visibility = View.GONE
                        }
                    }

            /**
             * Each item_lineN is hidden when columns is below N + 1; with 3 columns, item_line3
             * and item_line4 are hidden.
             */
            init {
                if (columns < 5) {
                    view.findViewById<View>(R.id.item_line4).visibility = View.GONE
                }
                if (columns < 4) {
                    view.findViewById<View>(R.id.item_line3).visibility = View.GONE
                }
                if (columns < 3) {
                    view.findViewById<View>(R.id.item_line2).visibility = View.GONE
                }
                if (columns < 2) {
                    view.findViewById<View>(R.id.item_line1).visibility = View.GONE
                }
            }
        }

        inner class ViewHolder(val layout: View) {
            private val coverImage by Views.bind<ImageView>(layout, R.id.cover_image)
            private val favoriteFrame by Views.bind<View>(layout, R.id.favorite_frame)
            private val favoriteIcon by Views.bind<View>(layout, R.id.favorite_icon)
            private val unitName by Views.bind<TextView>(layout, R.id.unit_name)
            private val nameText by Views.bind<TextView>(layout, R.id.name_text)

            fun update(poster: EventSummary.Poster) {
                // A recycled row may have had this cell hidden by hide, so visibility is restored
                // on every bind.
                layout.visibility = View.VISIBLE

                loadImage(coverImage, poster.imageUrl)
                if (poster.isFavorite) {
                    favoriteFrame.visibility = View.VISIBLE
                    favoriteIcon.visibility = View.VISIBLE
                } else {
                    favoriteFrame.visibility = View.GONE
                    favoriteIcon.visibility = View.GONE
                }
                unitName.text = poster.groups.joinToString("/") { it.name }
                nameText.text = poster.name
                // The listener is replaced on every bind, so a recycled cell opens the poster it
                // currently shows.
                layout.setOnClickListener {
                    ArtistPageActivity.start(activity, poster.posterId)
                    TrackUtil(activity).event("イベント詳細", "アーティストページ", "画面遷移", event.posterLabelId);
                }
            }

            fun hide() {
                layout.visibility = View.INVISIBLE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Because this runs in onStart, the screen is tracked each time the fragment becomes
        // visible again.
        TrackUtil(activity).screen("イベント詳細（アイドルランキング）");
    }

    companion object {
        private const val EVENT_ID = "EVENT_ID"

        /**
         * The id is stored under EVENT_ID, where the lazy eventLabelId reads it back.
         */
        fun newInstance(eventId: Long): Fragment {
            val fragment = EventAnnounceFragment()
            fragment.arguments = Bundle().apply {
                putLong(EVENT_ID, eventId)
            }
            return fragment
        }
    }
}
