/*
 * Sells in-app point packs through the Play Billing library and records each purchase with the app
 * backend. Startup connects a BillingClient, then initBilling loads SKU details and the backend's
 * purchase list to set up the buttons. When that finishes, consumePurchases re-sends any purchases
 * still held by Play. A button click goes through billing, which launches the Play purchase flow.
 * Play's result arrives in onPurchasesUpdated, which posts the receipt to the backend and consumes
 * the token. The busy flag, the process-wide isPurchasing flag and a crash flag in
 * SharedPreferences track a purchase that is in progress.
 */
package jp.pelvira.cheerz.billing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.ShowTextActivity
import jp.pelvira.cheerz.api.ApiTask.Failed
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.utils.AccountUtil

/**
 * Is its own PurchasesUpdatedListener and PurchasesResponseListener, so both the purchase-flow
 * results and the purchase query results land in methods of this class. It also receives
 * cancellation from the pending-purchase dialog.
 */
class GPBLBillingActivity : AppCompatActivity(), PendingPurchaseFragment.OnCancelListener, PurchasesUpdatedListener, PurchasesResponseListener {
    private val toolbar: Toolbar by Views.bind(this, R.id.toolbar)
    private val backButton: View by Views.bind(this, R.id.back_button)
    private val pointText: TextView by Views.bind(this, R.id.point_text)
    private val breakdownButton: View by Views.bind(this, R.id.breakdown_button)
    private val button0076_limited: LimitedBillingButton by Views.bind(this, R.id.add0076_limited)
    private val button0309: LimitedBillingButton by Views.bind(this, R.id.add0309)
    private val button0571: LimitedBillingButton by Views.bind(this, R.id.add0571)
    private val button0857: LimitedBillingButton by Views.bind(this, R.id.add0857)
    private val button5619: LimitedBillingButton by Views.bind(this, R.id.add5619)

    private val button0076: BillingButton by Views.bind(this, R.id.add0076)
    private val button0228: BillingButton by Views.bind(this, R.id.add0228)
    private val button0476: BillingButton by Views.bind(this, R.id.add0476)
    private val button0952: BillingButton by Views.bind(this, R.id.add0952)
    private val button2380: BillingButton by Views.bind(this, R.id.add2380)
    private val button4761: BillingButton by Views.bind(this, R.id.add4761)
    private val lawButton1: View by Views.bind(this, R.id.law_button_1)
    private val lawButton2: View by Views.bind(this, R.id.law_button_2)
    private val refreshButton: View by Views.bind(this, R.id.refresh_button)
    private val descriptionLayout: View by Views.bind(this, R.id.description_layout)
    private val pointDescription: TextView by Views.bind(this, R.id.point_description)
    private val limitedLayout: View by Views.bind(this, R.id.limited_layout)

    /**
     * Every point button, normal and limited, in the order set up in onCreate; initAdditionalPoint
     * and the click wiring walk this list.
     */
    private val buttons = ArrayList<BillingButton>()
    private var needRefresh = false
    /**
     * Product IDs sent in one INAPP SKU-details query; it has 11 entries, matching the 11 buttons.
     */
    private val skus = ArrayList<String>()
    /**
     * Set by billing and cleared when the flow result or the backend call finishes, so a second
     * click during a purchase is ignored.
     */
    private var busy = false
    /**
     * Non-zero marks a sub-account, which gets no purchase click handlers and never sees limited
     * buttons.
     */
    private var subAccount = 0L
    private var crashed = false
    /**
     * Built in onCreate before any query; initBilling, billing and consumePurchases all use this
     * one client.
     */
    private lateinit var billingClient: BillingClient

    companion object {
        private const val CRASH_AT_BILLING_FRAG = "CRASH_AT_BILLING_FRAG"
        private const val CRASHED = "CRASHED"

        /**
         * Event codes passed to billingRecord so the backend can log each stage of a purchase; 4
         * and 5 are not used in this class.
         */
        private const val BILLING_START = 1
        private const val BILLING_CANCELED = 2
        private const val BILLING_COMPLETE = 3
        private const val BILLING_ERROR = 6
        private const val BILLING_BAD_SKU = 7
        private const val BILLING_POINTED2 = 8
        private const val BILLING_CONSUMED2 = 9
        private const val BILLING_BAD_TOKEN = 10
        private const val BILLING_CRASHED = 11

        /**
         * Lives in the companion object, so it belongs to the process and outlives any single
         * activity instance. It is true from the start of billing until launchBillingFlow returns
         * or the SKU query fails.
         */
        private var isPurchasing = false
        private fun setPurchasing(purchasing: Boolean) {
            isPurchasing = purchasing
        }

        fun isPurchasing(): Boolean {
            return isPurchasing
        }

        fun start(context: Context) {
            context.startActivity(Intent(context, GPBLBillingActivity::class.java))
        }

        /**
         * Same as start but sets the CRASHED extra, which onCreate copies into the crashed field.
         */
        fun startAfterCrash(context: Context) {
            val intent = Intent(context, GPBLBillingActivity::class.java)
            intent.putExtra(CRASHED, true)
            context.startActivity(intent)
        }

        /**
         * Read-once check. It returns whether setCrashFlag was left set, meaning a purchase flow
         * began and resetCrashFlag never ran.
         */
        fun isCrashed(context: Context): Boolean {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val crashed = preferences.getBoolean(CRASH_AT_BILLING_FRAG, false)
            // The flag is removed on every read, so a second call returns false until the next
            // purchase attempt.
            preferences.edit().run {
                remove(CRASH_AT_BILLING_FRAG)
                apply()
            }
            return crashed
        }
    }

    /**
     * Binds the layout, registers the 11 SKUs and their buttons, and starts the billing
     * connection. It also schedules initBilling a second time after 100 ms, in addition to the
     * call on setup success.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gbplbilling)
        setSupportActionBar(toolbar)

        LogUtil.i("BillingActivity", "onCreate")

        intent?.let {
            crashed = it.getBooleanExtra(CRASHED, false)
        }

        // Read before the buttons are set up, because each button's setup receives it.
        subAccount = AccountUtil.serialNumber(this)
        System.gc()

        skus.add(getString(R.string.billing_id_0076))
        skus.add(getString(R.string.billing_id_0076_limited))
        skus.add(getString(R.string.billing_id_0228))
        skus.add(getString(R.string.billing_id_0309))
        skus.add(getString(R.string.billing_id_0476))
        skus.add(getString(R.string.billing_id_0571))
        skus.add(getString(R.string.billing_id_0857))
        skus.add(getString(R.string.billing_id_0952))
        skus.add(getString(R.string.billing_id_2380))
        skus.add(getString(R.string.billing_id_4761))
        skus.add(getString(R.string.billing_id_5619))

        // setup returns the button itself, so each call both configures the button and adds it to
        // buttons. The first argument is the point amount, for example 480 for button0228.
        buttons.add(button0076.setup(160, R.string.billing_id_0076, subAccount))
        buttons.add(button0076_limited.setup(160, R.string.billing_id_0076_limited, subAccount))
        buttons.add(button0228.setup(480, R.string.billing_id_0228, subAccount))
        buttons.add(button0309.setup(650, R.string.billing_id_0309, subAccount))
        buttons.add(button0476.setup(1000, R.string.billing_id_0476, subAccount))
        buttons.add(button0571.setup(1200, R.string.billing_id_0571, subAccount))
        buttons.add(button0857.setup(1800, R.string.billing_id_0857, subAccount))
        buttons.add(button0952.setup(2000, R.string.billing_id_0952, subAccount))
        buttons.add(button2380.setup(5000, R.string.billing_id_2380, subAccount))
        buttons.add(button4761.setup(10000, R.string.billing_id_4761, subAccount))
        buttons.add(button5619.setup(11800, R.string.billing_id_5619, subAccount))

        backButton.setOnClickListener { onBackPressed() }

        breakdownButton.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    PointBreakdownActivity::class.java
                )
            )
        }
        lawButton1.setOnClickListener {
            val filename = getString(R.string.filename_notation1)
            showInformation(R.string.law_description_1, filename)
        }

        lawButton2.setOnClickListener {
            val filename = getString(R.string.filename_notation2)
            showInformation(R.string.law_description_2, filename)
        }

        // enablePendingPurchases lets Play return PENDING purchases, which onPurchasesUpdated and
        // onQueryPurchasesResponse answer with the pending dialog.
        billingClient =
            BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                LogUtil.i("GBPLBillingActivity", "onBillingServiceDisconnected")

            }

            // Only an OK result triggers initBilling here; any other setup code is ignored, and
            // the delayed call or the refresh button must retry.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode=billingResult.responseCode

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is setup successfully
                    LogUtil.i("GBPLBillingActivity", "onBillingSetupFinished")
                    initBilling()
                }
            }
        })


        val account = Backend.sharedInstance(this).user
        // The !! requires a logged-in user from Backend; with no user, onCreate throws.
        pointText.text = getString(R.string.n_pt,account!!.state.point)

        refreshButton.setOnClickListener { initBilling() }

        // Only a main account (serial 0) gets click handlers. A button with a null sku does
        // nothing on click.
        if (subAccount == 0L) {
            buttons.forEach { button ->
                button.setOnClickListener {
                    button.sku?.also { billing(it) }
                    if (button is LimitedBillingButton) {
                        needRefresh = true
                    }
                }
            }
        } else {
            // Sub-accounts see a cannot-buy message, and initAdditionalPoint keeps the description
            // hidden for them.
            pointDescription.setText(R.string.cannot_buy_points)
            descriptionLayout.visibility = View.GONE
        }

        // Handler() with no looper binds to the thread that calls onCreate, the main thread, so
        // initBilling runs there 100 ms later.
        Handler().postDelayed({ initBilling() }, 100)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Called from setup success, the delayed post and the refresh button. It shows a loading
     * dialog, queries details for all skus, and on response code 0 passes the list to
     * initAdditionalPoint on the UI thread.
     */
    private fun initBilling() {
        val dialog = DialogUtil.getInstance(this).showLoading()
        val skuDetailsParams = SkuDetailsParams.newBuilder()
        skuDetailsParams.setSkusList(skus).setType(
            BillingClient.SkuType.INAPP
        )
        billingClient.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, skuDetails ->
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }

            val responseCode = billingResult.responseCode

            // 0 is BillingResponseCode.OK; a null detail list with OK does nothing further.
            when (responseCode) {
                0 -> {
                    if(skuDetails!=null) {
                        this@GPBLBillingActivity.runOnUiThread {
                            initAdditionalPoint(skuDetails)
                        }
                    }
                }
                else -> {
                    DialogUtil.forResponse(this@GPBLBillingActivity)
                        .errorMessage(billingResult.debugMessage)
                    LogUtil.i("GBPLBillingActivity", billingResult.debugMessage)
                }
            }
        }
    }

    /**
     * Skipped while the activity is finishing. Otherwise it fetches the backend's point purchase
     * list as a map and configures the buttons with it. Either way, the onFinish step then calls
     * consumePurchases.
     */
    fun initAdditionalPoint(skuDetailsList: List<SkuDetails>){
          if(!isFinishing){

        // Both refresh and limited sections are hidden first, so a later success re-derives their
        // visibility from scratch.
        ApiTask2(this@GPBLBillingActivity, Failed.Alert){
            Backend.sharedInstance(this@GPBLBillingActivity).usersPointPurchaseList()
        }.onSuccess { map ->
            refreshButton.visibility = View.GONE
            limitedLayout.visibility = View.GONE
            if (subAccount == 0L) {
                descriptionLayout.visibility = View.VISIBLE
            } else {
                descriptionLayout.visibility = View.GONE
            }

            // A button whose sku has no matching SkuDetails is left unconfigured; for example, a
            // sku missing from the Play catalog skips initButton.
            for (button in buttons) {
                skuDetailsList.find { it.sku == button.sku }?.let {
                    button.initButton(it,map)
                }
            }

            buttons.forEach {
                if(it is LimitedBillingButton) {
                    // A limited button is shown only when the backend's purchase list contains its
                    // sku, and never to a sub-account. The limited section is made visible if at
                    // least one such button is active.
                    val active = subAccount == 0L && map.containsKey(it.sku)
                    if (active) {
                        limitedLayout.visibility = View.VISIBLE
                        it.visibility = View.VISIBLE
                    } else {
                        it.visibility = View.GONE
                    }
                }

            }
        }.onFailure {
            // On backend failure the refresh button appears so the user can run initBilling again.
            descriptionLayout.visibility = View.GONE
            refreshButton.visibility = View.VISIBLE
        }.onFinish {
            // Runs after success or failure, so leftover Play purchases are always retried once
            // the button state is settled.
            consumePurchases()
        }.withLoading().execute()
    }}

    /**
     * Results go to onQueryPurchasesResponse, since this activity is the listener.
     */
    private fun consumePurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,this)
    }

    /**
     * The second argument is sent as-is; error and cancel paths pass a debug message in place of a
     * sku.
     */
    fun billingRecord(state: Int, sku: String) {
        Backend.sharedInstance(this).billingProcess(this,state, sku)
    }

    /**
     * Records BILLING_CRASHED with an empty sku, then reloads the profile to refresh the point
     * label. It shows the report-billing message only when that reload succeeds.
     */
    fun reloadProfile(){
        billingRecord(Companion.BILLING_CRASHED, "")
        ApiTask2(this,Failed.Toast){
            Backend.sharedInstance(this).usersMyProfile()
        }.onSuccess { account ->
            pointText.text = getString(R.string.n_pt,account.state.point)
            DialogUtil.getInstance(this).errorMessage(null, getString(R.string.report_billing))
        }.execute()
    }

    /**
     * Same sequence as reloadProfile, but it ends with the pending-purchase toast instead of an
     * error dialog.
     */
    private fun reloadSuccessProfile(){
        billingRecord(Companion.BILLING_CRASHED, "")
        ApiTask2(this,Failed.Toast){
            Backend.sharedInstance(this).usersMyProfile()
        }.onSuccess { account ->
            pointText.text = getString(R.string.n_pt,account.state.point)
            Toast.makeText(this,R.string.pending_purchase_msg,Toast.LENGTH_LONG).show()
        }.execute()
    }

    /**
     * Flow for one click, for example the sku of button0228. It sets busy, records BILLING_START
     * with that sku, and sets both purchasing flags. It then queries details for that single sku
     * and launches the Play flow with the first result.
     */
    private fun billing(_sku: String) {
        if (busy) {
            return
        }

        busy = true

        // Logged before any Play call, so the backend sees the attempt even if the process dies
        // during the flow.
        billingRecord(BILLING_START, _sku)

        // Both flags are set before launching, so a crash during the flow leaves
        // CRASH_AT_BILLING_FRAG true for isCrashed to find.
        setPurchasing(true)
        setCrashFlag()

        val skuDetailsParams=SkuDetailsParams.newBuilder()
        skuDetailsParams.setSkusList(listOf(_sku)).setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, skuDetails ->
            val responseCode = billingResult.responseCode
            when (responseCode) {
                0 -> {
                    if (skuDetails != null) {
                        val flowParams: BillingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails[0]).build()

                        // The return value only reports whether the flow started. The purchase
                        // itself arrives later in onPurchasesUpdated.
                        val flowResponse = billingClient.launchBillingFlow(this,flowParams)
                        // Cleared as soon as launchBillingFlow returns, whatever its response
                        // code.
                        resetCrashFlag()
                        setPurchasing(false)

                        when (flowResponse.responseCode) {
                            // COMPLETE is logged with the returned sku. If it differs from the
                            // clicked one, for example clicked A but got B, BAD_SKU is also logged
                            // with B.
                            0 -> {
                                val sku = skuDetails[0].sku
                                billingRecord(Companion.BILLING_COMPLETE, sku)
                                if (_sku != skuDetails[0].sku) {
                                    billingRecord(Companion.BILLING_BAD_SKU, skuDetails[0].sku)
                                }
                            }

                            6 -> {
                                // 6 is BillingResponseCode.ERROR, and the debug message is logged
                                // in the sku slot.
                                billingRecord(Companion.BILLING_ERROR, flowResponse.debugMessage)
                            }

                            1 -> {
                                //being canceled here
                                billingRecord(Companion.BILLING_CANCELED, flowResponse.debugMessage)
                            }

                            else -> {
                                // Any other code, such as a flow that could not start, only shows
                                // the debug message; nothing is recorded.
                                DialogUtil.forResponse(this)
                                    .errorMessage(flowResponse.debugMessage)
                            }
                        }
                        busy = false
                    }
                }
                else->{
                // A failed detail query undoes everything billing set before the query.
                busy = false
                resetCrashFlag()
                setPurchasing(false)
                billingRecord(BILLING_ERROR, billingResult.debugMessage)
                }
            }
        }
    }

    private fun showInformation(titleId: Int, filename: String) {
        ShowTextActivity.start(this, getString(titleId), filename)
    }

    /**
     * apply writes asynchronously; isCrashed in a later launch reads the stored value.
     */
    private fun setCrashFlag() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().run {
            putBoolean(CRASH_AT_BILLING_FRAG, true)
            apply()
        }
    }

    private fun resetCrashFlag() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().run {
            remove(CRASH_AT_BILLING_FRAG)
            apply()
        }
    }

    /**
     * Called by PendingPurchaseFragment when its dialog is cancelled, and closes the billing
     * screen.
     */
    override fun onCancel() {
        finish()
    }

    /**
     * A new fragment is shown on each call, so several pending purchases reported at once could
     * stack dialogs.
     */
    private fun showPendingPurchaseDialog(){
        val dialog = PendingPurchaseFragment()
        dialog.onCancelListener = this@GPBLBillingActivity
        dialog.show(supportFragmentManager,null)
    }

    /**
     * Handles Play's result for the launched flow. A null list does nothing, which leaves busy
     * unchanged.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult,  purchases: MutableList<Purchase>?) {

        purchases?.let {
            for(purchase in purchases){

                // The raw receipt JSON and its signature are what the backend receives in
                // userPointPurchase.
                val receipt = purchase.originalJson
                val signature =  purchase.signature
                when (purchase.purchaseState) {
                    // Points are granted by the backend first, and the token is consumed only
                    // after that succeeds. A failed backend call leaves the purchase unconsumed,
                    // so consumePurchases retries it later.
                    Purchase.PurchaseState.PURCHASED, Purchase.PurchaseState.UNSPECIFIED_STATE -> ApiTask2(this,Failed.Alert){
                        Backend.sharedInstance(this).userPointPurchase(receipt,signature)
                    }.onSuccess {
                        // Only the first sku of the purchase is recorded.
                        billingRecord(BILLING_POINTED2,purchase.skus[0])

                        val consumeParams =
                            ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()

                        billingClient.consumeAsync(consumeParams){ billingResults, purchaseTokens ->
                            val responseCode = billingResults.responseCode

                            when (responseCode) {
                                // 0 is OK. After a successful consume, a toast is shown, CONSUMED2
                                // is recorded and the activity closes unless it is already
                                // finishing.
                                0 -> {
                                    try {
                                        runOnUiThread {
                                            Toast.makeText(
                                                this@GPBLBillingActivity,
                                                R.string.purchase_complete_msg,
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    } catch (e: Exception) {
                                    }
                                    purchase?.let{
                                        billingRecord(BILLING_CONSUMED2, it.skus[0])
                                    }
                                    if(!isFinishing){
                                        finish()
                                    }
                                }
                                else ->{
                                DialogUtil.forResponse(this)
                                    .errorMessage(billingResults.debugMessage)

                            }
                            }
                        }


                    }.onFailure {
                        // An exception with no message is recorded as an empty string.
                        billingRecord(Companion.BILLING_BAD_TOKEN, it?.message.orEmpty())
                    }.onFinish {
                        // Runs after backend success or failure, so a new click is allowed once
                        // the receipt has been handled.
                        busy = false
                    }.withLoading().execute()
                    Purchase.PurchaseState.PENDING ->{
                        // The payment is not completed yet
                       try {
                           this@GPBLBillingActivity.runOnUiThread {
                               showPendingPurchaseDialog()
                           }
                       }catch (exception:Exception){}
                        // The return leaves onPurchasesUpdated, so purchases after a pending one
                        // in the same list are not handled.
                        return
                        }
                        4 -> {
                            // State 4 is handled like a pending purchase
                        try {
                            this@GPBLBillingActivity.runOnUiThread {
                                showPendingPurchaseDialog()
                            }
                        }catch (exception:Exception){}
                        return
                        }
                    else -> {
                        // Any other state shows both an error dialog and a toast, then stops
                        // processing the list.
                        try {
                            this@GPBLBillingActivity.runOnUiThread{
                                DialogUtil.getInstance(this).errorMessage(null, getString(R.string.err_purchase_msg))

                                Toast.makeText(this, R.string.err_purchase_msg, Toast.LENGTH_LONG).show()
                            }
                        }catch (exception:Exception){}
                        return

                }
                }
            }
        }
    }

    /**
     * Replays purchases Play still holds: each one before the first PENDING entry is posted to the
     * backend and consumed. The first PENDING entry shows the dialog and ends the loop, so later
     * entries wait for the next query.
     */
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>) {
        for (purchase in purchases) {
            if(purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                runOnUiThread {
                    showPendingPurchaseDialog()
                }
                break }

            runOnUiThread {
                val receipt = purchase.originalJson
                val signature =  purchase.signature
                // Failed.None keeps backend errors silent here; onFailure runs reloadProfile
                // instead.
                ApiTask2(this,Failed.None){
                    Backend.sharedInstance(this).userPointPurchase(receipt,signature)
                }.onSuccess {
                    // Consume the purchase token:
                    val consumeParams =
                        ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()

                    // Only a successful consume shows the toast; a failed consume leaves the token
                    // for the next consumePurchases.
                    billingClient.consumeAsync(consumeParams) { billingResult1, purchaseToken ->

                        val responseCode = billingResult1.responseCode

                        if (responseCode == 0) {
                            // Handle the success of the consume operation.
                            try {
                                runOnUiThread {
                                    Toast.makeText(
                                        this@GPBLBillingActivity,
                                        R.string.purchase_complete_msg,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }catch (exception:Exception){}
                        }


                    }
                }.onFailure {
                    // Records BILLING_CRASHED and refreshes the point label, then tells the user
                    // through the report-billing message.
                    reloadProfile()
                }.withLoading().execute()
            }
        }
    }

}
