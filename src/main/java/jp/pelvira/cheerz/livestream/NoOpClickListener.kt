/*
 * A click listener whose onClick ignores every click.
 */
package jp.pelvira.cheerz.livestream

import android.view.View

object NoOpClickListener : View.OnClickListener {
  override fun onClick(v: View?) {
    // no operation.
  }
}
