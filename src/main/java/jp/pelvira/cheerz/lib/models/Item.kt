/*
 * Item is a Parceler-serializable post model. Its nested types cover media content, ads, news,
 * voice, live-streaming data and a windowed list of items. Companion factories turn flat fields
 * from different sources into an Item. They build the cover Content, an optional label, optional
 * Streaming and an optional Voice, and each factory uses its own rules for these. The display
 * properties then derive image URLs and voice locks from that state. Three things decide what the
 * viewer sees: cover, blurUrl, supporterLimited and supported choose the image, while voice and
 * the supporter flags together decide whether audio counts as limited.
 */
package jp.pelvira.cheerz.lib.models

import android.content.ContentResolver
import android.graphics.Bitmap
import java.io.IOException
import jp.pelvira.cheerz.lib.MediaUtil
import org.parceler.Parcel

/**
 * Several fields are var and change in place after construction (poster, cheer counts, voice,
 * label, supporter flags). The list fields default to ArrayList so the add and remove helpers
 * below can change them.
 */
@Parcel
class Item(
        val itemId: Long = UNSPECIFIED_ID,
        val type: Int? = 0,
        val permission: Int? = 0,
        val magazineTitle: String = "",
        var poster: Poster = Poster.minimal(0, ""),
        val status: Status = Status.Unknown,
        val cover: Content = Content.createCover("", "", 0, 0, ""),
        val contents: List<Content> = ArrayList(),
        val postedAt: Long = 0,
        val updatedAt: Long = 0,
        var cheerCount: Int = 0,
        var myCheerCount: Int = 0,
        val shareUrl: String = "",
        var itemLabel: ItemLabel? = null,
        val ad: Ad? = null,
        val blurUrl: String = "",
        val streaming: Streaming? = null,
        val newses: List<News> = ArrayList(),
        val videos: List<News> = ArrayList(),
        var voice: Voice? = null,
        val presentRank: Poster.PresentRanking.Holder? = null,
        var commented: Boolean = false,
        val communityThreadId: Long = 0,
        var supporterLimited: Boolean = false,
        var supported: Boolean = false,
        val ecItem: EcItem? = null
) {

    /**
     * Yields blurUrl only while the item is supporter-limited and the viewer is not a supporter,
     * and an empty string otherwise. The URL getters below use that emptiness to choose between
     * the blurred and the unblurred image.
     */
    private val blurImageUrl: String
        get() = if (supporterLimited && !supported) blurUrl else ""

    /**
     * For example, supporterLimited=true, supported=false and blurUrl="b" give "b". Once supported
     * becomes true, blurImageUrl is empty and cover.url is returned.
     */
    val coverImageUrl: String
        get() = if (!blurImageUrl.isBlank()) blurImageUrl else cover.url

    /**
     * Falls back in three steps: the blurred URL when locked, then a non-blank cover thumbnail,
     * then the full cover URL. That way the result is not blank just because the thumbnail is.
     */
    val coverThumbnailUrl: String
        get() = if (!blurImageUrl.isBlank()) {
            blurImageUrl
        } else if (!cover.thumbnailUrl.isBlank()) {
            cover.thumbnailUrl
        } else {
            cover.url
        }

    /**
     * Ignores the supporter lock and always returns the real cover image.
     */
    val unblurImageUrl: String
        get() = cover.url

    val unblurThumbnailUrl: String
        get() = if (!cover.thumbnailUrl.isBlank()) cover.thumbnailUrl else cover.url

    val imageWidth: Int
        get() = cover.width

    val imageHeight: Int
        get() = cover.height

    val comment: String
        get() = cover.comment

    /**
     * Derived only from myCheerCount, so incCheered with a positive count sets it to true.
     */
    val isCheered: Boolean
        get() = myCheerCount > 0

    enum class AdType {
        Announce, Ad, Poster, Group, Event
    }

    /**
     * A non-null ad marks an item as an advertisement; ItemCollection drops such items from its
     * window.
     */
    @Parcel
    data class Ad(val adId: Long = UNSPECIFIED_ID,
                  val type: AdType = AdType.Ad,
                  val url: String = "")

    /**
     * Zero or negative counts are ignored. A positive count raises the total and the viewer's own
     * count by the same amount, so myCheerCount never goes above what this method has added on top
     * of cheerCount.
     */
    fun incCheered(count: Int) {
        if (count > 0) {
            cheerCount += count
            myCheerCount += count
        }
    }

    enum class Type {
        Image, Video
    }

    enum class Status {
        Published,
        Nondisclosure,
        Pending,
        UnderWriting,
        WaitForPublish,
        WaitForPending,
        NotUsed,
        PendingStreaming,
        StandByStreaming,
        LiveStreaming,
        DoneStreaming,
        RejectedStreaming,
        TimeOutPendingStreaming,
        TimeOutStartStreaming,
        SelfRejectedStreaming,
        Unknown
    }

    @Parcel
    class Streaming(
            val startTime: Long = 0,
            val endTime: Long = 0,
            val duration: Long = 0,
            val viewerCount: Int = 0,
            val collaboration: Int = 0,
            val collaboration_status: Int = 0,
            val guestName: String = "",
            val guestId: Long = 0
    ) {
        /**
         * Declared as a val ArrayList, so it is replaced only by changing its contents in place
         * through resetSupporters.
         */
        val supporters: List<Supporter> = ArrayList()

        /**
         * Clears the list and copies the given supporters in, keeping the same list object. If the
         * runtime list is not mutable, the call does nothing.
         */
        fun resetSupporters(supporters: List<Supporter>) {
            (this.supporters as? MutableList<Supporter>)?.run {
                clear()
                this@run.addAll(supporters)
            }
        }
    }

    /**
     * Checks only the contents list, not the cover, so an item built by the factories here, whose
     * contents start empty, returns false until content is added.
     */
    fun hasOption(targetType: Type): Boolean {
        return contents.any { it.type == targetType }
    }

    fun hasEvents(): Boolean {
        return eventCount() > 0
    }

    /**
     * Counts the poster's labels, so hasEvents and getEvents reflect the poster rather than the
     * item's own itemLabel.
     */
    private fun eventCount(): Int {
        return poster.labels.size
    }

    val isParticipatedRanking: Boolean
        get() = poster.isParticipatedRanking

    val isParticipatedMissid: Boolean
        get() = poster.isParticipatedMissid()

    fun getEvents(): List<PosterLabel> {
        return poster.labels
    }

    val isBirthday: Boolean
        get() = poster.isBirthdayToday

    /**
     * A poster with an empty indexing title falls back to a fixed literal title.
     */
    fun indexingTitle(): String {
        return poster.indexingTitle().ifEmpty { "CHEERZ" }
    }

    /**
     * Works only when contents is mutable at runtime; otherwise nothing is added. The Int sort is
     * widened to Long and duration is fixed at 0 for images.
     */
    fun addImageContent(storageId: Long, sort: Int, url: String, thumbnailUrl: String, width: Int, height: Int, comment: String) {
        (contents as? MutableList<Content>)?.apply {
            add(Content(storageId, Type.Image, sort.toLong(), url, thumbnailUrl, width, height, 0, comment))
        }
    }

    /**
     * Same as addImageContent, but also stores the given video duration.
     */
    fun addVideoContent(storageId: Long, sort: Int, url: String, thumbnailUrl: String, width: Int, height: Int, duration: Int, comment: String) {
        (contents as? MutableList<Content>)?.apply {
            add(Content(storageId, Type.Video, sort.toLong(), url, thumbnailUrl, width, height, duration, comment))
        }
    }

    /**
     * News entries added here have an empty url, unlike addVideo, which stores a url in the
     * separate videos list.
     */
    fun addNews(newsId: Long, title: String) {
        (newses as? MutableList<News>)?.apply {
            add(News(newsId, title, ""))
        }
    }

    fun addVideo(newsId: Long, title: String, url: String) {
        (videos as? MutableList<News>)?.apply {
            add(News(newsId, title, url))
        }
    }

    /**
     * Removes every content whose storageId appears in storageIds; an empty list removes nothing.
     */
    fun removeContents(storageIds: List<Long>) {
        (contents as? MutableList<Content>)?.apply {
            removeAll { storageIds.contains(it.storageId) }
        }
    }

    fun deleteVoice() {
        voice = null
    }

    /**
     * Replaces the whole Voice object rather than changing it, since Voice's fields are vals.
     */
    fun replaceVoice(duration: Int, limitCount: Int, state: Voice.State) {
        voice = Voice(duration, limitCount, state)
    }

    /**
     * True only when streaming data exists and the status is live or finished. A pending or
     * stand-by stream, such as one from createFromPendingStream, gives false.
     */
    val hasFanRanking: Boolean
        get() = streaming != null &&
                (status == Status.LiveStreaming || status == Status.DoneStreaming)

    /**
     * A missing voice counts as Regular, so it is never state-limited.
     */
    private val isVoiceStateLimited: Boolean
        get() = ((voice?.state) ?: Voice.State.Regular) != Voice.State.Regular

    private val isLockedForSupporters: Boolean
        get() = supporterLimited && !supported

    /**
     * A missing voice or a zero or negative duration means no voice.
     */
    val hasVoice: Boolean
        get() = ((voice?.duration) ?: 0) > 0

    /**
     * For example, a voice of duration 10 in state Gotten is limited. In state Regular it is
     * limited only while supporterLimited is true and supported is false.
     */
    val hasLimitedVoice: Boolean
        get() = hasVoice && (isVoiceStateLimited || isLockedForSupporters)

    @Parcel
    class ItemCollection {

        val items: ArrayList<Item>
        val index: Int

        // Keeps at most 59 items around the selected one, skipping ads, and shifts the index accordingly
        @Suppress("unchecked")
        constructor(items: List<Item>?, originalIndex: Int) {
            // A null items list leaves both the list empty and the index equal to originalIndex.
            val keptItems = ArrayList<Item>()
            var newIndex = originalIndex
            items?.let {
                // Lists below 60 entries are kept whole apart from ads.
                if (it.size < 60) {
                    it.forEach { item -> if (item.ad == null) keptItems.add(item) }
                } else {
                    // Window of originalIndex±29. When it runs past the end, both bounds move left
                    // by the overflow, so the window keeps 59 positions and ends at the last
                    // element.
                    var start = newIndex - 29
                    var end = newIndex + 29
                    // Example: size 100 and originalIndex 90 give 61..119. The overflow is 20, so
                    // the window becomes 41..99.
                    if (end > it.size - 1) {
                        start -= (end - (it.size - 1))
                        end -= (end - (it.size - 1))
                    }
                    // Only a selection near the start reaches here. With originalIndex 10 the
                    // window is 0..39, which holds fewer than 59 positions.
                    if (start < 0) {
                        start = 0
                    }
                    for (i in start..end) {
                        if (it[i].ad == null) {
                            keptItems.add(it[i])
                        }
                    }
                }
            }
            this@ItemCollection.items = keptItems
            // Recomputes the same window as the first pass, so the index adjustment matches
            // exactly the items that were kept.
            items?.let {
                if (it.size < 60) {
                    // Example: size 30, originalIndex 5, ads at 2 and 12. Only the ad at 2 comes
                    // before the selection, so the index becomes 4.
                    val adNum = it.indices.count { i -> it[i].ad != null && i < originalIndex }
                    newIndex -= adNum
                } else {
                    var start = newIndex - 29
                    var end = newIndex + 29
                    val adNum: Int
                    if (end > it.size - 1) {
                        start -= (end - (it.size - 1))
                        end -= (end - (it.size - 1))
                    }
                    if (start < 0) {
                        start = 0
                    }
                    adNum = (start..end).count { i ->
                        it[i].ad != null && i < originalIndex
                    }
                    // Subtracts the window start and the ads before the selection. With window
                    // 41..99, originalIndex 90 and two earlier ads in the window: 90 - 41 - 2 =
                    // 47.
                    newIndex = newIndex - start - adNum
                }
            }
            index = newIndex
        }

        // Gives an empty list and index 0.
        @Suppress("unused")
        constructor() : this(null, 0)

        // Wraps one item at index 0. If that item is an ad, the list ends up empty.
        constructor(item: Item) : this(arrayListOf(item), 0)
    }

    /**
     * One media entry of a post; sort orders entries and duration is 0 for images.
     */
    @Parcel
    data class Content(
            val storageId: Long,
            val type: Type,
            val sort: Long,
            val url: String,
            val thumbnailUrl: String,
            val width: Int,
            val height: Int,
            val duration: Int,
            var comment: String
    ) {

        /**
         * Not called from code here; it builds an image entry with zero sizes and empty strings.
         */
        @Suppress("unused")
        private constructor() : this(
                0, Type.Image, 0, "", "", 0, 0, 0, ""
        )

        /**
         * Delegates to MediaUtil with this entry's url and passes on its IOException.
         */
        @Throws(IOException::class)
        fun getThumbnail(resolver: ContentResolver): Bitmap? {
            return MediaUtil.getThumbnail(resolver, url)
        }

        companion object {
            /**
             * Covers get storageId 0 and Long.MIN_VALUE as sort, so an ascending sort by sort
             * always places the cover first.
             */
            fun createCover(url: String, thumbnailUrl: String, width: Int, height: Int, comment: String): Content {
                return Content(0, Type.Image, Long.MIN_VALUE, url, thumbnailUrl, width, height, 0, comment)
            }

            /**
             * Field-by-field copy. Because comment is a var, changing the copy's comment leaves
             * the source unchanged.
             */
            fun createCopy(source: Content): Content {
                return Content(
                        source.storageId,
                        source.type,
                        source.sort,
                        source.url,
                        source.thumbnailUrl,
                        source.width,
                        source.height,
                        source.duration,
                        source.comment)
            }
        }

    }

    /**
     * Used for both the newses and videos lists; only video entries carry a url.
     */
    @Parcel
    data class News(
            val newsId: Long,
            val title: String,
            val url: String
    ) {
        @Suppress("unused")
        private constructor() : this(UNSPECIFIED_ID, "", "")
    }

    @Parcel
    data class Voice(
            val duration: Int,
            val limitCount: Int,
            val state: State
    ) {
        /**
         * Regular means unlocked by reaching limitCount, Gotten means already unlocked, and Ignore
         * means never unlocked.
         */
        enum class State {
            Regular, Gotten, Ignore
        }

        @Suppress("unused")
        private constructor() : this(0, 0, State.Ignore)

        /**
         * Gotten always returns true and Ignore always returns false. For Regular with limitCount
         * 3, a count of 2 gives false and 3 gives true.
         */
        fun gotten(count: Int): Boolean {
            return when (state) {
                State.Gotten -> true
                State.Ignore -> false
                else -> count >= limitCount
            }
        }

        companion object {
            /**
             * limitCount 1 means a Regular preview voice counts as gotten after one cheer.
             */
            fun createForPreview(duration: Int): Voice {
                return Voice(duration, 1, State.Regular)
            }
        }
    }

    /**
     * Changes the cover in place, since cover is a val but Content.comment is a var; the comment
     * getter reflects the change.
     */
    fun changeComment(comment: String) {
        cover.comment = comment
    }

    fun replacePosterForPost(poster: Poster) {
        this.poster = poster
    }

    companion object {

        /**
         * Marks an id as unset; voice factories treat a voiceId equal to it as "no voice".
         */
        const val UNSPECIFIED_ID = 0L

        /**
         * Builds a full feed item. The ad is always null and the contents start empty, and the
         * poster, label, streaming and voice are derived from the flat fields.
         */
        @Suppress("LongParameterList", "CyclomaticComplexMethod")
        fun createFromFeed(
                itemId: Long,
                type: Int?,
                permission: Int?,
                magazineTitle: String,
                posterId: Long,
                posterName: String,
                posterFavorite: Boolean,
                posterThumbnailUrl: String,
                contentCategory: Long,
                participatedRanking: Boolean,
                isBirthday: Boolean,
                posterRibbon: Poster.Ribbon,
                imageUrl: String,
                thumbnailUrl: String,
                blurUrl: String,
                imageWidth: Int,
                imageHeight: Int,
                comment: String,
                status: Status,
                cheerCount: Int,
                myCheerCount: Int,
                shareUrl: String,
                labelId: Long,
                labelName: String,
                eventId: Long,
                postedAt: Long,
                updatedAt: Long,
                startTime: Long,
                endTime: Long,
                duration: Long,
                viewerCount: Int,
                collaboration: Int,
                collaboration_status: Int,
                guestName: String,
                guestId: Long,
                voiceId: Long,
                voiceType: Int,
                voiceDuration: Int,
                voiceCheerCount: Int,
                voiceReceived: Int,
                supporterImageUrl: String,
                presentRank: Poster.PresentRanking.Holder?,
                commented: Boolean,
                communityThreadId: Long,
                supporterLimited: Boolean,
                supported: Boolean,
                subscriptionName: String,
                subscriptionDescription: String,
                subscriptionSupportUrl: String,
                ecItem: EcItem?
        ): Item {
            // The poster also carries a subscription built from the three subscription fields.
            val poster = Poster.createForItem(posterId, posterName, posterFavorite, posterThumbnailUrl,
                    contentCategory, participatedRanking, isBirthday, posterRibbon,
                    supporterImageUrl, Poster.Subscription.createForItem(subscriptionName, subscriptionDescription, subscriptionSupportUrl))
            val cover = Content.createCover(imageUrl, thumbnailUrl, imageWidth, imageHeight, comment)
            // Feed items start with no extra contents; only the cover is set.
            val contents = ArrayList<Content>()
            // labelId 0 means no label. A non-zero eventId makes an event label; otherwise a plain
            // label is made.
            val label = if (labelId == 0L) {
                null
            } else if (eventId != 0L) {
                ItemLabel.createForEvent(labelId, eventId, labelName)
            } else {
                ItemLabel.minimal(labelId, labelName)
            }
            // Streaming exists only for a positive duration, so zero-duration items have no
            // streaming and hasFanRanking is false.
            val streaming = if (duration > 0) Streaming(startTime, endTime, duration, viewerCount, collaboration, collaboration_status, guestName, guestId) else null
            // Voice needs both a set voiceId and a positive duration. voiceType 0 gives Regular
            // with voiceCheerCount as the unlock threshold. Any other type gives Ignore when
            // voiceReceived is 0 and Gotten otherwise.
            val voice = if (voiceId != UNSPECIFIED_ID && voiceDuration > 0) {
                val state = if (voiceType == 0) {
                    Voice.State.Regular
                } else if (voiceReceived == 0) {
                    Voice.State.Ignore
                } else {
                    Voice.State.Gotten
                }
                Voice(voiceDuration, voiceCheerCount, state)
            } else {
                null
            }
            // The positional null is the ad argument. Arguments after streaming are named because
            // newses and videos are left at their defaults.
            return Item(
                    itemId, type, permission,
                    magazineTitle,
                    poster,
                    status,
                    cover, contents,
                    postedAt, updatedAt, cheerCount, myCheerCount, shareUrl,
                    label,
                    null,
                    blurUrl,
                    streaming,
                    voice = voice,
                    presentRank = presentRank, commented = commented,
                    communityThreadId = communityThreadId,
                    supporterLimited = supporterLimited,
                    supported = supported,
                    ecItem = ecItem,
            )
        }

        /**
         * Builds an item from a collaboration list. The poster is built from the passed name,
         * image and group, and myCheerCount and supported keep their defaults.
         */
        @Suppress("LongParameterList")
        fun createFromListForCollab(itemId: Long,
                                    type: Int?,
                                    magazineTitle: String,
                                    posterId: Long,
                                    posterName: String,
                                    posterImgUrl: String,
                                    posterGroupName: String,
                                    imageUrl: String,
                                    thumbnailUrl: String,
                                    blurUrl: String,
                                    imageWidth: Int,
                                    imageHeight: Int,
                                    comment: String,
                                    cheerCount: Int,
                                    status: Status,
                                    shareUrl: String,
                                    labelId: Long,
                                    labelName: String,
                                    tweetSuffix: String,
                                    postedAt: Long,
                                    updatedAt: Long,
                                    playUrl: String,
                                    startTime: Long,
                                    endTime: Long,
                                    duration: Long,
                                    viewerCount: Int,
                                    voiceId: Long,
                                    voiceType: Int,
                                    voiceDuration: Int,
                                    present: Poster.PresentRanking.Holder?,
                                    supporterLimited: Boolean,
                                    communityThreadId: Long,
                                    ecItem: EcItem?
        ): Item {
            val cover = Content.createCover(imageUrl, thumbnailUrl, imageWidth, imageHeight, comment)
            val label = if (labelId == 0L) null else ItemLabel.withTweetSuffix(labelId, labelName, tweetSuffix)
            // A non-empty playUrl alone is enough to create streaming data, even with duration 0;
            // playUrl itself is not stored.
            val streaming = if (playUrl.isNotEmpty() || duration > 0) Streaming(startTime, endTime, duration, viewerCount) else null
            val voice = if (voiceId != UNSPECIFIED_ID && voiceDuration > 0) {
                // limitCount is 0, so a Regular voice here counts as gotten for any count of 0 or
                // more. Any non-zero voiceType is treated as Gotten, with no Ignore case.
                val state = if (voiceType == 0) Voice.State.Regular else Voice.State.Gotten
                Voice(duration = voiceDuration, limitCount = 0, state = state)
            } else {
                null
            }
            // supported defaults to false, so a supporterLimited item from here shows the blurred
            // cover and a limited voice until supported is set.
            return Item(itemId, type,
                    magazineTitle = magazineTitle,
                    poster = Poster.minimal(posterId, posterName, posterImgUrl, posterGroupName),
                    status = status,
                    cover = cover,
                    postedAt = postedAt,
                    updatedAt = updatedAt,
                    cheerCount = cheerCount,
                    shareUrl = shareUrl,
                    itemLabel = label,
                    blurUrl = blurUrl,
                    streaming = streaming,
                    voice = voice,
                    presentRank = present,
                    communityThreadId = communityThreadId,
                    supporterLimited = supporterLimited,
                    ecItem = ecItem
            )
        }

        @Suppress("LongParameterList")
        fun createFromListForPost(itemId: Long,
                                  type: Int?,
                                  magazineTitle: String,
                                  posterId: Long,
                                  imageUrl: String,
                                  thumbnailUrl: String,
                                  blurUrl: String,
                                  imageWidth: Int,
                                  imageHeight: Int,
                                  comment: String,
                                  cheerCount: Int,
                                  status: Status,
                                  shareUrl: String,
                                  labelId: Long,
                                  labelName: String,
                                  tweetSuffix: String,
                                  postedAt: Long,
                                  updatedAt: Long,
                                  playUrl: String,
                                  startTime: Long,
                                  endTime: Long,
                                  duration: Long,
                                  viewerCount: Int,
                                  voiceId: Long,
                                  voiceType: Int,
                                  voiceDuration: Int,
                                  present: Poster.PresentRanking.Holder?,
                                  supporterLimited: Boolean,
                                  communityThreadId: Long): Item {
            // Uses the poster cached in the shared holder when one is found, otherwise a minimal
            // poster with an empty name.
            val poster = Poster.Holder.sharedInstance().find(posterId) ?: Poster.minimal(posterId, "")
            val cover = Content.createCover(imageUrl, thumbnailUrl, imageWidth, imageHeight, comment)
            val label = if (labelId == 0L) null else ItemLabel.withTweetSuffix(labelId, labelName, tweetSuffix)
            val streaming = if (playUrl.isNotEmpty() || duration > 0) Streaming(startTime, endTime, duration, viewerCount) else null
            val voice = if (voiceId != UNSPECIFIED_ID && voiceDuration > 0) {
                Voice(duration = voiceDuration, limitCount = 0,
                        state = if (voiceType == 0) Voice.State.Regular else Voice.State.Gotten)
            } else {
                null
            }
            return Item(itemId, type, magazineTitle = magazineTitle,
                    poster = poster,
                    status = status,
                    cover = cover,
                    postedAt = postedAt,
                    updatedAt = updatedAt,
                    cheerCount = cheerCount,
                    shareUrl = shareUrl,
                    itemLabel = label,
                    blurUrl = blurUrl,
                    streaming = streaming,
                    voice = voice,
                    presentRank = present,
                    communityThreadId = communityThreadId,
                    supporterLimited = supporterLimited
            )
        }

        /**
         * Builds a cover-only item with zero sizes and Unknown status.
         */
        @Suppress("UNUSED_PARAMETER", "LongParameterList")
        fun createCover(itemId: Long, url: String, thumbnailUrl: String, comment: String): Item {
            return Item(itemId, status = Status.Unknown,
                    cover = Content.createCover(url, thumbnailUrl, 0, 0, comment)
            )
        }

        @Suppress("LongParameterList")
        fun createForPreview(posterId: Long,
                             posterName: String,
                             imageUrl: String,
                             description: String,
                             labelId: Long,
                             labelName: String,
                             voiceDuration: Int): Item {
            // Preview items use the image URL as their thumbnail too, and are marked UnderWriting
            // with the unset id.
            return Item(UNSPECIFIED_ID,
                    poster = Poster.minimal(posterId, posterName),
                    status = Status.UnderWriting,
                    cover = Content.createCover(imageUrl, imageUrl, 0, 0, description),
                    itemLabel = ItemLabel.createForPreview(labelId, labelName),
                    voice = if (voiceDuration > 0) Voice.createForPreview(voiceDuration) else null)
        }

        @Suppress("LongParameterList")
        fun createForAd(adId: Long,
                        adType: AdType,
                        displayName: String,
                        description: String,
                        adUrl: String,
                        imageUrl: String,
                        width: Int,
                        height: Int,
                        posterId: Long,
                        groupId: Long,
                        labelId: Long): Item {
            // The only factory here that sets ad, so items built by it are the ones ItemCollection
            // filters out.
            val item = Item(UNSPECIFIED_ID,
                    poster = Poster.minimal(posterId, displayName),
                    status = Status.Published,
                    cover = Content.createCover(imageUrl, imageUrl, width, height, description),
                    ad = Ad(adId, adType, adUrl))
            // Changes the new poster after construction to attach a group and a label under the
            // display name.
            item.poster.addGroup(groupId, displayName)
            item.poster.addLabel(labelId, -1, displayName, "", 0)
            return item
        }

        @Suppress("UNUSED_PARAMETER", "LongParameterList")
        fun createEcFromFeed(
                itemId: Long,
                type: Int?,
                posterId: Long,
                posterName: String,
                participatedRanking: Boolean,
                posterThumbnailUrl: String,
                ecItem: EcItem?
        ): Item {
            // Only identity, type, poster and ecItem are set; the status stays Unknown and the
            // cover stays an empty image.
            return Item(
                    itemId = itemId,
                    type = type,
                    poster = Poster.createForEcItem(
                        posterId,
                        posterName,
                        participatedRanking,
                        posterThumbnailUrl
                    ),
                    ecItem = ecItem
            )
        }

        @Suppress("unused")
        fun statusOf(status: Int): Status {
            // Codes 0 to 14 map to Status values, with 6 mapping to Unknown. No code maps to
            // NotUsed, and any other value also gives Unknown.
            return when (status) {
                0 -> Status.Published
                1 -> Status.Nondisclosure
                2 -> Status.Pending
                3 -> Status.UnderWriting
                4 -> Status.WaitForPublish
                5 -> Status.WaitForPending
                6 -> Status.Unknown
                7 -> Status.PendingStreaming
                8 -> Status.StandByStreaming
                9 -> Status.LiveStreaming
                10 -> Status.DoneStreaming
                11 -> Status.RejectedStreaming
                12 -> Status.TimeOutPendingStreaming
                13 -> Status.TimeOutStartStreaming
                14 -> Status.SelfRejectedStreaming
                else -> Status.Unknown
            }
        }

        fun createFromPendingStream(itemId: Long,
                                    posterId: Long,
                                    imageUrl: String,
                                    thumbnailUrl: String,
                                    blurUrl: String,
                                    imageWidth: Int,
                                    imageHeight: Int,
                                    comment: String,
                                    duration: Long,
                                    supporterLimited: Boolean,
                                    communityThreadId: Long): Item {
            // Looks up the poster the same way as createFromListForPost.
            val poster = Poster.Holder.sharedInstance().find(posterId) ?: Poster.minimal(posterId, "")
            val cover = Content.createCover(imageUrl, thumbnailUrl, imageWidth, imageHeight, comment)
            // Only the duration is set; with PendingStreaming status, hasFanRanking stays false
            // until the status changes.
            val streaming = Streaming(duration = duration)
            return Item(itemId,
                    poster = poster,
                    status = Status.PendingStreaming,
                    cover = cover,
                    blurUrl = blurUrl,
                    streaming = streaming,
                    communityThreadId = communityThreadId,
                    supporterLimited = supporterLimited
            )
        }
    }
}
