/*
 * Adapts ApiTask to lambdas: the background work goes to the constructor, and result handlers are
 * attached in a fluent chain before execute. Each setter returns this. Each override forwards to
 * its stored handler when one was set, so an unset handler is skipped.
 */
package jp.pelvira.cheerz.api

import android.app.Activity
import android.content.Context

import androidx.fragment.app.Fragment

/**
 * The ApiTask that screens build in one chain: the backend call runs off the main thread, and the
 * callbacks set here get its result on the main thread while the host is alive.
 */
class ApiTask2<T> : ApiTask<T> {
    private val backendTasker: (Context) -> T
    private var success: ((T) -> Unit)? = null
    private var failure: ((Throwable?) -> Unit)? = null
    private var complete: (() -> Unit)? = null
    private var finish: (() -> Unit)? = null

    constructor(activity: Activity, failedMode: Failed, backendTasker: (Context) -> T) : super(activity, failedMode) {
        this.backendTasker = backendTasker
    }

    constructor(fragment: Fragment, failedMode: Failed, backendTasker: (Context) -> T) : super(fragment, failedMode) {
        this.backendTasker = backendTasker
    }

    /**
     * Setting a handler twice keeps only the last one.
     */
    fun onSuccess(proc: (T) -> Unit): ApiTask2<T> = apply { success = proc }

    fun onFailure(proc: (Throwable?) -> Unit): ApiTask2<T> = apply { failure = proc }

    fun onComplete(proc: () -> Unit): ApiTask2<T> = apply { complete = proc }

    fun onFinish(proc: () -> Unit): ApiTask2<T> = apply { finish = proc }

    /**
     * This runs off the main thread, as the class note says, so backendTasker must not touch
     * views.
     */
    override fun doTask(context: Context): T = backendTasker(context)

    override fun onSuccess(result: T) {
        success?.invoke(result)
    }

    /**
     * The failed mode reports the error first; then the caller's own handler runs.
     */
    override fun onFailure(throwable: Throwable?) {
        // Without this call, the failure report that the failed mode chooses would not be shown.
        super.onFailure(throwable)
        failure?.invoke(throwable)
    }

    override fun onComplete() {
        complete?.invoke()
    }

    override fun onFinish() {
        finish?.invoke()
    }
}
