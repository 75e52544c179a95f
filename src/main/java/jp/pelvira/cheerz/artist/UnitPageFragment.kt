/*
 * Shows one group's unit page: a header with name, icon, official-site link and member chips,
 * above a paged feed of that group's items. onActivityCreated wires the back button,
 * pull-to-refresh and filter buttons, then fetches the group details. initView fills the header
 * and only then reloads the feed. FeedView gets this fragment as its LoaderCallback, so onLoadInit
 * and onLoadMore issue the feed requests, both built from groupId and the voice button's selected
 * state. Receivers registered in onAttach and removed in onDetach push cheer and comment updates
 * into the feed.
 */
package jp.pelvira.cheerz.artist

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.wefika.flowlayout.FlowLayout2

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.SlideFragment
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.api.FeedConf
import jp.pelvira.cheerz.broadcast.CheeredReceiver
import jp.pelvira.cheerz.broadcast.CommentedReceiver
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Group
import jp.pelvira.cheerz.lib.views.FeedView
import jp.pelvira.cheerz.lib.views.HideableLayout
import jp.pelvira.cheerz.media.MediaDisplayActivity
import jp.pelvira.cheerz.utils.FeedItemClickListener
import jp.pelvira.cheerz.utils.TrackUtil

/**
 * ユニットページ
 */

class UnitPageFragment : SlideFragment(), FeedView.LoaderCallback {

    companion object {
        private const val GROUP_ID = "GROUP_ID"

        /**
         * Stores the id in the fragment arguments, which Android restores when it recreates the
         * fragment, so groupId can be read back later.
         */
        fun newInstance(groupId: Long): UnitPageFragment {
            return UnitPageFragment().apply {
                arguments = Bundle().apply {
                    putLong(GROUP_ID, groupId)
                }
            }
        }
    }

    /**
     * Read once, on first access; a fragment created without arguments falls back to 0L.
     */
    private val groupId: Long by lazy { arguments?.getLong(GROUP_ID) ?: 0L }

    private var cheeredReceiver: CheeredReceiver? = null
    private var commentedReceiver: CommentedReceiver? = null

    private val backButton: View by Views.bind(this, R.id.back_button)
    private val unitName: TextView by Views.bind(this, R.id.unit_name)
    private val iconImage: ImageView by Views.bind(this, R.id.icon_image)
    private val memberLayout: FlowLayout2 by Views.bind(this, R.id.member_layout)

    private val profileHeader: View by Views.bind(this, R.id.profile_header)
    private val officialSiteButton: View by Views.bind(this, R.id.official_site)

    private val refreshLayout: SwipeRefreshLayout by Views.bind(this, R.id.refresh_layout)
    private val feedView: FeedView by Views.bind(this, R.id.grid_view)

    private val buttonLayout: HideableLayout by Views.bind(this, R.id.button_layout)
    private val topButton: View by Views.bind(this, R.id.top_button)
    private val voiceButton: View by Views.bind(this, R.id.voice_button)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_unit_page, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("UnitPageFragment", "onActivityCreated")

        backButton.setOnClickListener { activity?.onBackPressed() }

        refreshLayout.setOnRefreshListener { feedView.reload() }
        // Posted so it runs after layout, when profileHeader.height is measured. With density 2
        // and a 400px header, the indicator starts at 400-96=304 and ends at 304+128=432, just
        // under the header.
        refreshLayout.post {
            val density = resources.displayMetrics.density
            // ヘッダーの高さに合わせてインジケータの位置を調整
            val progressViewStart: Int = profileHeader.height - (48 * density).toInt()
            val progressViewEnd: Int = (64 * density).toInt()
            refreshLayout.setProgressViewOffset(false, progressViewStart, progressViewStart + progressViewEnd)
        }

        // activity!! throws if the fragment is not attached at this point.
        feedView.onItemClickListener = FeedItemClickListener(activity!!, feedView, null, "ユニットページ")
        feedView.setup(this, profileHeader, FeedView.Option.None, this)
        // Runs when a filter button is tapped. onLoadInit and onLoadMore read
        // voiceButton.isSelected into the FeedConf, so this reload refetches with the new filter;
        // the tracking label is "ボイス" or "ALL".
        feedView.bindButtons(buttonLayout, topButton, voiceButton) {
            TrackUtil(this).event("ユニットページ", "フィルター", "タップ", if (voiceButton.isSelected) "ボイス" else "ALL")
            refreshLayout.isRefreshing = true
            feedView.reload()
        }

        // グループ情報を取得する
        ApiTask2(this, ApiTask.Failed.Toast) { context: Context -> Backend.sharedInstance(context).groupsDetail(groupId) }
            .onSuccess { initView(it) }
            .withLoading()
            .execute()

        // 他Nの表示更新
        memberLayout.setOnChangeRestItemListener { view, otherCnt -> view.updateRestItemView(getString(R.string.other_member, otherCnt)) }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("ユニットページ")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If activity is null here, no receivers are registered and both fields stay null.
        activity?.let { act ->
            // イイネがクリックされたことを受け取る
            cheeredReceiver = CheeredReceiver.register(act) { itemId, count -> feedView.cheered(itemId, count) }
            // Only new-comment events (commented == true) are forwarded to the feed; others are ignored.
            commentedReceiver = CommentedReceiver.register(act) { itemId, commented -> if (commented) feedView.commented(itemId) }
        }
    }

    /**
     * Mirrors onAttach; when registration was skipped, the ?. calls do nothing.
     */
    override fun onDetach() {
        super.onDetach()
        cheeredReceiver?.unregister()
        commentedReceiver?.unregister()
    }

    //-----------------------------------------
    // グループ詳細の表示
    //-----------------------------------------
    private fun initView(group: Group?) {
        // With a null group the header stays empty, and this method never starts the feed reload.
        if (group == null) {
            return
        }
        unitName.text = group.name
        loadImage(iconImage, group.imageUrl)
        officialSiteButton.setOnClickListener { officialSite(group.officialUrl) }

        iconImage.setOnClickListener {
            val url = group.imageUrl
            if (url.isNotEmpty()) MediaDisplayActivity.startImage(activity, url, false)
        }

        // 所属アーティストをメンバーに表示
        memberLayout.removeAllViews()
        // Chips past four lines are hidden by the layout, which then shows the rest item set
        // below.
        memberLayout.setMaxLineNum(4)
        for (member in group.members) { memberLayout.addView(createMemberButton(member)) }

        // Created with a count of 0; the listener set in onActivityCreated rewrites its text with
        // the real hidden count. Tapping it opens the full member list for the whole group.
        memberLayout.addRestItemView(createMemberButton(0, group))

        // フィードを取得する
        feedView.reload()
    }

    // メンバーにアーティストを表示
    private fun createMemberButton(member: Group.Member): View {
        val view = layoutInflater.inflate(R.layout.button_member, memberLayout, false) as TextView
        view.text = member.name
        // Opens the member's artist page by posterId, not by group id.
        view.setOnClickListener { ArtistPageActivity.start(activity, member.posterId) }
        return view
    }

    // メンバーに他Nを表示
    private fun createMemberButton(hidden: Int, group:Group): View {
        val view = layoutInflater.inflate(R.layout.button_member, memberLayout, false) as TextView
        view.text = getString(R.string.other_member, hidden)
        view.setOnClickListener { MemberListFragment.newInstance(group).replaceToMe(fragmentManager) }
        return view
    }

    // 公式サイトへ
    private fun officialSite(officialUrl: String) {
        // An empty URL leaves the button inert. A URL no installed app can handle makes
        // startActivity throw ActivityNotFoundException.
        if (officialUrl.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(officialUrl))
            startActivity(intent)
        }
    }

    //-----------------------------------------
    // フィード関連
    //-----------------------------------------
    override fun onLoadInit() {
        // First page: resetItems replaces whatever the feed showed. with(feedView, refreshLayout)
        // hands both views to the task, presumably for its loading state.
        ApiTask2(this, ApiTask.Failed.Toast) { context: Context -> Backend.sharedInstance(context).itemsFeed(FeedConf().setGroupId(groupId).setVoiceOnly(voiceButton.isSelected)) }
            .onSuccess { feedView.resetItems(it) }
            .with(feedView, refreshLayout)
            .execute()
    }

    override fun onLoadMore() {
        // The last shown item is the paging cursor; the next request asks for items before it, and
        // addItems appends them.
        val before = feedView.getLast()
        if (before == null) {
            // An empty feed has no cursor, so loading more is the same as loading the first page.
            onLoadInit() // nullなら初期化と同じ
            return
        }

        ApiTask2(this, ApiTask.Failed.Toast) { context: Context -> Backend.sharedInstance(context).itemsFeed(FeedConf().setGroupId(groupId).setVoiceOnly(voiceButton.isSelected).before(before)) }
            .onSuccess { feedView.addItems(it) }
            .with(feedView, refreshLayout)
            .execute()
    }

    //-----------------------------------------
    // ユーティリティ
    //-----------------------------------------
    private fun loadImage(imageView: ImageView, imageUrl: String) {
        // Skips the load when the fragment is detached or its activity is finishing, since
        // Glide.with(this) needs a live host.
        if (isAdded && activity != null && !activity!!.isFinishing) {
            if (imageUrl.isNotEmpty()) {
                // The placeholder shows while loading; error covers a failed load and fallback a
                // null model. dontAnimate avoids a cross-fade between them.
                Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.lib_card_loading)
                            .error(R.drawable.lib_card_notfound)
                            .fallback(R.drawable.lib_card_notfound)
                            .dontAnimate()
                            .fitCenter()
                    )
                    .into(imageView)
            } else {
                // An empty URL never reaches Glide; the not-found image is set directly.
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }
    }
}
