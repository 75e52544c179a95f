/*
 * On each tick, asks the live screen to step up its accelerated cheering.
 */
package jp.pelvira.cheerz.livestream

/**
 * Run by the cheer timer on each tick of a long press.
 */
internal class StartTimerAction(private val listener: CheerTouchListener) : () -> Unit {
    override fun invoke() {
        listener.activity.cheerAccelerated()
    }
}
