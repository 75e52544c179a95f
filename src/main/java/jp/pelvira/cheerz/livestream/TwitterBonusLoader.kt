/*
 * Requests the Twitter bonus from the shared backend and returns the user object the backend sends
 * back.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.models.User

internal object TwitterBonusLoader : Function1<Context, User> {
  override fun invoke(context: Context): User {
    return Backend.sharedInstance(context).usersTwitterBonus()
  }
}
