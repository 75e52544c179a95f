/*
 * Runs a subclass's doTask on an AsyncTask background thread with a context taken from an
 * Activity, a support Fragment or a platform Fragment, then reports the outcome on the main
 * thread. A successful result goes through onPostExecute. An exception, or a missing context,
 * cancels the task, and onCancelled then reports onFailure with the stored throwable. Both paths
 * first clear any attached loading indicators, then call onComplete, the outcome hook and onFinish
 * in that order, and only while the host activity is neither finishing nor destroyed. The with and
 * withLoading builders attach those indicators before execute is called.
 */
package jp.pelvira.cheerz.api

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.IOException

import jp.pelvira.cheerz.lib.DialogUtil
import jp.pelvira.cheerz.lib.views.FeedView

abstract class ApiTask<Result>: AsyncTask<Void, Void, Result> {
    companion object {
        /**
         * When set, this text replaces the message of any IOException thrown by doTask. While it
         * is null, the reported IOException has a null message.
         */
        var ioErrorMessage: String? = null
    }

    enum class Failed {
        None, Toast, Alert
    }

    /**
     * Exactly one of these three hosts is non-null, depending on which constructor was used.
     */
    private val activity: Activity?
    private val supportFragment: Fragment?
    private val fragment: android.app.Fragment?
    private val action: Failed
    private var dialog: Dialog? = null
    private var feedView: FeedView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    /**
     * Written on the background thread and read in onCancelled. It stays null when the task was
     * cancelled because no context was available.
     */
    private var throwable: Throwable? = null

    constructor(activity: Activity, action: Failed) {
        this.activity = activity
        this.supportFragment = null
        this.fragment = null
        this.action = action
    }

    constructor(fragment: Fragment, action: Failed) {
        this.activity = null
        this.supportFragment = fragment
        this.fragment = null
        this.action = action
    }

    constructor(fragment: android.app.Fragment, action: Failed) {
        this.activity = null
        this.supportFragment = null
        this.fragment = fragment
        this.action = action
    }

    protected abstract fun doTask(context: Context): Result

    protected abstract fun onSuccess(result: Result)

    protected open fun onFailure(throwable: Throwable?) {
        when (action) {
            // Toast mode shows a toast and also the same error dialog that Alert mode shows.
            Failed.Toast -> {
                context?.let {
                    Toast.makeText(it, throwable?.message, Toast.LENGTH_SHORT).show()
                }
                currentActivity?.let {
                    DialogUtil.forResponse(it).errorMessage(throwable)
                }
            }
            Failed.Alert -> {
                currentActivity?.let {
                    DialogUtil.forResponse(it).errorMessage(throwable)
                }
            }
            Failed.None -> {
            }
        }
    }

    protected open fun onComplete() {}

    protected open fun onFinish() {}

    private fun shouldContinue(): Boolean {
        val currentActivity: Activity? = currentActivity
        // isDestroyed exists only from API 17, so older versions check isFinishing alone.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            currentActivity != null && !currentActivity.isFinishing && !currentActivity.isDestroyed
        } else {
            currentActivity != null && !currentActivity.isFinishing
        }
    }

    /**
     * Returns null once a fragment host is detached, because getActivity then yields null.
     */
    protected val context: Context?
        get() = activity ?:
                supportFragment?.getActivity() ?:
                fragment?.getActivity()

    private val currentActivity: Activity?
        get() = activity ?:
                supportFragment?.getActivity() ?:
                fragment?.getActivity()

    override fun doInBackground(vararg params: Void?): Result? {
        val context = this.context
        try {
            return if (context != null) {
                doTask(context)
            } else {
                // Cancelling here routes the task to onCancelled, which calls onFailure with a
                // null throwable.
                cancel(true)
                null
            }
        } catch (e: IOException) {
            // The stack trace printed below is the original one, but the caller only sees the
            // replacement message.
            throwable = IOException(ioErrorMessage)
            e.printStackTrace()
            cancel(true)
        } catch (e: Exception) {
            throwable = e
            e.printStackTrace()
            cancel(true)
        }
        return null
    }

    /**
     * Dismisses the dialog and nulls it so it is dismissed only once. It also stops the feed's
     * loading state and the refresh spinner.
     */
    private fun preComplete() {
        dialog?.dismiss()
        dialog = null
        feedView?.doneLoading()
        refreshLayout?.isRefreshing = false
    }

    override fun onCancelled() {
        // If the activity is gone, no hooks run, so onFinish is skipped as well.
        if (shouldContinue()) {
            preComplete()
            onComplete()
            onFailure(throwable)
            onFinish()
        }
    }

    override fun onPostExecute(result: Result) {
        if (shouldContinue()) {
            preComplete()
            onComplete()
            onSuccess(result)
            onFinish()
        }
    }

    fun with(feedView: FeedView, refreshLayout: SwipeRefreshLayout): ApiTask<Result> {
        this.feedView = feedView
        this.refreshLayout = refreshLayout
        return this
    }

    fun with(refreshLayout: SwipeRefreshLayout?): ApiTask<Result> {
        this.refreshLayout = refreshLayout
        return this
    }

    fun with(dialog: Dialog?): ApiTask<Result> {
        this.dialog = dialog
        return this
    }

    /**
     * Shows the loading dialog immediately. If there is no host activity, no dialog is attached.
     */
    fun withLoading(): ApiTask<Result> {
        val activity = currentActivity
        if (activity != null) {
            with(DialogUtil.getInstance(activity).showLoading())
        }
        return this
    }
}
