/*
 * Purchase button for one point pack: setup fills placeholder text and keeps it hidden, then
 * initButton swaps in the store's formatted price and bonus details and shows it. Subclasses
 * change the inflated layout through initialize and the bonus display through initFrame, whose
 * result decides visibility.
 */
package jp.pelvira.cheerz.billing

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes

import com.android.billingclient.api.SkuDetails

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.models.Points

open class BillingButton : LinearLayout {
    /**
     * Set from setup; a nonzero id there keeps the button hidden.
     */
    private var subAccount = false

    protected val addButton: View by Views.bind(this, R.id.add_button)
    protected val addPointText: TextView by Views.bind(this, R.id.add_point)
    protected val addPriceText: TextView by Views.bind(this, R.id.add_price)

    protected val additional: View by Views.bind(this, R.id.additional)
    protected val pointText: TextView by Views.bind(this, R.id.point)

    var price: Int = 0
        private set
    var sku: String? = null
        private set
    var skuId: Int = 0
        private set

    constructor(context: Context) : super(context) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context)
    }

    /**
     * Called from every constructor, before subclass properties are initialized.
     */
    protected open fun initialize(context: Context) {
        LayoutInflater.from(context.applicationContext).inflate(R.layout.button_billing, this)
    }

    /**
     * Clicks go to the inner add button, not this layout.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        addButton.setOnClickListener(listener)
    }

    fun setup(price: Int, @StringRes skuResId: Int, subAccount: Long): BillingButton {
        // Placeholder until store details arrive: a price of 1000 shows 500 points.
        addPointText.text = context.getString(R.string.add_n_pt, price / 2)
        addPriceText.text = context.getString(R.string.n_yen, price)
        // The product id is the string resource's text; the resource id itself is kept in skuId.
        sku = context.getString(skuResId)
        skuId = skuResId
        this.price = price
        this.subAccount = subAccount != 0L

        // Stays hidden until initButton decides otherwise.
        visibility = View.GONE
        return this
    }

    fun initButton(skuDetails: SkuDetails, map: Map<String, Points>): Int {
        if (subAccount) {
            // サブアカウントの場合ボタン表示しない
            visibility = View.GONE
        } else {
            addPriceText.visibility = View.GONE
            addPriceText.visibility = View.VISIBLE
            addPriceText.text = context.getString(R.string.parentheses, skuDetails.price)
            // Points are looked up by sku; with no entry the base initFrame still returns true,
            // leaving the setup text visible.
            if (initFrame(sku?.let { map[it] })) {
                visibility = View.VISIBLE
            }
        }
        return price
    }

    protected open fun initFrame(points: Points?): Boolean {
        if (points != null) {
            addPointText.text = context.getString(R.string.add_n_pt, points.base)
            if (points.additional == 0) {
                additional.visibility = View.GONE
            } else {
                // The framed background appears only when a bonus exists.
                setBackgroundResource(R.drawable.bg_billing_frame)
                additional.visibility = View.VISIBLE
                pointText.text = context.getString(R.string.additional_bonus, points.additional)
            }
        }
        return true
    }
}
