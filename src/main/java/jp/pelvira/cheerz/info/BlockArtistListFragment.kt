/*
 * Shows the posters the current user has blocked, loaded from the backend, and lets the user
 * unblock one by tapping its row. resetAdapter fetches the list and hands it to
 * BlockPosterAdapter.reset. It runs on every onResume, on swipe-to-refresh, and after each
 * successful unblock, so the list always reflects the latest server state. Views are bound lazily,
 * so the listeners are wired only in onActivityCreated, after onCreateView has inflated the
 * layout.
 */
package jp.pelvira.cheerz.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.BlockPoster
import jp.pelvira.cheerz.utils.TrackUtil
import jp.pelvira.cheerz.R

/**
 * ブロックアーティスト一覧
 */
class BlockArtistListFragment : SlideFragment() {

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val listView: ListView by Views.bind(this, R.id.list_view)
    private val emptyView: View by Views.bind(this, R.id.empty_view)
    /**
     * Built lazily on first access in onActivityCreated. As an inner class it reaches the
     * fragment's activity for inflation and image loading.
     */
    private val adapter: BlockPosterAdapter by lazy { BlockPosterAdapter() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_block_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("BlockPosterAdapter", "onActivityCreated")

        backButton.setOnClickListener { activity?.onBackPressed() }
        refreshLayout.setOnRefreshListener { resetAdapter() }
        listView.emptyView = emptyView
        listView.adapter = adapter
        listView.onItemClickListener = listItemClickListener
    }

    /**
     * The cast holds because getItem returns the BlockPoster stored at that position and the list
     * has no header rows.
     */
    var listItemClickListener = AdapterView.OnItemClickListener { adapterView, _, position, _ ->
        val poster = adapterView.getItemAtPosition(position) as BlockPoster
        unBlock(poster.posterId)
    }

    private fun unBlock(posterId: Long) {
        // The delete request is sent only after the user answers yes. Failures surface as a toast,
        // a loading indicator covers the call, and success reloads the list so the unblocked row
        // disappears.
        DialogUtil.getInstance(activity).confirmYesNo(R.string.confirm_artist_unblock) {
            val user = Backend.sharedInstance(context).user
            ApiTask2(this, ApiTask.Failed.Toast) { context ->
                Backend.sharedInstance(context).userPosterBlockDelete(user.profile.uid, user.token!!, posterId)
            }
                    .onSuccess { Toast.makeText(context, R.string.done_unblock_artist, Toast.LENGTH_SHORT).show(); resetAdapter() }
                    .withLoading()
                    .execute()
        }
    }

    override fun onResume() {
        super.onResume()
        resetAdapter()
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("お気に入り一覧")
    }

    internal fun resetAdapter() {
        // The empty view is hidden while the request runs so it does not flash before results
        // arrive. Failures are not reported here, so the previous rows stay on screen.
        emptyView.visibility = View.INVISIBLE
        val user = Backend.sharedInstance(context).user
        ApiTask2(this, ApiTask.Failed.None) { context ->
            Backend.sharedInstance(context).userPosterBlockList(user.profile.uid, user.token!!)
        }
                .onSuccess { items -> adapter.reset(items) }
                .with(refreshLayout)
                .execute()
    }

    private inner class BlockPosterAdapter : BaseAdapter() {

        private val items = ArrayList<BlockPoster>()

        /**
         * Replaces the contents instead of appending, so repeated refreshes never duplicate rows.
         * notifyDataSetChanged also makes the ListView re-decide whether to show emptyView.
         */
        fun reset(resultItems: List<BlockPoster>) {
            items.clear()
            items.addAll(resultItems)
            notifyDataSetChanged()
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        /**
         * The id is only the row index, not posterId, so the click handler reads the poster from
         * the item itself.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Reuses convertView when given and inflates only when it is null. If the activity is
         * gone, no view is created and null is returned.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var view = convertView
            if (view == null) {
                view = activity?.layoutInflater?.inflate(R.layout.item_block_list, parent, false)
            }
            view?.let {
                val captionText = it.findViewById<TextView>(R.id.caption_text)
                val coverImage = it.findViewById<ImageView>(R.id.cover_image)
                val poster = items[position]
                captionText.text = poster.name
                loadImage(coverImage, poster.imageUrl)
            }
            return view
        }

        private fun loadImage(imageView: ImageView, url: String) {
            val fragment = this@BlockArtistListFragment
            // The safe call yields null when activity is null, and null != false is true, so
            // loading is skipped both for a detached fragment and for a missing or finishing
            // activity.
            if (!fragment.isAdded || fragment.activity?.isFinishing != false) {
                return
            }
            // An empty URL shows the not-found image directly. Otherwise the placeholder shows
            // while loading and the not-found image replaces it on error.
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
