/*
 * Shows one poster's cheer history: a row per monthly count, each compared with the entry after
 * it, and, for posters in rankings, how often they reached each daily and monthly rank. The name
 * and group caption come straight from the Poster cache, while the rows are built only after the
 * postersRecord call succeeds. Both kinds of row inflate the same item layout, and the two
 * ViewHolder.update overloads set it up differently, hiding the cheer label and description on
 * rank rows.
 */
package jp.pelvira.cheerz.artist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.Calendar

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.models.ResultSummary

class ArtistResultFragment : SlideFragment() {
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val nameText: TextView by Views.bind(this, R.id.name_text)
    private val unitName: TextView by Views.bind(this, R.id.unit_name)
    private val countsLayout: LinearLayout by Views.bind(this, R.id.counts_layout)
    private val resultsPanel: View by Views.bind(this, R.id.results_panel)
    private val resultsLayout: LinearLayout by Views.bind(this, R.id.results_layout)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_artist_result, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("ArtistResultFragment", "onActivityCreated")

        // Without arguments the id is 0, and that value is then used for both the cache lookup and
        // the API request.
        val posterId = arguments?.getLong(POSTER_ID) ?: 0L
        val poster = Poster.Cache.sharedInstance().get(posterId)

        backButton.setOnClickListener { activity?.onBackPressed() }

        // The success block runs only when the call succeeds; on failure ApiTask.Failed.Toast
        // handles reporting and no rows are added.
        ApiTask2(this, ApiTask.Failed.Toast) { Backend.sharedInstance(it).postersRecord(posterId) }
                .onSuccess { summary ->
                    // Each entry is compared with the one that follows it; the final entry has nothing to compare with
                    var last: ResultSummary.Count? = null
                    // For counts A, B, C this adds A against B and B against C, then the trailing
                    // call adds C against null with its separator hidden; an empty list adds
                    // nothing.
                    for (count in summary.counts) {
                        last?.let { countsLayout.addView(createCountView(it, count, false)) }
                        last = count
                    }
                    last?.let { countsLayout.addView(createCountView(it, null, true)) }

                    // A cache miss leaves poster null, which counts as not participating, so the
                    // ranking panel is not made visible.
                    if (poster?.isParticipatedRanking == true) {
                        resultsPanel.visibility = View.VISIBLE
                        // Rank rows are added in this fixed order, each showing how many times the
                        // poster reached that rank.
                        resultsLayout.addView(
                                createResultView(R.string.result_daily_1, summary.getResult(ResultSummary.Rank.Daily1)))
                        resultsLayout.addView(
                                createResultView(R.string.result_daily_2, summary.getResult(ResultSummary.Rank.Daily2)))
                        resultsLayout.addView(
                                createResultView(R.string.result_daily_3, summary.getResult(ResultSummary.Rank.Daily3)))
                        resultsLayout.addView(
                                createResultView(R.string.result_monthly_3, summary.getResult(ResultSummary.Rank.Monthly3)))
                        resultsLayout.addView(
                                createResultView(R.string.result_monthly_10, summary.getResult(ResultSummary.Rank.Monthly10)))
                        resultsLayout.addView(
                                createResultView(R.string.result_monthly_50, summary.getResult(ResultSummary.Rank.Monthly50)))
                    }
                }.execute()

        // Runs right after the request is started, so these texts are set before the summary
        // arrives.
        if (poster != null) {
            nameText.text = poster.name
            unitName.text = poster.groupCaption
        }
    }

    /**
     * Returns null when the fragment has no activity to inflate with.
     */
    private fun createCountView(count: ResultSummary.Count, last: ResultSummary.Count?, hideSeparator: Boolean): View? {
        return activity?.layoutInflater?.inflate(
                R.layout.item_ranking_result, countsLayout, false)
                ?.also {
                    // With no following entry the count is compared with itself, so no increase
                    // appears; a count of 5 followed by 3 passes 3 as lastCount, and update shows
                    // an increase of 2.
                    val prev: Int
                    if (last != null) {
                        prev = last.count
                    } else {
                        prev = count.count
                    }
                    ViewHolder(it).update(count.month, count.count, prev, hideSeparator)
                }
    }

    private fun createResultView(captionId: Int, count: Int): View? {
        return activity?.layoutInflater?.inflate(
                R.layout.item_ranking_result, resultsLayout, false)
                ?.also {
                    ViewHolder(it).update(captionId, count) }
    }

    private inner class ViewHolder(view: View) {
        val caption: TextView by Views.bind(view, R.id.caption)
        val countText: TextView by Views.bind(view, R.id.count_text)
        val cheerText: View by Views.bind(view, R.id.cheer_text)
        val descriptionText: TextView by Views.bind(view, R.id.description_text)
        val separator: View by Views.bind(view, R.id.separator)

        /**
         * The cheer label is always shown, and the description only when count exceeds lastCount.
         */
        fun update(month: Calendar, count: Int, lastCount: Int, hideSeparator: Boolean) {
            caption.text = CalendarUtil.sharedInstance().getFormatted(getString(R.string.n_year_month), month)
            countText.text = getString(R.string.digit_3, count)

            cheerText.visibility = View.VISIBLE
            if (count > lastCount) {
                descriptionText.visibility = View.VISIBLE
                descriptionText.text = getString(R.string.cheer_up, count - lastCount)
            } else {
                descriptionText.visibility = View.GONE
            }

            // Only the final count row passes true, so it alone has no separator.
            separator.visibility = if (hideSeparator) View.GONE else View.VISIBLE
        }

        fun update(captionId: Int, count: Int) {
            cheerText.visibility = View.GONE
            descriptionText.visibility = View.GONE

            caption.text = getString(captionId)
            countText.text = getString(R.string.n_times, count)
            // A zero count is drawn in black and any other count in pink; without a context the
            // text color is left unchanged.
            context?.let {
                if (count == 0) {
                    countText.setTextColor(ContextCompat.getColor(it, R.color.black))
                } else {
                    countText.setTextColor(ContextCompat.getColor(it, R.color.cheerz_pink))
                }
            }
        }
    }

    companion object {
        private const val POSTER_ID = "POSTER_ID"

        /**
         * The poster id is stored in the arguments bundle, which the fragment keeps across
         * recreation.
         */
        fun newInstance(posterId: Long) =
                ArtistResultFragment().also {
                    it.arguments = Bundle().apply {
                        putLong(POSTER_ID, posterId)
                    }
                }
    }
}
