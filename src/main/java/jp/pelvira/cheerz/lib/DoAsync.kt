/*
 * Runs a task on an AsyncTask worker thread and hands its result to a callback on the main thread.
 * The failure() handler runs on the worker thread when the task throws, and the result then
 * becomes null. A null result never reaches then(). then() stores the handler and starts
 * execution, so it must be called last.
 */
package jp.pelvira.cheerz.lib

import android.os.AsyncTask

class DoAsync<T>(private val task:() -> T?): AsyncTask<Void, Void, T?>() {
    private var cond: ((T?) -> Boolean)? = null
    private var fail: ((Exception) -> Unit)? = null
    private var post: ((T) -> Unit)? = null

    override fun doInBackground(vararg params: Void?): T? {
        return try {
            task()
        } catch (e: Exception) {
            e.printStackTrace()
            fail?.invoke(e)
            null
        }
    }

    override fun onPostExecute(result: T?) {
        if ((cond?.invoke(result) ?: true) && result != null) {
            post?.invoke(result)
        }
    }

    // The result reaches the then() handler only if this condition holds
    fun assert_(proc: (T?) -> Boolean): DoAsync<T> {
        cond = proc
        return this
    }

    fun failure(proc: (Exception) -> Unit): DoAsync<T> {
        fail = proc
        return this
    }

    fun then(proc: (T) -> Unit) {
        post = proc
        execute()
    }
}
