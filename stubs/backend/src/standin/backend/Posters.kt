// Part of the stand-in for the app's backend: posters, groups, rankings, favorites, blocks, mutes and reports.
package standin.backend

import java.time.LocalDate

fun State.thanksJson(t: Thanks?, show: Boolean) = obj(
    "is_show" to flag(show && t != null), "exists_message" to flag(!t?.body.isNullOrEmpty()),
    "title" to (t?.title ?: ""), "body" to (t?.body ?: ""), "image_url" to (t?.image ?: ""),
)

private fun imgs(ranked: List<Pair<User, Int>>) = ranked.take(3).map { obj("image_url" to it.first.image, "s_image_url" to it.first.image) }

/** A ranking window from the request: daily (date), monthly (year, month), label or plain category. */
private fun Call.rankingWindow(): Pair<String, LongRange?> {
    val s = state
    return when (str("type")) {
        "daily" -> {
            val d = runCatching { LocalDate.parse(str("date")) }.getOrElse { s.day() }
            "${d.year}年${d.monthValue}月${d.dayOfMonth}日 デイリーランキング" to s.dayRange(d)
        }
        "monthly" -> {
            val y = int("year", s.day().year)
            val m = int("month", s.day().monthValue)
            "${y}年${m}月 月間ランキング" to s.monthRange(y, m)
        }
        else -> {
            val l = s.posterLabels.firstOrNull { it.id == long("poster_label_id") }
            val c = s.categories.firstOrNull { it.id == long("category_id") }
            when {
                l != null -> l.name to s.labelRange(l)
                c != null -> c.name to s.categoryRange(c)
                else -> "総合ランキング" to null
            }
        }
    }
}

private fun State.summaryLabel(l: PosterLabel) = obj(
    "poster_label_id" to l.id, "label_name" to l.name, "event_url" to l.eventUrl, "timestamp" to minOf(now(), l.end),
    "start_time" to l.start, "end_time" to l.end, "is_extra_inning" to 0, "finished" to flag(now() >= l.end),
    "list" to posterRanking(labelRange(l), 0, l.entries.keys).take(3)
        .mapIndexed { i, (p, _) -> obj("rank" to i + 1, "image_url" to p.image) },
)

/** The window and name of one supporter-ranking kind for a poster (FanRanking screens). */
private fun State.supporterWindow(p: Poster, type: String, date: LocalDate, year: Int, month: Int, labelId: Long,
                                  categoryId: Long): Pair<String, (Cheer) -> Boolean>? {
    fun within(r: LongRange): (Cheer) -> Boolean = { it.posterId == p.id && it.at in r }
    return when (type) {
        "daily" -> "デイリー" to within(dayRange(date))
        "weekly" -> "ウィークリー" to within(dayStart(date.minusDays(6)) until dayStart(date.plusDays(1)))
        "monthly" -> "${month}月" to within(monthRange(year, month))
        "total_cheer" -> "累計" to { c: Cheer -> c.posterId == p.id }
        "total_event_cheer" -> "イベント累計" to { c: Cheer ->
            c.posterId == p.id && posterLabels.any { p.id in it.entries && c.at in labelRange(it) }
        }
        "total_streaming" -> "ちあスト累計" to { c: Cheer -> c.posterId == p.id && c.live }
        "daily_top" -> "デイリー1位" to { c: Cheer -> c.posterId == p.id && c.at in dayRange(date) }
        "label" -> posterLabels.firstOrNull { it.id == labelId }?.let { it.name to within(labelRange(it)) }
        "content_category" -> categories.firstOrNull { it.id == categoryId }?.let { it.name to within(categoryRange(it)) }
        else -> null
    }
}

/** Days on which each user was the poster's top supporter; the count of such days ranks "daily_top". */
private fun State.dailyTops(p: Poster): List<Pair<User, Int>> =
    cheers.filter { it.posterId == p.id }.map { day(it.at) }.distinct()
        .mapNotNull { d -> supporterRanking { it.posterId == p.id && it.at in dayRange(d) }.firstOrNull()?.first }
        .groupingBy { it }.eachCount().toList().sortedByDescending { it.second }

private fun State.supporterRanked(p: Poster, type: String, date: LocalDate, year: Int, month: Int, labelId: Long,
                                  categoryId: Long): Pair<String, List<Pair<User, Int>>>? {
    val (name, filter) = supporterWindow(p, type, date, year, month, labelId, categoryId) ?: return null
    return name to if (type == "daily_top") dailyTops(p) else supporterRanking(filter)
}

fun postersApi(r: Router) {
    r.auth("/posters/detail") {
        val s = state
        val u = user
        val p = s.poster(need("poster_id"))
        val today = s.day()
        val live = s.items.values.filter { it.posterId == p.id && it.stream != null && s.itemStatus(it) in 8..9 }
            .minByOrNull { it.stream!!.start }
        val sub = s.subscription(u.id, p.id)
        val openLabels = s.posterLabels.filter { p.id in it.entries && s.labelOpen(it) }
        obj(
            "poster_id" to p.id, "name" to p.name, "name_ruby" to p.ruby,
            "birth_year" to p.birthday?.year, "birth_month" to p.birthday?.monthValue, "birth_day" to p.birthday?.dayOfMonth,
            "blood_type" to p.blood, "birthplace" to p.birthplace, "image_url" to p.image, "s_image_url" to p.thumb,
            "cover_image_url" to p.cover, "introduction" to p.introduction, "profile_comment" to p.profileComment,
            "posted_count" to s.items.values.count { it.posterId == p.id }, "cheer_count" to s.posterCheers(p),
            "my_cheer_count" to s.userPosterCheers(u.id, p.id), "pending_count" to 0,
            "monthly_ranking" to s.posterRank(p.id, s.monthRange(today.year, today.monthValue)),
            "daily_ranking" to s.posterRank(p.id, s.dayRange(today)),
            "favorite" to flag(p.id in u.favorites), "content_category" to p.category,
            "regular_content_category" to p.regularCategory, "contents" to p.contents,
            "ranking_participant" to flag(p.rankingParticipant), "news_exists" to 0,
            "video_exists" to flag(s.items.values.any { it.posterId == p.id && it.storages.any { st -> st.fileType == 2 } }),
            "profile_voice" to p.voiceUrl?.let { obj("duration" to p.voiceDuration, "voice_url" to it) },
            "subscription_enable" to flag(p.plan != null), "subscription_support" to flag(sub != null),
            "subscription_support_price" to (sub?.price ?: p.plan?.price ?: 0),
            "subscription" to p.plan?.let { plan ->
                obj("supporter_name" to plan.supporterName, "description" to plan.description,
                    "support_url" to "${s.base}/web/support/${p.id}",
                    "community_thread_enable" to flag(s.threads.values.any { it.posterId == p.id }),
                    "top_supporters" to s.subscriptions.filter { it.posterId == p.id }.sortedBy { it.seq }.take(5).mapNotNull { t ->
                        s.users[t.userId]?.takeUnless { it.withdrawn }
                            ?.let { obj("supporter_seq" to t.seq, "name" to it.name, "image_url" to it.image) }
                    })
            },
            "link" to p.links, "youtube" to p.youtube,
            "group" to s.groupsOf(p.id).map { obj("group_id" to it.id, "name" to it.name, "name_ruby" to it.ruby) },
            "poster_label" to openLabels.map {
                obj("poster_label_id" to it.id, "type" to it.type, "name" to it.name, "image_url" to it.image,
                    "event_url" to it.eventUrl, "start_time" to it.start, "end_time" to it.end)
            },
            "supporter_ranking" to obj(
                "daily" to imgs(s.supporterRanking { it.posterId == p.id && it.at in s.dayRange(today) }),
                "monthly" to imgs(s.supporterRanking { it.posterId == p.id && it.at in s.monthRange(today.year, today.monthValue) }),
                "label" to openLabels.map { l ->
                    obj("poster_label_id" to l.id, "name" to l.name,
                        "supporters" to imgs(s.supporterRanking { it.posterId == p.id && it.at in s.labelRange(l) }))
                },
                "content_category" to s.categories.filter { it.start != null && s.categoryOpen(it) && p.category and it.id != 0L }.map { c ->
                    obj("category_id" to c.id, "name" to c.name, "start_time" to c.start, "end_time" to c.end,
                        "supporters" to imgs(s.supporterRanking { it.posterId == p.id && it.at in s.categoryRange(c) }))
                },
            ),
            "stream" to live?.let {
                obj("item_id" to it.id, "status" to s.itemStatus(it), "start_time" to it.stream!!.start, "duration" to it.stream.duration)
            },
        )
    }
    r.auth("/posters/favorite") {
        val s = state
        val p = s.poster(need("poster_id"))
        val added = int("favorite") != 0 && p.id !in user.favorites
        if (int("favorite") != 0) {
            user.favorites += p.id
            if (added && s.favorited.none { it.userId == user.id && it.posterId == p.id && it.day == s.day() }) {
                s.favorited += Favorited(user.id, p.id, s.day())
            }
        } else {
            user.favorites -= p.id
        }
        obj("thanks_message" to s.thanksJson(p.favoriteThanks.takeIf { added }, added))
    }
    r.auth("/posters/thanks-message") {
        val p = state.poster(need("poster_id"))
        obj("cheer" to state.thanksJson(p.cheerThanks, state.userPosterCheers(user.id, p.id) > 0),
            "favorite" to state.thanksJson(p.favoriteThanks, p.id in user.favorites))
    }
    r.auth("/posters/ranking") {
        val s = state
        val (title, range) = rankingWindow()
        val category = long("category_id")
        val label = s.posterLabels.firstOrNull { str("type") == "label" && it.id == long("poster_label_id") }
        val ranked = s.posterRanking(range, if (label == null) category else 0, label?.entries?.keys)
        obj("label" to obj("title" to title), "list" to ranked.filter { it.first.id !in user.blocks }.mapIndexed { i, (p, n) ->
            obj("poster_id" to p.id, "rank" to i + 1, "name" to p.name, "image_url" to p.image, "s_image_url" to p.thumb,
                "posted_count" to s.items.values.count { it.posterId == p.id && (range == null || it.postedAt in range) },
                "cheer_count" to n, "color" to "", "favorite" to flag(p.id in user.favorites),
                "supporters" to s.supporterJson(s.supporterRanking { it.posterId == p.id && (range == null || it.at in range) }, p.id, 3))
        })
    }
    r.auth("/posters/ranking-summary") {
        val s = state
        val category = long("content_category")
        val labels = s.posterLabels.filter { it.type in 0..2 && now() >= it.start && (category == 0L || it.category and category != 0L) }
        val today = s.day()
        fun top(range: LongRange) = s.posterRanking(range, category).filter { it.second > 0 }.take(3)
            .mapIndexed { i, (p, _) -> obj("rank" to i + 1, "image_url" to p.image) }
        obj(
            "open_label" to labels.filter { s.labelOpen(it) }.map { s.summaryLabel(it) },
            "recent_close_label" to labels.filter { now() >= it.end && now() - it.end < 7 * 86400 }.map { s.summaryLabel(it) },
            "close_label" to labels.filter { now() - it.end >= 7 * 86400 }.map { s.summaryLabel(it) },
            "daily" to top(s.dayRange(today)),
            "monthly" to top(s.monthRange(today.year, today.monthValue)),
            "banner_list" to labels.filter { s.labelOpen(it) && it.image.isNotEmpty() }.map {
                obj("poster_label_id" to it.id, "label_name" to it.name, "event_url" to it.eventUrl, "image_url" to it.image,
                    "start_time" to it.start, "end_time" to it.end, "timestamp" to now())
            },
        )
    }
    r.auth("/posters/supporter-ranking") {
        val s = state
        val p = s.poster(need("poster_id"))
        val date = runCatching { LocalDate.parse(str("date")) }.getOrElse { s.day() }
        val type = str("type")
        val (_, ranked) = s.supporterRanked(p, type, date, int("year", s.day().year), int("month", s.day().monthValue),
            long("poster_label_id"), long("category_id")) ?: throw ApiError(10, "ランキングの種類が正しくありません。")
        obj("icon_type" to flag(type in setOf("label", "content_category", "daily_top")),
            "list" to s.supporterJson(ranked, p.id))
    }
    r.auth("/posters/supporter-ranking-list") {
        val s = state
        val p = s.poster(need("poster_id"))
        val today = s.day()
        val types = listOf("daily", "weekly", "monthly", "total_cheer", "total_event_cheer", "total_streaming", "daily_top")
        obj("list" to types.mapNotNull { type ->
            val (name, ranked) = s.supporterRanked(p, type, today, today.year, today.monthValue, 0, 0) ?: return@mapNotNull null
            obj("icon_type" to flag(type == "daily_top"), "type" to type, "name" to name, "date" to today.toString(),
                "year" to today.year.toString(), "month" to today.monthValue.toString(), "poster_id" to p.id,
                "ranking" to s.supporterJson(ranked, p.id, 3))
        })
    }
    r.auth("/posters/search-list") {
        val s = state
        obj(
            "poster" to s.visiblePosters(user).map {
                obj("poster_id" to it.id, "name" to it.name, "name_ruby" to it.ruby, "image_url" to it.image,
                    "contents" to it.contents, "search_word" to it.searchWord)
            },
            "group" to s.groups.map {
                obj("group_id" to it.id, "name" to it.name, "name_ruby" to it.ruby, "image_url" to it.image, "search_word" to it.searchWord)
            },
            "item_label" to s.itemLabels.filter { now() in it.start until it.end }.map { obj("item_label_id" to it.id, "name" to it.name) },
        )
    }
    r.auth("/posters/record") {
        val s = state
        val p = s.poster(need("poster_id"))
        val today = s.day()
        val months = (0L..5L).map { today.withDayOfMonth(1).minusMonths(it) }
        val pastMonths = s.cheers.filter { it.posterId == p.id }.map { s.day(it.at).withDayOfMonth(1) }.distinct()
            .filter { it < today.withDayOfMonth(1) }
        val monthRanks = pastMonths.map { s.posterRank(p.id, s.monthRange(it.year, it.monthValue)) }.filter { it > 0 }
        val dayRanks = s.cheers.filter { it.posterId == p.id && it.at < s.dayStart(today) }.map { s.day(it.at) }.distinct()
            .map { s.posterRank(p.id, s.dayRange(it)) }
        obj(
            "cheer_transition" to months.map { m ->
                val range = s.monthRange(m.year, m.monthValue)
                obj("year" to m.year, "month" to m.monthValue, "rank" to s.posterRank(p.id, range),
                    "cheer_count" to s.cheers.filter { it.posterId == p.id && it.at in range }.sumOf { it.count })
            },
            "record" to obj("daily_rank1" to dayRanks.count { it == 1 }, "daily_rank2" to dayRanks.count { it == 2 },
                "daily_rank3" to dayRanks.count { it == 3 }, "monthly_rank_over3" to monthRanks.count { it <= 3 },
                "monthly_rank_over10" to monthRanks.count { it <= 10 }, "monthly_rank_over50" to monthRanks.count { it <= 50 }),
        )
    }
    r.auth("/posters/my-favorite-list") {
        obj("list" to user.favorites.mapNotNull { state.posters[it] }.map {
            obj("poster_id" to it.id, "name" to it.name, "name_ruby" to it.ruby, "image_url" to it.image)
        })
    }
    r.auth("/posters/content-category-participant") {
        val s = state
        val c = s.categories.firstOrNull { it.id == need("category_id") } ?: throw ApiError(10, "カテゴリが見つかりません。")
        val range = s.categoryRange(c)
        obj("list" to s.posterRanking(range, c.id).filter { it.first.id !in user.blocks }.map { (p, n) ->
            obj("poster_id" to p.id, "name" to p.name, "name_ruby" to p.ruby, "cheer_count" to n, "image_url" to p.image,
                "supporters" to s.supporterRanking { it.posterId == p.id && it.at in range }.take(3).mapIndexed { i, (u, k) ->
                    obj("rank" to i + 1, "cheer_count" to k, "image_url" to u.image)
                })
        })
    }
    r.auth("/groups/detail") {
        val g = state.groups.firstOrNull { it.id == need("group_id") } ?: throw ApiError(30, "グループが見つかりません。")
        obj("group_id" to g.id, "name" to g.name, "name_ruby" to g.ruby, "s_image_url" to g.image, "image_url" to g.image,
            "official_url" to g.url, "posters" to g.members.mapNotNull { state.posters[it] }.map {
                obj("poster_id" to it.id, "name" to it.name, "name_ruby" to it.ruby, "image_url" to it.image)
            })
    }
    r.auth("/user-poster-block/add") {
        user.blocks += state.poster(need("poster_id")).id
        null
    }
    r.auth("/user-poster-block/list") {
        obj("list" to user.blocks.mapNotNull { state.posters[it] }.map {
            obj("poster" to obj("id" to it.id, "name" to it.name, "s_image_url" to it.thumb))
        })
    }
    r.auth("/user-poster-block/delete") {
        user.blocks -= need("poster_id")
        null
    }
    r.auth("/user-poster-notice/select-options") {
        obj("list" to state.settings.strings("report_options").map { obj("main_text" to it) })
    }
    r.auth("/user-poster-notice/add") {
        val p = state.poster(need("poster_id"))
        if (str("main_text").isBlank()) throw ApiError(10, "通報の理由を選んでください。")
        state.posterReports += obj("user_id" to user.id, "poster_id" to p.id, "item_id" to long("item_id"),
            "main_text" to str("main_text"), "sub_text" to str("sub_text"), "at" to state.now())
        null
    }
    r.auth("/poster-user-mute/list") {
        val posterId = need("poster_id")
        obj("list" to state.mutes.filter { it.first == posterId }.mapNotNull { state.users[it.second] }.map {
            obj("user" to obj("id" to it.id, "name" to it.name, "image_url" to it.image))
        })
    }
}
