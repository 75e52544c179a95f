/*
 * Request step of a bonus supplier tick: it calls the backend's streaming bonus endpoint with the
 * given context and returns its User.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.models.User
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object BonusSupplierTickFetchBonus : Lambda<User>(1), Function1<Context, User> {
    override fun invoke(context: Context) = Backend.sharedInstance(context).itemsStreamingBonus()
}
