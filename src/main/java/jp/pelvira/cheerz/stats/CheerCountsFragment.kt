/*
 * Displays the signed-in user's cheer totals per poster as a list, with a footer giving the grand
 * total. onActivityCreated wires the back button and runs one backend request through ApiTask2,
 * which shows a loading indicator and toasts on failure. On success the footer is attached, a
 * CountsAdapter is built from the summaries and the counts are summed into the footer text. The
 * adapter reuses rows through a ViewHolder kept in each view's tag, and the holder fills name,
 * icon and voice counts and opens the artist page on tap.
 */
package jp.pelvira.cheerz.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.CheerSummary
import jp.pelvira.cheerz.utils.TrackUtil

class CheerCountsFragment : SlideFragment() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val countsList: ListView by Views.bind(this, R.id.counts_list)

    /**
     * Inflated against the list for its layout params but not attached; first access needs a
     * non-null activity.
     */
    private val footer: View by lazy {
        activity!!.layoutInflater.inflate(R.layout.footer_cheer_counts, countsList, false)
    }
    private val totalCount: TextView by lazy { footer.findViewById<TextView>(R.id.total_count) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cheer_counts, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("CheerCountsFragment", "onActivityCreated")

        backButton.setOnClickListener { activity?.onBackPressed() }

        ApiTask2(this, ApiTask.Failed.Toast, { Backend.sharedInstance(it).usersCheerSummary() })
            .onSuccess { summaries ->
                countsList.addFooterView(footer, "FOOTER", true)
                countsList.adapter = CountsAdapter(summaries)

                // Summaries with cheer counts 3 and 5 give a total of 8, shown through the n_cheer
                // format.
                val total = summaries.sumBy { it.cheerCount }
                totalCount.text = getString(R.string.n_cheer, total)
            }
            .withLoading()
            .execute()
    }

    override fun onStart() {
        super.onStart()

        TrackUtil(this).screen("あなたの累計CHEER数")
    }

    inner class CountsAdapter(cheerSummaries: List<CheerSummary>) : BaseAdapter() {

        /**
         * Copied so the adapter holds its own list regardless of what the caller later does with
         * the original.
         */
        private val summaries = ArrayList(cheerSummaries)

        override fun getCount(): Int {
            return summaries.size
        }

        override fun getItem(position: Int): Any {
            return summaries[position]
        }

        /**
         * Ids are just positions, so they are stable only while the list is unchanged.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var view = convertView

            // A view is inflated only when none is recycled, and its ViewHolder goes into the tag
            // so later binds skip view lookups; with no activity the row is null.
            if (view == null) {
                view = activity?.layoutInflater?.inflate(R.layout.item_cheer_count, parent, false)
                view?.let { it.tag = ViewHolder(it) }
            }
            return view?.let {
                val holder = it.tag as ViewHolder
                val summary = summaries[position]

                holder.update(summary)

                // The listener is set on every bind so a recycled row opens the poster for its
                // current position, not an earlier one.
                it.setOnClickListener {
                    ArtistPageActivity.start(activity, summary.posterId)
                }

                it
            }
        }

    }

    private inner class ViewHolder(view: View) {

        val iconImage: ImageView by Views.bind(view, R.id.icon_image)
        val nameText: TextView by Views.bind(view, R.id.name_text)
        val cheerCount: TextView by Views.bind(view, R.id.cheer_count)
        val voiceCount0: TextView by Views.bind(view, R.id.voice_count_0)
        val voiceCount1: TextView by Views.bind(view, R.id.voice_count_1)
        val voiceCount2: TextView by Views.bind(view, R.id.voice_count_2)

        fun update(summary: CheerSummary) {
            nameText.text = summary.name
            cheerCount.text = getString(R.string.digit_3, summary.cheerCount)
            loadImage(iconImage, summary.thumbnailUrl)

            // With a poster voice count of 0 all three voice views hide. With poster 5 and having
            // 2, the second and third views show 2 and the per_n text for 5. With having 0, only
            // the single zero_per_n text is shown.
            if (summary.posterVoiceCount > 0) {
                if (summary.havingVoiceCount > 0) {
                    voiceCount0.visibility = View.GONE
                    voiceCount1.visibility = View.VISIBLE
                    voiceCount2.visibility = View.VISIBLE
                    voiceCount1.text = getString(R.string.digit_3, summary.havingVoiceCount)
                    voiceCount2.text = getString(R.string.per_n, summary.posterVoiceCount)
                } else {
                    voiceCount0.visibility = View.VISIBLE
                    voiceCount1.visibility = View.GONE
                    voiceCount2.visibility = View.GONE
                    voiceCount0.text = getString(R.string.zero_per_n, summary.posterVoiceCount)
                }
            } else {
                voiceCount0.visibility = View.GONE
                voiceCount1.visibility = View.GONE
                voiceCount2.visibility = View.GONE
            }
        }

        /**
         * Returns early, leaving the previous image in place, unless the fragment is added and its
         * activity is alive, so Glide is bound only to a usable host.
         */
        private fun loadImage(imageView: ImageView, url: String) {
            if (!this@CheerCountsFragment.isAdded
                || this@CheerCountsFragment.activity == null
                || this@CheerCountsFragment.activity!!.isFinishing
            ) {
                return
            }

            // An empty URL shows the not-found image directly, while fallback covers a null model
            // and error covers a failed load.
            if (url.isNotEmpty()) {
                val requestOptions = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .fitCenter()

                Glide.with(this@CheerCountsFragment)
                    .asBitmap()
                    .load(url)
                    .apply(requestOptions)
                    .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }

    }

    companion object {
        /**
         * Same text as the data object attached with the footer view.
         */
        const val FOOTER = "FOOTER"
    }

}
