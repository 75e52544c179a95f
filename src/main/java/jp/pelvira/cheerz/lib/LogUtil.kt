/*
 * Writes Android log lines only while DEBUG_MODE is set, tagging each with the calling class's
 * simple name and source line.
 */
package jp.pelvira.cheerz.lib

import android.util.Log

object LogUtil {
  var DEBUG_MODE = false
  private fun getTag(): String {
    // Stack frame of the code that called the log method
    val caller = Thread.currentThread().stackTrace[4]
    val className = caller.className
    val lineNumber = caller.lineNumber
    return "${className.substring(className.lastIndexOf(".") + 1)}:$lineNumber"
  }

  private fun joinArgs(vararg objects: Any?): String {
    val builder = StringBuilder()
    // Nulls are dropped and each value gets a trailing space, so ("a", null, 3) yields "a 3 ".
    objects.filterNotNull().forEach { builder.append("$it ") }
    return builder.toString()
  }

  fun e(vararg objects: Any?) {
    if (DEBUG_MODE)
      Log.e(getTag(), joinArgs(*objects))
  }

  fun w(vararg objects: Any?) {
    if (DEBUG_MODE)
      Log.w(getTag(), joinArgs(*objects))
  }

  fun i(vararg objects: Any?) {
    if (DEBUG_MODE)
      Log.i(getTag(), joinArgs(*objects))
  }

  fun d(vararg objects: Any?) {
    if (DEBUG_MODE)
      Log.d(getTag(), joinArgs(*objects))
  }

  fun v(vararg objects: Any?) {
    if (DEBUG_MODE)
      Log.v(getTag(), joinArgs(*objects))
  }
}
