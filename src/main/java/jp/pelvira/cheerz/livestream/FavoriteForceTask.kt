/*
 * Wraps one poster's favorite request as a function of Context, so ApiTask2 can run it and receive
 * the backend's ThanksMessage.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context

import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.models.ThanksMessage

internal class FavoriteForceTask(private val posterId: Long) : Function1<Context, ThanksMessage> {
    override fun invoke(context: Context): ThanksMessage {
        return Backend.sharedInstance(context).postersFavoriteForce(posterId)
    }
}
