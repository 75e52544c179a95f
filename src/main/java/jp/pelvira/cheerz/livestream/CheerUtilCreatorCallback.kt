/*
 * Receives a Cheered result from CheerUtil and passes it unchanged to the activity's cheeredProc.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.models.Cheered
import kotlin.jvm.internal.Lambda

internal class CheerUtilCreatorCallback(val creator: CheerUtilCreator) : Lambda<Unit>(1), Function1<Cheered, Unit> {
    override fun invoke(it: Cheered) {
        creator.activity.cheeredProc(it)
    }
}
