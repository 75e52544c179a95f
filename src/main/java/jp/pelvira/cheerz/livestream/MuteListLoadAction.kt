/*
 * Given a User, starts a mute list request with a loading indicator and alert-style failure
 * handling, then applies the result to the comment list through MuteListApply.
 */
package jp.pelvira.cheerz.livestream

import jp.pelvira.cheerz.api.ApiTask
import jp.pelvira.cheerz.api.ApiTask2
import jp.pelvira.cheerz.models.User
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class MuteListLoadAction(val activity: LiveStreamingActivity, val userId: Ref.LongRef, val posterId: Ref.LongRef) : Lambda<Unit>(1), Function1<User, Unit> {
    override fun invoke(it: User) {
        // If the token is null, no request is made.
        val token = it.token ?: return
        ApiTask2(activity, ApiTask.Failed.Alert, MuteListFetch(this, token))
                .onSuccess(MuteListApply(this))
                .withLoading()
                .execute()
    }
}
