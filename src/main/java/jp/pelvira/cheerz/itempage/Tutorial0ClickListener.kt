/*
 * Dismisses the first cheer tutorial step, records it as done, then shows the next tutorial step
 * for the same item.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import android.view.View
import jp.pelvira.cheerz.lib.models.Item
import jp.pelvira.cheerz.utils.TutorialUtil

class Tutorial0ClickListener(
        private val tutorial: ItemActivity.Tutorial,
        private val context: Context,
        private val item: Item) : View.OnClickListener {
    override fun onClick(v: View) {
        tutorial.layout0.visibility = View.GONE
        TutorialUtil.doneFirstCheered0(context)
        tutorial.show2(context, item)
    }
}
