/*
 * Builds a CheerUtil for the activity, with a cheer result callback that forwards to the
 * activity's cheeredProc.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.utils.CheerUtil
import kotlin.jvm.internal.Lambda

internal class CheerUtilCreator(val activity: LiveStreamingActivity) : Lambda<CheerUtil>(0), Function0<CheerUtil> {
    override fun invoke() = CheerUtil(activity, CheerUtilCreatorCallback(this))
}
