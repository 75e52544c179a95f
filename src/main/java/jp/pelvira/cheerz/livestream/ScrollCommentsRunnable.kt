/*
 * Scrolls the activity's comment list to its last entry; KeyboardShownHandler posts it.
 */
package jp.pelvira.cheerz.livestream

internal class ScrollCommentsRunnable(private val handler: KeyboardShownHandler) : Runnable {
  override fun run() {
    handler.activity.commentList.scrollToLast()
  }
}
