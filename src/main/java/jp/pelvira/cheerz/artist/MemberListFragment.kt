/*
 * Shows the members of one Group in a ListView, with a caption and image per row. The group
 * arrives in one of two ways: newInstance(group) wraps it in the arguments, and
 * newInstance(groupId) stores only an id, which onActivityCreated then uses to fetch the group
 * from Backend. The list is set up only in initViews, once a Group is in hand, whichever path
 * supplied it. Tapping a member starts ArtistPageActivity for that member's posterId and then
 * finishes the host activity.
 */
package jp.pelvira.cheerz.artist

import android.os.Bundle
import android.os.Parcelable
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
import jp.pelvira.cheerz.lib.models.Group
import org.parceler.Parcels

class MemberListFragment : SlideFragment() {

    private val backButton by Views.bind<View>(this, R.id.back_button)
    private val listView by Views.bind<ListView>(this, R.id.list_view)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_member_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtil.i("MemberListFragment", "onActivityCreated")

        backButton.setOnClickListener { activity?.onBackPressed() }

        // The GROUP key is set only by the Group factory, so a null result means the fragment was
        // built from an id.
        val parcelable = arguments?.getParcelable<Parcelable?>(GROUP)
        if (parcelable != null) {
            val group = Parcels.unwrap<Group>(parcelable)
            initViews(group)

        } else {
            // getLong returns 0 when the key is missing, and the elvis operator covers null
            // arguments, so both cases request group id 0. The request is made with the Alert
            // failure mode and withLoading.
            ApiTask2(this, ApiTask.Failed.Alert, { Backend.sharedInstance(it).groupsDetail(arguments?.getLong(GROUP_ID) ?: 0L) })
                    .onSuccess { initViews(it) }
                    .withLoading()
                    .execute()
        }
    }

    /**
     * Runs either right away with the unwrapped group or later from the request callback. The
     * click listener indexes the same group.members list the adapter draws from, so row positions
     * match.
     */
    private fun initViews(group: Group) {
        listView.adapter = MemberAdapter(group)
        listView.setOnItemClickListener { _, _, position, _ ->
            val member = group.members[position]
            ArtistPageActivity.start(activity, member.posterId)
            // Finishing after the start removes this activity from the back stack, so pressing
            // back from the artist page does not return to the member list.
            activity?.finish()
        }
    }

    /**
     * Holds the group it was given and reads members on every call, so the count and the rows come
     * from one list.
     */
    private inner class MemberAdapter(val group: Group) : BaseAdapter() {
        override fun getCount() = group.members.size

        override fun getItem(position: Int): Any = group.members[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            // Rows use the item_search_result layout. With no recycled row and no activity, null
            // is returned.
            val view = convertView ?: activity?.layoutInflater?.inflate(R.layout.item_search_result, parent, false)
            if (view != null) {
                val caption = view.findViewById<TextView>(R.id.caption_text)
                val coverImage = view.findViewById<ImageView>(R.id.cover_image)

                val member = group.members[position]
                caption.text = member.name
                loadImage(coverImage, member.imageUrl)
            }
            return view
        }

        private fun loadImage(imageView: ImageView, url: String) {
            // Glide.with on a fragment needs an attached fragment, so the load is skipped after
            // detach or while the activity is finishing.
            if (!isAdded || activity == null || activity!!.isFinishing) {
                return
            }

            // An empty URL shows the not-found image without a request. Otherwise the loading
            // image is shown until the bitmap arrives, and the not-found image on error or a null
            // model.
            if (url.isNotEmpty()) {
                val options = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading)
                        .error(R.drawable.lib_card_notfound)
                        .fallback(R.drawable.lib_card_notfound)
                        .dontAnimate()
                        .fitCenter()
                Glide.with(this@MemberListFragment)
                        .asBitmap()
                        .load(url)
                        .apply(options)
                        .into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }
    }

    companion object {
        /**
         * Argument key for the wrapped Group. When present, it takes priority over GROUP_ID in
         * onActivityCreated.
         */
        private const val GROUP = "GROUP"
        /**
         * Argument key for the group id, read only when no wrapped Group is present.
         */
        private const val GROUP_ID = "GROUP_ID"

        /**
         * Parcels.wrap turns the Group into a Parcelable so it can go into the Bundle. It is
         * unwrapped in onActivityCreated with no network call.
         */
        fun newInstance(group: Group): MemberListFragment {
            val fragment = MemberListFragment()
            val args = Bundle()
            args.putParcelable(GROUP, Parcels.wrap<Group>(group))
            fragment.arguments = args
            return fragment
        }

        /**
         * Stores only the id. The group is loaded from Backend when the fragment's activity is
         * created.
         */
        fun newInstance(groupId: Long): MemberListFragment {
            val fragment = MemberListFragment()
            val args = Bundle()
            args.putLong(GROUP_ID, groupId)
            fragment.arguments = args
            return fragment
        }
    }
}
