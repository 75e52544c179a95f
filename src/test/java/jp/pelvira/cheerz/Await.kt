/*
 * Provides test helpers that spin the Robolectric main looper until a condition holds or time runs
 * out.
 */
package jp.pelvira.cheerz

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until condition holds: background tasks post their results to it.
 */
fun await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Idles before each check, so results posted to the main thread are applied before the
        // condition reads them.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // fail throws, which is what ends the loop on timeout; the condition gets one last check
        // after the deadline passes.
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMillis ms")
        Thread.sleep(10)
    }
}

/**
 * Waits until the tasks started so far on AsyncTask's serial executor have run, and their results have
 * reached the main thread.
 */
fun awaitBackgroundTasks() {
    var done = false
    // The serial executor runs tasks one at a time in submission order, so this marker runs only
    // after every task queued before it.
    android.os.AsyncTask.SERIAL_EXECUTOR.execute { done = true }
    await { done }
    // One more idle delivers whatever the last task posted after the marker was seen.
    shadowOf(Looper.getMainLooper()).idle()
}
