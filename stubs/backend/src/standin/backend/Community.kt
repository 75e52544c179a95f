// Part of the stand-in for the app's backend: the posters' community threads and their comments.
package standin.backend

private fun State.thread(id: Long) = threads[id] ?: throw ApiError(50, "スレッドが見つかりません。")

private fun State.threadJson(t: CommunityThread) = obj(
    "community_thread_id" to t.id, "title" to t.title, "image_url" to t.image,
    "num_comments" to t.comments.count { !it.deleted }, "supporter_name" to t.ownerName, "owner_image_url" to t.ownerImage,
    "thread_edit_enable" to 0, "thread_delete_enable" to 0, "updated_at" to t.updatedAt,
)

/** Open threads take anyone's comments; supporters-only threads take the poster's supporters'. */
private fun State.canPost(u: User, t: CommunityThread) = !t.supportersOnly || subscription(u.id, t.posterId) != null

private fun State.commentJson(u: User, t: CommunityThread, c: ThreadComment): Map<String, Any?> {
    val author = users[c.userId]
    val poster = posters[t.posterId]
    return obj(
        "community_thread_id" to t.id, "community_thread_comment_no" to c.no, "parent_community_thread_comment_no" to c.parentNo,
        "comment" to c.text, "is_deleted" to flag(c.deleted), "is_comment_owner" to flag(!c.byPoster && c.userId == u.id),
        "is_poster_comment" to flag(c.byPoster),
        "comment_user_name" to ((if (c.byPoster) poster?.name else author?.name) ?: ""),
        "profile_image_url" to ((if (c.byPoster) poster?.thumb else author?.image) ?: ""),
        "num_replies" to t.comments.count { it.parentNo == c.no && !it.deleted }, "num_likes" to c.likes.size,
        "is_comment_likes" to flag(u.id in c.likes), "created_at" to c.at,
        "comment_delete_enable" to flag(!c.byPoster && c.userId == u.id), "image_id" to 0, "image_url" to "",
        "supporter_seq" to (if (c.byPoster) 0 else subscription(c.userId, t.posterId)?.seq ?: 0),
    )
}

private fun Call.comment(t: CommunityThread): ThreadComment {
    val no = need("community_thread_comment_no")
    return t.comments.firstOrNull { it.no == no && !it.deleted } ?: throw ApiError(52, "コメントが見つかりません。")
}

fun communityApi(r: Router) {
    r.auth("/community/thread-list") {
        val s = state
        val at = long("updated_at")
        val id = long("community_thread_id")
        var list = s.threads.values.filter { it.posterId == need("poster_id") }
            .sortedWith(compareByDescending<CommunityThread> { it.updatedAt }.thenByDescending { it.id })
        if (id != 0L) list = list.filter { it.updatedAt < at || it.updatedAt == at && it.id < id }
        obj("list" to list.take(20).map { s.threadJson(it) })
    }
    r.auth("/community/thread") { state.threadJson(state.thread(need("community_thread_id"))) }
    r.auth("/community/thread-comment-list") {
        val s = state
        val t = s.thread(need("community_thread_id"))
        val anchor = long("community_thread_comment_no")
        val live = t.comments.filter { !it.deleted }
        val page = when {
            anchor == 0L -> live.sortedByDescending { it.no }
            str("order").equals("ASC", ignoreCase = true) -> live.filter { it.no > anchor }.sortedBy { it.no }
            else -> live.filter { it.no < anchor }.sortedByDescending { it.no }
        }
        obj("comment_add_enable" to flag(s.canPost(user, t)), "num_comments" to live.size,
            "list" to page.take(20).map { s.commentJson(user, t, it) })
    }
    r.auth("/community/thread-comment-add") {
        val s = state
        val t = s.thread(need("community_thread_id"))
        val text = str("comment").trim()
        // The app sends no parent: a reply is a comment that starts with the "@no " anchor.
        val parent = long("parent_community_thread_comment_no").takeIf { it != 0L }
            ?: Regex("^@(\\d+)\\s").find(text)?.groupValues?.get(1)?.toLong() ?: 0L
        if (!s.canPost(user, t)) throw ApiError(51, "推し会メンバーのみ書き込めます。")
        if (text.isEmpty()) throw ApiError(10, "コメントを入力してください。")
        if (s.hasNgWord(text)) throw ApiError(16, "使用できない言葉が含まれています。")
        if (parent != 0L && t.comments.none { it.no == parent && !it.deleted }) throw ApiError(52, "コメントが見つかりません。")
        val c = ThreadComment((t.comments.maxOfOrNull { it.no } ?: 0) + 1, parent, user.id, false, text, s.now())
        t.comments += c
        t.updatedAt = c.at
        obj("community_thread_comment_no" to c.no, "parent_community_thread_comment_no" to c.parentNo)
    }
    r.auth("/community/thread-comment-delete") {
        val c = comment(state.thread(need("community_thread_id")))
        if (c.byPoster || c.userId != user.id) throw ApiError(53, "このコメントは削除できません。")
        c.deleted = true
        null
    }
    r.auth("/community/thread-comment-notice") {
        comment(state.thread(need("community_thread_id"))).reports += user.id
        null
    }
    r.auth("/community/thread-comment-likes-add") {
        val c = comment(state.thread(need("community_thread_id")))
        c.likes += user.id
        obj("num_likes" to c.likes.size)
    }
    r.auth("/community/thread-comment-likes-delete") {
        val c = comment(state.thread(need("community_thread_id")))
        c.likes -= user.id
        obj("num_likes" to c.likes.size)
    }
}
