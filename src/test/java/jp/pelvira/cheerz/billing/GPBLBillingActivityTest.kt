/*
 * Tests the point purchase screen GPBLBillingActivity. In these tests the billing connection
 * reports "Service connection is disconnected.". Products are handed to the screen through
 * initAdditionalPoint, and purchases are fed in by calling onPurchasesUpdated directly. What the
 * screen tells the backend is read back through reports(), the status codes of BackendStandin's
 * device reports in order. appPoints() reads the seed user's app points on the backend, which
 * start at 240 here. Every test signs in with the profile loaded before it opens the screen.
 */
package jp.pelvira.cheerz.billing

import android.os.Looper.getMainLooper
import android.os.Process
import android.os.UserManager
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import java.time.Duration
import jp.pelvira.cheerz.MainActivity
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.ShowTextActivity
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.await
import jp.pelvira.cheerz.caller
import jp.pelvira.cheerz.click
import jp.pelvira.cheerz.nextStarted
import jp.pelvira.cheerz.signIn
import jp.pelvira.cheerz.started
import jp.pelvira.cheerz.text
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
import org.robolectric.shadows.ShadowAlertDialog
import standin.backend.BackendStandin

@RunWith(RobolectricTestRunner::class)
class GPBLBillingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend

    @Before
    fun signedIn() {
        backend = signIn(loadProfile = true)
    }

    private fun open(): GPBLBillingActivity {
        GPBLBillingActivity.start(caller())
        val activity = started<GPBLBillingActivity>()
        // The product query runs 100 ms after start.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    /** Hands the screen the product details Play would report (no Play Store answers here), as the query's callback does. */
    private fun GPBLBillingActivity.productsArrive() {
        initAdditionalPoint(listOf(R.string.billing_id_0076, R.string.billing_id_0076_limited, R.string.billing_id_0309).map {
            // Each product id comes from a string resource and is wrapped in a minimal in-app JSON
            // with one fixed price, which SkuDetails parses.
            SkuDetails("""{"productId":"${getString(it)}","type":"inapp","price":"¥160"}""")
        })
        // A hidden refresh button shows that the screen has taken in the product list.
        await { findViewById<View>(R.id.refresh_button).visibility == View.GONE }
    }

    private fun visible(activity: AppCompatActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun reports() = synchronized(BackendStandin.state) {
        // Each report is a pair whose second part holds data.status, and the result keeps the
        // order in which the reports were made.
        BackendStandin.state.deviceReports.map { it.second.asJsonObject["data"].asJsonObject["status"].asInt }
    }

    private fun appPoints() = BackendStandin.user("cz0000000001")!!.appPoint

    @Test
    fun theBuyScreenShowsThePointsThenSaysPlayGaveNoProductsOrFillsThePacksFromThePointList() {
        val activity = open()
        // The balance shown is the backend user's point state followed by "pt".
        assertEquals("${backend.user.state.point}pt", activity.text(R.id.point_text))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Service connection is disconnected.", shadowOf(dialog).message)
        // No pack is shown until product details have arrived.
        assertFalse(visible(activity, R.id.add0076))

        activity.productsArrive()
        assertTrue(visible(activity, R.id.add0309) && visible(activity, R.id.description_layout))
        // The point count shown on a pack comes from the point list, not from the product entry.
        assertEquals("304pt", activity.findViewById<View>(R.id.add0309).let { it.findViewById<android.widget.TextView>(R.id.add_point).text })
        assertTrue(visible(activity, R.id.limited_layout) && visible(activity, R.id.add0076_limited))
        // add0228 has no matching product, so it stays hidden.
        assertFalse(visible(activity, R.id.add0228))
    }

    @Test
    fun aSecondaryUserGetsNoBuyHandlersAndSeesTheCannotBuyMessage() {
        // Giving the current user a nonzero serial number makes it a secondary user, for whom the
        // screen must block buying.
        shadowOf(app.getSystemService(UserManager::class.java)).setSerialNumberForUser(Process.myUserHandle(), 10)
        val activity = open()
        assertEquals(app.getString(R.string.cannot_buy_points), activity.text(R.id.point_description))
        activity.productsArrive()
        assertFalse(visible(activity, R.id.description_layout))
        assertFalse(visible(activity, R.id.add0309) || visible(activity, R.id.add0076_limited) || visible(activity, R.id.limited_layout))
        // The tap still happens, to show that it starts nothing: no report reaches the backend.
        activity.findViewById<View>(R.id.add0309).findViewById<View>(R.id.add_button).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf<Int>(), reports())
    }

    @Test
    fun aPurchaseAttemptWithBillingUnavailableIsReportedAndLeavesNoMarks() {
        val activity = open()
        activity.productsArrive()
        activity.findViewById<View>(R.id.add0309).findViewById<View>(R.id.add_button).performClick()
        // The reports arrive asynchronously; both are waited for before the list is compared.
        await { reports().size == 2 }
        // Started, then the product query failed.
        assertEquals(listOf(1, 6), reports())
        // A failed attempt must clear the purchasing flag and the crash mark and leave the balance
        // at 240.
        assertFalse(GPBLBillingActivity.isPurchasing())
        assertFalse(GPBLBillingActivity.isCrashed(app))
        assertEquals(240, appPoints())
    }

    @Test
    fun aPendingDialogKeptThroughARecreationStillClosesTheScreenOnCancel() {
        GPBLBillingActivity.start(caller())
        val screen = Robolectric.buildActivity(GPBLBillingActivity::class.java, nextStarted()).setup()
        // A purchase in state 4 is not sent for crediting; it shows PendingPurchaseFragment, as
        // the next test also checks.
        screen.get().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), mutableListOf(Purchase(
                """{"orderId":"GPA.t1","productId":"jp.pelvira.cheerz.point_0228","purchaseTime":1,"purchaseState":4,"purchaseToken":"t1"}""",
                "signature")))
        shadowOf(getMainLooper()).idle()
        // After recreation the restored fragment's cancel button must still finish the new
        // activity, not the destroyed one.
        screen.recreate()
        val pending = screen.get().supportFragmentManager.fragments.first { it is PendingPurchaseFragment }
        pending.view!!.findViewById<View>(R.id.cancel_button).performClick()
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun aPurchaseIsCreditedOnlyWhenTheBackendAcceptsItsReceipt() {
        val activity = open()
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // Builds a one-item purchase list for product point_0228, with the given state and a token
        // that also forms the order id.
        fun purchase(state: Int, token: String) = mutableListOf(Purchase(
                """{"orderId":"GPA.$token","productId":"jp.pelvira.cheerz.point_0228","purchaseTime":1,"purchaseState":$state,"purchaseToken":"$token"}""",
                "signature"))

        // A receipt that no test marked paid: the backend answers unpaid, and the app says so.
        activity.onPurchasesUpdated(ok, purchase(0, "t1"))
        // Sending the receipt is asynchronous, so the test waits for its first report.
        await { reports().isNotEmpty() }
        assertEquals(listOf(10), reports())
        assertEquals("購入が完了していません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(240, appPoints())

        // The pending purchase makes no report and adds no points; it only shows the pending
        // fragment.
        activity.onPurchasesUpdated(ok, purchase(4, "t2"))
        shadowOf(getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is PendingPurchaseFragment })
        assertEquals(240, appPoints())

        // Adding t3 to paidTokens makes the backend accept that receipt as paid.
        synchronized(BackendStandin.state) { BackendStandin.state.paidTokens += "t3" }
        activity.onPurchasesUpdated(ok, purchase(0, "t3"))
        await { reports().size == 2 }
        // The 228 points show on both sides: on the backend user and in the app's own copy.
        assertEquals(240 + 228, appPoints())
        assertEquals(240 + 228, backend.user.points.appPoint)
        // Credited, then the consume fails as billing is unavailable: the purchase stays to be re-sent.
        assertEquals("Service connection is disconnected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(listOf(10, 8), reports())
        assertFalse(activity.isFinishing)
        // The session goes on with the app's own token.
        backend.usersMyProfile()
    }

    @Test
    fun aCrashMarkLeftDuringBillingMakesTheAppReopenTheBuyScreen() {
        // The crash mark is set before any screen runs, as if the app had ended while billing was
        // open.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CRASH_AT_BILLING_FRAG", true).commit()
        // The main screen is set up and paused, and the reopened buy screen is then read from the
        // application's started activities.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(GPBLBillingActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("CRASHED", false))
        // Reopening the buy screen also clears the mark, so the next start does not reopen it
        // again.
        assertFalse(GPBLBillingActivity.isCrashed(app))
    }

    @Test
    fun theBreakdownShowsAppFreeAndWebPointsFromTheProfile() {
        // Web points are set on the backend and the profile reloaded, so the app sees 50 of them
        // before the screen opens.
        synchronized(BackendStandin.state) { BackendStandin.user("cz0000000001")!!.webPoint = 50 }
        backend.usersMyProfile()
        val buy = open()
        buy.click(R.id.breakdown_button)
        val breakdown = started<PointBreakdownActivity>()
        val free = BackendStandin.user("cz0000000001")!!.freePoint
        assertEquals("240pt", breakdown.text(R.id.app_point_text))
        assertEquals("${free}pt", breakdown.text(R.id.free_point_text))
        assertEquals("50pt", breakdown.text(R.id.web_point_text))
        // The total is app plus free points, 240 + free, with the 50 web points left out.
        assertEquals("${240 + free}pt", breakdown.text(R.id.total_point_text))
        // The balance counts what the app can spend: web points are left out, as in the breakdown.
        assertEquals("${240 + free}pt", buy.text(R.id.point_text))
        assertTrue(visible(breakdown, R.id.breakdown_description_2))
    }

    @Test
    fun theLegalTextsOpenFromTheBuyScreen() {
        open().click(R.id.law_button_2)
        val text = started<ShowTextActivity>()
        // The text screen fills its views asynchronously, so the main looper is run until idle
        // first.
        shadowOf(getMainLooper()).idle()
        assertEquals(app.getString(R.string.law_description_2), text.text(R.id.header_caption))
        // Only the first line of the legal text is checked.
        assertEquals("資金決済法に基づく表示", text.text(R.id.content_text).lines()[0])
    }
}
