/*
 * Repeats a callback at a fixed rate: a Timer thread calls run, which counts the tick and posts
 * the callback to the Handler's thread until dispose cancels the timer.
 */
package jp.pelvira.cheerz.utils

import android.os.Handler
import java.util.Timer
import java.util.TimerTask

internal class IntervalTimer(delay: Int, period: Int, run: () -> Unit) : TimerTask() {
    /**
     * A no-argument Handler binds to the creating thread's Looper, which must exist; callbacks run
     * on that thread.
     */
    private val handler = Handler()
    private val runnable = Runnable({ run() })
    private var timer: Timer? = null
    private var start: Long
    var isDisposed = false
        private set
    var tickCount = 0
        private set

    /**
     * Uses period as the initial delay too.
     */
    constructor(period: Int, runnable: () -> Unit) : this(period, period, runnable)

    init {
        timer = Timer().also { it.scheduleAtFixedRate(this, delay.toLong(), period.toLong()) }
        start = System.currentTimeMillis()
    }

    @Synchronized override fun run() {
        if (isDisposed) {
            return
        }

        tickCount++
        handler.post(runnable)
    }

    @Synchronized fun dispose() {
        if (isDisposed) {
            return
        }

        isDisposed = true
        timer?.cancel()
    }

    @Synchronized fun lapsed(): Long {
        return System.currentTimeMillis() - start
    }

    @Synchronized fun resetLapsed() {
        start = System.currentTimeMillis()
    }
}
