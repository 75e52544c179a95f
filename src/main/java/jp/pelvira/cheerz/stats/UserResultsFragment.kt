/*
 * Fetches a list of Record objects from the backend once the fragment's activity is created and
 * shows them in a ListView, one row per record. The request is built with ApiTask2, and on success
 * a ResultsAdapter is set up with a copy of the records. Each row gets a ResultsViewHolder when it
 * is inflated, kept in the row's tag. getView later casts that tag back and calls update, which
 * formats the date, switches between the ranking layout and a plain description, and picks a
 * trophy drawable from the record's type and rank.
 */
package jp.pelvira.cheerz.stats

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.Record
import jp.pelvira.cheerz.utils.TrackUtil

class UserResultsFragment : SlideFragment() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val listView: ListView by Views.bind(this, R.id.list_view)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_user_results, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("UserResultsFragment", "onActivityCreated")

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        // The adapter is only set inside onSuccess, so until the request succeeds, this code
        // leaves the list with no adapter.
        ApiTask2(
                this,
                ApiTask.Failed.Toast,
                { context: Context -> Backend.sharedInstance(context).usersRecord() }
        ).onSuccess { records ->
            listView.adapter = ResultsAdapter(records)
        }.withLoading()
                .execute()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only on first creation, so returning to this screen reports
        // another view.
        TrackUtil(this).screen("実績")
    }

    private inner class ResultsAdapter(records: List<Record>) : BaseAdapter() {
        /**
         * The adapter reads only this copy, so later changes to the list passed in don't alter the
         * rows or the count.
         */
        private val records: ArrayList<Record> = ArrayList(records)

        override fun getCount(): Int {
            return records.size
        }

        override fun getItem(position: Int): Any {
            return records[position]
        }

        /**
         * The id is just the position, so ids are not stable if the data changes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            // Reuse the recycled row, or inflate a new one with its holder attached
            val view = convertView ?: activity?.layoutInflater?.run {
                inflate(R.layout.item_result, listView, false)?.also { inflated ->
                    inflated.tag = ResultsViewHolder(inflated)
                }
            }

            // view is null only when there is no recycled row and no activity to inflate with, or
            // when inflate gives null; that null is returned as the row.
            if (view != null) {
                val viewHolder = view.tag as ResultsViewHolder

                // Binding is skipped when there is no activity, because update calls getString and
                // the click handler uses the activity.
                if (activity != null) {
                    viewHolder.update(records[position])
                }
            }

            return view
        }

    }

    /**
     * Built once per inflated row and kept in the row's tag, so recycled rows reuse it instead of
     * binding again.
     */
    inner class ResultsViewHolder(view: View) {
        val dateText: TextView by Views.bind(view, R.id.date_text)
        val rankingLayout: View by Views.bind(view, R.id.ranking_layout)
        val iconImage: ImageView by Views.bind(view, R.id.icon_image)
        val nameText: TextView by Views.bind(view, R.id.name_text)
        val captionText: TextView by Views.bind(view, R.id.caption_text)
        val descriptionText: TextView by Views.bind(view, R.id.description_text)

        fun update(record: Record) {
            val format = getString(R.string.date_format_ymd)
            dateText.text = CalendarUtil.sharedInstance().getFormatted(format, record.date)

            when (record.type) {
                // The three ranking types show the poster's name and message. The click listener
                // is set again on every bind, so a recycled row always opens the artist page of
                // the record it shows now.
                Record.Type.DailyRanking, Record.Type.WeeklyRanking, Record.Type.MonthlyRanking -> {
                    rankingLayout.visibility = View.VISIBLE
                    descriptionText.visibility = View.GONE

                    nameText.text = record.posterName
                    nameText.setOnClickListener {
                        ArtistPageActivity.start(activity, record.posterId)
                    }
                    captionText.text = record.message
                }

                else -> {
                    rankingLayout.visibility = View.GONE
                    descriptionText.visibility = View.VISIBLE

                    descriptionText.text = record.message
                }
            }

            // A value of 0 means no trophy. The image is cleared so a recycled row does not keep
            // the icon from an earlier record.
            iconOf(record).let { icon ->
                if (icon == 0) iconImage.setImageBitmap(null)
                else iconImage.setImageResource(icon)
            }
        }

        /**
         * For example, WeeklyRanking with rank 2 gives record_icon_trophy_weekly2, while
         * DailyRanking with rank 5, or any non-ranking type, gives 0.
         */
        private fun iconOf(record: Record): Int =
                when (record.type) {
                    Record.Type.DailyRanking -> dailyIconOf(record)
                    Record.Type.WeeklyRanking -> weeklyIconOf(record)
                    Record.Type.MonthlyRanking -> monthlyIconOf(record)
                    else -> 0
                }

        /**
         * Only ranks 1 to 3 have a drawable. Any other rank, including 0 or negative, maps to 0,
         * and the same holds for the weekly and monthly variants below.
         */
        private fun dailyIconOf(record: Record): Int =
                when(record.rank) {
                    1 -> R.drawable.record_icon_trophy_daily1
                    2 -> R.drawable.record_icon_trophy_daily2
                    3 -> R.drawable.record_icon_trophy_daily3
                    else -> 0
                }

        private fun weeklyIconOf(record: Record): Int =
                when(record.rank) {
                    1 -> R.drawable.record_icon_trophy_weekly1
                    2 -> R.drawable.record_icon_trophy_weekly2
                    3 -> R.drawable.record_icon_trophy_weekly3
                    else -> 0
                }

        private fun monthlyIconOf(record: Record): Int =
                when(record.rank) {
                    1 -> R.drawable.record_icon_trophy_monthly1
                    2 -> R.drawable.record_icon_trophy_monthly2
                    3 -> R.drawable.record_icon_trophy_monthly3
                    else -> 0
                }

    }

}
