/*
 * Backs a list view with an in-memory item list that fetches further pages when the user scrolls
 * to its end. bind makes the adapter the view's adapter, click listener and scroll listener. From
 * then on, onScroll asks for the first page when the list is empty, or for the page after the last
 * item, through the subclass's loadItems. The subclass hands results back with loaded and must
 * call finished afterwards, because loading stays true until then and blocks every further
 * request.
 */
package jp.pelvira.cheerz.lib

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView

abstract class LoadMoreAdapter<T> : BaseAdapter(), AdapterView.OnItemClickListener,
  AbsListView.OnScrollListener {

  val items = ArrayList<T>()
  private var loading = false
  protected val isLoading: Boolean get() = loading
  /**
   * Set once a page comes back empty, and stops scroll-triggered loads until loadInit clears it.
   */
  private var fullLoaded = false
  private var additionalListener: AbsListView.OnScrollListener? = null

  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun getCount(): Int {
    return items.count()
  }

  override fun getItem(position: Int): Any {
    return items[position]!!
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    val cellView = convertView ?: createView(parent!!)
    val item = items[position]
    updateView(cellView, item)
    return cellView
  }

  override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // ListView positions count header rows, so with one header, position 3 maps to item 2; clicks
    // on header and footer rows fall outside the range and are ignored.
    val itemIndex = if (parent is ListView) position - parent.headerViewsCount else position
    if (itemIndex in 0 until items.size) onItemClick(items[itemIndex]!!)
  }

  override fun onScroll(view: AbsListView?, firstVisibleItem: Int,
                        visibleItemCount: Int, totalItemCount: Int) {
    // True once the last row is on screen, e.g. first 15 plus 5 visible against 20 total.
    if (totalItemCount <= firstVisibleItem + visibleItemCount) {
      if (!fullLoaded) {
        val item = if (items.isEmpty()) null else items.last()
        if (item == null) loadInit() else loadMore(item)
      }
    }
    additionalListener?.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
  }

  override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
    additionalListener?.onScrollStateChanged(view, scrollState)
  }

  fun loadInit() {
    if (!loading) {
      loading = true
      // Clearing fullLoaded lets a refresh page again after the end was reached; its result
      // replaces the list because last is null.
      fullLoaded = false
      loadItems(null)
    }
  }

  private fun loadMore(last: T) {
    if (!loading && !fullLoaded) {
      loading = true
      loadItems(last)
    }
  }

  private fun reset(items: List<T>) {
    this.items.clear()
    add(items)
  }

  private fun add(items: List<T>) {
    this.items.addAll(items)
    this.notifyDataSetChanged()
  }

  fun loaded(last: T?, items: List<T>) {
    // An empty page marks the end, and when last is null it also empties the list.
    if (items.isEmpty()) fullLoaded = true
    if (last == null) reset(items) else add(items)
  }

  fun insert(index: Int, items: List<T>) {
    // A negative index appends, and the loading flags are left untouched.
    if (index < 0) {
      this.items.addAll(items)
    } else {
      this.items.addAll(index, items)
    }
    this.notifyDataSetChanged()
  }

  fun finished() {
    loading = false
  }

  fun bind(listView: AbsListView, listener: AbsListView.OnScrollListener? = null) {
    listView.adapter = this
    listView.onItemClickListener = this
    listView.setOnScrollListener(this)
    this.additionalListener = listener
  }

  fun removeItem(item: T) {
    this.items.remove(item)
    this.notifyDataSetChanged()
  }

  protected abstract fun onItemClick(item: T)
  protected abstract fun loadItems(last: T?)

  protected abstract fun createView(parent: ViewGroup): View
  protected abstract fun updateView(view: View, item: T)
}
