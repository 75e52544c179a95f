/*
 * Binds a list of Item objects to ViewPager pages. instantiateItem creates one ViewFactory per
 * page, and its update fills either the EC layout or the usual layout: cover image, texts,
 * supporter-only gating, live cover, content rows and fan ranking. The root view is then tagged
 * with that holder. Images load through Glide with placeholder and error drawables, and no load
 * starts while the activity is finishing. When a page becomes primary, its community thread
 * comments load once per position change, from threadCommentCache when present or from a request
 * whose result is cached.
 */
package jp.pelvira.cheerz.itempage

import android.app.Activity
import android.text.Html
import android.text.Spanned
import android.util.LongSparseArray
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.Views.bind
import jp.pelvira.cheerz.lib.Views.bindNow
import jp.pelvira.cheerz.lib.models.CommunityThread
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Supporter
import jp.pelvira.cheerz.lib.views.AutoRatioImageView
import jp.pelvira.cheerz.views.LiveCoverView
import jp.wasabeef.glide.transformations.BlurTransformation

/**
 * items is indexed by page position. activity supplies strings, colors, inflation, Glide loads and
 * API calls for every page and row built here.
 */
class ItemPagerAdapter(
    private val items: List<Item>,
    val activity: ItemActivity,
    val onSupport: (Item) -> Unit
) : PagerAdapter() {

    val inflater = activity.layoutInflater
    /**
     * Thread comment results keyed by thread id and shared by all pages. Entries are added after a
     * successful load and this class never removes them, so revisiting a page with the same thread
     * skips the request.
     */
    val threadCommentCache = LongSparseArray<CommunityThread.CommentHolder>()
    /**
     * Starts at -1, which no page position can equal, so the first setPrimaryItem call always
     * triggers a comment load.
     */
    private var mLastActionedPrimaryItemPosition = -1

    /**
     * Per-page holder: owns the page's root view and every view reference for it. instantiateItem
     * creates one per page and calls update once with that page's item.
     */
    inner class ViewFactory(val container: ViewGroup) : Views.Factory {
        val adapter = this@ItemPagerAdapter
        /**
         * The root view is not built at construction. RootInitializer creates it on first access,
         * which happens through the bound views in update or through instantiateItem reading root.
         */
        val root: View by lazy(RootInitializer(this))

        /**
         * Resolves ids against root, which satisfies the Views.Factory contract that this holder
         * implements.
         */
        override fun <T : View> findViewById(id: Int): T = root.findViewById(id)

        private var currentItem: Item? = null
        private val coverImage: AutoRatioImageView by bind(R.id.cover_image)
        private val messageText: TextView by bind(R.id.message_text)
        private val limitedText: TextView by bind(R.id.limited_text)
        private val labelText: TextView by bind(R.id.label_text)
        private val contentLayout: ViewGroup by bind(R.id.content_layout)
        private val buttonTopSpace: View by bind(R.id.button_top_space)

        private val shareButton: View by bind(R.id.share_button)
        private val twitterButton: View by bind(R.id.twitter_button)
        private val lineButton: View by bind(R.id.line_button)

        private val liveCover: LiveCoverView by bind(R.id.live_cover)
        private val cheerSpace: View by bind(R.id.cheer_space)
        private val liveSpace: View by bind(R.id.live_space)

        private val supporterMarker: View by bind(R.id.supporter_only_marker)
        private val magazineIcon: View by bind(R.id.magazine_icon)
        private val messageTitle: TextView by bind(R.id.message_title)
        private val supporterText: View by bind(R.id.support_only_text)
        private val supporterText2: View by bind(R.id.support_only_text2)
        private val favoriteText: TextView by bind(R.id.favorite_message)
        private val bcmText: TextView by bind(R.id.before_bcm_favorite_message)
        private val favoriteButton: View by bind(R.id.favorite_button)
        private val supportText: TextView by bind(R.id.support_message)
        private val supportButton: View by bind(R.id.become_support_button)

        private val llSnsButtons: View by bind(R.id.ll_sns_buttons)
        private val flCollabGuest: View by bind(R.id.fl_collab_guest)
        private val collabGuestName: TextView by bind(R.id.collaboration_guest_name)
        val collabGuestImg: ImageView by bind(R.id.collaboration_guest_img)

        private val usualContent: View by bind(R.id.usual_content)
        private val supporterPanel = SupporterPanel()
        private val ecContent: View by bind(R.id.ec_content)
        private val ecCoverImage: AutoRatioImageView by bind(R.id.ec_cover_image)
        private val ecItemNameText: TextView by bind(R.id.ec_item_name_text)
        private val ecTypeText: TextView by bind(R.id.ec_type_text)
        private val ecTypeImage: ImageView by bind(R.id.ec_type_image)
        private val ecItemDspText: TextView by bind(R.id.ec_item_dsp_text)
        private val ecPosterName: TextView by bind(R.id.ec_poster_name)
        private val ecPosterGroupName: TextView by bind(R.id.ec_poster_group_name)
        private val ecPosterCoverImage: ImageView by bind(R.id.ec_poster_cover_image)
        private val ecItemComment: TextView by bind(R.id.ec_item_comment)
        private val ecItemNotice: TextView by bind(R.id.ec_item_notice)

        /**
         * Built with this holder. Its layout and ranks are used by setUsualContent to show or hide
         * the fan ranking and fill it through addRanking.
         */
        private val liveFanRanking = LiveFanRanking(this)

        /**
         * The favorite and support texts are written before branching, so both layouts carry the
         * poster's name. Only their visibility is decided later in setUsualContent.
         */
        fun update(item: Item) {
            currentItem = item

            val name = item.poster.name
            favoriteText.text = activity.getString(R.string.favorite_message, name)
            supportText.text = activity.getString(R.string.support_message, name)
            // Type 5 selects the EC layout and every other type selects the usual layout. Each
            // branch first hides the other layout's container and then fills its own.
            if (item.type == 5) {
                hideUsualContent()
                setEcContent(item)
            } else {
                hideEcContent()
                setUsualContent(item)
            }
        }

        /**
         * Every field is read through the nullable ecItem. When ecItem is null, texts become null,
         * dimensions fall back to 0, and the empty URL makes loadImage show the not-found
         * drawable.
         */
        private fun setEcContent(item: Item) {
            val ecItem = item.ecItem

            // cover image
            run {

                ecCoverImage.visibility = View.VISIBLE
                // Height is passed before width, which is the same argument order used for the
                // usual cover and the content rows.
                ecCoverImage.resetHeightRatio(ecItem?.height?:0, ecItem?.width?:0)

                val imageUrl = ecItem?.mainImageUrl ?: ""
                loadImage(ecCoverImage, imageUrl)
            }

            ecItemNameText.text = ecItem?.name

            // item type
            run {
                // Category 1, 2 and 3 pick the photo, video and voice label and icon. Any other
                // value, including null, leaves the type text and icon as they were.
                when (ecItem?.categoryId) {
                    1 -> {
                        ecTypeText.text = activity.getString(R.string.ec_photo)
                        ecTypeImage.setImageResource(R.drawable.icon_feed_multiphoto_white)
                    }

                    2 -> {
                        ecTypeText.text = activity.getString(R.string.ec_video)
                        ecTypeImage.setImageResource(R.drawable.icon_feed_movie_white)

                    }

                    3 -> {
                        ecTypeText.text = activity.getString(R.string.ec_voice)
                        ecTypeImage.setImageResource(R.drawable.icon_feed_voice_white)

                    }
                }

            }

            // item description
            ecItemDspText.text = ecItem?.description

            // poster
            run{
                loadCircleImage(ecPosterCoverImage, activity, item.poster.imageUrl)
                ecPosterName.text = item.poster.name
            }

            // poster group
            ecPosterGroupName.text = item.poster.groupCaption

            // poster comment
            ecItemComment.text = ecItem?.comment

            // purchase notice
            ecItemNotice.text = ecItem?.notice

        }

        /**
         * Applies the visibility rules for the usual layout in this order: collaboration guest,
         * magazine icon, favorite and support prompts, supporter-only gating, then cover image.
         * After that it wires the live cover, share buttons, label, content rows, spacers and fan
         * ranking. Later steps read visibility and text set by earlier ones, so the order matters.
         */
        private fun setUsualContent(item: Item) {
            llSnsButtons.visibility = View.VISIBLE

            // The guest block appears only for a finished streaming with collaboration equal to 1.
            // Each update starts a new guest request whose result is handed to CollabGuestLoaded
            // with this holder.
            if (item.streaming?.collaboration == 1 && item.status == Item.Status.DoneStreaming) {
                flCollabGuest.visibility = View.VISIBLE
                collabGuestName.text = item.streaming?.guestName
                ApiTask2(activity, ApiTask.Failed.Alert, CollabGuestRequest(item))
                    .onSuccess(CollabGuestLoaded(this))
                    .execute()
                flCollabGuest.setOnClickListener(CollabGuestClickListener(this, item))
            } else {
                flCollabGuest.visibility = View.GONE
            }

            // Type 4 shows the magazine icon and hides the SNS buttons, overriding the VISIBLE set
            // at the top of this method.
            if (item.type == 4) {
                magazineIcon.visibility = View.VISIBLE
                llSnsButtons.visibility = View.GONE
            } else {
                magazineIcon.visibility = View.GONE
            }

            // お気に入り：お気に入り済のときは非表示
            favoriteText.visibility = View.GONE
            // bcmText shows only when the comment is empty, the viewer favorites or supports the
            // poster, and permission is 0. Its text is then the support message for a
            // supporter-limited item the viewer supports, or the favorite message for a favorited
            // non-limited item. Otherwise it stays hidden.
            if (item.comment == "" && (item.poster.isFavorite || item.supported)) {
                if (item.permission == 0) {
                    bcmText.visibility = View.VISIBLE
                    when {
                        item.supporterLimited && item.supported -> bcmText.text = activity.getString(R.string.support_setted_magazine_message)
                        item.poster.isFavorite && !item.supporterLimited -> bcmText.text = activity.getString(R.string.favorite_setted_magazine_message)
                        else -> bcmText.visibility = View.GONE
                    }
                } else {
                    bcmText.visibility = View.GONE
                }
            } else {
                bcmText.visibility = View.GONE
            }
            favoriteButton.visibility = View.GONE

            // サポートボタン：サポート済のときは非表示
            supportText.visibility = View.GONE
            supportButton.visibility = View.GONE

            // The favorite prompt and button appear only for a type 4, non-limited item with
            // permission 0 whose poster is not yet a favorite. They were hidden just above for
            // every other case.
            if (!item.poster.isFavorite && !item.supporterLimited && item.type == 4 && item.permission == 0) {
                favoriteText.visibility = View.VISIBLE
                favoriteButton.visibility = View.VISIBLE
                favoriteButton.setOnClickListener(FavoriteClickListener(this, item))
            }

            // 本文
            messageText.text = item.comment
            limitedText.text = item.comment
            messageTitle.text = item.magazineTitle

            // Supporter-limited items that the viewer supports show the message body. Unsupported
            // ones hide it and either show support prompts (type 4 with permission 0), show the
            // supporter panel (other types), or show nothing more.
            if (item.supporterLimited) {
                if (item.supported) {
                    // サポーター限定 かつ サポート済み
                    if (item.type == 4) {
                        supporterMarker.visibility = View.GONE
                        if (item.permission == 0) {
                            // This compares against the text written into bcmText earlier in this
                            // method, so that block must run first. A match shows supporterText,
                            // and anything else shows supporterText2.
                            if (bcmText.text == activity.getString(R.string.support_setted_magazine_message)) {
                                supporterText.visibility = View.VISIBLE
                                supporterText2.visibility = View.GONE

                            } else {
                                supporterText.visibility = View.GONE
                                supporterText2.visibility = View.VISIBLE
                            }
                        } else {
                            supporterText2.visibility = View.VISIBLE
                            supporterText.visibility = View.GONE
                        }

                        coverImage.visibility = View.GONE

                    } else {
                        supporterMarker.visibility = View.VISIBLE
                        supporterText.visibility = View.GONE
                        supporterText2.visibility = View.GONE

                        coverImage.visibility = View.VISIBLE
                    }

                    messageText.visibility = View.VISIBLE
                    limitedText.visibility = View.GONE

                    supporterPanel.hide()

                } else {
                    // サポーター限定 && 未サポート
                    supporterMarker.visibility = View.GONE
                    supporterText2.visibility = View.GONE

                    // For type 4 items the supporter panel is neither updated nor hidden here,
                    // while other types show the panel filled from the poster's subscription.
                    if (item.type == 4) {
                        coverImage.visibility = View.GONE

                        if (item.permission == 0) {
                            supporterText.visibility = View.VISIBLE
                            supportText.visibility = View.VISIBLE
                            supportButton.visibility = View.VISIBLE
                            supportButton.setOnClickListener(SupportClickListener(this, item))
                        }

                    } else {
                        coverImage.visibility = View.GONE

                        supporterText.visibility = View.GONE
                        supporterText2.visibility = View.GONE

                        supporterPanel.update(item)
                    }
                    // 本文
                    messageText.visibility = View.GONE
                    // The teaser limitedText is shown for locked items except type 4, whose locked
                    // content is represented only by the support prompts above.
                    if (item.type == 4) {
                        limitedText.visibility = View.GONE
                    } else {
                        limitedText.visibility = View.VISIBLE
                    }
                }

            } else {
                // 非サポーター限定
                supporterMarker.visibility = View.GONE
                supporterText.visibility = View.GONE
                supporterText2.visibility = View.GONE

                // カバー画像
                if (item.type == 4) {
                    coverImage.visibility = View.GONE
                } else {
                    coverImage.visibility = View.VISIBLE
                }

                messageText.visibility = View.VISIBLE
                limitedText.visibility = View.GONE
                supporterPanel.hide()
            }

            // カバー画像
            if (coverImage.visibility == View.VISIBLE) {
                coverImage.visibility = View.VISIBLE
                coverImage.resetHeightRatio(item.imageHeight, item.imageWidth)
                // A streaming that has not started shows the blurred thumbnail. All other statuses
                // load the full cover image URL.
                if (item.status == Item.Status.StandByStreaming) {
                    loadBlurImage(coverImage, item.coverThumbnailUrl)
                } else {
                    loadImage(coverImage, item.coverImageUrl)
                }
                coverImage.visibility = View.VISIBLE
                coverImage.setOnClickListener(CoverImageClickListener(this, item))
            }

            //  LiveCover
            liveCover.setOnClickListener(LiveCoverClickListener(this, item))
            liveCover.setOnFavoriteClickListener(LiveCoverFavoriteListener(this, item))
            // Standby, live and done statuses map to Before, Playing and After. Any other status
            // shows After when the item has a streaming and hides the live cover when it has none.
            when (item.status) {
                Item.Status.StandByStreaming -> liveCover.show(LiveCoverView.Status.Before)
                Item.Status.LiveStreaming -> liveCover.show(LiveCoverView.Status.Playing)
                Item.Status.DoneStreaming -> liveCover.show(LiveCoverView.Status.After)
                else -> {
                    if (item.streaming != null) {
                        liveCover.show(LiveCoverView.Status.After)
                    } else {
                        liveCover.visibility = View.GONE
                    }
                }
            }


            // ボタン
            shareButton.setOnClickListener(ShareClickListener(this, item))
            twitterButton.setOnClickListener(TwitterClickListener(this, item))
            lineButton.setOnClickListener(LineClickListener(this, item))

            // The label text is formatted through hash_with with the label name. It is shown only
            // when a label exists and the item has no fan ranking, since the ranking takes its
            // place.
            if (item.itemLabel != null && !item.hasFanRanking) {
                labelText.text = activity.getString(R.string.hash_with, item.itemLabel?.name)
                labelText.setOnClickListener(LabelClickListener(this, item))

            } else {
                labelText.visibility = View.GONE
            }

            // Clearing first keeps rows from piling up if update runs again on the same holder.
            // Each content is inflated with attachToRoot false and then added explicitly.
            contentLayout.removeAllViews()
            for (content in item.contents) {
                val view = inflater.inflate(R.layout.content_item, contentLayout, false)
                val contentCoverImage = view.findViewById<AutoRatioImageView>(R.id.cover_image)
                val captionText = view.findViewById<TextView>(R.id.caption)
                val durationText = view.findViewById<TextView>(R.id.duration)
                captionText.text = content.comment
                contentCoverImage.resetHeightRatio(content.height, content.width)
                loadImage(contentCoverImage, content.thumbnailUrl)
                // Hides the caption row when the content's comment is empty, so no blank caption
                // takes space.
                captionText.visibility = if (captionText.text.isEmpty()) View.GONE else View.VISIBLE
                if (content.type == Item.Type.Video) {
                    val videoMark = view.findViewById<View>(R.id.video_mark)
                    videoMark.visibility = View.VISIBLE
                    // Duration is in whole seconds split into minutes and remainder. For example,
                    // 125 gives m = 2 and s = 5, which are then formatted by h_mm.
                    val m = content.duration / 60
                    val s = content.duration % 60
                    durationText.text = activity.getString(R.string.h_mm, m, s)
                } else {
                    durationText.visibility = View.GONE
                }
                view.setOnClickListener(ContentClickListener(content, this, item))
                contentLayout.addView(view)
            }
            // The text just above the buttons is the last content's comment, or the item comment
            // when there are no contents. If that text is empty, buttonTopSpace is shown to keep
            // the buttons apart from the content.
            val lastText = if (item.contents.isNotEmpty()) {
                item.contents.last().comment
            } else {
                item.comment
            }

            // For example, contents whose last comment is "" show the spacer even when
            // item.comment is not empty.
            buttonTopSpace.visibility = if (lastText.isEmpty()) View.VISIBLE else View.GONE

            // Items without a streaming get cheerSpace. Items with one get liveSpace only while
            // standing by or live, and neither spacer once the streaming is done.
            if (item.streaming == null) {
                cheerSpace.visibility = View.VISIBLE
                liveSpace.visibility = View.GONE
            } else {
                cheerSpace.visibility = View.GONE
                when (item.status) {
                    Item.Status.StandByStreaming, Item.Status.LiveStreaming -> liveSpace.visibility = View.VISIBLE
                    else -> liveSpace.visibility = View.GONE
                }
            }

            // The ranking rows are filled only when a streaming exists. With hasFanRanking set and
            // no streaming, the ranking layout is shown but left empty.
            if (item.hasFanRanking) {
                liveFanRanking.layout.visibility = View.VISIBLE
                item.streaming?.let {
                    addRanking(liveFanRanking.ranks, item.itemId, it)
                }
            } else {
                liveFanRanking.layout.visibility = View.GONE
            }
        }

        /**
         * Rebuilds the ranking rows inside ranks. Cached supporters are rendered at once, and an
         * empty list triggers a RankingRequest for itemId whose result goes to RankingLoaded with
         * the same container and streaming.
         */
        fun addRanking(ranks: LinearLayout, itemId: Long, streaming: Item.Streaming) {
            ranks.removeAllViews()
            // The request uses ApiTask.Failed.None, the same mode initThreadComments uses, unlike
            // the collaboration guest request, which uses Alert.
            if (streaming.supporters.isEmpty()) {
                ApiTask2(activity, ApiTask.Failed.None, RankingRequest(itemId))
                    .onSuccess(RankingLoaded(this, ranks, streaming, itemId))
                    .execute()

            } else {
                // Each supporter gets its own inflated row from a new RankingViewFactory, added in
                // list order.
                streaming.supporters.forEach { supporter ->
                    with(RankingViewFactory(ranks)) {
                        update(supporter)
                        ranks.addView(view)
                    }
                }
            }
        }

        /**
         * Same request as loadImage plus a BlurTransformation, used for covers of streamings not
         * yet started.
         */
        private fun loadBlurImage(imageView: ImageView, url: String) {
            // Returns early once the activity is finishing, so no Glide request starts against an
            // activity on its way out.
            if (activity.isFinishing) return
            if (url.isNotEmpty()) {
                val options = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .override(Target.SIZE_ORIGINAL)
                    .fitCenter()
                    .transform(BlurTransformation())

                Glide.with(activity).asBitmap().load(url).apply(options).into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }

        /**
         * Loads url as a bitmap at original size, fit-centered and without a crossfade animation,
         * showing the loading drawable meanwhile and the not-found drawable on error or null
         * model. An empty URL skips Glide and sets the not-found drawable directly.
         */
        private fun loadImage(imageView: ImageView, url: String) {
            if (activity.isFinishing) return
            if (url.isNotEmpty()) {
                val options = RequestOptions()
                    .placeholder(R.drawable.lib_card_loading)
                    .error(R.drawable.lib_card_notfound)
                    .fallback(R.drawable.lib_card_notfound)
                    .dontAnimate()
                    .override(Target.SIZE_ORIGINAL)
                    .fitCenter()

                Glide.with(activity).asBitmap().load(url).apply(options).into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound)
            }
        }

        /**
         * Circle-cropped counterpart of loadImage that uses the circle loading and not-found
         * drawables, including for an empty URL.
         */
        fun loadCircle(imageView: ImageView, url: String) {
            if (activity.isFinishing) return
            if (url.isNotEmpty()) {
                val options = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading_circle)
                        .error(R.drawable.lib_card_notfound_circle)
                        .fallback(R.drawable.lib_card_notfound_circle)
                        .dontAnimate()
                        .override(Target.SIZE_ORIGINAL)
                        .fitCenter()
                        .circleCrop()

                Glide.with(activity).asBitmap().load(url).apply(options).into(imageView)
            } else {
                imageView.setImageResource(R.drawable.lib_card_notfound_circle)
            }
        }

        /**
         * Shows the EC container and hides the usual one. update calls it for type 5 items before
         * setEcContent.
         */
        fun hideUsualContent() {
            ecContent.visibility = View.VISIBLE
            usualContent.visibility = View.GONE
        }

        /**
         * Hides only the EC container. The usual container's visibility is left as it is.
         */
        fun hideEcContent() {
            ecContent.visibility = View.GONE
        }

        /**
         * Supporter-only panel inside the page. setUsualContent fills it for locked, unsupported
         * non-type-4 items and hides it in the other handled cases.
         */
        inner class SupporterPanel {
            val factory = this@ViewFactory
            private val layout: View by bind(R.id.supporter_only_layout)
            private val imageView: ImageView by bind(R.id.supporter_only_image)
            private val header: TextView by bind(R.id.supporter_only_text)
            private val title: TextView by bind(R.id.support_name)
            private val description: TextView by bind(R.id.support_description)
            private val button: View by bind(R.id.support_button)

            fun hide() {
                layout.visibility = View.GONE
            }

            /**
             * Fills the panel from the item's cover image and the poster's subscription name and
             * description. The header text is formatted with the poster's name, and the button is
             * wired to SupporterClickListener.
             */
            fun update(item: Item) {
                layout.visibility = View.VISIBLE
                loadImage(imageView, item.coverImageUrl)
                header.text = activity.getString(R.string.supporter_only_text, item.poster.name)
                title.text = item.poster.subscription.name
                description.text = item.poster.subscription.description
                button.setOnClickListener(SupporterClickListener(this, item))
            }
        }
    }

    override fun getCount(): Int = items.size

    /**
     * Each page's key object is its root view, as returned by instantiateItem, so the match is by
     * identity.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = (view === obj)

    /**
     * Relies on obj being the root view returned by instantiateItem.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * Circle-cropped load used for EC poster avatars. It differs from loadCircle in that it does
     * not request original size, and an empty URL sets lib_card_notfound rather than the circle
     * variant.
     */
    fun loadCircleImage(imageView: ImageView, activity: Activity, url: String) {
        if (activity.isFinishing) return
        if (url.isNotEmpty()) {
            val options = RequestOptions()
                .placeholder(R.drawable.lib_card_loading_circle)
                .error(R.drawable.lib_card_notfound_circle)
                .fallback(R.drawable.lib_card_notfound_circle)
                .dontAnimate()
                .fitCenter()
                .circleCrop()
            Glide.with(activity).asBitmap()
                .load(url)
                .apply(options).into(imageView)
        } else {
            imageView.setImageResource(R.drawable.lib_card_notfound)
        }
    }

    /**
     * Builds a fresh holder for every page, fills it, attaches its root to the pager and returns
     * the root as the page key.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val holder = ViewFactory(container)
        // The bounds check leaves the page unfilled rather than throwing if position reaches past
        // the list.
        if (position < items.size) {
            holder.update(items[position])
        }
        container.addView(holder.root)
        // Storing the holder as the root's tag lets code that has only the page view get back to
        // its ViewFactory.
        holder.root.tag = holder
        return holder.root

    }

    /**
     * The pager may report the same primary page repeatedly, and the position guard runs the
     * comment load only when the primary position changes. Returning to the same position after
     * visiting another one loads again, but usually from the cache.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if (mLastActionedPrimaryItemPosition != position) {
            mLastActionedPrimaryItemPosition = position
            initThreadComments(items[position].communityThreadId, obj as View)
        }
    }

    /**
     * Fills the community thread panel of the given page view. A cache hit renders immediately,
     * and a miss issues a silent ThreadCommentRequest.
     */
    private fun initThreadComments(threadId: Long, view: View) {
        val cachedComment = threadCommentCache[threadId]
        // LongSparseArray returns null for an absent key, which routes to the network branch.
        if (cachedComment != null) {
            LogUtil.d("initThreadComments", "found threadId: $threadId")
            updateCommunityThreadPanel(cachedComment.threadId, cachedComment.commentable, cachedComment.comments, view)

        } else {
            ApiTask2(activity, ApiTask.Failed.None, ThreadCommentRequest(threadId))
                .onSuccess {
                    LogUtil.d("initThreadComments", "LOADED threadId: $threadId, ${it.threadId}")
                    // The result is cached under the thread id it carries, which may differ from
                    // the requested one.
                    threadCommentCache.put(it.threadId, it)
                    // A result for a different thread is cached but not shown, and the panel is
                    // hidden instead. A failed request hides the panel too.
                    if (it.threadId == threadId) {
                        updateCommunityThreadPanel(it.threadId, it.commentable, it.comments, view)
                    } else {
                        hideCommunityThreadPanel(view)
                    }
                }
                .onFailure {
                    hideCommunityThreadPanel(view)
                }
                .execute()
        }
    }

    /**
     * Shows the thread panel, sets the button text depending on whether commenting is allowed, and
     * rebuilds the comment previews.
     */
    private fun updateCommunityThreadPanel(threadId: Long, commentable: Boolean, comments: List<CommunityThread.Comment>, view: View) {
        val threadLayout = view.findViewById<View>(R.id.community_thread_layout)
        val contents = view.findViewById<LinearLayout>(R.id.community_thread_contents)
        val threadButton = view.findViewById<TextView>(R.id.community_thread_button)

        threadLayout.visibility = View.VISIBLE
        threadButton.setOnClickListener(ThreadPanelClickListener(this, threadId))
        threadButton.text = if (commentable) {
            activity.getString(R.string.to_comment_thread_activity_1)
        } else {
            activity.getString(R.string.to_comment_thread_activity_2)
        }

        // Previews are cleared before adding, so reloading the same page view does not duplicate
        // rows.
        contents.removeAllViews()

        if (comments.isNotEmpty()) {
            contents.visibility = View.VISIBLE
            // Only indices 0 to 11 are rendered, so at most twelve previews appear. For example,
            // 20 comments produce 12 rows.
            comments.forEachIndexed { index, comment ->
                if (index < 12) {
                    val commentView = activity.layoutInflater.inflate(R.layout.item_thread_comment_minimal, contents, false)
                    val comment_text = commentView.findViewById<TextView>(R.id.comment_text)
                    comment_text.text = comment.getAsHtml()
                    comment_text.setTextColor(comment.getTextColor())
                    val icon_image = commentView.findViewById<ImageView>(R.id.icon_image)
                    // This resolves to the ImageView.loadCircle extension below, since the
                    // ViewFactory member of the same name is not in scope here.
                    icon_image.loadCircle(comment.poster.imageUrl)
                    contents.addView(commentView)
                }
            }

        } else {
            contents.visibility = View.GONE
        }
    }

    private fun hideCommunityThreadPanel(view: View) {
        val threadLayout = view.findViewById<View>(R.id.community_thread_layout)
        threadLayout.visibility = View.GONE
    }

    /**
     * Extension form of the circle loader with the same options as ViewFactory.loadCircle,
     * including the circle not-found drawable for an empty URL.
     */
    private fun ImageView.loadCircle(url: String) {
        if (activity.isFinishing) return
        if (url.isNotEmpty()) {
            val options = RequestOptions()
                .placeholder(R.drawable.lib_card_loading_circle)
                .error(R.drawable.lib_card_notfound_circle)
                .fallback(R.drawable.lib_card_notfound_circle)
                .dontAnimate()
                .override(Target.SIZE_ORIGINAL)
                .fitCenter()
                .circleCrop()

            Glide.with(activity).asBitmap().load(url).apply(options).into(this)
        } else {
            setImageResource(R.drawable.lib_card_notfound_circle)
        }
    }

    // Poster name in bold (artist names highlighted), followed by the escaped comment body
    private fun CommunityThread.Comment.getAsHtml(): Spanned {
        val name = if (poster.isArtist) {
            "<font color=\"#E38EC7\"><b>" + Html.escapeHtml(poster.name) + "</b></font>"
        } else {
            "<font color=\"#191919\"><b>" + Html.escapeHtml(poster.name) + "</b></font>"
        }
        val body = Html.escapeHtml(comment)
        // Both the name and the body are escaped before being put into markup, so their contents
        // render as text rather than tags. The two parts are joined by an ideographic space.
        return Html.fromHtml("$name\u3000$body")
    }

    /**
     * Artists get the text_black color and everyone else gets gray, as the base color of the
     * preview text.
     */
    private fun CommunityThread.Comment.getTextColor(): Int {
        return if (poster.isArtist) {
            ContextCompat.getColor(activity, R.color.text_black)
        } else {
            ContextCompat.getColor(activity, R.color.gray)
        }
    }

    /**
     * Inflates one ranking row containing four slot layouts. update shows the slot matching the
     * supporter's rank and hides the other three.
     */
    private inner class RankingViewFactory(container: LinearLayout) {
        val view: View = inflater.inflate(R.layout.item_stream_supporter, container, false)
        val itemLayout: View = view.bindNow(R.id.item_layout)
        val layout1 = ViewHolder2(view.bindNow(R.id.layout_1), null,
                view.bindNow(R.id.cover_image_1), view.bindNow(R.id.ring_image_1), view.bindNow(R.id.name_text_1),
                view.bindNow(R.id.supporter_no_1), view.bindNow(R.id.cheers_count_1), view.bindNow(R.id.level_text_1))
        val layout2 = ViewHolder2(view.bindNow(R.id.layout_2), null,
                view.bindNow(R.id.cover_image_2), view.bindNow(R.id.ring_image_2), view.bindNow(R.id.name_text_2),
                view.bindNow(R.id.supporter_no_2), view.bindNow(R.id.cheers_count_2), view.bindNow(R.id.level_text_2))
        val layout3 = ViewHolder2(view.bindNow(R.id.layout_3), null,
                view.bindNow(R.id.cover_image_3), view.bindNow(R.id.ring_image_3), view.bindNow(R.id.name_text_3),
                view.bindNow(R.id.supporter_no_3), view.bindNow(R.id.cheers_count_3), view.bindNow(R.id.level_text_3))
        val layout4 = ViewHolder2(view.bindNow(R.id.layout_4), view.bindNow(R.id.ranking_text_4),
                view.bindNow(R.id.cover_image_4), view.bindNow(R.id.ring_image_4), view.bindNow(R.id.name_text_4),
                view.bindNow(R.id.supporter_no_4), view.bindNow(R.id.cheers_count_4), view.bindNow(R.id.level_text_4))
        /**
         * Slots one to three have no ranking text, and only the fourth carries ranking_text_4 for
         * ranks shown as a number.
         */
        val layouts = arrayOf(layout1, layout2, layout3, layout4)

        /**
         * Ranks 1, 2 and 3 pick their own slot, and every other rank, including 0, uses the fourth
         * slot. For example, rank 7 fills layout4 and hides layouts 1 to 3.
         */
        fun update(supporter: Supporter) {
            val target = when (supporter.rank) {
                1 -> layout1
                2 -> layout2
                3 -> layout3
                else -> layout4
            }
            target.update(supporter)
            layouts.forEach {
                if (it != target) {
                    it.hide()
                }
            }
        }

        /**
         * Binds one supporter into a slot. rankingText is null for the top-three slots, so their
         * rank label is skipped.
         */
        inner class ViewHolder2(
                private val layout: View,
                private val rankingText: TextView?,
                private val coverImage: ImageView,
                private val ringImage: ImageView,
                private val nameText: TextView,
                private val supporterNo: TextView,
                private val cheersCount: TextView,
                private val levelText: TextView) {

            /**
             * Compares against the uid of the current user's profile from the shared Backend
             * instance.
             */
            fun isMyId(uid: String): Boolean {
                return uid == Backend.sharedInstance(activity).user.profile.uid
            }

            fun hide() {
                layout.visibility = View.GONE
            }

            fun update(supporter: Supporter) {
                layout.visibility = View.VISIBLE
                val rank = supporter.rank

                rankingText?.let {
                    // Rank 0 shows the out_of_range string, and any other rank is formatted with
                    // digit_3.
                    it.text = if (rank == 0) {
                        activity.getString(R.string.out_of_range)
                    } else {
                        activity.getString(R.string.digit_3, rank)
                    }
                    // Text size shrinks with the label's character count: one character gets 11pt,
                    // two get 7pt, and anything longer gets 5pt.
                    when (it.text.length) {
                        1 -> it.setTextSize(TypedValue.COMPLEX_UNIT_PT, 11f)
                        2 -> it.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7f)
                        else -> it.setTextSize(TypedValue.COMPLEX_UNIT_PT, 5f)
                    }

                    // The viewer's own label is gray when out of range and ranking_5 otherwise.
                    // Other supporters use ranking_5_2.
                    if (isMyId(supporter.uid)) {
                        if (rank == 0) {
                            it.setTextColor(ContextCompat.getColor(activity, R.color.gray))
                        } else {
                            it.setTextColor(ContextCompat.getColor(activity, R.color.ranking_5))
                        }
                    } else {
                        it.setTextColor(ContextCompat.getColor(activity, R.color.ranking_5_2))
                    }
                }
                // The viewer's own row gets a white background with a black name only for ranks
                // above 1. Rank 0 and rank 1 keep the black background with white text.
                if (isMyId(supporter.uid) && rank > 1) {
                    itemLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                    nameText.setTextColor(ContextCompat.getColor(activity, R.color.black))
                } else {
                    itemLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.black))
                    nameText.setTextColor(ContextCompat.getColor(activity, R.color.white))
                }

                loadCircleImage(coverImage, activity, supporter.thumbnailUrl)
                nameText.text = supporter.name
                cheersCount.text = activity.getString(R.string.digit_3, supporter.count)
                levelText.text = activity.getString(R.string.level_n, supporter.level)
                // A positive supporterNo shows the number and the ring image. Zero or below hides
                // both.
                if (supporter.supporterNo > 0) {
                    supporterNo.visibility = View.VISIBLE
                    supporterNo.text = activity.getString(R.string.digit_3, supporter.supporterNo)
                    ringImage.visibility = View.VISIBLE
                } else {
                    supporterNo.visibility = View.GONE
                    ringImage.visibility = View.GONE
                }
            }

            /**
             * Takes precedence over the adapter's method of the same name inside this holder, and
             * uses the same options as that method.
             */
            fun loadCircleImage(imageView: ImageView, activity: Activity, url: String) {
                if (activity.isFinishing) return
                if (url.isNotEmpty()) {
                    val options = RequestOptions()
                        .placeholder(R.drawable.lib_card_loading_circle)
                        .error(R.drawable.lib_card_notfound_circle)
                        .fallback(R.drawable.lib_card_notfound_circle)
                        .dontAnimate()
                        .fitCenter()
                        .circleCrop()
                    Glide.with(activity).asBitmap()
                        .load(url)
                        .apply(options).into(imageView)
                } else {
                    imageView.setImageResource(R.drawable.lib_card_notfound)
                }
            }
        }
    }
}
