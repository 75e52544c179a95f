/*
 * Builds a user's statistics screen from one usersStats backend call. Once the activity exists it
 * starts the request, and on success it fills a cheer-count section and a results section by
 * inflating one row per item into fixed containers. Each row is bound through an inner view
 * holder: CountsViewHolder for CheerSummary and ResultsViewHolder for Record. Both holders rely on
 * fragment state such as getString, isAdded and activity. Each section caps how many rows it adds
 * and shows a "more" control that replaces this fragment with a fuller list.
 */
package jp.pelvira.cheerz.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.CheerSummary
import jp.pelvira.cheerz.models.Record
import jp.pelvira.cheerz.utils.TrackUtil

class UserSummaryFragment : SlideFragment() {
    /**
     * Binds one inflated cheer-count row. It is an inner class so that getString, isAdded and
     * activity resolve against the enclosing fragment.
     */
    private inner class CountsViewHolder(view: View) {
        val iconImage: ImageView by Views.bind(view, R.id.icon_image)
        val nameText: TextView by Views.bind(view, R.id.name_text)
        val cheerCount: TextView by Views.bind(view, R.id.cheer_count)
        val voiceCount0: TextView by Views.bind(view, R.id.voice_count_0)
        val voiceCount1: TextView by Views.bind(view, R.id.voice_count_1)
        val voiceCount2: TextView by Views.bind(view, R.id.voice_count_2)

        fun update(summary : CheerSummary) {
            nameText.text = summary.name
            cheerCount.text = getString(R.string.digit_3, summary.cheerCount)
            loadImage(iconImage,summary.thumbnailUrl)

            // Picks one of three voice layouts. With posterVoiceCount 5 and havingVoiceCount 2,
            // voiceCount1 shows 2 and voiceCount2 shows 5. With havingVoiceCount 0, only
            // voiceCount0 shows 5 through zero_per_n. With posterVoiceCount 0 or less, all three
            // are hidden whatever havingVoiceCount is.
            when {
                summary.posterVoiceCount > 0 -> {
                    when {
                        summary.havingVoiceCount > 0 -> {
                            voiceCount0.visibility = View.GONE
                            voiceCount1.visibility = View.VISIBLE
                            voiceCount2.visibility = View.VISIBLE
                            voiceCount1.text = getString(R.string.digit_3, summary.havingVoiceCount)
                            voiceCount2.text = getString(R.string.per_n, summary.posterVoiceCount)
                        }
                        else -> {
                            voiceCount0.visibility = View.VISIBLE
                            voiceCount1.visibility = View.GONE
                            voiceCount2.visibility = View.GONE
                            voiceCount0.text = getString(R.string.zero_per_n, summary.posterVoiceCount)
                        }
                    }
                }
                else -> {
                    voiceCount0.visibility = View.GONE
                    voiceCount1.visibility = View.GONE
                    voiceCount2.visibility = View.GONE
                }
            }
        }

        private fun loadImage(imageView: ImageView, url: String) {
            // If the fragment is detached or its activity is gone or finishing, the method returns
            // without touching the view, so the row keeps whatever image its layout had.
            if (!isAdded) return
            val activity = activity ?: return
            if (activity.isFinishing) return

            when {
                // An empty URL skips Glide and shows the not-found drawable directly. A non-empty
                // one shows the loading drawable until the bitmap arrives, and the not-found
                // drawable if the load fails.
                url.isNotEmpty() -> {
                    val options = RequestOptions()
                            .placeholder(R.drawable.lib_card_loading)
                            .error(R.drawable.lib_card_notfound)
                            .fallback(R.drawable.lib_card_notfound)
                            .dontAnimate()
                            .fitCenter()
                    // The qualified this is needed because plain this would be the view holder.
                    // Passing the fragment ties the request to the fragment's lifecycle.
                    Glide.with(this@UserSummaryFragment)
                            .asBitmap()
                            .load(url)
                            .apply(options)
                            .into(imageView)
                }
                else -> imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }

    }

    inner class ResultsViewHolder(view: View) {
        val dateText: TextView by Views.bind(view, R.id.date_text)
        val rankingLayout: View by Views.bind(view, R.id.ranking_layout)
        val iconImage: ImageView by Views.bind(view, R.id.icon_image)
        val nameText: TextView by Views.bind(view, R.id.name_text)
        val captionText: TextView by Views.bind(view, R.id.caption_text)
        val descriptionText: TextView by Views.bind(view, R.id.description_text)
        fun update(record: Record) {
            // The date is formatted with the pattern from the date_format_ymd string resource.
            dateText.text = CalendarUtil.sharedInstance().getFormatted(getString(R.string.date_format_ymd), record.date)
            // Ranking records fill the name and caption inside the ranking layout, and the name
            // opens the poster's artist page. Every other type hides that layout and puts the
            // message in the description text instead.
            when (record.type) {
                Record.Type.DailyRanking,
                Record.Type.WeeklyRanking,
                Record.Type.MonthlyRanking -> {

                    descriptionText.visibility = View.GONE
                    nameText.text = record.posterName
                    nameText.setOnClickListener {
                        ArtistPageActivity.start(activity, record.posterId)
                    }
                    captionText.text = record.message
                }
                else -> {
                    rankingLayout.visibility = View.GONE
                    descriptionText.text = record.message
                }
            }
            // iconOf returns 0 when there is no trophy. Zero is not a drawable id, so that case
            // clears the image rather than passing it to setImageResource.
            val image = iconOf(record)
            when (image) {
                0 -> iconImage.setImageBitmap(null)
                else -> iconImage.setImageResource(image)
            }
        }

        /**
         * Routes by record type. Any type other than the three rankings gets 0, which means no
         * icon.
         */
        private fun iconOf(record: Record): Int {
            return when (record.type) {
                Record.Type.DailyRanking -> dailyIconOf(record)
                Record.Type.WeeklyRanking -> weeklyIconOf(record)
                Record.Type.MonthlyRanking -> monthlyIconOf(record)
                else -> 0
            }
        }

        /**
         * Only ranks 1 to 3 have trophy drawables. Any other rank, including 0 or negative values,
         * yields 0. The weekly and monthly variants below follow the same rule.
         */
        private fun dailyIconOf(record: Record): Int {
            return when (record.rank) {
                1 -> R.drawable.record_icon_trophy_daily1
                2 -> R.drawable.record_icon_trophy_daily2
                3 -> R.drawable.record_icon_trophy_daily3
                else -> 0
            }
        }

        private fun weeklyIconOf(record: Record): Int {
            return when (record.rank) {
                1 -> R.drawable.record_icon_trophy_weekly1
                2 -> R.drawable.record_icon_trophy_weekly2
                3 -> R.drawable.record_icon_trophy_weekly3
                else -> 0
            }
        }

        private fun monthlyIconOf(record: Record): Int {
            return when (record.rank) {
                1 -> R.drawable.record_icon_trophy_monthly1
                2 -> R.drawable.record_icon_trophy_monthly2
                3 -> R.drawable.record_icon_trophy_monthly3
                else -> 0
            }
        }
    }


    /**
     * These views come from fragment_user_summary, so they are only usable after onCreateView has
     * returned that layout.
     */
    private val backButton : View by Views.bind(this, R.id.back_button)
    private val countsLayout : ViewGroup by Views.bind(this, R.id.counts_layout)
    private val moreCounts : View by Views.bind(this, R.id.more_counts)
    private val resultsLayout : ViewGroup by Views.bind(this, R.id.results_layout)
    private val moreResults : View by Views.bind(this, R.id.more_results)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_user_summary, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("UserSummaryFragment", "onActivityCreated")
        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        // Failures are reported as a toast. On success, both sections are filled from the same
        // response, counts first and results second.
        ApiTask2(this, ApiTask.Failed.Toast,{ Backend.sharedInstance(it).usersStats() })
                .onSuccess {
                    initCounts(it.summaries)
                    initResults(it.records)
                }
                .withLoading()
                .execute()

        // Both "more" controls replace this fragment through the fragment manager rather than
        // starting a new activity.
        moreResults.setOnClickListener {
            UserResultsFragment().replaceToMe(fragmentManager)
        }

        moreCounts.setOnClickListener {
            CheerCountsFragment().replaceToMe(fragmentManager)
        }
    }

    override fun onStart() {
        super.onStart()
        // The screen name is sent to tracking every time the fragment starts, not just once.
        TrackUtil(this).screen("累計CHEER数・実績")
    }

    // Shows at most the first 3 summaries, each followed by a separator line
    private fun initCounts(summaries: List<CheerSummary>) {
        // The more button appears from three summaries upward, so exactly three summaries still
        // show it. With 5 summaries, three rows and three separators are added and the button is
        // visible.
        moreCounts.visibility = if (summaries.size >= 3) View.VISIBLE else View.GONE
        var count = 3
        for (summary in summaries) {
            // If activity is null, nothing is inflated for that summary, but the counter below
            // still drops. This means the loop still stops after three summaries.
            activity?.layoutInflater?.inflate(R.layout.item_cheer_count, countsLayout, false)?.let { line ->
                CountsViewHolder(line).update(summary)
                line.setOnClickListener {
                    ArtistPageActivity.start(activity, summary.posterId)
                }
                countsLayout.addView(line)
            }
            // A gray separator is added after every shown row, including the last one.
            activity?.layoutInflater?.inflate(R.layout.line_gray, countsLayout, false)?.let {
                countsLayout.addView(it)
            }
            --count
            if (count == 0) break
        }
    }

    // Shows at most the first 5 records; the last shown one has its under line hidden
    private fun initResults(records: List<Record>) {
        // With 7 records, five rows are added and the more button shows. With 4 records, four rows
        // are added and the button stays hidden.
        moreResults.visibility = if (records.size >= 5) View.VISIBLE else View.GONE
        var count = 5
        for (record in records) {
            // This holds the inflated row outside the let block so that its under_line can still
            // be reached once the limit is hit.
            var view : View? = null
            activity?.layoutInflater?.inflate(R.layout.item_result, resultsLayout, false)?.let {
                view = it
                ResultsViewHolder(it).update(record)
                resultsLayout.addView(it)
            }
            --count
            // The counter only reaches zero on the fifth record. With fewer records the loop
            // simply ends and every row keeps its under_line.
            if (count == 0) {
                view?.findViewById<View>(R.id.under_line)?.visibility = View.GONE
                break
            }
        }
    }


}
