/*
 * Mute list request: it calls the backend with the token and with the user and poster ids, read
 * from the load action's refs when it runs.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.MuteUser
import kotlin.jvm.internal.Lambda

internal class MuteListFetch(val load: MuteListLoadAction, val token: String) : Lambda<List<MuteUser>>(1), Function1<Context, List<MuteUser>> {
    override fun invoke(context: Context) =
            Backend.sharedInstance(context).posterUserMuteList(load.userId.element, token, load.posterId.element)
}
