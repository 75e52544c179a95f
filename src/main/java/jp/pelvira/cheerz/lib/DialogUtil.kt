/*
 * Builds and shows Android dialogs for an activity: error messages, loading spinners and progress
 * bars, yes/no and OK/cancel confirmations, and single-button alerts. A companion factory fixes
 * the title resource that each instance puts on its dialogs, and a title of 0 means the dialog has
 * no title. Every errorMessage overload ends in the string-based errorMessage, which shows nothing
 * once the activity is finishing or destroyed. The confirm and alert methods return the shown
 * dialog and run the caller's callback only when the positive button is pressed. showLoading(size)
 * pairs with setProgress to drive a determinate bar.
 */
package jp.pelvira.cheerz.lib

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.widget.ProgressBar
import android.widget.TextView

/**
 * activity may be null, and a titleId of 0 leaves the dialogs without a title.
 */
class DialogUtil private constructor(private val activity: Activity?, private val titleId: Int = 0) {

    /**
     * This is the guard checked before showing. isDestroyed exists only from API 17
     * (JELLY_BEAN_MR1), so older devices check only isFinishing. A null activity always counts as
     * not alive.
     */
    private val alive: Boolean get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) activity != null && !activity.isFinishing && !activity.isDestroyed else activity != null && !activity.isFinishing

    /**
     * A part passed as null is left out, so a dialog can have just a title or just a message. The
     * close button has no listener and only dismisses the dialog.
     */
    fun errorMessage(title: String?, message: String?) {
        if (alive) {
            val adb = AlertDialog.Builder(activity)
            if (title != null) {
                adb.setTitle(title)
            }
            if (message != null) {
                adb.setMessage(message)
            }
            adb.setPositiveButton(R.string.lib_close, null).create().show()
        }
    }

    /**
     * A resource id of 0 means no text and becomes null before the call is passed on.
     */
    fun errorMessage(titleId: Int, messageId: Int) {
        if (alive) {
            errorMessage(if (titleId != 0 && activity != null) activity.getString(titleId) else null,
                    if (messageId != 0 && activity != null) activity.getString(messageId) else null)
        }
    }

    fun errorMessage(titleId: Int, message: String) {
        if (alive) {
            errorMessage(if (titleId != 0 && activity != null) activity.getString(titleId) else null, message)
        }
    }

    /**
     * Uses the instance title. For example, forResponse gives lib_err_response, while getInstance
     * leaves 0, so the dialog has no title.
     */
    fun errorMessage(message: String) {
        errorMessage(titleId, message)
    }

    fun errorMessage(messageId: Int) {
        errorMessage(titleId, messageId)
    }

    /**
     * A null throwable shows nothing. A throwable with no message still gets a dialog that shows
     * fixed fallback text.
     */
    fun errorMessage(throwable: Throwable?) {
        if (throwable != null) {
            errorMessage(throwable.message ?: "Unknown error.")
        }
    }

    /**
     * Returns null when the activity is not alive. Otherwise it returns a spinner that the user
     * cannot cancel, so the caller must dismiss it.
     */
    fun showLoading(): Dialog? {
        return if (alive) {
            if (alive) {
                Dialog(activity!!, R.style.Theme_CustomProgressDialog).apply {
                    setContentView(R.layout.progress_dialog)
                    setCancelable(false)
                    show()
                }
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * The positive button runs the callback when it is clicked. The negative button has no
     * listener and only dismisses the dialog. A messageId of 0 leaves the message blank.
     */
    fun confirmYesNo(messageId: Int, runnable: Runnable): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        if (messageId != 0) {
            adb.setMessage(messageId)
        }
        adb.setPositiveButton(R.string.lib_yes) { _, _ -> runnable.run() }
                .setNegativeButton(R.string.lib_no, null)
        return adb.show()
    }

    fun confirmYesNo(messageId: Int, exec: () -> Unit): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        if (messageId != 0) {
            adb.setMessage(messageId)
        }
        adb.setPositiveButton(R.string.lib_yes) { _, _ -> exec() }
                .setNegativeButton(R.string.lib_no, null)
        return adb.show()
    }

    /**
     * Works like confirmYesNo but with OK and cancel labels. The Runnable overload and the lambda
     * overload behave the same.
     */
    fun confirm(messageId: Int, runnable: Runnable): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        if (messageId != 0) {
            adb.setMessage(messageId)
        }
        adb.setPositiveButton(R.string.lib_ok) { _, _ -> runnable.run() }
                .setNegativeButton(R.string.lib_cancel, null)
        return adb.show()
    }

    fun confirm(messageId: Int, runnable: () -> Unit): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        if (messageId != 0) {
            adb.setMessage(messageId)
        }
        adb.setPositiveButton(R.string.lib_ok) { _, _ -> runnable() }
                .setNegativeButton(R.string.lib_cancel, null)
        return adb.show()
    }

    fun confirm(message: String, runnable: () -> Unit):AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        adb.setMessage(message)
        adb.setPositiveButton(R.string.lib_ok) { _, _ -> runnable() }
                .setNegativeButton(R.string.lib_cancel, null)
        return adb.show()
    }

    /**
     * positiveId replaces the OK label, while the cancel label stays fixed.
     */
    fun confirm(messageId: Int, positiveId: Int, runnable: Runnable): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        if (messageId != 0) {
            adb.setMessage(messageId)
        }
        adb.setPositiveButton(positiveId) { _, _ -> runnable.run() }
                .setNegativeButton(R.string.lib_cancel, null)
        return adb.show()
    }

    fun confirm(messageId: Int, positiveId: Int, runnable: () -> Unit): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        if (messageId != 0) {
            adb.setMessage(messageId)
        }
        adb.setPositiveButton(positiveId) { _, _ -> runnable() }
                .setNegativeButton(R.string.lib_cancel, null)
        return adb.show()
    }

    /**
     * Shows a single close button, and the callback runs when it is pressed, after the user has
     * acknowledged the message.
     */
    fun alert(messageId: Int, runnable: Runnable): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        if (messageId != 0) {
            adb.setMessage(messageId)
        }
        adb.setPositiveButton(R.string.lib_close) { _, _ -> runnable.run() }
        return adb.show()
    }

    fun alert(messageId: Int, runnable: () -> Unit): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        if (messageId != 0) {
            adb.setMessage(messageId)
        }
        adb.setPositiveButton(R.string.lib_close) { _, _ -> runnable() }
        return adb.show()
    }

    fun alert(message: String?, runnable: ()->Unit): AlertDialog {
        val adb = AlertDialog.Builder(activity)
        if (titleId != 0) {
            adb.setTitle(titleId)
        }
        if (message != null) {
            adb.setMessage(message)
        }
        adb.setPositiveButton(R.string.lib_close) { _, _ -> runnable() }
        return adb.show()
    }

    /**
     * size becomes the bar's maximum, narrowed to Int, and later calls to setProgress measure
     * against it. This needs a non-null activity.
     */
    fun showLoading(size: Long): Dialog {
        val dlg = Dialog(activity!!, R.style.Theme_CustomProgressDialog)
        dlg.setContentView(R.layout.progress_bar_dialog)
        dlg.setCancelable(false)
        val progressBar = dlg.findViewById(android.R.id.progress) as ProgressBar
        progressBar.max = size.toInt()
        dlg.show()
        return dlg
    }

    companion object {

        fun forEntry(activity: Activity?): DialogUtil {
            return DialogUtil(activity, R.string.lib_err_entry)
        }

        fun forResponse(activity: Activity?): DialogUtil {
            return DialogUtil(activity, R.string.lib_err_response)
        }

        fun forConfirm(activity: Activity?): DialogUtil {
            return DialogUtil(activity, R.string.lib_confirm)
        }

        fun forFile(activity: Activity?): DialogUtil {
            return DialogUtil(activity, R.string.lib_err_file)
        }

        fun forPermission(activity: Activity?): DialogUtil {
            return DialogUtil(activity, R.string.lib_err_permission)
        }

        /**
         * Sets the bar to size and, when the maximum is positive, writes a whole percentage
         * computed in Long. For example, size 250 with a maximum of 1000 gives 100*250/1000 = 25.
         * A maximum of 0 skips the text, so no division by zero occurs. The dialog must contain
         * views with android.R.id.progress and R.id.percentage.
         */
        fun setProgress(context:Context, dlg: Dialog, size: Long) {
            val progressBar = dlg.findViewById(android.R.id.progress) as ProgressBar
            progressBar.progress = size.toInt()
            if (progressBar.max > 0) {
                val percent = 100 * size / progressBar.max
                val percentage = dlg.findViewById(R.id.percentage) as TextView
                percentage.setText(context.getString(R.string.lib_percent, percent.toInt()))
            }
        }

        /**
         * Gives a dialog helper with no title, because titleId keeps its default of 0.
         */
        fun getInstance(activity: Activity?): DialogUtil {
            return DialogUtil(activity)
        }

    }
}
