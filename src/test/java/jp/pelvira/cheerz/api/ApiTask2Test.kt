/*
 * Checks that ApiTask2 runs its block off the main thread and delivers success or failure, then
 * finish, on the main looper.
 */
package jp.pelvira.cheerz.api

import android.app.Activity
import android.os.Looper
import jp.pelvira.cheerz.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTask2Test {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun successAndFailureReachTheirCallbacksOnTheMainThread() {
        val events = mutableListOf<String>()
        var taskLooper: Looper? = null
        ApiTask2(activity, ApiTask.Failed.None) {
            // Records the looper of the thread running the block; a null result later shows that
            // it ran on a thread without a looper.
            taskLooper = Looper.myLooper()
            21 * 2
        }.onSuccess {
            assertSame(Looper.getMainLooper(), Looper.myLooper())
            events.add("success $it")
        }.onFailure { events.add("failure") }.onFinish { events.add("finish") }.execute()
        // The finish event comes last, so waiting for it covers the other callbacks.
        await { "finish" in events }
        assertNull(taskLooper)
        assertEquals(listOf("success 42", "finish"), events)

        events.clear()
        // A block that throws skips onSuccess; onFailure receives the exception, whose message is
        // checked.
        ApiTask2<Int>(activity, ApiTask.Failed.None) { throw IllegalStateException("refused") }
                .onSuccess { events.add("success") }
                .onFailure {
                    assertSame(Looper.getMainLooper(), Looper.myLooper())
                    events.add("failure ${it?.message}")
                }.onFinish { events.add("finish") }.execute()
        await { "finish" in events }
        assertEquals(listOf("failure refused", "finish"), events)
    }
}
