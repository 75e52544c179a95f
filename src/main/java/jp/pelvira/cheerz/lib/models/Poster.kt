/*
 * Holds one poster's profile, counts, rankings, groups, links, videos and subscription state as a
 * Parceler-annotated data class, with nested value types for each part. Factory methods in the
 * companion object build partial instances for different screens, leaving every other field at its
 * default. Mutating methods then fill or replace fields and lists in place. The add and replace
 * methods cast the default ArrayList fields to MutableList, so they change the same list objects
 * that copies made with copy() share. Holder keeps a process-wide list of the current posters, and
 * Cache keeps a process-wide map from posterId to Poster.
 */
package jp.pelvira.cheerz.lib.models

import android.graphics.Color
import java.util.Calendar
import jp.pelvira.cheerz.lib.CalendarUtil
import org.parceler.Parcel

/**
 * Each default is an empty string, zero, false, an empty ArrayList or an empty nested object, so a
 * factory only has to name the fields it knows. contentCategory defaults to CATEGORY_CHEERZ, not
 * CATEGORY_NONE.
 */
@Parcel
data class Poster(
    val posterId: Long = 0,
    val name: String = "",
    var ruby: String = "",
    var imageUrl: String = "",
    var thumbnailUrl: String = "",
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
    var birthDay: Long = 0,
    var bloodType: String = "",
    var birthPlace: String = "",
    var nameJa: String = "",
    var nameEn: String = "",
    var introduction: String = "",
    var twitterId: Long = 0,
    var hashTag: String = "",
    val permission: Permission = Permission(),
    val isBirthdayToday: Boolean = false,
    val links: List<Link> = ArrayList(),
    val groups: List<Group> = ArrayList(),
    val latestEvents: List<LatestEvent> = ArrayList(),
    val labels: List<PosterLabel> = ArrayList(),
    val supporters: List<Supporter> = ArrayList(),
    val youTubes: List<YouTube> = ArrayList(),
    val fanRanking: FanRanking = FanRanking(),
    val posterRanking: Int = 0,
    val color: Int = 0,
    val monthlyRanking: Int = 0,
    val dailyRanking: Int = 0,
    var isFavorite: Boolean = false,
    val categories: List<Category> = ArrayList(),
    val contentCategory: Long = CATEGORY_CHEERZ,
    val defaultContentCategory: Long = CATEGORY_NONE,
    val contents: String = "",
    val isParticipatedRanking: Boolean = false,
    val hasNewses: Boolean = false,
    val hasVideos: Boolean = false,
    val ribbon: Ribbon = Ribbon.None,
    val isPermittedStreaming: Boolean = false,
    val isInhibitedStreaming: Boolean = false,
    val banner: Banner = Banner("", ""),
    val additionalProfile: String = "",
    var profileVoice: ProfileVoice = ProfileVoice.createEmpty(),
    var coverImageUrl: String = "",
    val webUrls: WebUrls = WebUrls(),
    val subscription: Subscription = Subscription.createEmpty(),
    val counts: Counts = Counts(),
    val hasThanksMessage: Boolean = false,
    val streamCollabration: Int = 0,
    var agoraAppIdForPreview: String = ""
) {
    // A poster built by createFromList or a minimal factory has an empty introduction, so this
    // stays false until a detail factory or replaceIntroduction sets a non-empty text.
    fun isFullLoaded(): Boolean = introduction.length > 0

    // The private no-argument constructor fills in empty strings, giving the @Parcel class a way
    // to be built without arguments; the nested classes below follow the same pattern.
    @Parcel
    data class Link(val title: String, val url: String) {
        private constructor() : this("", "")
    }

    // The as? cast makes the call do nothing when links is not a MutableList; the default
    // ArrayList passes the cast.
    fun addLink(title: String, url: String) {
        (links as? MutableList<Link>)?.add(Link(title, url))
    }

    // A zero month or day clears the birthday to 0. A zero year is swapped for INVISIBLE_YEAR, so
    // replaceBirthday(0, 3, 15) stores the millis of 1972, month 3, day 15 as CalendarUtil builds
    // it.
    fun replaceBirthday(y: Int, m: Int, d: Int) {
        this.birthDay = if (m > 0 && d > 0) {
            val year = if (y == 0) INVISIBLE_YEAR else y
            CalendarUtil.sharedInstance().getCalendar(year, m, d, false).timeInMillis
        } else 0
    }

    fun replaceBloodType(type: String) {
        this.bloodType = type
    }

    fun replaceBirthPlace(place: String) {
        this.birthPlace = place
    }

    // A null name leaves nameJa unchanged, unlike the other replace methods, which always assign.
    fun replaceNameJa(name: String?) {
        name?.let { this.nameJa = name }
    }

    fun replaceNameEn(name: String) {
        this.nameEn = name
    }

    fun replaceNameRuby(name: String) {
        this.ruby = name
    }

    fun replaceIntroduction(intro: String) {
        this.introduction = intro
    }

    // The list is cleared and refilled in place rather than reassigned, because links is a val;
    // copies that share the list see the new entries too.
    fun replaceLinks(links: List<Link>) {
        (this.links as? MutableList<Link>)?.let {
            it.clear()
            it.addAll(links)
        }
    }

    fun replaceYoutubes(youtubes: List<YouTube>) {
        (this.youTubes as? MutableList<YouTube>)?.let {
            it.clear()
            it.addAll(youtubes)
        }
    }

    // counts is shared by reference with any copy() of this poster, so the change shows in both.
    // Holder.totalPendingCount sums this field across all held posters.
    fun incPending() {
        this.counts.pendingItem++
    }

    fun decPending() {
        this.counts.pendingItem--
    }

    // Group is open, and the companion factories below default nameRuby to "" and isRelated to
    // false when only id, name and image are known.
    @Parcel
    open class Group(val groupId: Long,
                     val name: String,
                     val nameRuby: String,
                     val imageUrl: String,
                     val isRelated: Boolean) {
        private constructor() : this(0, "", "", "", false)

        companion object {
            fun create(groupId: Long, name: String, imageUrl: String) = Group(groupId, name, "", imageUrl, false)

            fun create(groupId: Long, name: String, nameRuby: String, imageUrl: String, isRelated: Boolean)
                    = Group(groupId, name, nameRuby, imageUrl, isRelated)
        }
    }

    // This overload leaves imageUrl, nameRuby and isRelated empty or false; the other overload
    // takes relation before imageUrl but passes them to Group in the reverse order.
    fun addGroup(groupId: Long, name: String) {
        (groups as? MutableList<Group>)?.add(Group(groupId, name, "", "", false))
    }

    fun addGroup(groupId: Long, name: String, nameRuby: String, relation: Boolean, imageUrl: String) {
        (groups as? MutableList<Group>)?.add(Group(groupId, name, nameRuby, imageUrl, relation))
    }

    // Joins group names with "/" and no spaces, so groups named A, B and C give "A/B/C". No groups
    // give "", and a single group gives just its name.
    val groupCaption: String
        get() {
            val builder = StringBuilder()
            for ((index, group) in groups.withIndex()) {
                if (index == 0) {
                    builder.append(group.name)
                } else {
                    builder.append("/").append(group.name)
                }
            }
            return builder.toString()
        }

    @Parcel
    data class YouTube(val url: String,
                  val title: String,
                  val thumbnailUrl: String,
                  val sec: Int,
                  val sort: Int) : Comparable<YouTube> {
        private constructor() : this("", "", "", 0, 0)

        /**
         * Orders videos by ascending sort value, so sorting youTubes puts sort 1 before sort 2;
         * the other fields play no part.
         */
        override fun compareTo(other: YouTube): Int {
            return this.sort - other.sort
        }
    }

    fun addYouTube(url: String, title: String, thumbnailUrl: String, sec: Int, sort: Int) {
        (youTubes as? MutableList<YouTube>)?.add(YouTube(url, title, thumbnailUrl, sec, sort))
    }

    @Parcel
    data class Permission(
            val isPostable: Boolean,
            val needAccept: Boolean,
            val isManageableUser: Boolean,
            val isManageableCompany: Boolean,
            val isManageableReport: Boolean,
            val isManageableSupport: Boolean,
            val isManageableEvent: Boolean,
            val isManageableMagazine: Boolean
    ) {
        constructor() : this(false, false, false, false, false, false, false, false)

        /**
         * A poster counts as accepted exactly when needAccept is false, so the all-false default
         * Permission is accepted.
         */
        fun isAccepted() = !needAccept
    }

    @Parcel
    data class PresentRanking(
            val rank: Int,
            val name: String,
            val count: Int,
            val thumbnailUrl: String
    ) {
        private constructor() : this(0, "", 0, "")

        @Parcel
        data class Holder(val presentId: Long,
                     val type: Type,
                     val startTime: Long,
                     val endTime: Long,
                     val num: Int,
                     val ranks: List<PresentRanking>
        ) {
            // The no-argument form uses Type.Weekly rather than Unknown, with zero times and an
            // empty mutable rank list.
            private constructor() : this(0, Type.Weekly, 0, 0, 0, mutableListOf())

            enum class Type {
                Unknown,
                Weekly
            }
        }
    }

    @Parcel
    data class LatestEvent(
            val name: String,
            val shortName: String,
            val eventUrl: String,
            val startTime: Long,
            val endTime: Long,
            val imageUrl: String,
            val ranking: Int
    ) {
        private constructor() : this("", "", "", 0, 0, "", 0)
    }

    fun addLatestEvent(name: String,
                       shortName: String,
                       eventUrl: String,
                       startTime: Long,
                       endTime: Long,
                       imageUrl: String,
                       ranking: Int) {
        (latestEvents as? MutableList<LatestEvent>)?.add(LatestEvent(name, shortName, eventUrl, startTime, endTime, imageUrl, ranking))
    }

    // The arguments reach PosterLabel in a different order from this method's parameters: endTime
    // goes before eventUrl.
    fun addLabel(labelId: Long, type: Int, name: String, eventUrl: String, endTime: Long) {
        (labels as? MutableList<PosterLabel>)?.add(PosterLabel(labelId, type, name, endTime, eventUrl))
    }

    // limited moves from third position here to last in the Category constructor call.
    fun addCategory(categoryId: Long, name: String, limited: Boolean, startTime: Long, endTime: Long) {
        (categories as? MutableList<Category>)?.add(Category(categoryId, name, startTime, endTime, limited))
    }

    // True when any category shares a bit with contentCategory and is not limited. For example,
    // contentCategory 0x05 and an unlimited category with id 0x04 give 0x05 and 0x04 = 0x04, so
    // the result is true. An id of 0x02 gives 0 and does not count.
    val hasUnlimitedCategory
        get() = categories.any { (it.categoryId and contentCategory) != CATEGORY_NONE && !it.isLimited }

    @Parcel
    data class Subscription(val name: String,
                            val description: String,
                            val supportUrl: String,
                            val isBacked: Boolean,
                            val backFee: Int,
                            val threadEnable: Boolean,
                            val supporters: MutableList<SubscriptionSupporter>) {
        private constructor() : this("", "", "", false, 0, false, mutableListOf())

        /**
         * Presence is judged by the name alone, so createEmpty reads as empty and createDummy
         * reads as not empty even though its other fields are blank.
         */
        fun isNotEmpty() = name.isNotEmpty()

        companion object {
            fun createEmpty() = Subscription()

            // Used by the list and post factories when the source gives only a has-subscription
            // flag, so isNotEmpty() returns true without any real plan data.
            fun createDummy() = Subscription("dummy", "", "", false, 0, false, mutableListOf())

            fun createForItem(name: String, description: String, supportUrl: String)
                    = Subscription(name, description, supportUrl, false, 0, false, mutableListOf())
        }
    }

    @Parcel
    data class SubscriptionSupporter(val name: String,
                                     val imageUrl: String,
                                     val supporterSeq: Int) {
        private constructor() : this("", "", 0)
    }

    // supporters is the poster-level list of Supporter objects. It is separate from the
    // SubscriptionSupporter list held inside subscription.
    fun addSupporter(uid: String,
                     icon: Supporter.IconType,
                     rank: Int,
                     name: String,
                     count: Int,
                     level: Int,
                     imageUrl: String,
                     thumbnailUrl: String,
                     supporterNo: Long) {
        (supporters as? MutableList<Supporter>)?.add(Supporter(uid, icon, rank, name, count, level, imageUrl, thumbnailUrl, supporterNo))
    }

    // Tests the CATEGORY_MISSID bit: contentCategory 0x05 gives 0x04 and returns true, while the
    // default 0x01 gives 0 and returns false.
    fun isParticipatedMissid() = (contentCategory and CATEGORY_MISSID) == CATEGORY_MISSID

    // Both URLs must be non-empty, which matches how createFromDetailForPost builds the banner;
    // the default Banner("", "") gives false.
    val hasBanner: Boolean
        get() = banner.imageUrl.isNotEmpty() && banner.jumpUrl.isNotEmpty()

    // The empty ProfileVoice has duration 0 and url "", so it gives false; a voice needs a
    // positive duration and a URL to count.
    val hasVoice: Boolean
        get() = profileVoice.duration > 0 && profileVoice.url.isNotEmpty()

    // daily and monthly stay null until requestDaily or requestMonthly creates them. labels and
    // categories collect events through addLabel and addCategory.
    @Parcel
    data class FanRanking(
            var daily: Event?,
            var monthly: Event?,
            val labels: List<Event>,
            val categories: List<Event>
    ) {
        constructor() : this(null, null, ArrayList(), ArrayList())

        // Counts the non-null built-in rankings, from 0 to 2. For example, only daily set gives 1,
        // and both set gives 2.
        val cheerzRankingCount: Int
            get() {
                val count = if (daily != null) 1 else 0
                return if (monthly != null) count + 1 else count
            }

        // Creates the daily event on first call with id CHEERZ_RANKING_DAILY, an empty name and
        // zero times, then returns the same instance on later calls. The !! cannot fail, because
        // the field was just set.
        fun requestDaily(): Event {
            if (daily == null) daily = Event(Event.CHEERZ_RANKING_DAILY, "", 0, 0)
            return daily!!
        }

        fun requestMonthly(): Event {
            if (monthly == null) monthly = Event(Event.CHEERZ_RANKING_MONTHLY, "", 0, 0)
            return monthly!!
        }

        // Returns the new event after adding it, so the caller can go on to add image URLs to the
        // event that is stored in the list.
        fun addLabel(id: Long, name: String): Event {
            return Event(id, name, 0, 0).apply {
                (labels as? MutableList<Event>)?.add(this)
            }
        }

        fun addCategory(id: Long, name: String, startTime: Long, endTime: Long): Event {
            return Event(id, name, startTime, endTime).apply {
                (categories as? MutableList<Event>)?.add(this)
            }
        }
    }

    // labelId holds either a real label or category id, or one of the negative built-in ranking
    // ids below.
    @Parcel
    data class Event(
            val labelId: Long,
            val name: String,
            val startTime: Long,
            val endTime: Long,
            val imageUrls: List<String>
    ) {
        constructor() : this(0, "", 0, 0, mutableListOf())
        constructor(id: Long, name: String, startTime: Long, endTime: Long) : this(id, name, startTime, endTime, mutableListOf())
        /**
         * eventId is only another name for labelId.
         */
        val eventId
            get() = labelId
        /**
         * Only the negative ids count as built-in rankings: -1 for daily and -2 for monthly. Ids
         * from labels and categories are taken to be non-negative.
         */
        val isCheerzRanking
            get() = labelId < 0

        companion object {
            const val CHEERZ_RANKING_DAILY = -1L
            const val CHEERZ_RANKING_MONTHLY = -2L
        }

        fun addImageUrl(imageUrl: String) {
            (imageUrls as? MutableList<String>)?.add(imageUrl)
        }
    }

    enum class Ribbon {
        None,
        Normal,
        ReEntry,
        DcRiza,
        DcMona,
        DcDabi
    }

    @Parcel
    data class Banner(val imageUrl: String, val jumpUrl: String) {
        private constructor() : this("", "")
    }

    // Every URL defaults to "", so a Poster built without webUrls carries all-empty links.
    @Parcel
    data class WebUrls(
            val supporter: String = "",
            val community: String = "",
            val messageBox: String = "",
            val thanksMessage: String = "",
            val approve: String = "",
            val eventEntry: String = "",
            val report: String = "",
            val artistManage: String = ""
    )

    @Parcel
    data class ProfileVoice(val duration: Int, val url: String) {
        private constructor() : this(0, "")

        companion object {
            fun createEmpty() = ProfileVoice()
        }
    }

    // pendingItem is the only var, because incPending and decPending change it in place; every
    // other count is fixed at construction.
    @Parcel
    data class Counts(val posted: Int,
                      val limitedCount: Int,
                      val limitedDayCount: Int,
                      var pendingItem: Int,
                      val pendingMessageBox: Int,
                      val cheer: Int,
                      val myCheer: Int,
                      val lastMonthCheer: Int,
                      val favorite: Int,
                      val favoriteLastMonth: Int,
                      val magazinePostedCount: Int,
                      val magazineLimitedCount: Int,
                      val subscription: Int,
                      val voicePostedCount: Int,
                      val postedToday: Int
    ) {
        constructor() : this(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

        /**
         * Each factory sets only the named counts and zeroes the other fields. For example,
         * minimal(10, 3) gives posted = 3 and cheer = 10. Note that the argument order there
         * differs from the order of the fields.
         */
        companion object {
            fun minimal(cheerCount: Int, postedCount: Int)
                    = Counts(postedCount, 0, 0, 0, 0, cheerCount, 0, 0, 0, 0, 0, 0, 0, 0, 0)

            fun fromPending(pendingItemCount: Int, pendingMessageBoxCount: Int)
                    = Counts(0, 0, 0, pendingItemCount, pendingMessageBoxCount, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

            fun fromPostAndCheer(postedCount: Int, cheerCount: Int, myCheerCount: Int, pendingCount: Int)
                    = Counts(postedCount, 0, 0, pendingCount, 0, cheerCount, myCheerCount, 0, 0, 0, 0, 0, 0, 0, 0)
        }
    }

    // The shared instance is created lazily on first use and lives for the process. isManager
    // records which reset overload filled the list last.
    class Holder {
        companion object {
            private val holder: Holder by lazy { Holder() }
            fun sharedInstance(): Holder = holder
        }

        val posters = ArrayList<Poster>()
        var isManager = false
            private set

        /**
         * Replaces the contents with a copy of the given list sorted by ascending posterId, and
         * marks the holder as managing several posters.
         */
        fun reset(posters: List<Poster>) {
            this.posters.clear()
            this.posters.addAll(posters)
            this.posters.sortBy { it.posterId }

            isManager = true
        }

        /**
         * A single poster becomes the only entry, and isManager becomes false.
         */
        fun reset(poster: Poster) {
            posters.clear()
            posters.add(poster)

            isManager = false
        }

        /**
         * An existing entry with the same posterId is swapped at its index, so the order is kept.
         * An unknown poster is appended at the end, so the list can stop being sorted by posterId.
         */
        fun replace(poster: Poster) {
            val found = posters.firstOrNull { it.posterId == poster.posterId }
            if (found == null) {
                posters.add(poster)
            } else {
                val index = posters.indexOf(found)
                posters.removeAt(index)
                posters.add(index, poster)
            }
        }

        /**
         * Returns the first poster with a matching id, or null when none is held.
         */
        fun find(posterId: Long) = posters.firstOrNull { it.posterId == posterId }

        fun clear() {
            posters.clear();
        }

        /**
         * Both totals are recomputed on every read by summing across all held posters, and an
         * empty holder gives 0.
         */
        val totalPendingCount
            get() = posters.sumBy { it.counts.pendingItem }

        val totalPendingMessageCount
            get() = posters.sumBy { it.counts.pendingMessageBox }
    }

    class Cache {
        companion object {
            /**
             * The map sits in the companion object, so every Cache instance reads and writes the
             * same entries.
             */
            private val map = hashMapOf<Long, Poster>()
            private val cache: Cache by lazy { Cache() }
            fun sharedInstance(): Cache = cache
        }
        /**
         * Returns the poster previously stored under that id, or null; add and replace both
         * overwrite an existing entry.
         */
        fun add(poster: Poster) = map.put(poster.posterId, poster)

        operator fun get(posterId: Long) = map[posterId]

        fun replace(poster: Poster) {
            map[poster.posterId] = poster
        }
    }

    // Flips the flag in place and returns the same instance, so a call can be chained or passed
    // straight to Holder.replace or Cache.replace.
    fun toggleFavorite(): Poster {
        isFavorite = !isFavorite
        return this
    }

    // With no groups, the caption is "", and trim drops the leading space. For example, name "Aki"
    // gives "Aki", and with groups A and B it gives "A/B Aki".
    fun indexingTitle() = "$groupCaption $name".trim()

    companion object {
        // These are bit flags that contentCategory combines with bitwise or; CATEGORY_NONE is the
        // zero result that hasUnlimitedCategory compares against.
        const val CATEGORY_NONE = 0L
        const val CATEGORY_CHEERZ = 0x01L
        const val CATEGORY_MISSID = 0x04L
        // 年数が見えないようにするために1972を設定.
        const val INVISIBLE_YEAR = 1972

        // Builds the detail-screen poster. It derives isBirthdayToday from birthDay and packs the
        // four count arguments into a Counts through fromPostAndCheer; every other field keeps its
        // default.
        fun createFromDetail(posterId: Long,
                         name: String,
                         ruby: String,
                         birthDay: Long,
                         bloodType: String,
                         birthPlace: String,
                         imageUrl: String,
                         thumbnailUrl: String,
                         coverImageUrl: String,
                         introduction: String,
                         postedCount: Int,
                         cheerCount: Int,
                         myCheerCount: Int,
                         pendingCount: Int,
                         monthlyRanking: Int,
                         dailyRanking: Int,
                         favorite: Boolean,
                         contentCategory: Long,
                         defaultContentCategory: Long,
                         contents: String,
                         participatedRanking: Boolean,
                         newsesExist: Boolean,
                         videosExist: Boolean,
                         isPermittedStreaming: Boolean,
                         isInhibitedStreaming: Boolean,
                         profileVoice: Poster.ProfileVoice,
                         subscription: Poster.Subscription
        ) = Poster(
                posterId = posterId,
                name = name,
                ruby = ruby,
                imageUrl = imageUrl,
                thumbnailUrl = thumbnailUrl,
                birthDay = birthDay,
                bloodType = bloodType,
                birthPlace = birthPlace,
                introduction = introduction,
                isBirthdayToday = birthdayIsToday(birthDay),
                monthlyRanking = monthlyRanking,
                dailyRanking = dailyRanking,
                isFavorite = favorite,
                contentCategory = contentCategory,
                defaultContentCategory = defaultContentCategory,
                contents = contents,
                isParticipatedRanking = participatedRanking,
                hasNewses = newsesExist,
                hasVideos = videosExist,
                isPermittedStreaming = isPermittedStreaming,
                isInhibitedStreaming = isInhibitedStreaming,
                profileVoice = profileVoice,
                coverImageUrl = coverImageUrl,
                subscription = subscription,
                counts = Counts.fromPostAndCheer(postedCount, cheerCount, myCheerCount, pendingCount)
        )

        // The banner is set only when both its URLs are non-empty. hasSubscription picks the dummy
        // or empty Subscription, and counts and permission are taken as given rather than built
        // here.
        fun createFromDetailForPost(posterId: Long,
                                    name: String,
                                    ruby: String,
                                    birthDay: Long,
                                    bloodType: String,
                                    birthPlace: String,
                                    nameJa: String,
                                    nameEn: String,
                                    imageUrl: String,
                                    thumbnailUrl: String,
                                    coverImageUrl: String,
                                    imageWidth: Int,
                                    imageHeight: Int,
                                    introduction: String,
                                    twitterId: Long,
                                    hashTag: String,
                                    monthlyRanking: Int,
                                    dailyRanking: Int,
                                    favorite: Boolean,
                                    contentCategory: Long,
                                    defaultContentCategory: Long,
                                    contents: String,
                                    participatedRanking: Boolean,
                                    newsesExist: Boolean,
                                    videosExist: Boolean,
                                    isPermittedStreaming: Boolean,
                                    isInhibitedStreaming: Boolean,
                                    bannerImageUrl: String,
                                    bannerJumpUrl: String,
                                    profile: String,
                                    profileVoice: Poster.ProfileVoice,
                                    hasSubscription: Boolean,
                                    webUrls: WebUrls,
                                    permission: Permission,
                                    counts: Poster.Counts,
                                    hasThanksMessage: Boolean,
                                    appId: String
        ) = Poster(
                posterId = posterId,
                name = name,
                ruby = ruby,
                imageUrl = imageUrl,
                thumbnailUrl = thumbnailUrl,
                imageWidth = imageWidth,
                imageHeight = imageHeight,
                birthDay = birthDay,
                bloodType = bloodType,
                birthPlace = birthPlace,
                nameJa = nameJa,
                nameEn = nameEn,
                introduction = introduction,
                twitterId = twitterId,
                hashTag = hashTag,
                permission = permission,
                isBirthdayToday = birthdayIsToday(birthDay),
                monthlyRanking = monthlyRanking,
                dailyRanking = dailyRanking,
                isFavorite = favorite,
                contentCategory = contentCategory,
                defaultContentCategory = defaultContentCategory,
                contents = contents,
                isParticipatedRanking = participatedRanking,
                hasNewses = newsesExist,
                hasVideos = videosExist,
                isPermittedStreaming = isPermittedStreaming,
                isInhibitedStreaming = isInhibitedStreaming,
                banner = (bannerImageUrl.isNotEmpty() && bannerJumpUrl.isNotEmpty()).let { hasBanner -> if (hasBanner) Banner(bannerImageUrl, bannerJumpUrl) else Banner("", "") },
                additionalProfile =  profile,
                profileVoice = profileVoice,
                coverImageUrl = coverImageUrl,
                webUrls = webUrls,
                subscription = if (hasSubscription) Subscription.createDummy() else Subscription.createEmpty(),
                counts = counts,
                hasThanksMessage = hasThanksMessage,
                agoraAppIdForPreview = appId
        )

        // Only list-row fields are filled. introduction stays empty, so isFullLoaded() is false,
        // and counts carries only the two pending numbers.
        fun createFromList(posterId: Long,
                           name: String,
                           imageUrl: String,
                           thumbnailUrl: String,
                           imageWidth: Int,
                           imageHeight: Int,
                           pendingCount: Int,
                           pendingMessageBoxCount: Int,
                           contentCategory: Long,
                           participatedRanking: Boolean,
                           hasSubscription: Boolean) = Poster(
                posterId = posterId,
                name = name,
                imageUrl = imageUrl,
                thumbnailUrl = thumbnailUrl,
                imageWidth = imageWidth,
                imageHeight = imageHeight,
                contentCategory = contentCategory,
                isParticipatedRanking = participatedRanking,
                subscription = if (hasSubscription) Subscription.createDummy() else Subscription.createEmpty(),
                counts = Counts.fromPending(pendingCount, pendingMessageBoxCount)
        )

        // The thumbnail doubles as imageUrl. This keeps screens that read imageUrl showing the
        // thumbnail.
        fun createForItem(posterId: Long,
                          name: String,
                          isFavorite: Boolean,
                          thumbnailUrl: String,
                          contentCategory: Long,
                          participatedRanking: Boolean,
                          isBirthdayToday: Boolean,
                          ribbon: Ribbon,
                          supporterImageUrl: String,
                          subscription: Subscription
        ) = Poster(
                posterId = posterId,
                name = name,
                imageUrl = thumbnailUrl,
                thumbnailUrl = thumbnailUrl,
                isBirthdayToday = isBirthdayToday,
                isFavorite = isFavorite,
                contentCategory = contentCategory,
                isParticipatedRanking = participatedRanking,
                ribbon = ribbon,
                subscription = subscription
        ).apply {
            // A non-empty supporter image adds one placeholder supporter with the Heart icon and
            // that URL as both image and thumbnail; an empty one leaves supporters empty.
            if (supporterImageUrl.isNotEmpty()) {
                addSupporter("", Supporter.IconType.Heart, 0, "", 0, 0, supporterImageUrl, supporterImageUrl, 0)
            }
        }

        // The color string is parsed through initColor, so a bad or empty value gives 0.
        // isParticipatedRanking is always true for posters built here.
        fun createForRanking(posterId: Long,
                             imageUrl: String,
                             thumbnailUrl: String,
                             postedCount: Int,
                             cheerCount: Int,
                             rank: Int,
                             name: String,
                             color: String,
                             favorite: Boolean) = Poster(
                posterId = posterId,
                name = name,
                imageUrl = imageUrl,
                thumbnailUrl = thumbnailUrl,
                posterRanking = rank,
                color = initColor(color),
                isFavorite = favorite,
                isParticipatedRanking = true,
                counts = Counts.minimal(cheerCount, postedCount)
        )

        // The thumbnail is stored as imageUrl only. thumbnailUrl stays "".
        fun createForEcItem(posterId: Long,
                            name: String,
                            participatedRanking: Boolean,
                            thumbnailUrl: String) = Poster(
                posterId = posterId,
                name = name,
                imageUrl = thumbnailUrl,
                isParticipatedRanking = participatedRanking
        )

        // A two-argument call resolves to this overload rather than the next one, because Kotlin
        // prefers the candidate that needs no default values. So minimal(id, name) gives
        // contentCategory CATEGORY_NONE, while the next overload keeps CATEGORY_CHEERZ.
        fun minimal(posterId: Long,
                    name: String) = Poster(posterId = posterId, name = name, contentCategory = CATEGORY_NONE)

        fun minimal(posterId: Long,
                    name: String,
                    imageUrl: String = "") = Poster(posterId = posterId, name = name, imageUrl = imageUrl)

        // The single group gets id 0 and only a name, so groupCaption returns groupName.
        fun minimal(posterId: Long,
                    name: String,
                    imageUrl: String,
                    groupName: String) = Poster(
                posterId = posterId,
                name = name,
                imageUrl = imageUrl,
                groups = arrayListOf(Group(0, groupName, "", "", false))
        )

        // Only the cheer count is set; posted and every other count stay 0.
        fun minimal(posterId: Long,
                    name: String,
                    cheerCount: Int,
                    imageUrl: String) = Poster(
                posterId = posterId,
                name = name,
                imageUrl = imageUrl,
                counts = Counts.minimal(cheerCount, 0)
        )

        // Compares only the month and the day of month, so the year, including INVISIBLE_YEAR,
        // never affects the result.
        private fun birthdayIsToday(birthDay: Long): Boolean {
            val birthdayCal = CalendarUtil.sharedInstance().getCalendar(birthDay)
            val todayCal = CalendarUtil.sharedInstance().getToday(false)

            return birthdayCal[Calendar.MONTH] == todayCal[Calendar.MONTH] && birthdayCal[Calendar.DAY_OF_MONTH] == todayCal[Calendar.DAY_OF_MONTH]
        }

        // Prefixes "#" when it is missing, so "ff0000" and "#ff0000" parse alike. An empty string,
        // or one that Color.parseColor rejects, gives 0.
        private fun initColor(string: String): Int =
            when {
                string.isNotEmpty() -> {
                    val fixedString = if (!string.startsWith("#")) "#$string" else string
                    try {
                        Color.parseColor(fixedString)
                    } catch(e: Exception) {
                        0
                    }
                }
                else -> 0
            }
    }

    // Pairs a heading with a mutable poster list that callers fill after construction.
    class ListWithTitle(val title: String) {
        val posters = ArrayList<Poster>()
    }
}
