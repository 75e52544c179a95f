/*
 * Whole-area tap handler for the level-up overlay, matching the close button: hide, clear both
 * listeners, then run after.
 */
package jp.pelvira.cheerz.livestream

import android.view.View

internal class LevelUpWholeClickListener(private val handler: LevelUpRunnable) : View.OnClickListener {
  override fun onClick(v: View?) {
    handler.activity.levelupLayout.visibility = View.GONE

    // Both listeners are cleared, so a second tap cannot run after again.
    handler.activity.wholeButton.setOnClickListener(null)
    handler.activity.levelupClose.setOnClickListener(null)

    handler.after()
  }
}
