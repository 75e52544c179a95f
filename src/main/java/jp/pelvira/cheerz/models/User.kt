/*
 * Holds the in-memory state of the current app user: the login token, profile, counters, level
 * table, points, prizes, streaming, messages and start voice. Its inner classes share the outer
 * `preferences`, so the uid and the last prize-read time are loaded from the default
 * SharedPreferences when `Profile` and `PrizeInfo` are built, and written back by `storeUid` and
 * `storeRecentPrizeRead`. Most update methods take nullable arguments, change only the fields
 * whose argument is non-null, and return the outer `User` so calls can be chained. Derived values
 * such as `levelRecord`, `nextRecord` and `fullRecoveryTime` combine `State` with `levelTable`.
 */
package jp.pelvira.cheerz.models

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.Prize

open class User(private val context: Context) {
    companion object {
        private const val USER_ID = "USER_ID"
        private const val RECENT_PRIZE_READ = "RECENT_PRIZE_READ"
        /** エネルギーが回復する時間(ミリ秒) */
        private const val RECOVERY_MSEC = 1_200_000L // 20*60*1000
    }

    /**
     * This must stay above `profile` and `prize`, because their property initializers read it
     * during construction.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** ログイン中のトークン */
    var token: String? = null
    /** アプリが表示するユーザのプロフィールに関する情報 */
    open val profile = Profile()

    /** アプリが表示するユーザの状態に関する情報 */
    val state = State()
    /** ユーザのレベルに関する情報 */
    val levelTable = LevelTable.createEmptyTable()
    /** 直近のログイン情報 */
    val login = LoginInfo()
    /** 最新のエールを送ったアイテムに関する情報 */
    val latestCheered = CheeredItem()
    /** 購入方法ごとのポイント */
    val points = Points()
    /** 回復ポイントの情報 */
    val recoveryPoints = RecoveryPoint.Holder()
    /** ユーザに対するお知らせ */
    val informations: MutableList<Information> = ArrayList()
    /** ユーザの賞品状況に関する情報 */
    open val prize = PrizeInfo()
    /** 配信に関する情報 */
    val streaming = Streaming()

    val messageBox = MessageBox()
    /** 起動時ボイスの情報 */
    val startVoice = StartVoice()


    /** 賞品の閲覧時刻をストアする. */
    fun storeRecentPrizeRead() {
        // A value of 0 means nothing has been read yet, so the stored time is not overwritten with
        // 0.
        if (prize.recentRead > 0) {
            val editor = preferences.edit()
            editor.putLong(RECENT_PRIZE_READ, prize.recentRead)
            editor.apply()
        }
    }

    /** uid をストアする */
    @Synchronized
    private fun storeUid() {
        // This writes to the same default SharedPreferences that `preferences` uses. `apply` saves
        // the value asynchronously.
        val default = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = default.edit()
        edit.putString(USER_ID, profile.uid)
        edit.apply()
    }

    // 最新バージョンであるかを判定し, 判定した情報を保持
    fun updateLatestVersion(latestVersion: String?) {
        // Compares the version parts in order: major, then minor, then patch. Example: latest
        // "2.5.0" and app "2.4.9" give a major diff of 0 and a minor diff of 1, so `isLatest`
        // becomes false. Latest "2.3.1" and app "2.4.0" give a minor diff of -1, so it becomes
        // true. A null `latestVersion` leaves `isLatest` unchanged.
        val appVersion = Backend.sharedInstance(context).appVersion

        if (latestVersion != null) {
            val latestParts = latestVersion.split("\\.".toRegex()).toTypedArray()
            val appParts = appVersion.split("\\.".toRegex()).toTypedArray()

            if (!(latestParts.isEmpty() || appParts.isEmpty())) {
                val majorDiff = compareVersion(latestParts[0], appParts[0])

                // If the majors differ, or either side has no minor part, the result depends on
                // the major only. So "2" against "2.9" counts as latest.
                if (majorDiff != 0 || latestParts.size <= 1 || appParts.size <= 1) {
                    // 大バージョンの差異
                    state.isLatest = majorDiff <= 0
                } else {
                    // 中バージョンの差異
                    val minorDiff = compareVersion(latestParts[1], appParts[1])

                    if (minorDiff != 0 || latestParts.size <= 2 || appParts.size <= 2) {
                        state.isLatest = minorDiff <= 0
                    } else {
                        // 小バージョンの差異
                        val patchDiff = compareVersion(latestParts[2], appParts[2])
                        state.isLatest = patchDiff <= 0
                    }
                }
            }
        }
    }

    /**
     * Returns the numeric difference between the two parts. If either part is not an integer, it
     * returns 0, which treats the parts as equal.
     */
    private fun compareVersion(sv: String, av: String): Int {
        try {
            return Integer.valueOf(sv) - Integer.valueOf(av)
        } catch (e: NumberFormatException) {
        }

        return 0
    }

    /** 時間制限つきのくじの抽選が可能かを判定するための時刻を更新 */
    fun updateLimitedSaleEndAt(endAt: Long?) {
        // A null end time keeps the previous `limitedSaleEndAt`.
        endAt?.let {
            state.limitedSaleEndAt = it
        }
    }

    /** お知らせを更新 */
    fun replaceInformations(informations: List<Information>) {
        // Clearing and refilling under the list's lock means other code that locks the same list
        // never sees a half-replaced list.
        synchronized(this.informations) {
            this.informations.clear()
            this.informations.addAll(informations)
        }
    }

    /** 現在のレベルの情報を取得 */
    val levelRecord: LevelTable.Record? get() {
        // Looks up the table by the current level; the result is nullable.
        return levelTable[state.level]
    }

    // 次のレベルの情報を取得
    val nextRecord: LevelTable.Record? get() {
        return levelTable.getNext(state.level)
    }

    // ユーザ情報をクリア
    fun clear(): User {
        // Resets only the token, profile, state and login info. Points, prizes and the other
        // holders keep their values. `storeUid` then saves the now-empty uid.
        token = null
        profile.clear()
        state.clear()
        login.clear()
        storeUid()
        return this
    }

    // ユーザとトークンの紐付けをなかったことにする
    fun disposeToken() {
        token = null
    }

    // 紐つくメールがあるかを判定
    open fun hasMail(): Boolean {
        return profile.email.isNotEmpty()
    }

    // エールを送った時の動作（ローカルのユーザー情報を操作)
    @Synchronized
    fun cheered() {
        // Spends one cheer locally and counts it in the total; `rollbackCheered` reverses `count`
        // of them at once. Both lock on the `User`.
        state.cheer -= 1
        state.totalCheer += 1
    }

    // エールの送信を取り消した時の動作（ローカルのユーザー情報を操作)
    @Synchronized
    fun rollbackCheered(count: Int) {
        state.cheer += count
        state.totalCheer -= count
    }

    // エネルギーが最大まで溜まるまでの残り時間（ミリ秒）
    val fullRecoveryTime: Long
        get() = levelRecord?.let {
            // 最大の cheerz 数が設定されている場合には、時刻を計算する
            val difference = (it.cheer - state.cheer) * RECOVERY_MSEC

            // 前回の記録時刻からの経過時間を回復時間に加える
            val currentTime = System.currentTimeMillis()
            // Example: a max of 10 with `cheer` at 7 gives a difference of 3,600,000 ms. If
            // `recoveryTime` is 300,000 ms and was recorded 100,000 ms ago, `realRecoveryMsec` is
            // 400,000, its remainder modulo 1,200,000 is 400,000, and the result is 3,200,000. The
            // result is clamped at 0 once `cheer` reaches the max.
            val realRecoveryMsec = currentTime - state.recoveryRecordTime + state.recoveryTime.toLong()
            Math.max(difference - (realRecoveryMsec % RECOVERY_MSEC), 0L)
        } ?: run {
            // レベルテーブルがない場合には -1;
            -1L
        }

    fun resetToken() {
        token = null
    }

    // ログインしているのかを判定
    val isLoggedIn: Boolean
        get() = token != null

    // ユーザのＩＤを持っているかを判定
    fun hasUserId(): Boolean {
        return profile.uid.isNotEmpty()
    }

    // NGワードを含むかを判定
    fun hasNgWord(): Boolean {
        return profile.containsNgWord
    }

    // 未読の賞品があるかを判定(前回の閲覧日時と最新の受け取り日時を比較するか、ユーザ待ちの賞品があるかで判定)
    fun hasUnreadPrize(): Boolean {
        // True when a prize was acquired after the last read time, or when any prize is still
        // waiting on the user.
        return prize.recentAcquire > prize.recentRead || hasUserWait()
    }

    // 賞品(当選)でユーザ待ちになっているもの(status が 1)があるかを判定
    private fun hasUserWait(): Boolean {
        for (wonPrize in prize.prizes) {
            if (wonPrize.status == Prize.STATUS_WAIT) {
                return true
            }
        }
        return false
    }

    fun hasPrize(): Boolean {
        // True if there is any prize in the list or either timestamp has been recorded.
        return prize.prizes.isNotEmpty() || prize.recentRead > 0 || prize.recentAcquire > 0
    }

    // 時間制限付きのくじ引き出来るかどうかを判定
    fun inLimitedSale(now: Long): Boolean {
        // An end time of 0 means there is no limited sale. The end time itself still counts as
        // inside the sale.
        return 0L != state.limitedSaleEndAt && now <= state.limitedSaleEndAt
    }
    // ユーザのプロフィール
    open inner class Profile {

        /**
         * Read from preferences once, when the profile is built; a missing key becomes "".
         */
        var uid = preferences.getString(USER_ID, null) ?: ""
            private set
        var name = ""
            private set
        var imageUrl = ""
            private set
        var thumbnailUrl = ""
            private set
        open var uniqueCode = ""
            protected set
        open var email = ""
            protected set
        open var isVerified = false
            protected set
        var containsNgWord = false
        var receivedTwitterBonus = false

        fun clear() {
            uid = ""
            name = ""
            imageUrl = ""
            thumbnailUrl = ""
            uniqueCode = ""
            email = ""
            isVerified = false
            containsNgWord = false
            receivedTwitterBonus = false
        }

        /**
         * Only non-null arguments are applied. A new `id` is also persisted through `storeUid`.
         * Any `emailVerification` greater than 0 marks the profile as verified.
         */
        fun update(
            id: String? = null, code: String? = null, name: String? = null,
            email: String? = null, image: String? = null, thumb: String? = null,
            emailVerification: Int? = null, hasNgWord: Boolean? = null,
            hasTweeted: Boolean? = null
        ): User {
            id?.let {
                this.uid = it
                storeUid()
            }
            code?.let {
                this.uniqueCode = it
            }
            name?.let {
                this.name = it
            }
            email?.let {
                this.email = it
            }
            image?.let {
                this.imageUrl = it
            }
            thumb?.let {
                this.thumbnailUrl = it
            }
            emailVerification?.let {
                this.isVerified = it > 0
            }
            hasNgWord?.let {
                this.containsNgWord = it
            }
            hasTweeted?.let {
                this.receivedTwitterBonus = it
            }

            return this@User
        }
    }
    inner class State {
        var cheer = 0
            internal set
        var point = 0
            private set
        var level = 0
            private set
        var totalCheer = 0
            internal set
        var recoveryTime = 0
            private set
        var notification = 0
            private set
        /** recoveryTime を更新した時刻（ミリ秒）  */
        var recoveryRecordTime: Long = 0
            private set

        /** 最新版のアプリを使用しているかを判定  */
        var isLatest = true
            internal set
        /** 時間制限つきのくじ引きが可能な終了時刻  */
        var limitedSaleEndAt: Long = 0L

        /**
         * `notification`, `recoveryRecordTime`, `isLatest` and `limitedSaleEndAt` are not reset
         * here.
         */
        fun clear() {
            cheer = 0
            point = 0
            level = 0
            totalCheer = 0
            recoveryTime = 0
        }

        fun update(
            point: Int? = null, cheer: Int? = null, level: Int? = null, totalCheer: Int? = null,
            recoveryTime: Int? = null, notification: Int? = null
        ): User {
            point?.let {
                this.point = it
            }
            cheer?.let {
                this.cheer = it
            }
            level?.let {
                this.level = it
            }
            totalCheer?.let {
                this.totalCheer = it
            }
            recoveryTime?.let {
                // The incoming value is in seconds and is stored in milliseconds. The record time
                // is stamped so `fullRecoveryTime` can add the time elapsed since this update.
                this.recoveryTime = it * 1000
                this.recoveryRecordTime = System.currentTimeMillis()
            }
            notification?.let {
                this.notification = it
            }
            return this@User
        }

        fun updatePoint(point: Int): User {
            this.point = point

            return this@User
        }

        fun incPoint(point: Int): User {
            this.point += point

            return this@User
        }

        /**
         * Subtracts `point` from the balance and returns the `User`.
         */
        fun peyPoint(point: Int): User {
            this.point -= point

            return this@User
        }

        fun resetNotification(notification: Int) {
            this.notification = notification
        }
    }

    inner class Streaming {
        var count = 0
            private set
        var posterName: String = ""
            private set
        val bonus = Bonus()
        inner class Bonus {
            var point = 0
                private set
            var available = false
                private set

            fun update(point: Int, available: Boolean): User {
                this.point = point
                this.available = available

                return this@User
            }

            // Marks the bonus as used but keeps its point value.
            fun got(): User {
                available = false

                return this@User
            }
        }

        fun update(count: Int?, name: String?): User {
            count?.let {
                this.count = it
            }
            name?.let {
                this.posterName = it
            }

            return this@User
        }
    }

    inner class LoginInfo {
        var count = 0
            private set
        var bonus = 0
            private set
        fun clear() {
            count = 0
            bonus = 0
        }

        /**
         * Locks on this `LoginInfo` instance, not on the `User`.
         */
        @Synchronized
        fun update(count: Int?, point: Int?) {
            count?.let {
                this.count = it
            }

            point?.let {
                this.bonus = it
            }
        }
    }

    // エールを送ったアイテムの情報
    inner class CheeredItem {
        var itemId = 0L
            internal set
        var imageUrl: String? = null
            internal set
        private var postedAt = 0L

        fun update(item: Item) {
            update(item.itemId, item.postedAt, item.coverImageUrl)
        }

        fun update(itemId: Long, postedAt: Long, imageUrl: String?) {
            // Only a strictly newer post replaces the stored item, so an equal or older `postedAt`
            // is ignored.
            if (postedAt > latestCheered.postedAt) {
                this@CheeredItem.itemId = itemId
                this@CheeredItem.postedAt = postedAt
                this@CheeredItem.imageUrl = imageUrl
            }
        }
    }

    // 購入方法ごとのポイント
    inner class Points {
        var freePoint = 0
            private set
        var appPoint = 0
            private set
        var webPoint = 0
            private set

        fun update(freePoint: Int?, appPoint: Int?, webPoint: Int?) {
            freePoint?.let {
                this.freePoint = it
            }
            appPoint?.let {
                this.appPoint = it
            }
            webPoint?.let {
                this.webPoint = it
            }
        }
    }

    // 賞品情報に関する情報
    open inner class PrizeInfo {
        var recentAcquire: Long = 0
            private set
        /**
         * Loaded from preferences when this object is built; it is 0 if nothing was stored.
         */
        var recentRead = preferences.getLong(RECENT_PRIZE_READ, 0)
            private set
        val prizes: MutableList<Prize> = ArrayList()

        fun updateRecentAcquire(time: Long) {
            recentAcquire = time
        }

        /**
         * Replaces the whole prize list along with the read time.
         */
        fun updateRecentRead(time: Long, prizes: List<Prize>) {
            recentRead = time
            this.prizes.clear()
            this.prizes.addAll(prizes)
        }
    }

    /**
     * This is a nested class, not an inner one, so it cannot reach the `User` or its preferences.
     * It holds only an unread count set by `update`.
     */
    class MessageBox {
        private var unreadCount: Int = 0

        fun update(count: Int) {
            unreadCount = count
        }

        /**
         * True for any positive count.
         */
        val hasUnreadMessage: Boolean
            get() = unreadCount > 0

        fun getUnreadMessageCount(): Int {
            return unreadCount
        }
    }

    class StartVoice {
        val poster = Poster()
        private var voiceUrl = ""

        class Poster {
            var name = ""
                private set
            var imageUrl = ""
                private set

            fun update(name: String, imageUrl: String) {
                this.name = name
                this.imageUrl = imageUrl
            }
        }

        /**
         * Stores the voice URL and passes the poster's name and image to `poster`.
         */
        fun update(posterName: String, voiceUrl: String, imageUrl: String) {
            this.voiceUrl = voiceUrl
            this.poster.update(posterName, imageUrl)
        }
    }
}
