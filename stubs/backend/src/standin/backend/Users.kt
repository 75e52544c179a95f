// Part of the stand-in for the app's backend: users, log-in, energy and points, the home screen, the user's records.
package standin.backend

/** UserStatus. The client copies `token` into its session even when absent, so it is always sent. */
fun State.userStatus(u: User, token: String?) = obj(
    "point" to u.points, "cheer" to u.cheer, "level" to u.level, "total_cheer" to u.totalCheer,
    "recovery_time" to recoveryTime(u), "token" to token, "uid" to u.uid, "name" to u.name,
    "image_url" to u.image, "s_image_url" to u.image, "point_list" to pointList(u), "ng_word_flg" to flag(u.ngWord),
)

fun State.profileDetail(u: User) = obj(
    "uid" to u.uid, "unique_code" to u.uniqueCode, "name" to u.name, "email" to u.email,
    "image_url" to u.image, "s_image_url" to u.image, "level" to u.level, "point" to u.points, "cheer" to u.cheer,
    "total_cheer" to u.totalCheer, "recovery_time" to recoveryTime(u), "notification" to u.notification,
    "email_verification" to flag(u.emailVerified), "point_list" to pointList(u),
    "latest_item" to items[u.lastCheeredItem]?.let {
        obj("item_id" to it.id, "posted_time" to it.postedAt, "image_url" to it.thumb)
    },
)

private fun Call.credentials(): User {
    val mail = str("email", str("mail"))
    return state.users.values.firstOrNull {
        !it.withdrawn && it.email.isNotEmpty() && it.email.equals(mail, ignoreCase = true) && it.password == str("password")
    } ?: throw ApiError(11, "メールアドレスまたはパスワードが正しくありません。")
}

private fun Call.checkMail(mail: String) {
    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(mail)) {
        throw ApiError(12, "メールアドレスの形式が正しくありません。")
    }
    if (state.users.values.any { it !== user && !it.withdrawn && it.email.equals(mail, ignoreCase = true) }) {
        throw ApiError(14, "このメールアドレスはすでに使われています。")
    }
}

private fun checkPassword(password: String) {
    if (password.length < 6) throw ApiError(13, "パスワードは6文字以上で入力してください。")
}

/** The home bonus: posters favorited today and posters zapped (one a day each) not yet claimed. */
private fun State.bonus(u: User): Map<String, Any?> {
    val today = day()
    val favorites = favorited.filter { it.userId == u.id && it.day == today && !it.claimed }
    val stock = zaps.filter { it.userId == u.id && !it.claimed }
    val favoritePoints = favorites.size * settings.i("favorite_bonus")
    val zappingPoints = stock.size * settings.i("zapping_bonus")
    return obj(
        "favorite_posters" to favorites.size, "favorite_points" to favoritePoints,
        "zapping_posters_today" to zaps.count { it.userId == u.id && it.day == today }, "zapping_posters" to stock.size,
        "zapping_points" to zappingPoints, "total_points" to favoritePoints + zappingPoints,
        "received" to flag(u.bonusClaimDay == today && favoritePoints + zappingPoints == 0),
    )
}

private fun p3(p: Poster) = obj("poster_id" to p.id, "name" to p.name, "s_image_url" to p.thumb)

/** Ranking records: days and months in which the user was among a poster's top three supporters. */
private fun State.records(u: User): List<Map<String, Any?>> {
    val mine = cheers.filter { it.userId == u.id && it.at < dayStart(day()) }
    val daily = mine.map { it.posterId to day(it.at) }.distinct().mapNotNull { (posterId, d) ->
        val range = dayRange(d)
        val rank = supporterRanking { it.posterId == posterId && it.at in range }.indexOfFirst { it.first.id == u.id } + 1
        if (rank !in 1..3) null else Triple(1, d, posterId to rank)
    }
    val monthly = mine.map { it.posterId to day(it.at).withDayOfMonth(1) }.distinct()
        .filter { it.second.plusMonths(1) <= day() }
        .mapNotNull { (posterId, d) ->
            val range = monthRange(d.year, d.monthValue)
            val rank = supporterRanking { it.posterId == posterId && it.at in range }.indexOfFirst { it.first.id == u.id } + 1
            if (rank !in 1..3) null else Triple(3, d, posterId to rank)
        }
    return (daily + monthly).sortedByDescending { it.second }.map { (type, d, pr) ->
        val name = posters[pr.first]?.name ?: ""
        obj("type" to type, "date" to d.toString(), "rank" to pr.second, "poster_id" to pr.first, "poster_name" to name,
            "message" to "${name}の${if (type == 1) "デイリー" else "月間"}応援ランキングで${pr.second}位になりました")
    }
}

private fun State.cheerSummary(u: User) = cheers.filter { it.userId == u.id }.map { it.posterId }.distinct()
    .mapNotNull { posters[it] }
    .map { p ->
        val voices = items.values.filter { it.posterId == p.id && it.voice != null }
        obj("poster_id" to p.id, "name" to p.name, "cheer_count" to userPosterCheers(u.id, p.id), "image_url" to p.image,
            "s_image_url" to p.thumb, "poster_voice_count" to voices.size,
            "having_voice_count" to voices.count { voiceUnlocked(u, it) })
    }
    .sortedByDescending { it["cheer_count"] as Int }

fun usersApi(r: Router) {
    r.open("/users/create") {
        val name = str("name").trim()
        if (name.isEmpty()) throw ApiError(10, "ニックネームを入力してください。")
        val deviceId = str("device_id").ifEmpty { throw ApiError(10, "device_id が指定されていません。") }
        val u = state.newUser(name)
        // A name with an NG word is replaced, and the flag makes the app say so.
        if (state.hasNgWord(name)) {
            u.name = "ファン${u.id}"
            u.ngWord = true
        }
        state.bindDevice(deviceId, u, str("model"), long("sub_account"))
        state.devices[deviceId]?.adId = str("ad_id")
        state.userStatus(u, state.newToken(u, deviceId))
    }
    r.open("/users/token") {
        val u = state.userByUid(uid) ?: throw ApiError(100, "ユーザーが見つかりません。")
        val device = state.devices[str("device_id")]
        if (device == null || device.userId != u.id) throw ApiError(100, "この端末は登録されていません。")
        device.model = str("model", device.model)
        device.subAccount = long("sub_account", device.subAccount)
        device.adId = str("ad_id", device.adId)
        state.regen(u)
        state.userStatus(u, state.newToken(u, device.id))
    }
    r.open("/users/prelogin") {
        val u = credentials()
        val holder = state.devices[str("device_id")]?.let { state.users[it.userId] }
        obj("point_reset" to flag(holder != null && holder !== u && holder.points > 0))
    }
    r.open("/users/login") {
        val u = credentials()
        val deviceId = str("device_id").ifEmpty { throw ApiError(10, "device_id が指定されていません。") }
        state.bindDevice(deviceId, u, str("model"), long("sub_account"))
        state.regen(u)
        obj("detail" to state.profileDetail(u))
    }
    r.auth("/users/daily-init") {
        val s = state
        val u = user
        val today = s.day()
        var added = 0
        if (u.lastLoginDay != today) {
            u.loginCount = if (u.lastLoginDay == today.minusDays(1)) u.loginCount + 1 else 1
            u.totalLoginCount++
            u.lastLoginDay = today
            added = s.settings.i("login_bonus")
            u.freePoint += added
        }
        val voicePoster = s.settings.sub("start_voice")?.let { s.posters[it.l("poster_id")] }
        obj(
            "detail" to s.profileDetail(u).apply {
                put("total_login_count", u.totalLoginCount)
                put("login_count", u.loginCount)
                put("add_point", added)
                put("received_twitter_bonus", flag(u.twitterBonus))
                put("poster_label_winning", s.prizes.filter { it.l("user") == u.id }.maxOfOrNull { it.l("updated_at") } ?: 0L)
            },
            "level_table" to s.levels.map { obj("level" to it.level, "total_cheer" to it.totalCheer, "cheer" to it.cheer, "recovery" to 1) },
            "message_box" to obj("unread_count" to s.unreadCount(u)),
            "cheer_recovery_settings" to s.windowsJson(),
            "information" to s.information.filter { it.l("start_time") <= s.now() }.map { it.o },
            "latest_version" to s.settings.s("latest_version", "1.0.0"),
            "content_category" to obj(
                "feed" to s.categories.filter { s.categoryOpen(it) }.map {
                    obj("category_id" to it.id, "name" to it.name, "hashtag" to it.hashtag, "start_time" to it.start,
                        "end_time" to it.end, "search" to it.search, "ranking_summary" to it.summary,
                        "regular_ranking" to it.regular, "youtube_post" to it.youtube)
                },
                "news" to emptyList<Any>(),
            ),
            "poster_label" to s.posterLabels.filter { it.tab && s.labelOpen(it) }.map {
                obj("poster_label_id" to it.id, "name" to it.name, "start_time" to it.start, "end_time" to it.end)
            },
            "item_label" to s.itemLabels.filter { s.now() in it.start until it.end }.map {
                obj("item_label_id" to it.id, "name" to it.name, "start_at" to it.start, "end_at" to it.end)
            },
            "start_voice" to voicePoster?.let {
                obj("voice_url" to s.voiceUrl(s.settings.sub("start_voice")!!.s("voice")),
                    "poster" to obj("name" to it.name, "image_url" to it.image))
            },
            "limited_purchase_end_at" to (s.products.filter { it.limitedId != null && s.now() in it.start until it.end }
                .maxOfOrNull { it.end } ?: 0L),
            "country" to s.settings.s("country", "JP"),
        )
    }
    r.auth("/users/myprofile") { obj("detail" to state.profileDetail(user)) }
    r.auth("/users/add-login") {
        val mail = str("email", str("mail")).trim()
        checkMail(mail)
        checkPassword(str("password"))
        user.email = mail
        user.password = str("password")
        user.emailVerified = false
        null
    }
    r.auth("/users/edit-email") {
        val mail = str("email", str("mail")).trim()
        checkMail(mail)
        if (!mail.equals(user.email, ignoreCase = true)) user.emailVerified = false
        user.email = mail
        null
    }
    r.auth("/users/edit-password") {
        val password = str("password")
        checkPassword(password)
        // The app sends the old password as confirm_password (EditPasswordFragment passes new, old);
        // a typed confirmation of the new one is accepted too.
        val confirm = str("confirm_password")
        if (confirm != user.password && confirm != password) throw ApiError(15, "パスワードが一致しません。")
        user.password = password
        null
    }
    r.auth("/users/push-token") {
        state.devices[str("device_id")]?.takeIf { it.userId == user.id }?.pushToken = str("token")
        null
    }
    r.auth("/users/withdrawal") {
        user.withdrawn = true
        state.sessions.values.removeIf { it.userId == user.id }
        state.devices.values.removeIf { it.userId == user.id }
        null
    }
    r.auth("/users/edit") {
        val name = str("name").trim()
        if (name.isEmpty()) throw ApiError(10, "ニックネームを入力してください。")
        if (state.hasNgWord(name)) return@auth state.userStatus(user, token).apply { put("ng_word_flg", 1) }
        user.name = name
        user.ngWord = false
        state.userStatus(user, token)
    }
    r.auth("/users/edit-image") {
        if ((files["image"]?.size ?: 0) == 0) throw ApiError(10, "画像がありません。")
        user.image = state.img("user-${user.id}-${state.now()}")
        state.userStatus(user, token)
    }
    r.auth("/users/notification") {
        user.notification = int("notification")
        null
    }
    r.auth("/users/cheer-recovery") {
        val u = user
        val point = int("point")
        val rate = int("rate")
        if (rate != state.recoveryRate() && rate != state.settings.i("recovery_point", 4)) {
            throw ApiError(20, "回復に必要なポイントが変わりました。もう一度お試しください。")
        }
        if (point <= 0 || point % rate != 0) throw ApiError(10, "ポイントの指定が正しくありません。")
        val n = point / rate
        if (u.cheer + n > state.levelMax(u.level)) throw ApiError(21, "回復できるCHEERの上限を超えています。")
        state.spend(u, point)
        u.cheer += n
        if (u.cheer >= state.levelMax(u.level)) u.anchor = state.now()
        state.userStatus(u, token)
    }
    r.auth("/users/twitter-bonus") {
        if (!user.twitterBonus) {
            user.twitterBonus = true
            user.freePoint += state.settings.i("twitter_bonus")
        }
        obj("received_twitter_bonus" to 1, "point" to user.points)
    }
    r.auth("/users/movie-ad") {
        val ad = state.settings.sub("movie_ad")
        if (user.movieAdDay != state.day()) user.movieAdPlays = 0
        obj("movie_ad_id" to ad?.l("movie_ad_id"), "reward_point" to ad?.i("reward_point"),
            "play_times" to maxOf(0, (ad?.i("per_day") ?: 0) - user.movieAdPlays), "reset_hour" to ad?.i("reset_hour"))
    }
    r.auth("/users/finish-movie-ad") {
        val ad = state.settings.sub("movie_ad") ?: throw ApiError(10, "動画広告はありません。")
        if (long("movie_ad_id") != ad.l("movie_ad_id")) throw ApiError(10, "動画広告が見つかりません。")
        if (user.movieAdDay != state.day()) {
            user.movieAdDay = state.day()
            user.movieAdPlays = 0
        }
        if (user.movieAdPlays >= ad.i("per_day")) throw ApiError(23, "本日の視聴回数の上限に達しました。")
        user.movieAdPlays++
        user.freePoint += ad.i("reward_point")
        obj("point" to user.points, "play_times" to ad.i("per_day") - user.movieAdPlays, "reward_point" to ad.i("reward_point"))
    }
    r.auth("/users/receive-bonus-point") {
        val s = state
        val u = user
        val total = s.bonus(u)["total_points"] as Int
        if (total > 0) {
            s.favorited.filter { it.userId == u.id && it.day == s.day() }.forEach { it.claimed = true }
            s.zaps.filter { it.userId == u.id }.forEach { it.claimed = true }
            u.freePoint += total
            u.bonusClaimDay = s.day()
        }
        obj("add_point" to total)
    }
    r.auth("/users/cheer-summary") { obj("list" to state.cheerSummary(user)) }
    r.auth("/users/stats") { obj("cheer_summary" to state.cheerSummary(user), "record" to state.records(user)) }
    r.auth("/users/record") { obj("record" to state.records(user)) }
    r.auth("/users/win-status") {
        obj("list" to state.prizes.filter { it.l("user") == user.id }.map { p ->
            p.o.deepCopy().apply {
                remove("user")
                addProperty("poster_name", state.posters[p.l("poster_id")]?.name ?: "")
            }
        })
    }
    r.auth("/users/information") {
        obj("list" to state.information.filter { it.l("start_time") <= state.now() }.sortedByDescending { it.l("start_time") }.map { it.o })
    }
    r.auth("/users/support-list") {
        obj("list" to state.subscriptions.filter { it.userId == user.id }.mapNotNull { sub ->
            val p = state.posters[sub.posterId] ?: return@mapNotNull null
            obj(
                "user" to obj("supporter_seq" to sub.seq, "price" to sub.price, "created_at" to sub.since,
                    "next_update_at" to sub.nextUpdate, "auto_update_alert" to flag(sub.nextUpdate - state.now() < 3 * 86400),
                    "depay_period_end_at" to sub.nextUpdate),
                "poster" to obj("poster_id" to p.id, "name" to p.name, "image_url" to p.image, "s_image_url" to p.thumb,
                    "supporter_name" to (p.plan?.supporterName ?: "")),
                "group" to state.groupsOf(p.id).map { obj("group_id" to it.id, "name" to it.name) },
            )
        })
    }
    r.auth("/top") {
        val s = state
        val u = user
        val visible = s.visiblePosters(u)
        val now = s.now()
        val recent = s.day().minusDays(2)
        obj(
            "message_box" to obj("unread_count" to s.unreadCount(u)),
            "sp_cover_image_url" to s.settings.s("sp_cover_image"),
            "home_banners" to s.settings.arr("home_banners").map { it.o },
            "events" to s.posterLabels.filter { s.labelOpen(it) && it.type in 0..4 }.map { l ->
                obj("poster_label_id" to l.id, "name" to l.name, "start_time" to l.start, "end_time" to l.end,
                    "posters" to l.entries.keys.mapNotNull { s.posters[it] }.map { obj("name" to it.name) })
            },
            "trend_items" to s.posterRanking(now - 86400 until now).filter { it.second > 0 && it.first in visible }
                .take(5).map { p3(it.first) },
            "posters_having_profile_voice" to visible.filter { it.voiceUrl != null }.map(::p3),
            "continuous_posters" to visible.filter { p ->
                s.items.values.filter { it.posterId == p.id && s.day(it.postedAt) >= recent }.map { s.day(it.postedAt) }.distinct().size >= 2
            }.map(::p3),
            "new_posters" to visible.filter { now - it.joined < 30 * 86400 }.sortedByDescending { it.joined }.map(::p3),
            "subscription_posters" to visible.filter { it.plan != null }.map(::p3),
            "daily_articles" to s.articles.filter { now in it.start until it.end }.sortedByDescending { it.start }.take(3)
                .mapIndexed { i, a ->
                    obj("title" to a.fields.get("title")?.asString, "image_url" to a.fields.get("image_url")?.asString,
                        "news_id" to a.id, "width" to a.fields.get("image_width")?.asInt,
                        "height" to a.fields.get("image_height")?.asInt, "rank" to i + 1)
                },
            "cheerplace_events" to s.settings.arr("cheerplace_events").map { it.o },
            "bonus" to s.bonus(u),
        )
    }
}
