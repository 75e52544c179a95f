/*
 * Shows the supporter ranking for one event of a poster. The event travels in the fragment
 * arguments. Once the activity exists, the poster comes from the shared Poster cache or from a
 * detail request, and only then is the ranking fetched and handed to SupporterAdapter. Each row
 * inflates one layout with four rank-specific blocks; its ViewHolder shows the block matching the
 * supporter's rank and hides the other three.
 */
package jp.pelvira.cheerz.artist

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.models.Supporter
import org.parceler.Parcels

/**
 * Shows a ranked list of supporters; newInstance is the way to create it, since onActivityCreated
 * expects the wrapped event in its arguments.
 */
class FanRankingFragment : SlideFragment() {
    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val listView by Views.bind<ListView>(this, R.id.list_view)
    private val emptyView by Views.bind<View>(this, R.id.empty_view)
    private val rankingCaption by Views.bind<TextView>(this, R.id.ranking_caption)

    companion object {
        // Key for the Parcels-wrapped Supporter.Event in the arguments Bundle; the same key is
        // read back in onActivityCreated.
        private const val EVENT = "EVENT"

        // Puts the event in arguments rather than a field, so the Bundle is kept with the
        // fragment's saved state.
        fun newInstance(event: Supporter.Event): FanRankingFragment {
            val fragment = FanRankingFragment()
            fragment.arguments = Bundle().also {
                it.putParcelable(EVENT, Parcels.wrap(event))
            }
            return fragment
        }
    }

    /**
     * Builds one row per supporter in the order the list was given. The poster is passed to every
     * row, but only the first-place block shows the poster image and name.
     */
    private inner class SupporterAdapter(private val poster: Poster, private val supporters: List<Supporter>) : BaseAdapter() {
        override fun getCount(): Int = supporters.size
        override fun getItem(position: Int): Any = supporters[position]
        /**
         * Row ids are positions, so they are not stable if the list changes.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        // A recycled view is reused; a new one gets its ViewHolder as tag
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? = (convertView ?: activity?.layoutInflater?.inflate(R.layout.item_supporter, parent, false)?.also {
            it.tag = ViewHolder(it)
        })?.also {
            // The tag is always a ViewHolder, because every newly inflated row gets one before
            // this cast.
            val holder = it.tag as ViewHolder
            holder.update(supporters[position], poster)
        }

        /**
         * Holds the four blocks of one row. Blocks 1–3 are for ranks 1–3, and block 4 covers every
         * other rank, including 0.
         */
        private inner class ViewHolder(view: View) {
            /**
             * Row background; it is shared by all four blocks and recoloured on every update.
             */
            val itemLayout = Views.bindNow<View>(view, R.id.item_layout)

            /**
             * Only the first-place block gets the poster's image and name views.
             */
            private val layout1 = ViewHolder2(Views.bindNow(view, R.id.layout_1),
                    coverImage = Views.bindNow(view, R.id.cover_image_1),
                    ringImage = Views.bindNow(view, R.id.ring_image_1),
                    nameText = Views.bindNow(view, R.id.name_text_1),
                    supporterNo = Views.bindNow(view, R.id.supporter_no_1),
                    cheersCount = Views.bindNow(view, R.id.cheers_count_1),
                    trophyCount = Views.bindNow(view, R.id.trophy_count_1),
                    levelText = Views.bindNow(view, R.id.level_text_1),
                    artistImage = Views.bindNow(view, R.id.cover_image),
                    artistName = Views.bindNow(view, R.id.name_text)
            )
            private val layout2 = ViewHolder2(Views.bindNow(view, R.id.layout_2),
                    coverImage = Views.bindNow(view, R.id.cover_image_2),
                    ringImage = Views.bindNow(view, R.id.ring_image_2),
                    nameText = Views.bindNow(view, R.id.name_text_2),
                    supporterNo = Views.bindNow(view, R.id.supporter_no_2),
                    cheersCount = Views.bindNow(view, R.id.cheers_count_2),
                    trophyCount = Views.bindNow(view, R.id.trophy_count_2),
                    levelText = Views.bindNow(view, R.id.level_text_2)
            )
            private val layout3 = ViewHolder2(Views.bindNow(view, R.id.layout_3),
                    coverImage = Views.bindNow(view, R.id.cover_image_3),
                    ringImage = Views.bindNow(view, R.id.ring_image_3),
                    nameText = Views.bindNow(view, R.id.name_text_3),
                    supporterNo = Views.bindNow(view, R.id.supporter_no_3),
                    cheersCount = Views.bindNow(view, R.id.cheers_count_3),
                    trophyCount = Views.bindNow(view, R.id.trophy_count_3),
                    levelText = Views.bindNow(view, R.id.level_text_3)
            )
            /**
             * Only block 4 has a ranking text, because ranks 1–3 have dedicated blocks.
             */
            private val layout4 = ViewHolder2(Views.bindNow(view, R.id.layout_4),
                    rankingText = Views.bindNow(view, R.id.ranking_text_4),
                    coverImage = Views.bindNow(view, R.id.cover_image_4),
                    ringImage = Views.bindNow(view, R.id.ring_image_4),
                    nameText = Views.bindNow(view, R.id.name_text_4),
                    supporterNo = Views.bindNow(view, R.id.supporter_no_4),
                    cheersCount = Views.bindNow(view, R.id.cheers_count_4),
                    trophyCount = Views.bindNow(view, R.id.trophy_count_4),
                    levelText = Views.bindNow(view, R.id.level_text_4)
            )
            private val layouts = arrayOf(layout1, layout2, layout3, layout4)

            /**
             * Picks the block by rank. For example, rank 2 uses layout2, while rank 0 or 57 uses
             * layout4.
             */
            fun update(supporter: Supporter, poster: Poster) {
                val layout: ViewHolder2
                when (supporter.rank) {
                    1 -> layout = layout1
                    2 -> layout = layout2
                    3 -> layout = layout3
                    else -> layout = layout4
                }
                layout.update(supporter, poster)
                // Hiding the other blocks is required because a recycled row may still show the
                // block from its previous supporter.
                layouts.filter { it != layout }.forEach { it.hide() }
            }

            /**
             * Binds one block. The optional views are null in the blocks that lack them, and
             * update skips them through safe calls.
             */
            private inner class ViewHolder2(
                    private val layout: View,
                    private val rankingText: TextView? = null,
                    private val coverImage: ImageView,
                    private val ringImage: ImageView,
                    private val nameText: TextView,
                    private val supporterNo: TextView,
                    private val cheersCount: TextView,
                    private val trophyCount: TextView,
                    private val levelText: TextView,
                    private val artistImage: ImageView? = null,
                    private val artistName: TextView? = null
            ) {
                /**
                 * Compares the supporter's uid with the logged-in profile uid from Backend.
                 */
                fun isMyId(uid: String): Boolean = uid == Backend.sharedInstance(context).user.profile.uid

                /**
                 * Makes this block visible and fills it. The colour and supporter-number steps run
                 * only while the fragment has an activity.
                 */
                fun update(supporter: Supporter, poster: Poster) {
                    layout.visibility = View.VISIBLE
                    val ranking = supporter.rank
                    activity?.let { activity ->
                        rankingText?.let {
                            // Rank 0 shows the out_of_range text; any other rank is formatted with
                            // digit_3.
                            it.text = if (ranking == 0) getString(R.string.out_of_range) else getString(R.string.digit_3, ranking)
                            // The text size shrinks as the text gets longer: one character is
                            // 11pt, two are 7pt, and anything longer is 5pt.
                            val textSize = when (it.text.length) {
                                1 -> 11f
                                2 -> 7f
                                else -> 5f
                            }
                            it.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize)
                            // Colours the current user's own rank: gray when out of range,
                            // ranking_5 when ranked. Every other row uses ranking_5_2.
                            if (isMyId(supporter.uid)) {
                                if (ranking == 0) {
                                    it.setTextColor(ContextCompat.getColor(activity, R.color.gray))
                                } else {
                                    it.setTextColor(ContextCompat.getColor(activity, R.color.ranking_5))
                                }
                            } else {
                                it.setTextColor(ContextCompat.getColor(activity, R.color.ranking_5_2))
                            }
                        }
                        // The current user's row is inverted to a white background with black name
                        // only when ranked below first. Rank 0 or 1 keeps black on white text.
                        // Both branches set the colours, so a recycled row never keeps a previous
                        // user's highlight.
                        if (isMyId(supporter.uid) && ranking > 1) {
                            itemLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                            nameText.setTextColor(ContextCompat.getColor(activity, R.color.black))
                        } else {
                            itemLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.black))
                            nameText.setTextColor(ContextCompat.getColor(activity, R.color.white))
                        }
                        // A positive supporterNo shows the ring and the number; zero or less hides
                        // both.
                        if (supporter.supporterNo > 0) {
                            ringImage.visibility = View.VISIBLE
                            supporterNo.visibility = View.VISIBLE
                            supporterNo.text = activity.getString(R.string.digit_3, supporter.supporterNo)
                        } else {
                            ringImage.visibility = View.GONE
                            supporterNo.visibility = View.GONE
                        }
                    }
                    loadCircleImage(coverImage, this@FanRankingFragment, supporter.thumbnailUrl)
                    nameText.text = supporter.name
                    // Both counters show supporter.count, and the icon type below decides which
                    // one is visible.
                    cheersCount.text = getString(R.string.digit_3, supporter.count)
                    trophyCount.text = getString(R.string.digit_3, supporter.count)
                    levelText.text = getString(R.string.level_n, supporter.level)
                    // For any other icon type, both counters keep the visibility they already had.
                    when (supporter.icon) {
                        Supporter.IconType.Heart -> showCheersCount()
                        Supporter.IconType.Trophy -> showTrophyCount()
                        else -> {}
                    }
                    // Filled only in the first-place block, where these views exist.
                    artistImage?.let {loadImage(it, this@FanRankingFragment, poster.imageUrl) }
                    artistName?.let { it.text = poster.name }
                }

                /**
                 * Uses GONE so a hidden block takes no space in the row.
                 */
                fun hide() {
                    layout.visibility = View.GONE
                }

                fun showCheersCount() {
                    cheersCount.visibility = View.VISIBLE
                    trophyCount.visibility = View.GONE
                }

                fun showTrophyCount() {
                    cheersCount.visibility = View.GONE
                    trophyCount.visibility = View.VISIBLE
                }

                /**
                 * Loads the URL into the view as a circle-cropped bitmap. It returns without
                 * touching the view when the fragment is detached or its activity is finishing, so
                 * that view keeps its old image.
                 */
                private fun loadCircleImage(imageView: ImageView, fragment: Fragment, url: String) {
                    if (!fragment.isAdded) {
                        return
                    }
                    val activity = fragment.activity
                    if (activity == null || activity.isFinishing) {
                        return
                    }
                    // An empty URL skips Glide and shows the not-found circle straight away.
                    if (url.isNotEmpty()) {
                        val options = RequestOptions()
                                .placeholder(R.drawable.lib_card_loading_circle)
                                .error(R.drawable.lib_card_notfound_circle)
                                .fallback(R.drawable.lib_card_notfound_circle)
                                .dontAnimate()
                                .fitCenter()
                                .circleCrop()
                        // Glide.with(fragment) ties the request to the fragment's lifecycle.
                        Glide.with(fragment)
                                .asBitmap()
                                .load(url)
                                .apply(options)
                                .into(imageView)
                    } else {
                        imageView.setImageResource(R.drawable.lib_card_notfound_circle)
                    }
                }

                /**
                 * Same as loadCircleImage but without the circle crop, using the rectangular
                 * placeholder and not-found images.
                 */
                private fun loadImage(imageView: ImageView, fragment: Fragment, url: String) {
                    if (!fragment.isAdded) {
                        return
                    }
                    val activity = fragment.activity
                    if (activity == null || activity.isFinishing) {
                        return
                    }
                    if (url.isNotEmpty()) {
                        val options = RequestOptions()
                            .placeholder(R.drawable.lib_card_loading)
                            .error(R.drawable.lib_card_notfound)
                            .fallback(R.drawable.lib_card_notfound)
                            .dontAnimate()
                            .fitCenter()
                        Glide.with(fragment)
                            .asBitmap()
                            .load(url)
                            .apply(options)
                            .into(imageView)
                    } else {
                        imageView.setImageResource(R.drawable.lib_card_notfound)
                    }
                }
            }
        }
    }

    /**
     * Only inflates the layout; all data work waits for onActivityCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fan_ranking, container, false)
    }

    /**
     * Reads the event, resolves its poster, then calls initViews. With a cached poster this
     * happens synchronously; otherwise it happens when the detail request succeeds.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("FanRankingFragment", "onActivityCreated")

        // Assumes the arguments were set by newInstance with a non-null event.
        val event = Parcels.unwrap<Supporter.Event>(arguments?.getParcelable(EVENT))
        val posterId = event.posterId
        // A cache hit avoids the detail request entirely.
        val cachedPoster = Poster.Cache.sharedInstance()[posterId]
        if (cachedPoster != null) {
            initViews(cachedPoster, event)
        } else {
            // On failure a toast is shown and initViews is never called, so the list stays without
            // an adapter.
            ApiTask2(this, ApiTask.Failed.Toast) { context -> Backend.sharedInstance(context).postersDetail(posterId) }
                    .onSuccess {
                        initViews(it, event)
                    }.execute()
        }
        // Registered whatever happens to the poster request, so back navigation always works.
        backButton.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Needs a resolved poster, because the ranking request uses its posterId.
     */
    private fun initViews(poster: Poster, event: Supporter.Event) {
        // The list shows emptyView whenever it has no rows. This covers an empty ranking result,
        // since the adapter then reports a count of zero.
        listView.emptyView = emptyView

        // The caption is the event's name and is set before the ranking arrives.
        rankingCaption.text = event.name

        // Unlike the poster request, this one shows a loading indicator while it runs.
        ApiTask2(this, ApiTask.Failed.Toast) { context -> Backend.sharedInstance(context).postersSupporterRanking(poster.posterId, event) }
                .onSuccess {
                    // Each successful fetch replaces the adapter with a new one built from the
                    // returned list.
                    listView.adapter = SupporterAdapter(poster, it)
                }
                .withLoading()
                .execute()
    }
}
