/*
 * Shows a feed as a staggered grid: adapter position 0 is one full-width header row, and each
 * later position is a card for one Item. A card shows an ad, an EC item (type 5) or a regular post
 * with a live-streaming panel. Callers first call setup to pass the hosting Fragment, an optional
 * sliding header, an Option and a LoaderCallback. They then fill the list with addItems or
 * resetItems and call doneLoading when each fetch ends. The inner LayoutManager watches scrolling:
 * it asks for the next page near the end, slides the header in or out and reports a vertical
 * offset. The loading, fullLoaded and reloadCount fields, shared by reload, doneLoading and
 * loadMore, decide when a new fetch may start.
 */
package jp.pelvira.cheerz.lib.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.text.DateFormat

import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.R
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Poster
import jp.wasabeef.glide.transformations.BlurTransformation

class FeedView : RecyclerView {
  /**
   * Selects how cards render. Pending blanks the date and cheer count. Pending, Posted and Poster
   * load the unblurred thumbnail. Artist and Poster never show the birthday highlight. Pending and
   * Posted also change the voice and supporter-only markers.
   */
  enum class Option {
    None,
    Pending,
    Artist,
    Poster,
    Posted
  }

  /**
   * The position passed here is the index into items, which is the adapter position minus one. The
   * call is skipped while loading is true.
   */
  interface OnItemClickListener {
    fun onItemClick(view: View, item: Item, position: Int)
  }

  /**
   * LayoutManager calls onScroll with offsetY after every scroll step whose dy is not zero.
   */
  interface OnVerticalScrollListener {
    fun onScroll(top: Int)
  }

  /**
   * onLoadInit is called by reload and by doneLoading when a reload was queued. onLoadMore is
   * called by the LayoutManager near the end of the list. The implementer must call doneLoading
   * after either one; otherwise loading stays true and no further page or reload can start.
   */
  interface LoaderCallback {
    fun onLoadInit()
    fun onLoadMore()
  }

  /**
   * Slides a header view up by its own height to hide it and back down to show it. The hiding flag
   * stays true from the start of a hide until its animation ends. This matters because visibility
   * becomes GONE only at the end, and the flag stops repeated scroll callbacks from starting
   * overlapping hide animations.
   */
  class ViewSlider(var header: View) {
    var hiding: Boolean = false

    /**
     * ヘッダー表示.
     */
    fun showHeader() {
      // Only a header that is not VISIBLE slides in. It is made VISIBLE first, then moves from
      // -height to 0 over 200 ms.
      if (header.visibility != View.VISIBLE) {
        header.visibility = View.VISIBLE
        val height = header.height.toFloat()
        val animator = ObjectAnimator.ofFloat(header, "translationY", -height, 0f)
        animator.duration = 200
        animator.start()
      }
    }

    /**
     * ヘッダー非表示.
     */
    fun hideHeader() {
      // A hide starts only when no hide is running and the header is currently VISIBLE. The slide
      // lasts 300 ms.
      if (!hiding && header.visibility == View.VISIBLE) {
        hiding = true
        val height = header.height.toFloat()
        val animator = ObjectAnimator.ofFloat(header, "translationY", 0f, -height)
        animator.addListener(object : Animator.AnimatorListener {
          override fun onAnimationEnd(animation: Animator) {
            // GONE is set only after the slide finishes, so the header stays drawn while it moves
            // out of view.
            header.visibility = View.GONE
            hiding = false
          }

          override fun onAnimationCancel(animation: Animator) {}
          override fun onAnimationRepeat(animation: Animator) {}
          override fun onAnimationStart(animation: Animator) {}
        })
        animator.duration = 300
        animator.start()
      }
    }
  }

  var onItemClickListener: OnItemClickListener? = null
  private var slider: ViewSlider? = null
  /**
   * Stored by bindButtons; LayoutManager.onScrollStateChanged animates it.
   */
  private var buttonLayout: HideableLayout? = null
  private var topButton: View? = null
  private var voiceButton: View? = null
  private var header: View? = null
  /**
   * Top padding of the header row in pixels. It never drops below MIN_HEADER_CLEARANCE.
   * HeaderViewHolder applies it as padding and headerSlide divides the scroll offset by it.
   */
  private var headerClearance: Int = 0
  /**
   * Exposed as a read-only List. Every change goes through the methods below, which check for
   * MutableList and then call refresh.
   */
  val items: List<Item> = ArrayList()
  private var colCount: Int = 0
  /**
   * Set when a fetch delivers an empty list. It stops loadMore until reload, or a queued reload in
   * doneLoading, clears it.
   */
  private var fullLoaded: Boolean = false
  /**
   * True from the start of a fetch until doneLoading. While true it blocks loadMore, defers reload
   * and ignores card clicks.
   */
  var loading: Boolean = false
  private var loaderCallback: LoaderCallback? = null
  var onVerticalScrollListener: OnVerticalScrollListener? = null
  /**
   * Counts reload calls that arrived while a fetch was running; doneLoading starts one deferred
   * init load per call.
   */
  private var reloadCount: Int = 0

  /**
   * Property initializers run after the super constructor and before each secondary constructor
   * body, so context is available here. The formatter uses the lib_date_format_ymd pattern and is
   * shared by every card.
   */
  private var adapter: Adapter
    = Adapter(CalendarUtil.sharedInstance().getFormatter(context.getString(R.string.lib_date_format_ymd)))

  /**
   * Each constructor sets the defaults of two columns and the minimum clearance before initialize,
   * which may replace the column count from XML.
   */
  constructor(context: Context) : super(context) {
    headerClearance = MIN_HEADER_CLEARANCE
    colCount = 2
    initialize(null)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    headerClearance = MIN_HEADER_CLEARANCE
    colCount = 2
    initialize(attrs)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    headerClearance = MIN_HEADER_CLEARANCE
    colCount = 2
    initialize(attrs)
  }

  /**
   * The cols attribute, which defaults to 2, must be read before the LayoutManager is built,
   * because the column count is fixed when the LayoutManager is constructed.
   */
  private fun initialize(attrs: AttributeSet?) {
    setAdapter(adapter)
    if (attrs != null) {
      val array = context.obtainStyledAttributes(attrs, R.styleable.FeedView, 0, 0)
      colCount = array.getInt(R.styleable.FeedView_cols, 2)
      array.recycle()
    }
    layoutManager = LayoutManager(colCount)
  }

  /**
   * Must run before images load or refresh has any effect, because both need the fragment set
   * here. Passing a null header disables all header sliding.
   */
  fun setup(fragment: Fragment, header: View?, option: Option, callback: LoaderCallback) {
    adapter.fragment = fragment
    adapter.option = option
    slider = if (header != null) ViewSlider(header) else null
    loaderCallback = callback
    this.header = header

    // Lets notifyDataSetChanged changes animate when the default animator is in use.
    val animator = itemAnimator
    if (animator is DefaultItemAnimator) {
      animator.supportsChangeAnimations = true
    }

    // The 200 ms delay gives the header a chance to be laid out so its height can become the
    // clearance. Rebinding afterwards makes the header row pick up the new padding.
    postDelayed({
      calcHeaderClearance()
      adapter.notifyDataSetChanged()
    }, 200)
  }

  /**
   * The top button shows the header and jumps to the first position. The voice button flips its
   * selected state before calling reload, so the lambda can read isSelected to know the new
   * choice.
   */
  fun bindButtons(buttonLayout: HideableLayout, topButton: View, voiceButton: View,
                  reload: (view: View) -> Unit) {
    this.buttonLayout = buttonLayout

    this.topButton = topButton
    topButton.setOnClickListener {
      val slider = slider
      if (slider != null) slider.showHeader()
      scrollToPosition(0)
    }

    this.voiceButton = voiceButton
    voiceButton.isSelected = false
    voiceButton.setOnClickListener {
      voiceButton.isSelected = !voiceButton.isSelected
      reload(voiceButton)
    }
  }

  @Synchronized
  fun clear() {
    // Only empties the list. fullLoaded and loading keep their current values.
    if (items is MutableList<Item>) items.clear()
    refresh()
  }

  /**
   * An empty page means the server has nothing more, so fullLoaded stops further loadMore
   * requests. refresh runs even when nothing was added. The parameter shadows the field, hence
   * this.items.
   */
  @Synchronized
  fun addItems(items: List<Item>) {
    if (items.isNotEmpty()) {
      if (this.items is MutableList<Item>) this.items.addAll(items)
    } else {
      fullLoaded = true
    }
    refresh()
  }

  /**
   * Replaces the whole list. An empty argument leaves the feed empty and marks it fully loaded.
   */
  @Synchronized
  fun resetItems(items: List<Item>) {
    if (this.items is MutableList<Item>) this.items.clear()
    if (items.isNotEmpty()) {
      if (this.items is MutableList<Item>) this.items.addAll(items)
    } else {
      fullLoaded = true
    }
    refresh()
  }

  @Synchronized
  fun cheered(itemId: Long, count: Int) {
    val item = find(itemId)
    if (item != null) {
      item.incCheered(count)
      refresh()
    }
  }

  @Synchronized
  fun commented(itemId: Long) {
    val item = find(itemId)
    if (item != null) {
      item.commented = true
      refresh()
    }
  }

  @Synchronized
  fun removeItem(itemId: Long) {
    val item = find(itemId)
    if (item != null) {
      if (items is MutableList<Item>) items.remove(item)
      refresh()
    }
  }

  /**
   * Linear scan that returns the first item with a matching itemId; later duplicates are never
   * reached.
   */
  fun find(itemId: Long): Item? {
    return items.firstOrNull { item -> item.itemId == itemId }
  }

  /**
   * Notifies only while the adapter's fragment is attached to an activity. Before setup the
   * fragment is null, so list changes are not announced until a later refresh or the delayed
   * notify in setup.
   */
  fun refresh() {
    val frag = adapter.fragment
    if (frag?.activity != null) {
      adapter.notifyDataSetChanged()
    }
  }

  /**
   * ヘッダークリアランス（スクロールの最上限）を求める.
   */
  private fun calcHeaderClearance() {
    val h = header
    // Examples: with no header, or a header not yet laid out (height 0), the clearance becomes 2;
    // a header 180 px tall gives 180.
    headerClearance = Math.max(if (h != null) h.height else MIN_HEADER_CLEARANCE, MIN_HEADER_CLEARANCE)
    if (items.isNotEmpty()) scrollToPosition(0)
  }

  @Synchronized
  fun reload() {
    if (!loading) {
      fullLoaded = false
      loading = true

      loaderCallback?.onLoadInit()

      if (header != null) {
        showHeader()
        val h = header
        headerClearance = Math.max(if (h != null) h.height else MIN_HEADER_CLEARANCE, MIN_HEADER_CLEARANCE)
      }
    } else {
      ++reloadCount
    }
  }

  fun showHeader() {
    val slider = slider
    if (slider != null) slider.showHeader()
  }

  fun addHeaderView(view: View) {
    adapter.addHeaderView(view)
  }

  fun getHeaderLayout(): ViewGroup {
    return adapter.header
  }

  /**
   * JvmName gives Java the getter getLastItem, because the default name getLast would clash with
   * the getLast function below.
   */
  val last: Item? @JvmName("getLastItem") get() = getLast()

  @Synchronized
  fun getLast(): Item? {
    return items.reversed().firstOrNull { item -> item.ad == null }
  }

  @Synchronized
  fun doneLoading() {
    loading = false
    if (reloadCount > 0) {
      // a reload was requested while loading; start it now
      reloadCount--
      if (reloadCount < 0) reloadCount = 0
      fullLoaded = false
      loading = true

      loaderCallback?.onLoadInit()
    }
  }

  /**
   * 縦方向のオフセット取得.
   */
  val currentOffset: Int
    get() {
      // Reads the inner LayoutManager's running offset. The cast throws ClassCastException if a
      // different layout manager has been set.
      return (layoutManager as LayoutManager).offsetY
    }

  /**
   * One inflated layout holds all three card variants plus the streaming panel. update shows the
   * variant that fits the item and hides the others.
   */
  inner class ViewHolder : RecyclerView.ViewHolder {
    private var cardView: CardView? = null
    private var feedItem: ItemArea? = null
    private var adArea: AdArea? = null
    private var streamingDeco: StreamingArea? = null
    private var ecFeedItem: EcItemArea? = null

    private val context: Context

    /**
     * All subviews are looked up once here, so later binds only change view state.
     */
    constructor(view: View) : super(view) {
      context = view.context

      cardView = Views.bindNow(view, R.id.card_view)

      feedItem = ItemArea(
        Views.bindNow(view, R.id.non_ad_area),
        Views.bindNow(view, R.id.cover_image),
        Views.bindNow(view, R.id.title_text),
        Views.bindNow(view, R.id.date_text),
        Views.bindNow(view, R.id.name_text),
        Views.bindNow(view, R.id.cheers_count),
        Views.bindNow(view, R.id.in_review_back),
        Views.bindNow(view, R.id.in_review_front),
        Views.bindNow(view, R.id.birthday_icon),
        Views.bindNow(view, R.id.magazine_icon),
        Views.bindNow(view, R.id.magazine_supporter_icon),
        Views.bindNow(view, R.id.voice_marker),
        Views.bindNow(view, R.id.voice_marker_0),
        Views.bindNow(view, R.id.voice_marker_1),
        Views.bindNow(view, R.id.photo_marker),
        Views.bindNow(view, R.id.movie_marker),
        Views.bindNow(view, R.id.supporter_only_marker),
        Views.bindNow(view, R.id.supporter_only_screen)
      )
      adArea = AdArea(
        Views.bindNow(view, R.id.ad_area_a),
        Views.bindNow(view, R.id.ad_cover_image_a),
        Views.bindNow(view, R.id.ad_title_a),
        Views.bindNow(view, R.id.ad_caption_a),
        Views.bindNow(view, R.id.ad_description_a)
      )
      streamingDeco = StreamingArea(
        Views.bindNow(view, R.id.streaming_panel),
        Views.bindNow(view, R.id.live_viewer_count),
        Views.bindNow(view, R.id.live_left_time),
        Views.bindNow(view, R.id.live_notice),
        Views.bindNow(view, R.id.live_marker),
        Views.bindNow(view, R.id.live_collab_marker),
        Views.bindNow(view, R.id.text_live_collaboration),
        Views.bindNow(view, R.id.live_done)
      )
      ecFeedItem = EcItemArea(
        Views.bindNow(view, R.id.ec_item_area),
        Views.bindNow(view, R.id.ec_cover_image),
        Views.bindNow(view, R.id.ec_alert_text),
        Views.bindNow(view, R.id.ec_item_name_text),
        Views.bindNow(view, R.id.ec_poster_name_text),
        Views.bindNow(view, R.id.ec_date_text))
    }

    /**
     * Nothing is bound when fragment is null, and the views keep their previous contents. The ad
     * check comes first, so an item with an ad renders as an ad even if its type is 5.
     */
    fun update(fragment: Fragment?, item: Item, position: Int, option: Option, format: DateFormat) {
      if (fragment != null) {
        val ad = item.ad
        if (ad != null) {
          adArea?.update(context, fragment, item, ad)
          feedItem?.hide()
          ecFeedItem?.hide()
        } else if (item.type == 5) {
          // type 5: EC item
          ecFeedItem?.update(context, fragment, item, cardView!!, format)
          adArea?.hide()
          feedItem?.hide()
          ecFeedItem?.show()
        } else {
          feedItem?.update(context, fragment, item, cardView!!)
          streamingDeco?.update(context, item.status, item.streaming, item.poster?.name ?: "")
          adArea?.hide()
          ecFeedItem?.hide()
        }

        // Pending blanks the date for every item, ads included. Otherwise only non-ad items get a
        // date.
        if (option == Option.Pending) {
          feedItem?.pending()
        } else if (ad == null) {
          val postedAt = CalendarUtil.sharedInstance().getCalendar(item.postedAt)
          // The date comes from postedAt through the shared formatter. The highlight needs
          // Item.isBirthday and an option other than Artist or Poster.
          feedItem?.birthday(format.format(postedAt.time), item.isBirthday && option != Option.Artist && option != Option.Poster)
        }

        // The listener is set again on every bind so it captures this item and index. loading is
        // read at click time, not bind time.
        itemView?.setOnClickListener { view ->
          if (onItemClickListener != null && !loading) onItemClickListener!!.onItemClick(view, item, position)
        }
      }
    }
  }

  /**
   * Views of a regular post card, covering text, counts, ribbons, media markers and supporter-only
   * overlays.
   */
  private inner class ItemArea(val area: View,
                               val coverImage: FixedRatioImageView,
                               val titleText: TextView,
                               val dateText: TextView,
                               val nameText: TextView,
                               val cheersCount: TextView,
                               val inReviewLocator: ImageView,
                               val inReviewMarker: ImageView,
                               val birthdayIcon: View,
                               val magazineIcon: View,
                               val magazineSOIcon: View,
                               val voiceMarker: View,
                               val voiceMarker0: View,
                               val voiceMarker1: View,
                               val photoMarker: View,
                               val movieMarker: View,
                               val supporterOnlyMarker: View,
                               val supporterOnlyScreen: View) {
    /**
     * Every visibility that can differ between items is set on each bind, because the views are
     * recycled between items.
     */
    fun update(context: Context, fragment: Fragment, item: Item, cardView: View) {
      area.visibility = View.VISIBLE

      // type 4: magazine
      val text = (if (item.type == 4) item.magazineTitle else item.comment)!!
          .trim().replace("\n+".toRegex(), "\n")
      // The text comes from magazineTitle for type 4 and from comment otherwise. It is trimmed and
      // runs of newlines collapse, so "a\n\n\nb" becomes "a\nb". An empty result hides the title
      // row.
      if (text.isEmpty()) {
        titleText.visibility = View.GONE
      } else {
        titleText.visibility = View.VISIBLE
        titleText.text = text
      }

      updatePoster(context, item.poster)

      updateRibbon(item.poster.ribbon, cardView)

      updateCount(context, item)

      coverImage.resetHeightRatio(item.imageHeight, item.imageWidth)

      // Pending, Posted and Poster views load the unblurred thumbnail. Otherwise a stand-by stream
      // gets a blurred cover and every other item the plain cover.
      if (adapter.option == Option.Pending || adapter.option == Option.Posted || adapter.option == Option.Poster)
        loadImage(coverImage, fragment, item.unblurThumbnailUrl)
      else if (item.status == Item.Status.StandByStreaming)
        loadBlurImage(coverImage, fragment, item.coverThumbnailUrl)
      else
        loadImage(coverImage, fragment, item.coverThumbnailUrl)

      // These flags set the base markers. The voice block below may still hide voiceMarker and
      // chooses between voiceMarker0 and voiceMarker1.
      voiceMarker.visibility = if (item.hasVoice) View.VISIBLE else View.GONE
      photoMarker.visibility = if (item.hasOption(Item.Type.Image)) View.VISIBLE else View.GONE
      movieMarker.visibility = if (item.hasOption(Item.Type.Video)) View.VISIBLE else View.GONE
      // Limited voice: Pending or Posted shows 0. Supporter-only without support hides the whole
      // marker. Any other case shows 1 only when the voice state is Gotten. Unlimited voice: 1
      // once myCheerCount reaches limitCount outside Posted and Pending. For example, limitCount
      // 10, myCheerCount 12 and option None show 1.
      val voice = item.voice
      if (voice != null) {
        if (item.hasLimitedVoice) {
          if (adapter.option == Option.Pending || adapter.option == Option.Posted) {
            voiceMarker0.visibility = View.VISIBLE
            voiceMarker1.visibility = View.GONE
          }
          else if (item.supporterLimited && !item.supported) {
            voiceMarker.visibility = View.GONE
          }
          else {
            if (voice.state == Item.Voice.State.Gotten) {
              voiceMarker0.visibility = View.GONE
              voiceMarker1.visibility = View.VISIBLE
            } else {
              voiceMarker0.visibility = View.VISIBLE
              voiceMarker1.visibility = View.GONE
            }
          }
        } else {
          if (item.myCheerCount >= voice.limitCount && adapter.option != Option.Posted && adapter.option != Option.Pending) {
            voiceMarker0.visibility = View.GONE
            voiceMarker1.visibility = View.VISIBLE
          } else {
            voiceMarker0.visibility = View.VISIBLE
            voiceMarker1.visibility = View.GONE
          }
        }
      }

      val itemType = item.type

      // Magazines (type 4) have no cover image. For other types both magazine icons are hidden
      // here.
      if (itemType == 4) {
        coverImage.visibility = View.GONE
      } else {
        magazineSOIcon.visibility = View.GONE
        magazineIcon.visibility = View.GONE
        coverImage.visibility = View.VISIBLE
      }

      // A supporter-limited magazine gets the supporter icon and no overlays. Other
      // supporter-limited posts show the marker when not supported, and the screen when not
      // supported or in Pending or Posted. Unlimited items never show either overlay.
      if (item.supporterLimited) {
        if (itemType == 4) {
          magazineIcon.visibility = View.GONE
          magazineSOIcon.visibility = View.VISIBLE

          supporterOnlyMarker.visibility = View.GONE
          supporterOnlyScreen.visibility = View.GONE
        } else {
          if (item.supported) {
            supporterOnlyMarker.visibility = View.GONE
          } else {
            supporterOnlyMarker.visibility = View.VISIBLE
          }

          if (adapter.option == Option.Pending || adapter.option == Option.Posted || !item.supported) {
            supporterOnlyScreen.visibility = View.VISIBLE
          } else {
            supporterOnlyScreen.visibility = View.GONE
          }
        }
      } else {
        supporterOnlyMarker.visibility = View.GONE
        supporterOnlyScreen.visibility = View.GONE

        if (itemType == 4) {
          magazineSOIcon.visibility = View.GONE
          magazineIcon.visibility = View.VISIBLE
        }
      }
    }

    /**
     * A ranking participant gets pink text, a ranking icon and drawable padding. Everyone else
     * gets gray text, no icon and zero padding, so a recycled view loses the old spacing.
     */
    private fun updatePoster(context: Context, poster: Poster) {
      nameText.text = poster.name

      val gap: Int
      if (poster.isParticipatedRanking) {
        nameText.setTextColor(ContextCompat.getColor(context, R.color.lib_cheerz_pink))
        nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_icon_ranking, 0, 0, 0)
        gap = context.resources.getDimensionPixelSize(R.dimen.feed_drawable_padding)
      } else {
        nameText.setTextColor(ContextCompat.getColor(context, R.color.lib_gray))
        nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        gap = 0
      }
      nameText.compoundDrawablePadding = gap
    }

    /**
     * Ribbon None hides both ribbon views. Any other ribbon shows the marker and keeps the locator
     * INVISIBLE, so it still takes up layout space.
     */
    private fun updateRibbon(ribbon: Poster.Ribbon, cardView: View) {
      if (ribbon === Poster.Ribbon.None) {
        inReviewLocator.visibility = View.GONE
        inReviewMarker.visibility = View.GONE
      } else {
        inReviewLocator.visibility = View.INVISIBLE
        inReviewMarker.visibility = View.VISIBLE
        // Runs after layout so the tops are measured. The padding is the sum of the card, area and
        // locator tops, which places the marker image at the locator's position.
        inReviewMarker.post {
          val ofsTop = cardView.top + area.top + inReviewLocator.top
          inReviewMarker.setPadding(0, ofsTop, 0, 0)
        }

        // Ribbon values not listed leave drawableId at 0, and both images keep whatever they
        // showed before.
        var drawableId = 0
        when (ribbon) {
          Poster.Ribbon.Normal -> drawableId = R.drawable.feed_label_missid_inreview
          Poster.Ribbon.ReEntry -> drawableId = R.drawable.feed_label_missid_reentry
          Poster.Ribbon.DcRiza -> drawableId = R.drawable.feed_label_dc_riza
          Poster.Ribbon.DcMona -> drawableId = R.drawable.feed_label_dc_mona
          Poster.Ribbon.DcDabi -> drawableId = R.drawable.feed_label_dc_dabi
          else -> {
          }
        }
        if (drawableId != 0) {
          inReviewLocator.setImageResource(drawableId)
          inReviewMarker.setImageResource(drawableId)
        }
      }
    }

    /**
     * The count is formatted through lib_digit_3. Both branches make the view visible again, which
     * undoes pending() on a recycled holder.
     */
    private fun updateCount(context: Context, item: Item) {
      cheersCount.text = context.getString(R.string.lib_digit_3, item.cheerCount)
      if (item.isCheered) {
        cheersCount.visibility = View.VISIBLE
        cheersCount.setTextColor(ContextCompat.getColor(context, R.color.lib_cheerz_pink))
        cheersCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lib_feed_icon_cheer_pink, 0, 0, 0)
      } else {
        cheersCount.visibility = View.VISIBLE
        cheersCount.setTextColor(ContextCompat.getColor(context, R.color.lib_gray))
        cheersCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lib_feed_icon_cheer_gray, 0, 0, 0)
      }
    }

    /**
     * Clears the cover bitmap so a holder reused for an ad or EC item does not keep the old post
     * image.
     */
    fun hide() {
      inReviewLocator.visibility = View.GONE
      inReviewMarker.visibility = View.GONE
      area.visibility = View.GONE
      birthdayIcon.visibility = View.GONE
      magazineIcon.visibility = View.GONE
      magazineSOIcon.visibility = View.GONE
      coverImage.setImageBitmap(null)
    }

    /**
     * Used in Pending mode: no date, no cheer count, no birthday icon.
     */
    fun pending() {
      dateText.text = null
      cheersCount.visibility = View.GONE
      birthdayIcon.visibility = View.GONE
      dateText.setTextColor(0xFF999999.toInt())
    }

    /**
     * Restores the cheer count that pending() may have hidden on this recycled holder.
     */
    fun birthday(date: String, birthday: Boolean) {
      dateText.text = date
      cheersCount.visibility = View.VISIBLE
      if (birthday) {
        birthdayIcon.visibility = View.VISIBLE
        dateText.setTextColor(0xFFEF5EA0.toInt())
      } else {
        birthdayIcon.visibility = View.GONE
        dateText.setTextColor(0xFF999999.toInt())
      }
    }
  }

  /**
   * Live-stream panel over a post card; it is shown only when the item carries streaming data.
   */
  private class StreamingArea(val area: View,
                              val countText: TextView,
                              val timeText: TextView,
                              val notice: View,
                              val liveMarker: View,
                              val liveCollabMarker: View,
                              val textLiveCollaboration: TextView,
                              val done: View) {
    fun update(context: Context, status: Item.Status, streaming: Item.Streaming?, hostName: String) {
      if (streaming != null) {
        area.visibility = View.VISIBLE

        // LiveStreaming shows the viewer count and time left, StandByStreaming shows the notice,
        // and every other status shows the done view.
        when (status) {
          Item.Status.LiveStreaming -> updateLive(context, streaming, hostName)

          Item.Status.StandByStreaming -> updateStandBy()

          else -> updateDone()
        }

        // Statuses without a listed background get resource 0, which removes any background left
        // from a previous item.
        when (status) {
          Item.Status.StandByStreaming -> area.setBackgroundResource(R.drawable.lib_top_round_black_20)
          Item.Status.LiveStreaming -> area.setBackgroundResource(R.drawable.lib_top_round_black_40)
          Item.Status.DoneStreaming -> area.setBackgroundResource(R.drawable.lib_top_round_black_40)
          else -> area.setBackgroundResource(0)
        }
      } else {
        area.visibility = View.GONE
      }
    }

    private fun updateStandBy() {
      countText.visibility = View.GONE
      timeText.visibility = View.GONE
      notice.visibility = View.VISIBLE
      liveMarker.visibility = View.GONE
      liveCollabMarker.visibility = View.GONE
      done.visibility = View.GONE
    }

    /**
     * A collaboration value of 0 shows the plain live marker. Any other value shows the
     * collaboration marker, labelled with host and guest names.
     */
    private fun updateLive(context: Context, streaming: Item.Streaming, hostName: String) {
      countText.visibility = View.VISIBLE
      timeText.visibility = View.VISIBLE
      notice.visibility = View.GONE

      if (streaming.collaboration == 0) {
        liveCollabMarker.visibility = View.GONE
        liveMarker.visibility = View.VISIBLE
      } else {
        liveMarker.visibility = View.GONE
        liveCollabMarker.visibility = View.VISIBLE
        textLiveCollaboration.text = context.getString(R.string.lib_item_live_collaboration, hostName, streaming.guestName)
      }

      done.visibility = View.GONE
      // Example: 125000 ms left gives sec 125 and min 2, so the label receives (2, 5). For 3725 s,
      // min is 62 and min % 60 passes 2.
      val sec = ((streaming.startTime + streaming.duration - System.currentTimeMillis()) / 1000).toInt()
      val min = sec / 60
      timeText.text = context.getString(R.string.lib_left_time, min % 60, sec % 60)
      countText.text = context.getString(R.string.lib_digit_3, streaming.viewerCount)
    }

    private fun updateDone() {
      countText.visibility = View.GONE
      timeText.visibility = View.GONE
      notice.visibility = View.GONE
      liveMarker.visibility = View.GONE
      liveCollabMarker.visibility = View.GONE
      done.visibility = View.VISIBLE
    }
  }

  /**
   * Views of an EC item card (type 5), filled from item.ecItem.
   */
  private inner class EcItemArea(val area: View,
                                 val coverImage: FixedRatioImageView,
                                 val alertText: TextView,
                                 val itemNameText: TextView,
                                 val posterNameText: TextView,
                                 val dateText: TextView) {
    /**
     * A null ecItem falls back to status 0, a 0x0 size, an empty URL (which shows the not-found
     * image) and posted time 0. Status 0 leaves the alert label unchanged.
     */
    fun update(context: Context, fragment: Fragment, item: Item, cardView: View, format: DateFormat) {
      area.visibility = View.VISIBLE

      val ecItem = item.ecItem

      updatePoster(context, item.poster)
      updateAlertLabel(context, ecItem?.status ?: 0)

      coverImage.resetHeightRatio(ecItem?.height ?: 0, ecItem?.width ?: 0)
      loadImage(coverImage, fragment, ecItem?.mainImageUrl ?: "")

      itemNameText.text = ecItem?.name

      val dateCal = CalendarUtil.sharedInstance().getCalendar(ecItem?.postedTime ?: 0L)
      dateText.text = format.format(dateCal.time)
    }

    private fun updatePoster(context: Context, poster: Poster) {
      posterNameText.text = poster.name

      val gap: Int
      if (poster.isParticipatedRanking) {
        posterNameText.setTextColor(ContextCompat.getColor(context, R.color.lib_cheerz_pink))
        posterNameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_icon_ranking, 0, 0, 0)
        gap = context.resources.getDimensionPixelSize(R.dimen.feed_drawable_padding)
      } else {
        posterNameText.setTextColor(ContextCompat.getColor(context, R.color.lib_gray))
        posterNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        gap = 0
      }
      posterNameText.compoundDrawablePadding = gap
    }

    /**
     * Status 1 and 3 use a gray background, 2 pink, and 4 and 5 a gradient drawable, each with its
     * own string resource. Any other value leaves text and background as they were.
     */
    private fun updateAlertLabel(context: Context, status: Int) {
      when (status) {
        1 -> {
          alertText.text = context.getString(R.string.pre_sale)
          alertText.setBackgroundColor(ContextCompat.getColor(context, R.color.lib_gray))
        }
        2 -> {
          alertText.text = context.getString(R.string.on_sale)
          alertText.setBackgroundColor(ContextCompat.getColor(context, R.color.lib_cheerz_pink))
        }
        3 -> {
          alertText.text = context.getString(R.string.unavailable)
          alertText.setBackgroundColor(ContextCompat.getColor(context, R.color.lib_gray))
        }
        4 -> {
          alertText.text = context.getString(R.string.supporter_only)
          alertText.background = ContextCompat.getDrawable(context, R.drawable.lib_bg_grad)
        }
        5 -> {
          alertText.text = context.getString(R.string.supporter_discount)
          alertText.background = ContextCompat.getDrawable(context, R.drawable.lib_bg_grad)
        }
      }
    }

    fun show() {
      area.visibility = View.VISIBLE
    }

    fun hide() {
      area.visibility = View.GONE
    }
  }

  private inner class AdArea(val area: View,
                             val coverImage: FixedRatioImageView,
                             val titleText: TextView,
                             val captionText: TextView,
                             val descriptionText: TextView) {
    /**
     * The caption icon is reset and then chosen by ad type: one icon for Poster and Group, one for
     * Event and a third for the rest. The description reads lib_ad only for AdType.Ad and
     * lib_announce otherwise.
     */
    fun update(context: Context, fragment: Fragment, item: Item, ad: Item.Ad) {
      area.visibility = View.VISIBLE

      titleText.text = item.comment
      coverImage.resetHeightRatio(item.imageHeight, item.imageWidth)
      loadImage(coverImage, fragment, item.coverThumbnailUrl)

      captionText.text = item.poster.name
      captionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
      captionText.compoundDrawablePadding = 0
      when (ad.type) {
        Item.AdType.Poster, Item.AdType.Group -> captionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lib_brank_small, 0, 0, 0)
        Item.AdType.Event -> captionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lib_common_icon_event_small, 0, 0, 0)
        else -> captionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.feed_icon_brank_small, 0, 0, 0)
      }
      captionText.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.feed_drawable_padding)

      descriptionText.text = if (ad.type == Item.AdType.Ad) context.getString(R.string.lib_ad)
      else context.getString(R.string.lib_announce)
    }

    /**
     * Dropping the bitmap keeps a stale ad image from showing when the holder is reused.
     */
    fun hide() {
      area.visibility = View.GONE
      coverImage.setImageBitmap(null)
    }
  }

  /**
   * Adds scroll-driven work to the staggered grid: paging, header sliding, offset tracking and
   * button animation.
   */
  private inner class LayoutManager constructor(private val colCount: Int) :
      StaggeredGridLayoutManager(colCount, StaggeredGridLayoutManager.VERTICAL) {
    var offsetY = 0    // vertical scroll offset from top

    /**
     * spans is only a buffer. findFirst and findLastVisibleItemPositions overwrite it with one
     * position per column, so its initial values do not matter.
     */
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
      val scrolled = super.scrollVerticallyBy(dy, recycler, state)

      val spans = IntArray(colCount)
      for (i in 0..colCount - 1) spans[i] = i

      loadMore(spans)
      headerSlide(spans)

      // While position 0 is visible the offset is exact, taken as minus the first child's top.
      // Below that it adds up dy on each step.
      if (dy != 0) {
        val firstPositions = findFirstVisibleItemPositions(spans)
        if (firstPositions.contains(0)) {
          val view = getChildAt(0)
          offsetY = -(view?.top ?: 0)
        } else
          offsetY += dy

        onVerticalScrollListener?.onScroll(offsetY)
      }

      return scrolled
    }

    /**
     * Hides the floating buttons while the user drags and shows them again when scrolling stops.
     * Settling changes nothing.
     */
    override fun onScrollStateChanged(state: Int) {
      super.onScrollStateChanged(state)

      when (state) {
        RecyclerView.SCROLL_STATE_IDLE -> buttonLayout?.showAnimation()
        RecyclerView.SCROLL_STATE_DRAGGING -> buttonLayout?.hideAnimation()
        else -> {}
      }
    }

    /**
     * 次アイテム追加.
     */
    private fun loadMore(spans: IntArray) {
      // Runs on every scroll step. An empty list never triggers it, so the first page has to come
      // from reload. loading is set before the check and cleared again when the end is not near
      // yet.
      if (!items.isEmpty() && !fullLoaded && !loading) {
        loading = true

        val lastPositions = findLastVisibleItemPositions(spans)
        // Adapter positions include the header at 0, so item index i sits at position i + 1. With
        // 20 items loadMoreThreshold is 15, and loading starts once any column shows position 15
        // or later (the 15th item), about five items before the end.
        val loadMoreThreshold = items.size - 5
        if (lastPositions.any { i -> i >= loadMoreThreshold }) {
          loaderCallback?.onLoadMore()
        } else
          loading = false
      }
    }

    /**
     * Only acts when a header slider exists. Once the header row has scrolled off, the header is
     * always hidden.
     */
    private fun headerSlide(spans: IntArray) {
      if (slider != null) {
        val firstPositions = findFirstVisibleItemPositions(spans)
        if (firstPositions.contains(0)) {
          val view = getChildAt(0)
          val offset = -(view?.top ?: 0)
          if (headerClearance > MIN_HEADER_CLEARANCE) {
            // Example: with a clearance of 200, an offset of 80 gives 0.4 and shows the header,
            // and 120 gives 0.6 and hides it. At the minimum clearance, meaning no measured
            // header, nothing happens while the top is visible.
            if (offset.toFloat() / headerClearance < 0.5f) {
              slider?.showHeader()
            } else {
              slider?.hideHeader()
            }
          }
        } else {
          slider?.hideHeader()
        }
      }
    }
  }

  /**
   * Same checks and options as loadImage, plus a blur transformation.
   */
  private fun loadBlurImage(imageView: ImageView, fragment: Fragment, url: String) {
    if (fragment.isAdded) {
      val activity = fragment.activity
      if (activity != null && !activity.isFinishing) {
        if (url.isNotEmpty())
          Glide.with(fragment)
              .asBitmap()
              .load(url)
              .apply(RequestOptions()
                  .placeholder(R.drawable.lib_card_loading)
                  .error(R.drawable.lib_card_notfound)
                  .fallback(R.drawable.lib_card_notfound)
                  .dontAnimate()
                  .override(Target.SIZE_ORIGINAL)
                  .fitCenter()
                  .transform(BlurTransformation()))
              .into(imageView)
        else
          imageView.setImageResource(R.drawable.lib_card_notfound)
      }
    }
  }

  /**
   * Loads only while the fragment is added and its activity is not finishing; Glide.with(fragment)
   * ties the request to the fragment's lifecycle. An empty URL sets the not-found image directly.
   * Otherwise a loading placeholder shows first, with no crossfade, at original size fitted to
   * center.
   */
  private fun loadImage(imageView: ImageView, fragment: Fragment, url: String) {
    if (fragment.isAdded) {
      val activity = fragment.activity
      if (activity != null && !activity.isFinishing) {
        if (url.isNotEmpty())
          Glide.with(fragment)
              .asBitmap()
              .load(url)
              .apply(RequestOptions()
                  .placeholder(R.drawable.lib_card_loading)
                  .error(R.drawable.lib_card_notfound)
                  .fallback(R.drawable.lib_card_notfound)
                  .dontAnimate()
                  .override(Target.SIZE_ORIGINAL)
                  .fitCenter())
              .into(imageView)
        else
          imageView.setImageResource(R.drawable.lib_card_notfound)
      }
    }
  }

  /**
   * Position 0 is always the header, so getItemCount is items.size + 1 and the header shows even
   * with no items.
   */
  inner class Adapter(private val format: DateFormat) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var fragment: Fragment? = null
    var option: Option = Option.None

    /**
     * One LinearLayout, created on first use, is returned for every header holder. Views added
     * through addHeaderView stack vertically inside it.
     */
    val header: LinearLayout by lazy {
      LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    }

    fun addHeaderView(view: View?) {
      if (view != null) {
        header.addView(view)
        notifyDataSetChanged()
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      return if (viewType == TYPE_ITEM) {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.lib_item_item, parent, false)
        ViewHolder(view)
      } else
        HeaderViewHolder(header)
    }

    override fun getItemViewType(position: Int): Int {
      // Only position 0 is the header; every later position is an item.
      return if (position < 1)
        TYPE_HEADER
      else
        TYPE_ITEM
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
      if (viewHolder is ViewHolder) {
        // Converts an adapter position to an item index, so position 3 binds items[2].
        viewHolder.update(fragment, items[position - 1], position - 1, option, format)
      }
      if (viewHolder is HeaderViewHolder) {
        viewHolder.update()
      }
    }

    override fun getItemCount(): Int {
      return items.size + 1
    }

    /**
     * Ids equal positions, so an id follows the slot rather than the Item in it.
     */
    override fun getItemId(position: Int): Long {
      return position.toLong()
    }
  }

  inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun update() {
      // The top padding reserves room under the sliding header, and full-span params stretch the
      // row across all columns.
      this.itemView.setPadding(0, headerClearance, 0, 0)
      val p = StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      p.isFullSpan = true
      this.itemView.layoutParams = p
    }
  }

  companion object {

    /**
     * Floor for headerClearance in pixels. headerSlide treats a clearance at this floor as having
     * no measured header.
     */
    private val MIN_HEADER_CLEARANCE = 2

    private val TYPE_HEADER = 0
    private val TYPE_ITEM = 1
  }
}
