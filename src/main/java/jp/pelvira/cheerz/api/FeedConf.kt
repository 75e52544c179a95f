/*
 * Builds the parameters of a feed request through chained setters, each of which stores one value
 * and returns the same instance so calls can be strung together. Read-only properties expose what
 * was set, and fields never set keep 0, false or null. The after and before overloads set a paging
 * cursor: timeline becomes "next" or "prev" and postedAt is copied from the given Item or Movie,
 * with the Item form writing itemId and the Movie form writing newsId.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.models.Movie

open class FeedConf {

    private var _posterId: Long = 0
    private var _groupId: Long = 0
    private var _labelId: Long = 0
    private var _categoryId: Long = 0
    private var _posterLabelId: Long = 0
    var timeline: String? = null
        private set
    var itemId: Long = 0
        private set
    var newsId: Long = 0
        private set
    var postedAt: Long = 0
        private set
    private var _limit = 0
    private var _voiceOnly = false
    private var _myVoiceOnly = false

    val posterId: Long get() {
        return _posterId
    }

    val groupId: Long get() {
        return _groupId
    }

    val labelId: Long get() {
        return _labelId
    }

    val categoryId: Long get() {
        return _categoryId
    }

    val posterLabelId: Long get() {
        return _posterLabelId
    }

    val limit: Int get() {
        return _limit
    }

    val voiceOnly: Boolean get() {
        return _voiceOnly
    }


    val myVoiceOnly: Boolean get() {
        return _myVoiceOnly
    }

    fun setPosterId(posterId: Long): FeedConf {
        _posterId = posterId
        return this
    }

    fun setGroupId(groupId: Long): FeedConf {
        _groupId = groupId
        return this
    }

    fun setLabelId(labelId: Long): FeedConf {
        _labelId = labelId
        return this
    }

    fun setCategoryId(categoryId: Long): FeedConf {
        _categoryId = categoryId
        return this
    }

    fun setPosterLabelId(labelId: Long): FeedConf {
        _posterLabelId = labelId
        return this
    }


    /**
     * Neither cursor setter clears the other id, so calling after(movie) and then after(item) on
     * one instance leaves both newsId and itemId set, while timeline and postedAt come from the
     * last call.
     */
    fun after(item: Item): FeedConf {
        timeline = "next"
        itemId = item.itemId
        postedAt = item.postedAt
        return this
    }

    fun before(item: Item): FeedConf {
        timeline = "prev"
        itemId = item.itemId
        postedAt = item.postedAt
        return this
    }

    /**
     * Sets only itemId, so timeline and postedAt keep whatever an earlier after or before call
     * left.
     */
    fun one(itemId: Long): FeedConf {
        this.itemId = itemId
        return this
    }


    fun after(movie: Movie): FeedConf {
        timeline = "next"
        newsId = movie.newsId
        postedAt = movie.postedAt
        return this
    }

    fun before(movie: Movie): FeedConf {
        timeline = "prev"
        newsId = movie.newsId
        postedAt = movie.postedAt
        return this
    }


    fun setLimit(limit: Int): FeedConf {
        _limit = limit
        return this
    }

    fun setVoiceOnly(only: Boolean = true): FeedConf {
        _voiceOnly = only
        return this
    }

    fun setMyVoiceOnly(only: Boolean = true): FeedConf {
        _myVoiceOnly = only
        return this
    }

    /**
     * These subclasses add no members; the concrete class is their only difference from a plain
     * FeedConf.
     */
    class Favorite : FeedConf()

    class Streaming : FeedConf()

    class MyPage : FeedConf()

}
