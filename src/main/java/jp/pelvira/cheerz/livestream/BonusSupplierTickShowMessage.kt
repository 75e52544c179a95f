/*
 * Success handler for a bonus supplier tick: it ignores the returned User and appends a fixed
 * point-earned message to the comment list.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.models.User
import kotlin.jvm.internal.Lambda

internal class BonusSupplierTickShowMessage(val supplier: LiveStreamingActivity.BonusSupplier) : Lambda<Unit>(1), Function1<User, Unit> {
    override fun invoke(it: User) {
        supplier.activity.commentList.addMessage(supplier.activity.getString(R.string.got_point_by_cheerst))
    }
}
