package jp.pelvira.cheerz.livestream

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.itempage.ItemActivity
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.lib.models.LiveComment
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.text
import jp.pelvira.cheerz.utils.DatabaseHelper
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandin
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveStreamingTest {
    /**
     * The shared Robolectric application, used for the database, the backend singleton and string
     * lookups.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every activity controller built in this test, in creation order, so close can destroy them.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    private val me get() = BackendStandin.user("cz0000000001")!!

    /** As MainActivity leaves things for the seed user: backend, database, token, daily-init, profile. */
    @Before
    fun logIn() {
        // The database must be initialised before signIn, which leaves the backend, token and
        // profile as MainActivity would for the seed user.
        DatabaseHelper.initInstance(app)
        signIn(loadProfile = true)
    }

    @After
    fun close() {
        // Tears down from the newest screen back to the oldest. runCatching lets the remaining
        // controllers close even when one of them throws.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    /**
     * Registers the controller for close, then drives the activity to resumed and focused. Some
     * views handle clicks only once the window has focus.
     */
    private fun <A : Activity> build(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().windowFocusChanged(true).get()

    /** The screen that the given one started last, built as Android would. */
    private fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity
        // Fails with a readable message when nothing was started, because className is then null.
        assertEquals(cls.name, intent?.component?.className)
        return build(cls, intent)
    }

    /**
     * Runs the main-looper tasks that fall due within the given span of simulated time, so delayed
     * posts such as timers can fire.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first over the view tree, in child order. It collects the text of every TextView,
     * Buttons and EditTexts included, and skips any other leaf.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Accepts the most recent dialog, then runs the tasks that the click posted at the current
     * time.
     */
    private fun confirm() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
    }

    /** The live list, the row of item 106, its item page's live button, the video screen, the live screen. */
    private fun openLive(): LiveStreamingActivity {
        val list = build(LiveListActivity::class.java)
        val listView = list.findViewById<ListView>(R.id.list_view)
        await { listView.adapter.count > 0 }
        // Finds the row by item id rather than by position, so a change in list order can't open
        // the wrong stream.
        val row = (0 until listView.adapter.count).first { (listView.adapter.getItem(it) as? Item)?.itemId == 106L }
        listView.adapter.getView(row, null, listView).performClick()
        val itemPage = next(list, ItemActivity::class.java)
        // Lets the item page load its item before its live button is tapped.
        idle(200)
        itemPage.findViewById<View>(R.id.live_button).performClick()
        val video = next(itemPage, LiveVideoActivity::class.java)
        // Only the list and the item page are opened by clicks here. The video screen starts the
        // live screen on its own, and next checks that it did.
        val live = next(video, LiveStreamingActivity::class.java)
        idle(400)
        // Returns only when the comment list is initialised and the viewer count has text, so
        // tests start from a loaded room.
        await { live.commentList.initialized && live.text(R.id.viewer_count).isNotEmpty() }
        return live
    }

    /**
     * Skips adapter entries that are not LiveComment objects, which keeps the result to real
     * comments.
     */
    private fun comments(live: LiveStreamingActivity): List<LiveComment> =
        (0 until live.commentList.adapter.count).mapNotNull { live.commentList.adapter.getItem(it) as? LiveComment }

    /**
     * Throws NoSuchElementException when no comment has the given text.
     */
    private fun position(live: LiveStreamingActivity, text: String) =
        (0 until live.commentList.adapter.count).first { (live.commentList.adapter.getItem(it) as? LiveComment)?.comment == text }

    /** Another viewer, on a device of its own, calling the stand-in as the app does. */
    private class Fan(name: String) {
        private val http = OkHttpClient()
        /**
         * Starts empty, so the create call below is sent without a uid or a token.
         */
        private var common = mapOf("uid" to "", "token" to "")

        init {
            // The device id comes from the name, so every Fan counts as a separate device of its
            // own.
            val r = call("/users/create", mapOf("name" to name, "device_id" to "device-of-$name"))
            common = mapOf("uid" to r["uid"] as String, "token" to r["token"] as String)
        }

        /**
         * Sends one multipart form part named value, holding JSON of the shape {"Common": uid and
         * token, "Data": data}. Returns the reply's Result object, and throws when the reply has
         * no body.
         */
        fun call(path: String, data: Map<String, Any>): Map<*, *> {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("value", Gson().toJson(mapOf("Common" to common, "Data" to data))).build()
            val reply = http.newCall(Request.Builder().url(BackendStandin.BASE_URL + path).post(body).build()).execute()
            return Gson().fromJson(reply.body()!!.string(), Map::class.java)["Result"] as Map<*, *>
        }
    }

    @Test
    fun theLiveListOpensAStreamThroughTheItemPage() {
        val list = build(LiveListActivity::class.java)
        val listView = list.findViewById<ListView>(R.id.list_view)
        await { listView.adapter.count == 2 }
        val rows = (0 until 2).map { texts(listView.adapter.getView(it, null, listView)) }
        // The first row, the streaming item, shows its live label. The second row shows "--" in
        // that place.
        assertTrue(rows[0].toString(), rows[0].containsAll(listOf("月島りな", "ちあスト配信中！")))
        assertTrue(rows[1].toString(), rows[1].containsAll(listOf("青葉ゆい", "--")))

        val live = openLive()
        assertEquals(106L, live.item.itemId)
        await { comments(live).size == 3 }
        // The room holds three entries, but only two of them are of type Comment.
        assertEquals(listOf("こんばんは！", "つまらない"), comments(live).filter { it.type == LiveComment.Type.Comment }.map { it.comment })
    }

    @Test
    fun watchingFollowsTheLiveServerUntilTheStreamEnds() {
        val live = openLive()
        await { live.text(R.id.viewer_count).isNotEmpty() && live.text(R.id.left_time).contains(":") }
        // The remaining time must read from 40:00 up to 50:59. For example, "残り 47:12" matches.
        assertTrue(live.text(R.id.left_time), live.text(R.id.left_time).matches(Regex("残り (4\\d|50):\\d\\d")))

        val fan = Fan("ファンD")
        fan.call("/items/add-comment", mapOf("item_id" to 106, "comment" to "がんばれ！"))
        await { comments(live).any { it.comment == "がんばれ！" && it.name == "ファンD" } }
        fan.call("/items/cheer", mapOf("item_id" to 106, "cheer" to 3))
        val total = synchronized(BackendStandin.state) { BackendStandin.state.itemCheers(BackendStandin.state.items[106]!!) }
        await { live.text(R.id.cheer_count) == "$total" }
        await { texts(live.findViewById(R.id.ranking_message)).any { it.contains("春のチアフェス") } }

        BackendStandin.advanceClock(3600)
        await(10_000) { shadowOf(live).peekNextStartedActivity() != null }
        val done = next(live, DoneStreamingActivity::class.java)
        done.findViewById<View>(R.id.favorite_button).performClick()
        await { done.isFinishing }
        // Favouriting on the done screen adds the host, user 2, to the seed user's favourites.
        assertTrue(2L in me.favorites)
    }

    @Test
    fun aCommentGoesToTheRoomAndTheTwitterToggleStaysOffWithoutASession() {
        val live = openLive()
        val input = live.findViewById<TextView>(R.id.input_text)
        // The surrounding spaces are trimmed on send. The field is already cleared before the send
        // call returns.
        input.text = "  今日もかわいい  "
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("", input.text.toString())
        await { comments(live).any { it.comment == "今日もかわいい" && it.name == "ちあ子" } }
        assertTrue(synchronized(BackendStandin.state) { BackendStandin.state.liveComments.any { it.text == "今日もかわいい" } })

        live.twitterButton.performClick()
        assertEquals(View.VISIBLE, live.twitterIdLayout.visibility)
        live.findViewById<View>(R.id.register_twitter_id_button).performClick()
        // Registering a Twitter id without a Twitter session leaves the toggle unselected.
        assertFalse(live.twitterButton.isSelected)
    }

    @Test
    fun cheeringUpdatesTheCountsTheMeterAndTheLevel() {
        // Sets the seed user's total cheers to 199, then refreshes the app's copy of the profile
        // before the screen opens.
        synchronized(BackendStandin.state) { me.totalCheer = 199 }
        Backend.sharedInstance(app).usersMyProfile()
        val live = openLive()
        live.findViewById<View>(R.id.cheer_button).performClick()
        // A single cheer takes the remaining cheers from 20 to 19 straight away, before any reply
        // arrives.
        assertEquals("19", live.text(R.id.rest_cheer))
        await { live.text(R.id.levelup_level) == "4" }
        // Reaching level 4 grants 25 cheers, and the remaining count jumps to that value.
        assertEquals("25", live.text(R.id.levelup_cheer))
        assertEquals("25", live.text(R.id.rest_cheer))
        val total = synchronized(BackendStandin.state) { BackendStandin.state.itemCheers(BackendStandin.state.items[106]!!) }
        // The count shows the item total with the user's own cheers in brackets. Here that is one
        // cheer.
        await { live.text(R.id.cheer_count) == "$total（1）" }
    }

    @Test
    fun theStreamingBonusComesAfterHalfAMinuteWithItsMessage() {
        Backend.sharedInstance(app).itemsStreamingInfo()
        val live = openLive()
        // First the room announces the 5-point bonus. The 40-second wait covers the half minute
        // before the point is granted.
        await { comments(live).any { it.comment == app.getString(R.string.get_point_by_cheerst2, 5) } }
        val before = me.freePoint
        await(40_000) { comments(live).any { it.comment == app.getString(R.string.got_point_by_cheerst) } }
        // before was read through the getter, so it is the value from before the bonus was
        // granted.
        assertEquals(before + 5, me.freePoint)
    }

    @Test
    fun theHostsAndTheGuestsProfilesAndFavouritingTheHost() {
        val live = openLive()
        live.findViewById<View>(R.id.profile_button).performClick()
        await { live.text(R.id.poster_name_text) == "月島りな" }
        live.findViewById<View>(R.id.profile_favorite_button).performClick()
        await { 2L in me.favorites }
        live.onBackPressed()
        assertEquals(View.GONE, live.profileLayout.visibility)

        // The Agora stand-in joins no channel, so the test reports the guest as the engine would.
        LiveVideoActivity.current!!.onGuestOnline(1)
        // Runs the UI updates that the guest report posted, so the second profile button responds.
        idle(0)
        live.findViewById<View>(R.id.profile_button1).performClick()
        await { live.text(R.id.poster_name_text) == "星野ひかり" }
    }

    @Test
    fun reportingACommentBlockingItsWriterAcrossRestartsAndTheMuteList() {
        val live = openLive()
        // User 4 is blocked from the start, so its comment "つまらない" is still in the list but
        // renders with its body hidden.
        await { live.commentList.blocked(4) && comments(live).size == 3 }
        val muted = live.commentList.adapter.getView(position(live, "つまらない"), null, live.commentList)
        assertEquals(View.GONE, muted.findViewById<View>(R.id.comment_layout).visibility)

        val at = position(live, "こんばんは！")
        // A long press selects the comment. Report, confirmed, then opens ReportActivity for it.
        live.commentList.onItemLongClickListener.onItemLongClick(live.commentList, null, at, 0)
        live.reportButton.performClick()
        confirm()
        val report = next(live, ReportActivity::class.java)
        report.reportButton.performClick()
        await { report.reportedText.visibility == View.VISIBLE }
        val commentId = comments(live).first { it.comment == "こんばんは！" }.commentId
        assertTrue(synchronized(BackendStandin.state) { BackendStandin.state.commentReports.contains(1L to commentId) })

        live.blockButton.performClick()
        confirm()
        // Blocking the writer of "こんばんは！" adds user 3 to the blocked set.
        assertTrue(live.commentList.blocked(3))
        // Destroys every screen and empties the list, so close doesn't tear them down again.
        // Reopening then shows that the block survives a restart.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        controllers.clear()
        val again = openLive()
        assertTrue(again.commentList.blocked(3))
    }

    @Test
    fun anotherViewersCheerLeavesMyOwnGaugeAlone() {
        val live = openLive()
        val gauge = live.findViewById<jp.pelvira.cheerz.views.CircleGaugeView>(R.id.cheer_gauge)
        // The gauge starts at 20.
        assertEquals(20, gauge.progress)
        Fan("ファンE").call("/items/cheer", mapOf("item_id" to 106, "cheer" to 3))
        // A ranking message shows that the other fan's cheer has reached this screen, and yet the
        // gauge must not move.
        await { texts(live.findViewById(R.id.ranking_message)).any { it.isNotEmpty() } }
        assertEquals(20, gauge.progress)
    }

    @Test
    fun whenTheRecoveryCountdownEndsTheMeterShowsTheRegainedCheer() {
        synchronized(BackendStandin.state) {
            me.cheer = 19
            me.anchor = BackendStandin.state.now() - 1198
        }
        Backend.sharedInstance(app).usersMyProfile()
        val live = openLive()
        assertEquals("19", live.text(R.id.rest_cheer))
        await { live.text(R.id.rest_cheer) == "20" }
    }

    @Test
    fun aCommentWithAnNgWordIsRefusedWithTheServersMessage() {
        val live = openLive()
        val input = live.findViewById<TextView>(R.id.input_text)
        input.text = "ばか"
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        await { ShadowToast.getTextOfLatestToast() != null }
        // The toast shows the server's refusal text as sent, and the word never reaches the
        // comment list.
        assertEquals("使用できない言葉が含まれています。", ShadowToast.getTextOfLatestToast())
        assertFalse(comments(live).any { it.comment == "ばか" })
    }
}
