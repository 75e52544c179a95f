// Part of the stand-in for the app's backend: events, message boxes, media articles, EC history, billing, device reports.
package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonObject

private const val PACKAGE = "jp.pelvira.cheerz"

private fun State.eventJson(u: User, l: PosterLabel): Map<String, Any?> {
    val ranked = posterRanking(labelRange(l), 0, l.entries.keys)
    val byPosts = l.entries.entries.sortedByDescending { it.value }.map { it.key }
    val entries = ranked.mapIndexed { i, (p, _) ->
        obj("poster_id" to p.id, "name" to p.name, "rank" to i + 1, "image_url" to p.image, "is_favorite" to flag(p.id in u.favorites),
            "post_count" to l.entries[p.id], "post_rank" to byPosts.indexOf(p.id) + 1,
            "group" to groupsOf(p.id).map { obj("group_id" to it.id, "name" to it.name, "name_ruby" to it.ruby, "official_url" to it.url) },
            "supporters" to supporterRanking { it.posterId == p.id && it.at in labelRange(l) }.take(3)
                .mapIndexed { k, (s, _) -> obj("rank" to k + 1, "image_url" to s.image) })
    }
    return obj(
        "poster_label_id" to l.id, "item_label_id" to l.itemLabelId, "type" to l.type, "status" to labelStatus(l),
        "name" to l.name, "description" to l.description, "image_url" to l.image, "width" to l.width, "height" to l.height,
        "start_time" to l.start, "end_time" to l.end, "target_description" to l.targetDescription, "target_rank" to l.targetRank,
        "supporter_target_rank" to l.supporterTargetRank, "event_url" to l.eventUrl, "event_report_url" to l.reportUrl,
        "twitter_text" to l.twitterText, "posters_detail" to entries,
        "posters" to entries.map { obj("poster_id" to it["poster_id"], "name" to it["name"], "rank" to it["rank"],
            "image_url" to it["image_url"], "is_favorite" to it["is_favorite"]) },
    )
}

private fun State.messageJson(u: User, m: Message): Map<String, Any?> {
    val p = posters[m.posterId]
    return obj(
        "message_box_id" to m.id, "type" to m.type, "poster_id" to m.posterId, "name" to (p?.name ?: "CHEERZ運営事務局"),
        "image_url" to (p?.thumb ?: img("cheerz-logo")),
        "group" to (p?.let { groupsOf(it.id) } ?: emptyList()).map { obj("group_id" to it.id, "name" to it.name) },
        "title" to m.title, "text" to m.text, "link_title" to m.linkTitle, "url" to m.url, "body_image_url" to m.image,
        "start_at" to m.start, "end_at" to m.end, "poster_label_id" to m.labelId, "item_id" to m.itemId,
        "free_point" to m.freePoint, "point_received" to flag(m.id in u.receivedMessages), "read" to flag(m.id in u.readMessages),
    )
}

/** An article as the seed gives it (full blocks even when unpaid: the client decides), plus `paid`. */
private fun articleJson(u: User, a: Article): JsonObject = a.fields.deepCopy().apply { addProperty("paid", flag(a.id in u.paidArticles)) }

private fun State.article(id: Long) = articles.firstOrNull { it.id == id } ?: throw ApiError(80, "記事が見つかりません。")

private fun Call.ecPurchase(): Pair<Js, Long> {
    val id = need("ec_item_id")
    val bought = state.ecPurchases.firstOrNull { it.first == user.id && it.second == id }
    val item = state.ecItems[id]
    if (bought == null || item == null) throw ApiError(90, "購入履歴が見つかりません。")
    return Js(item) to bought.third
}

fun contentApi(r: Router) {
    r.auth("/events/list") {
        val finished = int("finished") != 0
        obj("events" to state.posterLabels.filter { (now() >= it.end) == finished }.sortedByDescending { it.start }
            .map { state.eventJson(user, it) })
    }
    r.auth("/events/detail") {
        val l = state.posterLabels.firstOrNull { it.id == need("poster_label_id") }
            ?: throw ApiError(60, "イベントが見つかりません。")
        obj("event" to state.eventJson(user, l))
    }
    r.auth("/message-boxes/list") {
        obj("list" to state.messagesFor(user).sortedByDescending { it.start }.map { state.messageJson(user, it) })
    }
    r.auth("/message-boxes/list-v2") {
        val page = long("page", 1).coerceAtLeast(1).toInt()
        val magazines = int("mail_magazine") == 1
        val list = state.messagesFor(user).filter { !magazines || it.type == 6 || it.type == 7 }
            .sortedWith(compareByDescending<Message> { it.start }.thenByDescending { it.id })
        obj("list" to list.drop((page - 1) * 20).take(20).map { state.messageJson(user, it) })
    }
    r.auth("/message-boxes/receive") {
        val m = state.messagesFor(user).firstOrNull { it.id == need("message_box_id") }
            ?: throw ApiError(70, "メッセージが見つかりません。")
        if (m.freePoint <= 0) throw ApiError(70, "受け取れるポイントはありません。")
        if (m.id in user.receivedMessages) throw ApiError(71, "すでに受け取っています。")
        if (now() >= m.end) throw ApiError(72, "受け取り期限を過ぎています。")
        user.receivedMessages += m.id
        user.readMessages += m.id
        user.freePoint += m.freePoint
        obj("point" to m.freePoint)
    }
    r.auth("/message-boxes/read") {
        val ids = longs("message_box_id").toSet()
        user.readMessages += state.messagesFor(user).filter { it.id in ids }.map { it.id }
        obj("unread_count" to state.unreadCount(user))
    }
    r.auth("/media-article/list") {
        val s = state
        val at = long("posted_time")
        val id = long("news_id")
        var list = s.articles.filter { now() in it.start until it.end }
            .sortedWith(compareByDescending<Article> { it.start }.thenByDescending { it.id })
        if (str("timeline") == "prev") list = list.filter { it.start < at || it.start == at && it.id < id }
        val pickups = if (has("timeline")) emptyList() else s.articlePickups.filter { now() in it.l("start_at") until it.l("end_at") }
            .sortedBy { it.i("priority") }
            .mapNotNull { p -> s.articles.firstOrNull { it.id == p.l("news_id") }?.let { a -> p.o.deepCopy().apply {
                remove("news_id")
                add("news", articleJson(user, a))
            } } }
        obj("pickup" to pickups, "list" to list.take(int("limit", 10).coerceIn(1, 50)).map { articleJson(user, it) })
    }
    r.auth("/media-article/article") { articleJson(user, state.article(need("news_id"))) }
    r.auth("/media-article/point-consumption") {
        val a = state.article(need("news_id"))
        if (a.paymentType != 1 && a.id !in user.paidArticles) {
            state.spend(user, a.point)
            user.paidArticles += a.id
        }
        obj("news_id" to a.id, "paid" to 1, "point" to user.points)
    }
    r.auth("/users/ec-purchase-history") {
        val s = state
        obj("list" to s.ecPurchases.filter { it.first == user.id }.sortedByDescending { it.third }.mapNotNull { (_, id, at) ->
            val e = Js(s.ecItems[id] ?: return@mapNotNull null)
            obj("ec_item_id" to id, "poster_id" to e.l("poster_id"), "poster_name" to s.posters[e.l("poster_id")]?.name,
                "name" to e.s("name"), "description" to e.s("description"), "comment" to e.s("comment"),
                "order_at" to s.text(at, "yyyy/MM/dd HH:mm"), "ec_category_id" to e.i("ec_category_id"),
                "ec_category_name" to e.s("ec_category_name"), "image_url" to e.s("image_url"))
        })
    }
    r.auth("/users/ec-purchase-history-detail") {
        val (e, at) = ecPurchase()
        val id = e.l("ec_item_id")
        obj("ec_item_id" to id, "poster_id" to e.l("poster_id"), "name" to e.s("name"), "description" to e.s("description"),
            "comment" to e.s("comment"), "thanks_comment" to e.s("thanks_comment"), "selling_type" to e.i("selling_type"),
            "is_public" to e.i("is_public"), "status" to e.i("status"),
            "poster_image_url" to state.posters[e.l("poster_id")]?.image, "ec_category_id" to e.i("ec_category_id"),
            "ec_category_name" to e.s("ec_category_name"), "notice" to e.s("notice"),
            "storages" to e.arr("storages").map { st ->
                st.o.deepCopy().apply {
                    addProperty("ec_item_id", id)
                    addProperty("updated_at", state.text(at, "yyyy-MM-dd HH:mm:ss"))
                }
            })
    }
    r.auth("/users/point-purchase-list") {
        val s = state
        obj("list" to s.products.filter { it.limitedId == null }.map {
            obj("product_id" to it.productId, "add_point" to it.add, "total_point" to it.total)
        }, "limited" to s.products.filter { it.limitedId != null && now() in it.start until it.end }.map {
            obj("product_id" to it.productId, "add_point" to it.add, "total_point" to it.total,
                "limited_item_id" to it.limitedId, "start_at" to it.start, "end_at" to it.end)
        })
    }
    r.auth("/users/point-purchase-for-android-v3") {
        val s = state
        val receipt = runCatching { Gson().fromJson(str("signed_data"), JsonObject::class.java) }.getOrNull()
            ?.let { Js(it) } ?: throw ApiError(10, "購入情報が読み取れません。")
        val token = receipt.s("purchaseToken")
        val productId = receipt.s("productId").ifEmpty { receipt.strings("productIds").firstOrNull() ?: "" }
        if (token.isEmpty() || productId.isEmpty()) throw ApiError(10, "購入情報が不足しています。")
        if (receipt.s("packageName", PACKAGE) != PACKAGE) throw ApiError(83, "このアプリの購入ではありません。")
        if (receipt.i("purchaseState") != 0 || token !in s.paidTokens) throw ApiError(82, "購入が完了していません。")
        val product = s.products.firstOrNull { it.productId == productId } ?: throw ApiError(81, "商品が見つかりません。")
        val orderId = receipt.s("orderId")
        // Unconsumed purchases come again: each purchase is credited once, to the account that sent it first.
        val earlier = s.purchases[token] ?: s.purchases.values.firstOrNull { orderId.isNotEmpty() && it.orderId == orderId }
        if (earlier != null) {
            if (earlier.userId != user.id) throw ApiError(84, "この購入は別のアカウントで使われています。")
        } else {
            user.appPoint += product.total
            s.purchases[token] = Purchase(token, orderId, user.id, productId, product.total, s.now())
        }
        s.userStatus(user, this.token)
    }
    r.auth("/device-reports/add") {
        state.deviceReports += user.id to data.deepCopy()
        null
    }
}
