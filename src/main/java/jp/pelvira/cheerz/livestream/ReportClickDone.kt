/*
 * After a successful report, hides the report button and shows the reported text; the returned
 * string is ignored.
 */
package jp.pelvira.cheerz.livestream

import android.view.View
import kotlin.jvm.internal.Lambda

internal class ReportClickDone(val click: ReportClick) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(it: String) {
        click.activity.reportButton.visibility = View.GONE
        click.activity.reportedText.visibility = View.VISIBLE
    }
}
