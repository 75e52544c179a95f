/*
 * Community tab: lists an artist's community threads in a load-more list inside a swipe-to-refresh
 * layout, and tapping a thread opens it in its own activity. onActivityCreated wires the header
 * and footer, the adapter, the refresh handler and scroll forwarding. It also pads the header by
 * the activity's header height. initView then starts the first load once the fragment is attached.
 * ThreadAdapter.loadItems asks Backend for threads by posterId and the last loaded thread, and
 * returns the results through loaded and finished.
 */
package jp.pelvira.cheerz.artist.pages

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.CommunityThreadActivity
import jp.pelvira.cheerz.artist.pages.views.OnVerticalScrollListener
import jp.pelvira.cheerz.artist.pages.views.VerticalScrollDetectListView
import jp.pelvira.cheerz.lib.LoadMoreAdapter
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.CommunityThread
import jp.pelvira.cheerz.utils.TrackUtil

class CommunityPageFragment : AbstractArtistPageFragment() {

    private val refreshLayout by Views.bind<SwipeRefreshLayout>(this, R.id.refresh_layout)
    /**
     * The list reports its own vertical offset, which feeds both live header scrolling and
     * getCurrentOffset.
     */
    private val listView by Views.bind<VerticalScrollDetectListView>(this, R.id.list_view)

    private val threadAdapter by lazy { ThreadAdapter() }

    /**
     * Built with createButton false, so the header is the plain edge layout with no click handler.
     */
    private val header by lazy { createHeader(false) }
    private val footer by lazy { createFooter() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_community_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("SupporterPageFragment", "onActivityCreated")

        // Header and footer carry no data and are not selectable, so taps on them reach no item
        // handler.
        listView.addHeaderView(header, null, false)
        listView.addFooterView(footer, null, false)

        // The list's scroll-detect listener is handed to the adapter along with the list.
        threadAdapter.bind(listView, listView.detectListener)

        // Pull-to-refresh restarts loading through loadInit rather than loading more.
        refreshLayout.setOnRefreshListener { threadAdapter.loadInit() }

        listView.onVerticalScrollListener = object : OnVerticalScrollListener {
            override fun onScroll(top: Int) {
                scrollParentHeader(top)
            }
        }

        // The padding goes on the header view, so the first rows start below the activity's
        // header.
        setupOffset(header, refreshLayout)
    }

    override fun initView() {
        // Same retry as scrollParentHeader: the load is reposted until the fragment is attached.
        if (isAdded) {
            threadAdapter.loadInit()
        } else {
            Handler().post {
                initView()
            }
        }
    }

    override fun getCurrentOffset(): Int {
        return listView.currentOffset
    }

    /**
     * With createButton true, it inflates a different header whose click listener is empty.
     */
    private fun createHeader(createButton: Boolean): View {
        val view: View
        if (createButton) {
            view = layoutInflater.inflate(R.layout.header_community_list, listView, false)
            view.setOnClickListener {
            }
        } else {
            view = layoutInflater.inflate(R.layout.edge_community_list, listView, false)
        }
        return view
    }

    private fun createFooter(): View {
        return layoutInflater.inflate(R.layout.edge_community_list, listView, false)
    }

    /**
     * While the fragment is detached, activity is null and nothing opens or is tracked.
     */
    private fun showThread(thread: CommunityThread) {
        activity?.also {
            CommunityThreadActivity.start(it, thread)
            TrackUtil(it).event("コミュニティ", "コミュニティ", "画面遷移", thread.threadId)
        }
    }

    companion object {
        fun newInstance(): CommunityPageFragment {
            return CommunityPageFragment()
        }
    }

    private inner class ThreadAdapter : LoadMoreAdapter<CommunityThread>() {

        override fun createView(parent: ViewGroup): View {
            val view = layoutInflater.inflate(R.layout.item_community_list, parent, false)
            view.tag = ViewHolder(view)
            return view
        }

        override fun updateView(view: View, item: CommunityThread) {
            (view.tag as ViewHolder).update(item)
        }

        override fun onItemClick(item: CommunityThread) {
            showThread(item)
        }

        override fun loadItems(last: CommunityThread?) {
            // Failures are shown as a toast. onFinish calls finished so the adapter can end its
            // loading state, and the task is given refreshLayout. last goes both to the backend
            // call and to loaded, so the adapter can place the new page after it.
            ApiTask2(this@CommunityPageFragment, ApiTask.Failed.Toast, { ctx ->
                return@ApiTask2 Backend.sharedInstance(ctx).communityThreadList(posterId, last)
            }).onSuccess { value -> loaded(last, value) }
                    .onFinish { finished() }
                    .with(refreshLayout)
                    .execute()
        }

        private inner class ViewHolder(view: View) {
            private val titleText: TextView = view.findViewById(R.id.title_text)

            fun update(thread: CommunityThread) {
                // The title string is filled with the thread title and its comment count.
                titleText.text = getString(R.string.thread_title, thread.title, thread.numComments)
            }
        }
    }
}
