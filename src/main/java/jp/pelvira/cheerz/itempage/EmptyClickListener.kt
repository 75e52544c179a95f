/*
 * Click listener whose handler does nothing, for views that need one.
 */
package jp.pelvira.cheerz.itempage

import android.view.View

object EmptyClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
