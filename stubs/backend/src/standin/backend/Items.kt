// Part of the stand-in for the app's backend: the item feeds, pickups, cheers, voices, zapping and live streams.
package standin.backend

fun State.posterBrief(u: User, p: Poster): Map<String, Any?> {
    val openLabels = posterLabels.filter { p.id in it.entries && labelOpen(it) }
    return obj(
        "poster_id" to p.id, "name" to p.name, "s_image_url" to p.thumb, "favorite" to flag(p.id in u.favorites),
        "content_category" to p.category, "cheer_count" to posterCheers(p),
        "birth_year" to p.birthday?.year, "birth_month" to p.birthday?.monthValue, "birth_day" to p.birthday?.dayOfMonth,
        "ranking_participant" to flag(p.rankingParticipant),
        "top_supporter_image_url" to supporterRanking { it.posterId == p.id }.firstOrNull()?.first?.image,
        "poster_supported" to flag(subscription(u.id, p.id) != null), "custom_poster_group_id" to p.ribbon,
        "group" to groupsOf(p.id).map { obj("group_id" to it.id, "name" to it.name, "name_ruby" to it.ruby) },
        "poster_label" to openLabels.map {
            obj("poster_label_id" to it.id, "type" to it.type, "name" to it.name, "event_url" to it.eventUrl, "end_time" to it.end)
        },
        "subscription" to p.plan?.let {
            obj("supporter_name" to it.supporterName, "description" to it.description, "support_url" to "$base/web/support/${p.id}")
        },
    )
}

/** One FeedEntry of /items/feed and /items/streaming-list, as the given user sees it. */
fun State.feedEntry(u: User, item: Item): Map<String, Any?> {
    val p = posters.getValue(item.posterId)
    val open = !item.supporterOnly || subscription(u.id, p.id) != null
    val label = itemLabels.firstOrNull { it.id == item.labelId }
    val status = itemStatus(item)
    val ec = ecItems[item.ecItemId]?.let { Js(it) }
    return obj(
        "type" to item.type,
        "item" to obj(
            "item_id" to item.id, "image_url" to if (open) item.image else item.blur, "s_image_url" to if (open) item.thumb else item.blur,
            "blur_image_url" to item.blur, "width" to item.width, "height" to item.height, "comment" to item.comment,
            "status" to status, "cheer_count" to itemCheers(item), "my_cheer_count" to userItemCheers(u.id, item.id),
            "share_url" to "$base/web/item/${item.id}", "posted_time" to item.postedAt,
            "item_label" to label?.let { obj("item_label_id" to it.id, "name" to it.name, "poster_label_id" to it.posterLabelId) },
            "mail_magazine_permission" to flag(item.type == 4 && open), "mail_magazine_title" to item.magazineTitle,
            "subscription" to flag(item.supporterOnly),
            "commented" to flag(liveComments.any { it.itemId == item.id && it.userId == u.id && it.type == 1 }),
            "community_thread" to item.threadId.takeIf { it != 0L }?.let { obj("id" to it) },
            "voice" to item.voice?.let {
                obj("id" to it.id, "type" to it.type, "duration" to it.duration, "cheer_limit" to it.cheerLimit,
                    "received_present" to flag(u.id in it.winners))
            },
            "storages" to if (!open) emptyList() else item.storages.map {
                obj("storage_id" to it.id, "file_type" to it.fileType, "image_url" to it.image, "s_image_url" to it.thumb,
                    "hls_url" to it.hls, "thumbnail_url" to it.image, "width" to it.width, "height" to it.height,
                    "duration" to it.duration, "comment" to it.comment, "sort" to it.sort, "status" to 0)
            },
            "stream" to item.stream?.let {
                val guest = posters[it.guestPosterId]
                obj("start_time" to it.start, "end_time" to it.start + it.duration, "duration" to it.duration,
                    "viewer_count" to liveViewers(item), "collaboration" to flag(guest != null),
                    "collaboration_status" to if (guest != null && status == 9) 3 else 0,
                    "guest_poster_name" to (guest?.name ?: ""), "guest_poster_id" to (guest?.id ?: 0L), "play_url" to "")
            },
        ),
        "poster" to posterBrief(u, p),
        "ec_item" to ec?.let {
            obj("ecItemId" to item.ecItemId, "name" to it.s("name"), "description" to it.s("description"),
                "comment" to it.s("comment"), "notice" to it.s("notice"), "category_id" to it.i("ec_category_id"),
                "category_name" to it.s("ec_category_name"), "status" to it.i("status"), "alert" to "",
                "is_purchased" to flag(ecPurchases.any { e -> e.first == u.id && e.second == item.ecItemId }),
                "posted_time" to item.postedAt, "main_image_url" to it.s("image_url"), "width" to it.i("width"),
                "height" to it.i("height"), "web_url" to it.s("web_url"))
        },
    )
}

fun State.liveCommentJson(c: LiveComment): MutableMap<String, Any?> {
    val u = users[c.userId]
    return obj("comment_id" to c.id, "item_id" to c.itemId, "type" to c.type, "comment" to c.text, "name" to (u?.name ?: ""),
        "user_id" to c.userId, "cheer_count" to userItemCheers(c.userId, c.itemId), "image_url" to u?.image,
        "s_image_url" to (u?.image ?: ""))
}

/** Streams first by live, then standby by start time. */
private fun State.streams(u: User) = items.values
    .filter { it.stream != null && itemStatus(it) in 8..9 && it.posterId !in u.blocks }
    .sortedWith(compareBy<Item> { -itemStatus(it) }.thenBy { it.stream!!.start })

/** After a cheer on a live stream: where the poster now stands in each open ranking event it is entered in. */
private fun State.rankingMessages(item: Item) {
    for (l in posterLabels.filter { it.type in 0..2 && item.posterId in it.entries && labelOpen(it) }) {
        val ranked = posterRanking(labelRange(l), 0, l.entries.keys)
        val rank = ranked.indexOfFirst { it.first.id == item.posterId } + 1
        val mine = ranked[rank - 1].second
        val target = maxOf(1, l.targetRank)
        val (type, goal) = when {
            rank == 1 -> 1 to 0
            rank <= target -> 2 to ranked[rank - 2].second - mine + 1
            else -> 3 to ranked[target - 1].second - mine + 1
        }
        live?.send(item.id, "ranking-message", obj("type" to 1, "data" to obj(
            "item_id" to item.id, "room_id" to "${item.id}", "my_rank" to rank, "short_name_ja" to l.name,
            "short_name_en" to l.name, "rank_type" to type, "target_cheer" to goal, "target_rank" to target, "time" to now())))
    }
}

fun itemsApi(r: Router) {
    r.auth("/items/feed") {
        val s = state
        val u = user
        if (has("item_id") && !has("timeline")) {
            return@auth obj("list" to listOfNotNull(s.items[long("item_id")]).map { s.feedEntry(u, it) })
        }
        var list = s.items.values.filter { it.posterId !in u.blocks }
        if (has("poster_id")) list = list.filter { it.posterId == long("poster_id") }
        if (has("group_id")) {
            val members = s.groups.firstOrNull { it.id == long("group_id") }?.members ?: emptyList()
            list = list.filter { it.posterId in members }
        }
        if (has("item_label_id")) list = list.filter { it.labelId == long("item_label_id") }
        if (has("content_category")) list = list.filter { s.posters.getValue(it.posterId).category and long("content_category") != 0L }
        if (has("poster_label_id")) {
            val label = s.posterLabels.firstOrNull { it.id == long("poster_label_id") }
            val labelled = s.itemLabels.filter { it.posterLabelId == label?.id }.map { it.id }
            list = list.filter { label != null && (it.posterId in label.entries || it.labelId in labelled) }
        }
        if (int("favorite") == 1) list = list.filter { it.posterId in u.favorites }
        if (int("mylist") == 1) list = list.filter { s.userItemCheers(u.id, it.id) > 0 }
        if (int("voice") == 1) list = list.filter { it.voice != null }
        if (int("my_voice") == 1) list = list.filter { s.voiceUnlocked(u, it) }
        if (int("streaming") == 1) list = list.filter { it.stream != null && s.itemStatus(it) in 8..9 }
        list = list.sortedWith(compareByDescending<Item> { it.postedAt }.thenByDescending { it.id })
        val at = long("posted_time")
        val id = long("item_id")
        when (str("timeline")) {
            "prev" -> list = list.filter { it.postedAt < at || it.postedAt == at && it.id < id }
            "next" -> list = list.filter { it.postedAt > at || it.postedAt == at && it.id > id }
        }
        obj("list" to list.take(int("limit", 20).coerceIn(1, 100)).map { s.feedEntry(u, it) })
    }
    r.auth("/items/pickup") {
        val keys = listOf("content_category", "poster_label_id", "item_label_id", "favorite_feed").filter { long(it) != 0L }
        obj("list" to state.pickups.filter { p ->
            now() in p.start until p.end &&
                if (keys.isEmpty()) p.scope == null else keys.any { p.scope?.l(it) == long(it) }
        }.map { it.fields.deepCopy().apply { remove("scope") } })
    }
    r.auth("/items/cheer") {
        val s = state
        val u = user
        val item = s.item(need("item_id"))
        val n = int("cheer")
        val status = s.itemStatus(item)
        if (n <= 0) throw ApiError(10, "CHEER数が正しくありません。")
        if (status != 0 && status != 9) throw ApiError(32, "この投稿には今CHEERできません。")
        if (item.supporterOnly && s.subscription(u.id, item.posterId) == null) {
            throw ApiError(33, "推し会メンバー限定の投稿です。")
        }
        if (u.cheer < n) throw ApiError(20, "CHEERが足りません。")
        u.cheer -= n
        s.addTotalCheer(u, n)
        s.cheers += Cheer(u.id, item.id, item.posterId, n, s.now(), status == 9)
        u.lastCheeredItem = item.id
        val p = s.posters.getValue(item.posterId)
        val firstTime = u.thanked.add(p.id)
        if (status == 9) {
            s.live?.send(item.id, "cheer", obj("data" to obj("item_id" to item.id, "room_id" to "${item.id}", "name" to u.name,
                "cheer_count" to n, "muted" to flag(p.id to u.id in s.mutes), "s_image_url" to u.image)))
            s.rankingMessages(item)
        }
        obj("point" to u.points, "cheer" to u.cheer, "level" to u.level, "total_cheer" to u.totalCheer,
            "my_cheer_count" to s.userItemCheers(u.id, item.id), "item_cheer_count" to s.itemCheers(item),
            "recovery_time" to s.recoveryTime(u), "cheer_recovery_settings" to s.windowsJson(),
            "thanks_message" to s.thanksJson(p.cheerThanks, firstTime))
    }
    r.auth("/items/label-name") {
        obj("name" to (state.itemLabels.firstOrNull { it.id == need("item_label_id") }?.name
            ?: throw ApiError(34, "ラベルが見つかりません。")))
    }
    r.auth("/items/add-comment") {
        val s = state
        val item = s.item(need("item_id"))
        val text = str("comment").trim()
        if (item.stream == null || s.itemStatus(item) !in 8..9) throw ApiError(35, "配信中ではありません。")
        if (text.isEmpty()) throw ApiError(10, "コメントを入力してください。")
        if (s.hasNgWord(text)) throw ApiError(16, "使用できない言葉が含まれています。")
        val c = LiveComment(s.nextLiveCommentId(), item.id, 1, text, user.id, s.now())
        s.liveComments += c
        val data = s.liveCommentJson(c).apply { put("muted", flag(item.posterId to user.id in s.mutes)) }
        s.live?.send(item.id, "comment", obj("type" to 1, "data" to data))
        obj("comment_id" to c.id)
    }
    r.auth("/items/comment-notice") {
        val id = need("item_comment_id")
        if (state.liveComments.none { it.id == id }) throw ApiError(10, "コメントが見つかりません。")
        state.commentReports += user.id to id
        null
    }
    r.auth("/items/voice-url") {
        val item = state.item(need("item_id"))
        val voice = item.voice ?: throw ApiError(36, "この投稿にはボイスがありません。")
        if (!state.voiceUnlocked(user, item)) throw ApiError(37, "まだボイスを聞くことはできません。")
        obj("voice_url" to state.voiceUrl("${voice.id}"), "s_voice_url" to state.voiceUrl("${voice.id}-alarm"))
    }
    r.auth("/items/voice-increment-play-count") {
        val voice = state.item(need("item_id")).voice ?: throw ApiError(36, "この投稿にはボイスがありません。")
        voice.plays++
        obj("play_count" to voice.plays)
    }
    r.auth("/items/add-zapping-item") {
        val s = state
        val item = s.item(need("item_id"))
        if (s.zaps.none { it.userId == user.id && it.posterId == item.posterId && it.day == s.day() }) {
            s.zaps += Zap(user.id, item.posterId, s.day())
        }
        null
    }
    r.auth("/items/supporter-ranking") {
        val item = state.item(need("item_id"))
        obj("item_id" to item.id, "list" to state.supporterJson(state.supporterRanking { it.itemId == item.id }, item.posterId))
    }
    r.auth("/items/streaming-list") { obj("list" to state.streams(user).map { state.feedEntry(user, it) }) }
    r.auth("/items/streaming-info") {
        val s = state
        val live = s.streams(user).filter { s.itemStatus(it) == 9 }
        obj("delivery_count" to live.size,
            "delivery_item" to live.firstOrNull()?.let { obj("item_id" to it.id, "poster_name" to s.posters.getValue(it.posterId).name) },
            "bonus" to obj("point" to s.settings.i("streaming_bonus"),
                "available" to flag(live.isNotEmpty() && user.streamingBonusDay != s.day())))
    }
    r.auth("/items/streaming-bonus") {
        val s = state
        val available = s.streams(user).any { s.itemStatus(it) == 9 } && user.streamingBonusDay != s.day()
        if (available) {
            user.streamingBonusDay = s.day()
            user.freePoint += s.settings.i("streaming_bonus")
        }
        obj("point" to if (available) s.settings.i("streaming_bonus") else 0)
    }
    r.auth("/items/start-streaming") {
        val s = state
        val item = s.item(need("item_id"))
        if (item.stream == null) throw ApiError(35, "配信ではありません。")
        val p = s.posters.getValue(item.posterId)
        // The Agora app id and token and the streaming URL, key and token come back empty, so a
        // client can join the comment socket but has no video to connect to or play, unlike a real
        // broadcast.
        obj("websocket_url" to BackendStandin.socketUrl(s), "agora" to obj("app_id" to "", "token" to ""),
            "my_cheer_count" to s.userItemCheers(user.id, item.id), "my_user_id" to user.id,
            "is_favorite" to flag(p.id in user.favorites), "twitter_screen_name" to p.twitter,
            "comments" to s.liveComments.filter { it.itemId == item.id }.sortedByDescending { it.id }.take(50).map { s.liveCommentJson(it) },
            "streaming_url" to "", "streaming_key" to "", "streaming_token" to "")
    }
}
