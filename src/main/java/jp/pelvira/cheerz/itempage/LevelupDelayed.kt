/*
 * Runnable that hides the level-up layout and then runs the follow-up step.
 */
package jp.pelvira.cheerz.itempage

import android.view.View

class LevelupDelayed(private val levelup: ItemActivity.Levelup, private val afterProc: () -> Unit) : Runnable {
    override fun run() {
        levelup.layout.visibility = View.GONE
        afterProc()
    }
}
