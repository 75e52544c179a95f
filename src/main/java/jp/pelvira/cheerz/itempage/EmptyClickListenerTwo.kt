/*
 * A second singleton click listener whose handler ignores every click.
 */
package jp.pelvira.cheerz.itempage

import android.view.View

object EmptyClickListenerTwo : View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
