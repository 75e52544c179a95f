/*
 * Dismisses the second cheer tutorial overlay and records it as done; no further step follows from
 * here.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import android.view.View
import jp.pelvira.cheerz.utils.TutorialUtil

class Tutorial2ClickListener(private val tutorial: ItemActivity.Tutorial, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View) {
        tutorial.layout2.visibility = View.GONE
        TutorialUtil.doneFirstCheered2(context)
    }
}
