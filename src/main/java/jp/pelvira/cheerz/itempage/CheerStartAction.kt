/*
 * Wraps the activity's cheerAccelerated call as a function the timer can run.
 */
package jp.pelvira.cheerz.itempage

class CheerStartAction(private val listener: CheerTouchListener) : () -> Unit {
    override fun invoke() {
        listener.activity.cheerAccelerated()
    }
}
