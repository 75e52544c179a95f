/*
 * Callback contract that receives a vertical scroll position as an integer.
 */
package jp.pelvira.cheerz.artist.pages.views

interface OnVerticalScrollListener {
    fun onScroll(top: Int)
}
