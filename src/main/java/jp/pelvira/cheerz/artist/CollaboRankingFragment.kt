/*
 * Shows the participants of one content category as a ranked list. The category id and caption
 * arrive as fragment arguments and are read lazily. Once the activity exists, the header is set
 * and an asynchronous backend request fetches the posters, which feed an inner BaseAdapter. Its
 * ViewHolder fills each row with an icon, a name, a cheer count and up to three supporter
 * thumbnails. Before a row opens an artist page or a fan ranking, the list's scroll position is
 * saved under LIST_INDEX, and it is restored when a later load returns rows.
 */
package jp.pelvira.cheerz.artist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.util.ArrayList

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.utils.ListPositionHolder
import jp.pelvira.cheerz.utils.TrackUtil

class CollaboRankingFragment : SlideFragment() {
    companion object {
        private const val CATEGORY_ID = "CATEGORY_ID"
        private const val CAPTION = "CAPTION"
        private const val LIST_INDEX = "CollaboRankingFragment_LIST_INDEX"

        /**
         * Only packs the id and caption into the arguments; categoryId and categoryName read them
         * on first access and cache the result.
         */
        fun newInstance(categoryId: Long, caption: String): CollaboRankingFragment {
            return CollaboRankingFragment().apply {
                arguments = Bundle().apply {
                    putLong(CATEGORY_ID, categoryId)
                    putString(CAPTION, caption)
                }
            }
        }
    }

    private val headerCaption: TextView by Views.bind(this, R.id.header_caption)
    private val backButton: View by Views.bind(this, R.id.back_button)
    internal val listView: ListView by Views.bind(this, R.id.list_view)
    private val emptyView: View by Views.bind(this, R.id.empty_view)

    /**
     * Falls back to 0 when the fragment has no arguments.
     */
    internal val categoryId: Long by lazy {
        arguments?.getLong(CATEGORY_ID) ?: 0
    }
    internal val categoryName: String by lazy {
        // Scans the backend's feed categories for the matching id, but only uses its name when the
        // caption is missing or empty. For example, caption "" and a matching category named X
        // gives X.
        val category = Backend.sharedInstance(activity).feedCategories
            .firstOrNull { it.id == categoryId }
        // A non-empty caption wins over the backend category name, and an empty string is used
        // when neither exists.
        arguments?.getString(CAPTION)?.ifEmpty { null } ?: category?.name ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_collabo_ranking, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("CollaboRankingFragment", "onActivityCreated")

        // This is the first read of categoryName, made after the activity is attached, which the
        // lazy lookup needs for Backend.sharedInstance(activity).
        headerCaption.text = getString(R.string.entries_caption, categoryName)
        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        // Failures are reported in the Toast mode, and onSuccess only runs with the fetched
        // posters.
        ApiTask2(this, ApiTask.Failed.Toast, {
            Backend.sharedInstance(it).postersContentCategoryParticipant(categoryId)
        }).onSuccess { posters: List<Poster> ->
            val adapter = RankingAdapter(posters)
            listView.adapter = adapter
            listView.emptyView = emptyView
            // The empty view is shown explicitly, and the saved position is restored only when
            // there are rows to scroll to.
            if (adapter.count == 0) {
                emptyView.visibility = View.VISIBLE
            } else {
                activity?.let {
                    ListPositionHolder(it, LIST_INDEX).restore(listView)
                }
            }
        }.execute()
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("期間限定コンテンツ参加者一覧")
    }

    inner class RankingAdapter(posters: List<Poster>?) : BaseAdapter() {
        /**
         * A null list becomes an empty one, so getCount returns 0 instead of failing.
         */
        private val posters: List<Poster> = posters ?: ArrayList()

        override fun getCount(): Int = posters.size

        override fun getItem(position: Int): Any? = posters[position]

        /**
         * Row ids are list positions, not poster ids.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        @Synchronized
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var newView: View? = convertView
            if (newView == null) {
                // A recycled row keeps its ViewHolder in the tag. A new row is inflated only while
                // an activity exists, and otherwise getView returns null.
                newView = activity?.layoutInflater?.inflate(R.layout.item_collabo_artist, parent, false)
                newView?.let { it.tag = ViewHolder(it) }
            }
            return if (newView != null) {
                (newView.tag as ViewHolder).update(posters[position])
                newView
            } else {
                null
            }
        }

        internal inner class ViewHolder(view: View) {
            val iconImage: ImageView by Views.bind(view, R.id.icon_image)
            val nameText: TextView by Views.bind(view, R.id.name_text)
            val cheersCount: TextView by Views.bind(view, R.id.cheers_count)
            val supporter1: ImageView by Views.bind(view, R.id.supporter_1)
            val supporter2: ImageView by Views.bind(view, R.id.supporter_2)
            val supporter3: ImageView by Views.bind(view, R.id.supporter_3)
            val artistButton: View by Views.bind(view, R.id.artist_button)
            val supporterButton: View by Views.bind(view, R.id.supporter_button)

            val supporterViews: Array<ImageView> by lazy {
                arrayOf(supporter1, supporter2, supporter3)
            }

            @Synchronized
            fun update(poster: Poster) {
                // The fragment's getString and resources are used, so this runs only while rows
                // are bound to an attached fragment.
                loadImage(iconImage, this@CollaboRankingFragment, poster.imageUrl)
                nameText.text = poster.name
                cheersCount.text = getString(R.string.digit_3, poster.counts.cheer)

                val supporters = poster.supporters
                // Slots beyond the supporter count are emptied. With 5 supporters, count is 3 and
                // all slots load. With 1 supporter, slot 0 loads and slots 1 and 2 are cleared.
                val count = Math.min(3, supporters.size)
                for (i in 0 until count) {
                    // The old bitmap is dropped first, so a recycled row shows nothing rather than
                    // the previous poster's supporter if loadImage skips the request because the
                    // fragment is detached.
                    supporterViews[i].setImageBitmap(null)
                    loadImage(supporterViews[i], this@CollaboRankingFragment, supporters[i].thumbnailUrl)
                }
                for (i in count until supporterViews.size) {
                    if (isAdded) {
                        // Cancels any pending request for the slot so a late result cannot fill an
                        // unused image. Glide.with(fragment) needs an attached fragment, hence the
                        // isAdded check.
                        Glide.with(this@CollaboRankingFragment).clear(supporterViews[i])
                    }
                    supporterViews[i].setImageBitmap(null)
                }
                // Listeners are reassigned on every update so a recycled row captures its current
                // poster.
                artistButton.setOnClickListener {
                    val activity = activity ?: return@setOnClickListener
                    // The position is saved before leaving so that the restore in
                    // onActivityCreated returns to this row.
                    ListPositionHolder(activity, LIST_INDEX).save(listView)
                    ArtistPageActivity.start(activity, poster.posterId)
                }
                supporterButton.setOnClickListener {
                    // Tracking トラッキング
                    TrackUtil(this@CollaboRankingFragment)
                        .event("コンテンツ参加者一覧", "コンテンツのファンランキング", "画面遷移", categoryId)
                    // The save is skipped without an activity, but navigation to the fan ranking
                    // still happens.
                    val activity = activity
                    if (activity != null) {
                        ListPositionHolder(activity, LIST_INDEX).save(listView)
                    }
                    val title = getString(R.string.collabo_fanranking, categoryName)
                    val event = Supporter.Event.createContentCategoryEvent(title, poster.posterId, categoryId)
                    FanRankingFragment.newInstance(event).replaceToMe(fragmentManager)
                }
            }

            private fun loadImage(imageView: ImageView, fragment: Fragment, url: String) {
                // Nothing is loaded once the fragment is detached or its activity is finishing,
                // and the view keeps whatever it showed.
                if (fragment.isAdded && fragment.activity != null && !fragment.activity!!.isFinishing) {
                    // An empty URL shows the not-found drawable directly, without starting a
                    // request.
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
}
