/*
 * Non-cancelable dialog shown while a purchase is pending, whose only way out is a cancel button
 * that notifies onCancelListener and dismisses.
 */
package jp.pelvira.cheerz.billing

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.Views

/**
 * 決済処理中のポップアップ。
 */
class PendingPurchaseFragment : DialogFragment() {
    private var dialogView: View? = null
    private val cancelButton: View by Views.bind(this, R.id.cancel_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps do not close the dialog.
        isCancelable = false
        val activity = this.activity!!
        // A dialog restored after a recreation has lost its listener; the screen that shows it is one.
        onCancelListener = onCancelListener ?: activity as? OnCancelListener

        val inflater = activity.layoutInflater
        // Inflated before cancelButton is first used below; getView returns this layout.
        dialogView = inflater.inflate(R.layout.fragment_pending_purchase_popup, null)

        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The listener is called first, then the dialog is dismissed.
                onCancelListener?.onCancel()
                this@PendingPurchaseFragment.dismiss()
            }
        })
        return AlertDialog.Builder(this.activity!!).setView(dialogView).create()
    }

    /**
     * ダイアログに表示しているView
     */
    override fun getView(): View? {
        // Null until onCreateDialog has run.
        return dialogView
    }

    /**
     * キャンセルする際のリスナをセットする
     */
    var onCancelListener: OnCancelListener? = null

    interface OnCancelListener {
        /**
         * キャンセルが押された時の処理
         */
        fun onCancel();
    }
}
