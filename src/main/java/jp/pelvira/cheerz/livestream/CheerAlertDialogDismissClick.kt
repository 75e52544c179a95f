/*
 * Click listener that dismisses the cheer alert dialog, whatever view was clicked.
 */
package jp.pelvira.cheerz.livestream

import android.view.View

internal class CheerAlertDialogDismissClick(val dialog: LiveStreamingActivity.cheerAlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) = dialog.dismiss()
}
