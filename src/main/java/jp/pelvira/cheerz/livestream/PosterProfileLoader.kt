/*
 * Loads poster details for the guest UID of the current LiveVideoActivity, parsed as a Long.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.lib.models.Poster

internal object PosterProfileLoader : Function1<Context, Poster> {
  override fun invoke(context: Context): Poster {
    // Throws when there is no current activity or UID, and toLong throws on a non-numeric UID.
    return Backend.sharedInstance(context).postersDetail(LiveVideoActivity.current?.guestUid!!.toLong())
  }
}
