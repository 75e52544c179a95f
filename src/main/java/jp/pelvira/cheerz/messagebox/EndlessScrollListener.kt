/*
 * Pages a RecyclerView by calling onLoadMore as the user scrolls near the end. It tracks the page
 * number, the last item count it saw, and whether a load is still pending.
 */
package jp.pelvira.cheerz.messagebox

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the last visible row comes within VISIBLE_THRESHOLD rows of the
 * end. No further page is asked for until the item count has grown, so a page that adds nothing
 * ends the paging.
 */
abstract class EndlessScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val startingPageIndex: Int
) : RecyclerView.OnScrollListener() {

    private var currentPage = startingPageIndex
    private var previousTotal = 0
    /**
     * Starts as true, so nothing loads until the first rows arrive.
     */
    private var loading = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val total = layoutManager.itemCount
        // A smaller count means the list was replaced, so paging starts over.
        if (total < previousTotal) {
            currentPage = startingPageIndex
            previousTotal = total
            // An emptied list waits for new rows. A shorter list that is not empty, say 3 rows,
            // can ask for page startingPageIndex+1 at once.
            loading = total == 0
        }
        if (loading && total > previousTotal) {
            loading = false
            previousTotal = total
        }
        // Example: with 20 rows and row 15 last visible, 15+5 >= 20, so page currentPage+1 is
        // requested.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            currentPage++
            onLoadMore(currentPage)
            loading = true
        }
    }

    abstract fun onLoadMore(page: Int)

    companion object {
        private const val VISIBLE_THRESHOLD = 5
    }
}
