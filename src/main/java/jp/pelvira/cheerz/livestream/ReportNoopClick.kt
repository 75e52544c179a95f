/*
 * Single shared click listener that does nothing when clicked.
 */
package jp.pelvira.cheerz.livestream

import android.view.View

internal object ReportNoopClick : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
