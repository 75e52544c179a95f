/*
 * Arms the level-up overlay by attaching whole-area and close-button listeners; a click on either
 * dismisses it and invokes after.
 */
package jp.pelvira.cheerz.livestream

internal class LevelUpRunnable(val activity: LiveStreamingActivity, val after: () -> Unit) : Runnable {
  override fun run() {
    activity.wholeButton.setOnClickListener(LevelUpWholeClickListener(this))
    activity.levelupClose.setOnClickListener(LevelUpCloseClickListener(this))
  }
}
