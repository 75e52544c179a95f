/*
 * Shows a dialog that asks the user to confirm spending points to open one media article.
 * showPopup stores the article in the fragment's arguments, attaches the listener and shows the
 * dialog. onCreateDialog inflates the layout and keeps it as the fragment's view.
 * onActivityCreated then fills in the prices and balance, chooses between a pay button and a
 * buy-points button, and wires the clicks. A successful pay request informs the listener, updates
 * the local user state, records a tracking event and closes the dialog.
 */
package jp.pelvira.cheerz.article

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.billing.GPBLBillingActivity
import jp.pelvira.cheerz.lib.CalendarUtil
import jp.pelvira.cheerz.lib.LogUtil
import jp.pelvira.cheerz.lib.Views
import jp.pelvira.cheerz.lib.models.MediaArticle
import jp.pelvira.cheerz.utils.TrackUtil

import org.parceler.Parcels

class PayForArticleFragment : DialogFragment() {
    private var dialogView: View? = null

    private val consumptionPoints: TextView by Views.bind(this, R.id.consumption_points)
    private val abovePoint: TextView by Views.bind(this, R.id.above_read_article)
    private val bellowPoint: TextView by Views.bind(this, R.id.bellow_read_article)
    private val closeText: TextView by Views.bind(this, R.id.close_text)
    private val currentPoints: TextView by Views.bind(this, R.id.current_points)
    private val shortageText: View by Views.bind(this, R.id.shortage_text)
    private val payButton: TextView by Views.bind(this, R.id.pay_button)
    private val buyButton: View by Views.bind(this, R.id.buy_button)
    private val cancelButton: View by Views.bind(this, R.id.cancel_button)

    var onPaidListener: PayForArticleFragment.OnPaidListener? = null

    interface OnPaidListener {
        fun onPay(articleId: Long)
        fun onCancel()
    }


    /**
     * Returns the layout inflated in onCreateDialog, so the fragment has a view even though the
     * dialog, not onCreateView, holds it.
     */
    override fun getView(): View? = dialogView


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the fragment is not attached to an activity when the dialog is built.
        val activity = activity!!

        val view = activity.layoutInflater.inflate(R.layout.fragment_pay_for_article, null)
        this.dialogView = view

        return AlertDialog.Builder(activity)
                .setView(dialogView)
                .create()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        LogUtil.i("PayForArticleFragment", "onActivityCreated")
        // A dialog restored after a recreation has lost its listener; the screen that shows it is one.
        onPaidListener = onPaidListener ?: activity as? OnPaidListener

        val user = Backend.sharedInstance(activity).user

        // The code never sets these two labels, so they keep any text from the layout and are
        // hidden when that text is empty.
        if (abovePoint.text.isEmpty()) abovePoint.visibility = View.GONE
        if (bellowPoint.text.isEmpty()) bellowPoint.visibility = View.GONE

        consumptionPoints.text = getString(R.string.unit_read_article, article.payment.point)

        currentPoints.text = getString(R.string.n_pt, user.state.point)

        // With 50 points and a 100-point article, the shortage note and the buy button appear.
        // With exactly 100 points, the check is false, so the pay button appears.
        if (user.state.point < article.payment.point) {
            shortageText.visibility = View.VISIBLE
            buyButton.visibility = View.VISIBLE
            payButton.visibility = View.GONE
        } else {
            shortageText.visibility = View.GONE
            buyButton.visibility = View.GONE
            payButton.visibility = View.VISIBLE
            payButton.text = getString(R.string.point_for_article, article.payment.point)
        }

        // Only a positive closeTime counts as a close date; 0 or a negative value hides the label.
        if (article.closeTime > 0) {
            closeText.visibility = View.VISIBLE
            closeText.text = getEncloseTime(article)
        } else {
            closeText.visibility = View.GONE
        }

        buyButton.setOnClickListener {
            TrackUtil(this).event(
                    "アイテム詳細",
                    "ポイント購入",
                    "画面遷移"
            )
            startActivity(Intent(activity, GPBLBillingActivity::class.java))
        }

        payButton.setOnClickListener {
            // Failed.Alert sets how a failed request is reported. The Long returned by the backend
            // goes both to onPay and to the tracking event.
            ApiTask2<Long>(this, ApiTask.Failed.Alert, {
                Backend.sharedInstance(it).mediaArticlePointConsumption(article.articleId)
            }).onSuccess {
                onPaidListener?.onPay(it)
                // The local state changes only inside onSuccess, after the server accepted the
                // spend, so a failed request leaves it as it was.
                user.state.peyPoint(article.payment.point)
                TrackUtil(this).event(
                        "コラム開放確認ダイアログ", "ニュース開放", "タップ", it
                )
                dismiss()
            }.withLoading().execute()
        }

        // The button calls onCancel itself, because closing with dismiss() does not go through the
        // fragment's onCancel override.
        cancelButton.setOnClickListener {
            onPaidListener?.onCancel()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        TrackUtil(this).screen("コラム開放確認")
    }

    /**
     * Runs when the dialog is cancelled by back or an outside touch, so the listener hears of
     * every way the dialog closes without paying.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onPaidListener?.onCancel()
    }

    /**
     * Unwrapped on first use from the arguments that showPopup sets; a fragment built any other
     * way has no ARTICLE entry.
     */
    internal val article: MediaArticle by lazy { Parcels.unwrap<MediaArticle>(arguments?.getParcelable(ARTICLE)) }

    /**
     * Formats closeTime with the ymd date format, then places that date into the article_enclose2
     * text.
     */
    private fun getEncloseTime(encloseTime: MediaArticle): String {
        return getString(
                R.string.article_enclose2,
                CalendarUtil.sharedInstance().getFormatted(getString(R.string.date_format_ymd2), encloseTime.closeTime)
        )
    }

    companion object {

        private val ARTICLE = "ARTICLE"

        fun showPopup(article: MediaArticle, manager: FragmentManager, listener: PayForArticleFragment.OnPaidListener) {
            val args = Bundle()
            args.putParcelable(ARTICLE, Parcels.wrap(article))
            val fragment = PayForArticleFragment()
            fragment.arguments = args
            // The listener is held only in this instance, not in the arguments; a restored dialog
            // takes its activity instead. The ?. calls skip it when it is null.
            fragment.onPaidListener = listener
            fragment.show(manager, null)
        }

    }


}
