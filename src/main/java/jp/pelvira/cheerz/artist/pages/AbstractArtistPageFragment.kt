/*
 * Base for the artist page tabs: subclasses supply initView and getCurrentOffset, and this class
 * reads the poster from the host ArtistPageActivity and sends scroll offsets to that activity's
 * header. setupOffset, after layout, pushes a tab's content down by the activity's header height
 * and moves the refresh spinner to match. If the host is not an ArtistPageActivity, the lookups
 * return null or 0 or do nothing.
 */
package jp.pelvira.cheerz.artist.pages

import android.os.Handler
import android.view.View
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.lib.models.Poster

abstract class AbstractArtistPageFragment : Fragment() {
    protected val poster: Poster?
        get() = (activity as? ArtistPageActivity)?.poster

    /**
     * This is 0 when there is no poster or the host is a different activity.
     */
    protected val posterId: Long
        get() = poster?.posterId ?: 0L

    abstract fun initView()

    abstract fun getCurrentOffset(): Int

    fun scrollParentHeader(offset: Int) {
        val activity = activity
        if (activity is ArtistPageActivity) {
            activity.scrollHeader(offset)
        }
    }

    /**
     * The offset is only sent while the fragment is attached and the activity is not finishing.
     * The retry keeps reposting itself until isAdded is true.
     */
    fun scrollParentHeader() {
        if (isAdded) {
            activity?.also {
                if (!it.isFinishing) {
                    scrollParentHeader(getCurrentOffset())
                }
            }
        } else {
            // Retry once the fragment has been attached
            Handler().post { scrollParentHeader() }
        }
    }

    private val headerOffset: Int
        get() {
            var offset = 0
            val activity = activity
            if (activity is ArtistPageActivity) {
                offset = activity.headerHeight
            }
            return offset
        }

    protected fun setupOffset(view: View, refreshLayout: SwipeRefreshLayout?) {
        // Posting delays this until after the view's next layout pass.
        view.post {
            if (activity == null || activity!!.isFinishing) {
                return@post
            }
            val top = view.paddingTop + headerOffset
            val left = view.getPaddingLeft()
            val right = view.getPaddingRight()
            val bottom = view.getPaddingBottom()

            val layoutParams = view.layoutParams
            // Only a fixed height grows: MATCH_PARENT and WRAP_CONTENT are negative and left as
            // they are. For example, a 100px header with a 150px offset becomes 250px.
            if (layoutParams.height >= 0) {
                layoutParams.height += headerOffset
            }
            view.setPadding(left, top, right, bottom)
            if (null != refreshLayout) {
                val density = refreshLayout.resources.displayMetrics.density
                // The spinner starts 48dp above the header's bottom and ends 64dp after that. At
                // density 2 with a 300px header, start is 204 and end is 268.
                val start = headerOffset - (48 * density).toInt()
                val end = start + (64 * density).toInt()
                refreshLayout.setProgressViewOffset(false, start, end)
            }
        }
    }
}
