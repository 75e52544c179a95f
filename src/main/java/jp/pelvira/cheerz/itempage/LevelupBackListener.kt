/*
 * Closes the second layer of the level-up overlay, records the first level-up as seen, then runs
 * the caller's follow-up step.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import android.view.View
import jp.pelvira.cheerz.utils.TutorialUtil

class LevelupBackListener(
        private val levelup: ItemActivity.Levelup,
        private val context: Context,
        private val afterProc: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        levelup.layout2.visibility = View.GONE
        TutorialUtil.doneFirstLevelUp(context)
        afterProc()
    }
}
