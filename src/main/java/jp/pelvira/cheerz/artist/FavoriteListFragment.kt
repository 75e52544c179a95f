/*
 * Fetches a list of Favorite records from Backend and shows each one as a caption and a cover
 * image in a ListView; tapping a row opens ArtistPageActivity for that record's posterId. Views,
 * listeners and the adapter are wired in onActivityCreated, before onResume makes the first
 * request, so the first result always reaches an adapter that is already attached. resetAdapter is
 * the only loader: it runs on every resume and on every swipe-to-refresh, and each success
 * replaces the adapter's contents whole rather than appending.
 */
package jp.pelvira.cheerz.artist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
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
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.Favorite
import jp.pelvira.cheerz.utils.TrackUtil
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class FavoriteListFragment : SlideFragment() {

    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val refreshLayout by Views.bind<SwipeRefreshLayout>(this, R.id.refresh_layout)
    private val listView by Views.bind<ListView>(this, R.id.list_view)
    private val emptyView by Views.bind<View>(this, R.id.empty_view)

    /**
     * Created lazily on first use and kept for the fragment's life. The one object acts as both
     * the list's data source and its click listener, so click positions index the same items the
     * rows were drawn from.
     */
    private val adapter by lazy { FavoriteAdapter() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorite_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("FavoriteListFragment", "onActivityCreated")

        backButton.setOnClickListener { activity?.onBackPressed() }

        refreshLayout.setOnRefreshListener { resetAdapter() }

        // ListView shows emptyView instead of its rows whenever the adapter count is zero, and
        // checks this again after each notifyDataSetChanged.
        listView.emptyView = emptyView
        listView.adapter = adapter
        listView.onItemClickListener = adapter
    }

    override fun onResume() {
        super.onResume()
        // Reloads the list every time the fragment comes back to the foreground, not only when it
        // is first shown.
        resetAdapter()
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("お気に入り一覧")
    }

    private fun resetAdapter() {
        // Hidden while the request runs; after a successful reset with no items, ListView makes it
        // visible again.
        emptyView.visibility = View.INVISIBLE
        ApiTask2(this, ApiTask.Failed.None, { Backend.sharedInstance(it).postersMyFavoriteList() })
                .onSuccess { adapter.reset(it) }
                .with(refreshLayout)
                .execute()
    }

    private inner class FavoriteAdapter : BaseAdapter(), AdapterView.OnItemClickListener {

        /**
         * Backing list read by getCount, getView and onItemClick; only reset changes it.
         */
        private val items = ArrayList<Favorite>()

        fun reset(favorites: List<Favorite>) {
            items.clear()
            items.addAll(favorites)
            notifyDataSetChanged()
        }

        override fun getCount() = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            // Reuses a recycled row when there is one. With no row to reuse and no activity,
            // nothing is inflated and null is returned.
            val view = convertView ?: activity?.layoutInflater?.inflate(R.layout.item_favorite_list, parent, false)
            if (view != null) {
                val caption = view.findViewById<TextView>(R.id.caption_text)
                val coverImage = view.findViewById<ImageView>(R.id.cover_image)

                val favorite = items[position]
                caption.text = favorite.name
                loadImage(coverImage, favorite.imageUrl)
            }
            return view
        }

        override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val favorite = items[position]
            ArtistPageActivity.start(activity, favorite.posterId)
        }

        private fun loadImage(imageView: ImageView, url: String) {
            // Glide.with on a fragment needs an attached fragment, so the load is skipped once the
            // fragment is detached or its activity is finishing.
            if (!isAdded || activity == null || activity!!.isFinishing) {
                return
            }

            // An empty URL gets the not-found image at once, without making a request.
            if (url.isNotEmpty()) {
                val options = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading)
                        .error(R.drawable.lib_card_notfound)
                        .fallback(R.drawable.lib_card_notfound)
                        .dontAnimate()
                        .fitCenter()
                // Tying the request to the fragment lets Glide follow its lifecycle, and asBitmap
                // decodes the image as a single static bitmap.
                Glide.with(this@FavoriteListFragment)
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
