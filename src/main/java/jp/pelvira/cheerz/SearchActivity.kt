/*
 * Shows a searchable list of units (groups) and artists (posters) loaded once from the backend,
 * along with a kana index bar, a unit/artist toggle and rows for content categories. onCreate
 * wires the listeners and starts loadSearchInfo, which stores the SearchInfo and has the adapter
 * rebuild itself. With empty search text, the adapter synchronously lists the selected tab's items
 * and builds an index of initials. With text, it hides the index and runs ResultFilter, which
 * matches groups and posters and pads missing sections with placeholder rows. Whether searchText
 * is empty (isSearching) also decides how section headers, row arrows and late filter results are
 * handled.
 */
package jp.pelvira.cheerz

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.artist.ArtistActivity
import jp.pelvira.cheerz.artist.ArtistPageActivity
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.ContentCategory
import jp.pelvira.cheerz.models.SearchInfo
import jp.pelvira.cheerz.utils.TrackUtil

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class SearchActivity : Activity() {
  /**
   * Range of adapter positions whose items share one initial; firstIndex and lastIndex are both
   * inclusive and are set by makeIndex.
   */
  class Indexes(
    val initial: String,
    val firstIndex: Int
  ) {
    /**
     * Stays 0 until makeIndex closes the run, either when the initial changes or when the list
     * ends.
     */
    var lastIndex = 0
  }

  private val backButton: View by Views.bind(this, R.id.back_button) // 戻るボタン
  private val selectUnit: View by Views.bind(this, R.id.select_unit) // ユニット
  private val selectArtist: View by Views.bind(this, R.id.select_artist) // アーティスト
  private val listView: StickyListHeadersListView by Views.bind(this, R.id.list_view) // リスト
  private val indexView: View by Views.bind(this, R.id.index) // あいうえおボタン
  private val indexSearch: View by Views.bind(this, R.id.index_search) // 検索ボタン
  private val indexAA: View by Views.bind(this, R.id.index_aa) // あ
  private val indexKA: View by Views.bind(this, R.id.index_ka) // か
  private val indexSA: View by Views.bind(this, R.id.index_sa) // さ
  private val indexTA: View by Views.bind(this, R.id.index_ta) // た
  private val indexNA: View by Views.bind(this, R.id.index_na) // な
  private val indexHA: View by Views.bind(this, R.id.index_ha) // は
  private val indexMA: View by Views.bind(this, R.id.index_ma) // ま
  private val indexYA: View by Views.bind(this, R.id.index_ya) // や
  private val indexRA: View by Views.bind(this, R.id.index_ra) // ら
  private val indexWA: View by Views.bind(this, R.id.index_wa) // わ
  private val limitedContentsContainer: LinearLayout by Views.bind(this, R.id.limited_contents_container) // コンテンツ

  /**
   * Inflated without a parent and added as a list header, so it scrolls with the rows; searchText
   * and eraseIcon are looked up inside it.
   */
  private val searchHeader by lazy {
    layoutInflater.inflate(R.layout.header_search, null, false)
  }

  private val searchText by lazy {
    searchHeader.findViewById<EditText>(R.id.search_text)
  }

  private val eraseIcon by lazy {
    searchHeader.findViewById<View>(R.id.erase_icon)
  }

  private val adapter by lazy {
    SearchAdapter()
  }

  private var searchInfo: SearchInfo? = null

  /**
   * Drives header rendering, row arrow visibility and whether publishResults applies a filter
   * result.
   */
  private val isSearching: Boolean
    get() = searchText.text.toString().isNotEmpty()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTheme(R.style.SlideTheme)
    // The keyboard starts hidden and only appears through the header click or the search index
    // button.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    setContentView(R.layout.activity_search)
    LogUtil.i("SearchActivity", "onCreate")

    // The unit tab starts selected, so the first search("") lists groups.
    selectUnit.isSelected = true

    listView.addHeaderView(searchHeader)

    // 戻る
    backButton.setOnClickListener {
      onBackPressed()
    }
    // ヘッダービュー -> キーボード出す
    searchHeader.setOnClickListener {
      searchText.requestFocus()
      showKeyboard()
    }

    // テキスト更新
    searchText.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable) {
        // アイコン変更
        if (s.toString().isEmpty()) {
          searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.header_icon_search_gray, 0, 0, 0)
          eraseIcon.visibility = View.INVISIBLE
        } else {
          searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
          eraseIcon.visibility = View.VISIBLE
        }
        // Every edit re-runs search: empty text rebuilds the full list synchronously, while other
        // text goes through the asynchronous filter.
        adapter.search(s.toString())
      }

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })

    // 消しアイコン
    eraseIcon.setOnClickListener {
      // Clearing the text fires afterTextChanged, which restores the search icon and the full
      // list.
      searchText.setText("")
      hideKeyboard()
    }

    // アーティスト選択
    selectArtist.setOnClickListener {
      selectArtist.isSelected = true
      selectUnit.isSelected = false
      // Re-runs the current query so the tab change takes effect; with non-empty text the filter
      // returns groups and posters whatever the tab, so the toggle only changes the unfiltered
      // list.
      adapter.search(searchText.text.toString())
    }
    // ユニット選択
    selectUnit.setOnClickListener {
      selectArtist.isSelected = false
      selectUnit.isSelected = true
      adapter.search(searchText.text.toString())
    }

    // アダプター
    listView.setAdapter(adapter)

    // インデックスボタン
    indexSearch.setOnClickListener(SearchClickListener(searchText, searchHeader.height))
    indexAA.setOnClickListener(IndexClickListener("あ"))
    indexKA.setOnClickListener(IndexClickListener("か"))
    indexSA.setOnClickListener(IndexClickListener("さ"))
    indexTA.setOnClickListener(IndexClickListener("た"))
    indexNA.setOnClickListener(IndexClickListener("な"))
    indexHA.setOnClickListener(IndexClickListener("は"))
    indexMA.setOnClickListener(IndexClickListener("ま"))
    indexYA.setOnClickListener(IndexClickListener("や"))
    indexRA.setOnClickListener(IndexClickListener("ら"))
    indexWA.setOnClickListener(IndexClickListener("わ"))

    // 読み込み
    loadSearchInfo()

    // Limited Contents
    val categories = Backend.sharedInstance(this).feedCategories // コンテンツ取得
    // Cleared first so the category rows added below are not duplicated.
    limitedContentsContainer.removeAllViews()
    categories.filter { !it.isSearchable } // searchlistに連携しないものだけ
        .map { category ->
          createLimitedContentsView(limitedContentsContainer, category)
        }.forEach { view ->
          limitedContentsContainer.addView(view)
        }
  }

  override fun onStart() {
    super.onStart()

    TrackUtil(this).screen("検索")
  }

  private fun loadSearchInfo() {
    // On success the result is stored and the adapter is rebuilt from it; the request runs with a
    // loading indicator and uses the Toast failure mode.
    ApiTask2(this, ApiTask.Failed.Toast, { context -> Backend.sharedInstance(context).postersSearchList() }).onSuccess {
      searchInfo = it
      adapter.initSearchInfo()
    }
        .withLoading()
        .execute()
  }

  // 先頭へスクロールして検索欄にフォーカス
  private inner class SearchClickListener(private val editText: EditText, private val offset: Int) : View.OnClickListener {
    override fun onClick(v: View) {
      // Puts the top of position 0 at -offset pixels before focusing the search field.
      listView.setSelectionFromTop(0, -offset)
      editText.requestFocus()
      showKeyboard()
    }
  }

  private inner class IndexClickListener(private val initial: String) : View.OnClickListener {
    override fun onClick(v: View) {
      // index is null while searching or before loading, and an initial with no items has no
      // entry; either way the tap does nothing.
      val indexes = adapter.index?.get(initial) ?: return
      val firstIndex = indexes.firstIndex
      // Example: with 10 items, firstIndex 3 selects 4 and firstIndex 9 selects 9.
      listView.setSelection(if (firstIndex < adapter.items.size - 1) firstIndex + 1 else firstIndex)
    }
  }

  // カードが押された
  internal fun onGroupClick(item: SearchInfo.Item) {
    // Placeholder rows carry posterId 0, so taps on them are ignored here and in onPosterClick.
    if (item.posterId != 0L) {
      TrackUtil(this).event("検索", "ユニット", "画面遷移", item.posterId) // 画面遷移_ユニット
      hideKeyboard() // キーボードを狭めてから画面遷移
      ArtistActivity.startUnitPage(this, item.posterId)
    }
  }

  internal fun onPosterClick(item: SearchInfo.Item) {
    if (item.posterId != 0L) {
      TrackUtil(this).event("検索", "アーティスト", "画面遷移", item.posterId) // 画面遷移_アーティスト
      hideKeyboard() // キーボードを狭めてから画面遷移
      ArtistPageActivity.start(this, item.posterId)
    }
  }

  /**
   * Hiding needs a focused view's window token; with nothing focused the call is skipped.
   */
  private fun hideKeyboard() {
    val focus = currentFocus
    if (focus != null) {
      val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      inputMethodManager.hideSoftInputFromWindow(focus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
  }

  private fun showKeyboard() {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flags 0; callers request focus on searchText first so the keyboard attaches to it.
    inputMethodManager.showSoftInput(searchText, 0)
  }

  private fun createLimitedContentsView(parent: LinearLayout, category: ContentCategory): View {
    val view = layoutInflater.inflate(R.layout.item_limited_contents, parent, false)

    val captionText = view.findViewById<TextView>(R.id.caption_text)
    captionText.text = getString(R.string.limited_contents_caption, category.name)

    view.setOnClickListener {
      ArtistActivity.startCollaboration(this@SearchActivity, category.id, category.name)
      // Navigation happens for every category, but the tracking event is sent only for id 4.
      if (category.id == 4L) {
        TrackUtil(this).event("検索", "検索", "画面遷移") // 画面遷移_検索
      }
    }

    return view
  }

  /**
   * items holds group rows first, then poster rows; groupCount is the boundary used for header ids
   * and result counts.
   */
  inner class SearchAdapter : BaseAdapter(), StickyListHeadersAdapter, Filterable {
    val items = ArrayList<SearchInfo.Item>()
    var groupCount: Int = 0
    var index: Map<String, Indexes>? = null

    fun initSearchInfo() {
      // search("") recomputes groupCount right after, so this value only matters if searchInfo is
      // still null.
      groupCount = searchInfo?.groups?.size ?: 0
      search("")
    }

    fun search(constraint: String) {
      if (constraint.isEmpty()) {
        // Without loaded data the current list is left untouched.
        val info = searchInfo ?: return
        indexView.visibility = View.VISIBLE
        items.clear()
        if (selectUnit.isSelected) {
          items.addAll(info.groups)
          // In the unit tab every row is a group (header id 0); in the artist tab groupCount 0
          // puts every row under header id 1.
          groupCount = items.size
        } else {
          items.addAll(info.posters)
          groupCount = 0
        }
        index = makeIndex(items)
        notifyDataSetChanged()
      } else {
        indexView.visibility = View.GONE
        index = null
        // Android's Filter runs performFiltering on a worker thread and delivers publishResults on
        // the UI thread, so items change later.
        filter.filter(constraint)
      }
    }

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
      return if (this@SearchActivity.isSearching) {
        getSearchHeaderView(position, convertView, parent)
      } else {
        getNotSearchHeaderView(convertView)
      }
    }

    private fun getSearchHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
      // Only a ViewGroup convertView is reused; the blank headers are plain Views and get
      // replaced.
      val view = convertView as? ViewGroup ?: this@SearchActivity.layoutInflater.inflate(R.layout.header_search_result, parent, false)
      val captionText = view.findViewById<TextView>(R.id.caption)
      // The counts are of real hits: a "no result" placeholder row has id 0.
      if (position < groupCount) {
        // Example: no groups matched, so the list holds one placeholder group and groupCount is 1;
        // the caption then counts 0 units.
        captionText.text = getString(R.string.unit_n, items.take(groupCount).count { it.posterId != 0L })
      } else {
        captionText.text = getString(R.string.artist_n, items.drop(groupCount).count { it.posterId != 0L })
      }
      return view
    }

    private fun getNotSearchHeaderView(convertView: View?): View {
      // 白紙
      return if (convertView == null || convertView is ViewGroup) {
        // A search-result header (a ViewGroup) is swapped for a fresh blank View so no stale
        // caption appears.
        View(this@SearchActivity)
      } else {
        convertView
      }
    }

    override fun getHeaderId(position: Int): Long {
      // Consecutive rows with the same id share one sticky header, giving one unit section and one
      // artist section.
      return if (position < groupCount) {
        0
      } else {
        1
      }
    }

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      // Recycled rows are fully reset below, including a click listener bound to this row's item.
      val view = convertView ?: this@SearchActivity.layoutInflater.inflate(R.layout.item_search_result, parent, false)

      val item = items[position]
      val captionText = view.findViewById<TextView>(R.id.caption_text)
      val descriptionText = view.findViewById<TextView>(R.id.description_text)
      val coverImage = view.findViewById<ImageView>(R.id.cover_image)

      captionText.text = item.name
      descriptionText.text = item.category
      // Rows with an empty category hide the description line.
      if (descriptionText.text.isNotEmpty()) {
        descriptionText.visibility = View.VISIBLE
      } else {
        descriptionText.visibility = View.GONE
      }
      loadImage(coverImage, item.imageUrl)
      view.setOnClickListener {
        // Items of any other type get no click action.
        when (item.type) {
          SearchInfo.Type.Group -> onGroupClick(item)
          SearchInfo.Type.Poster -> onPosterClick(item)
          else -> Unit
        }
      }

      // 検索していないときは > を消す
      val arrowNext = view.findViewById<View>(R.id.arrow_next)
      arrowNext.visibility = if (this@SearchActivity.isSearching) View.VISIBLE else View.INVISIBLE
      return view
    }

    private val resultFilter by lazy { ResultFilter() }
    override fun getFilter() = resultFilter

    inner class ResultFilter : Filter() {
      /**
       * Guards the reads of searchInfo here and the rewrite of items in publishResults.
       */
      private val lock = Object()

      override fun performFiltering(constraint: CharSequence?): FilterResults {
        val results = FilterResults()
        val searchResult = ArrayList<SearchInfo.Item>()
        var info: SearchInfo? = null

        // search() never passes empty text to the filter; this branch mirrors its tab-based full
        // list anyway.
        if ((constraint == null) || (constraint.isEmpty())) {
          synchronized(lock) {
            info = searchInfo
            if (info != null) {
              if (selectUnit.isSelected) {
                searchResult.addAll(info!!.groups)
              } else {
                searchResult.addAll(info!!.posters)
              }
            }
          }
        } else {
          synchronized(lock) {
            info = searchInfo
            if (info != null) {
              // Both lists are filtered regardless of the tab, with groups placed before posters
              // and their order kept, so groupCount can mark the boundary.
              val matchedGroups = info!!.groups.filter { group ->
                group.match(constraint.toString())
              }
              val matchedPosters = info!!.posters.filter { poster ->
                poster.match(constraint.toString())
              }
              searchResult.addAll(matchedGroups)
              searchResult.addAll(matchedPosters)
            }
          }

        }

        results.values = searchResult
        results.count = searchResult.size
        return results
      }

      override fun publishResults(constraint: CharSequence, results: FilterResults) {
        // Once the text is empty, search() has already rebuilt the full list, so this result is dropped.
        if (!this@SearchActivity.isSearching) return
        // index調整
        synchronized(lock) {
          val items = results.values
          // values is the ArrayList built in performFiltering.
          if (items is MutableList<*>) {
            @Suppress("UNCHECKED_CAST")
            this@SearchAdapter.items.clear()
            this@SearchAdapter.items.addAll(items as MutableList<SearchInfo.Item>)
          }
          // Recounts the boundary from the item types, since the matches can include any number of
          // groups.
          groupCount = this@SearchAdapter.items.filter { it.type == SearchInfo.Type.Group }.count()
          // Example: 0 groups and 2 posters matched gives [empty group, p1, p2] with groupCount 1;
          // with 2 groups and 0 posters, a poster placeholder is appended instead.
          if (groupCount == 0) {
            groupCount += 1
            val empty = SearchInfo.Item.createEmpty(this@SearchActivity, SearchInfo.Type.Group)
            this@SearchAdapter.items.add(0, empty)
          }
          // アーティストがなかったら空の項目を出す
          if (this@SearchAdapter.items.size == groupCount) {
            val empty = SearchInfo.Item.createEmpty(this@SearchActivity, SearchInfo.Type.Poster)
            this@SearchAdapter.items.add(empty)
          }
        }

        // count covers only real matches, so a search with no hits invalidates the list even
        // though placeholder rows were added.
        if (results.count > 0) {
          this@SearchAdapter.notifyDataSetChanged()
        } else {
          this@SearchAdapter.notifyDataSetInvalidated()
        }
      }
    }

    /**
     * Walks consecutive runs of equal initials and records each run's first and last position,
     * which assumes items are grouped by initial; a later run with the same initial replaces an
     * earlier one. Example: [あ, あ, か] gives あ→(0, 1) and か→(2, 2); an empty list gives an empty
     * map.
     */
    private fun makeIndex(items: List<SearchInfo.Item>): Map<String, Indexes> {
      val codes = HashMap<String, Indexes>()
      var indexes: Indexes? = null
      items.indices.forEach { index ->
        val item = items[index]
        if (indexes == null) {
          indexes = Indexes(item.initial, index)
        } else {
          if (indexes!!.initial != item.initial) {
            indexes!!.lastIndex = index - 1
            codes.put(indexes!!.initial, indexes!!)
            indexes = Indexes(item.initial, index)
          }
        }
      }
      if (indexes != null) {
        indexes!!.lastIndex = items.size - 1
        codes.put(indexes!!.initial, indexes!!)
      }
      return codes
    }
  }

  /*
   * 画像をロードする
   */
  private fun loadImage(imageView: ImageView, url: String) {
    // No image request is started once the activity is finishing.
    if (isFinishing) {
      return
    }
    // An empty url shows the not-found drawable directly, without a Glide request.
    if (url.isNotEmpty()) {
      val options = RequestOptions()
          .placeholder(R.drawable.lib_card_loading)
          .error(R.drawable.lib_card_notfound)
          .fallback(R.drawable.lib_card_notfound)
          .dontAnimate()
          .fitCenter()
      Glide.with(this).asBitmap()
          .load(url)
          .apply(options)
          .into(imageView)
    } else {
      imageView.setImageResource(R.drawable.lib_card_notfound)
    }
  }
}
