/*
 * A banner-like item with shared display fields and a time window, specialised by nested
 * subclasses. Each subclass carries the id it points to. The constructor is private, so only the
 * nested subclasses can extend it. The shared fields start at 0 or "" and are filled in after
 * construction through `setup`.
 */
package jp.pelvira.cheerz.models

open class Pickup private constructor() {

    // 取得後に設定すること
    var pickupId: Long = 0
        private set
    var name: String = ""
        private set
    var imageUrl: String = ""
        private set
    var width: Int = 0
        private set
    var height: Int = 0
        private set
    var startAt: Long = 0
        private set
    var endAt: Long = 0
        private set

    /**
     * The setters are private, so this is the only way to fill the shared fields. Each call
     * overwrites all of them at once.
     */
    fun setup(pickupId: Long,
              name: String,
              imageUrl: String,
              width: Int,
              height: Int,
              startAt: Long,
              endAt: Long) {
        this.pickupId = pickupId
        this.name = name
        this.imageUrl = imageUrl
        this.width = width
        this.height = height
        this.startAt = startAt
        this.endAt = endAt
    }

    // 個別対応
        // Home系操作
    class Link(val url: String): Pickup()
    class Poster(val posterId: Long): Pickup()
    class Item(val itemId: Long): Pickup()

        // Stadium系操作
    class Ranking(val labelId: Long): Pickup()
    class ContentCategory(val categoryId: Long): Pickup()
    class Group(val groupId: Long): Pickup()
    class Video: Pickup()
    class News: Pickup()
    class Label(val labelId: Long): Pickup()
    class Event(val labelId: Long, val type: EventSummary.Type): Pickup()

        // PRO系操作
    class CategoryFeed(val categoryId: Long): Pickup()
    class Members(val groupId: Long): Pickup()
}
