/*
 * Fetches the user's own profile from the shared backend; CheerMeterHandler runs it as its API
 * task.
 */
package jp.pelvira.cheerz.livestream

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.models.User

internal object MyProfileFetcher : Function1<Context, User> {
  override fun invoke(context: Context): User {
    return Backend.sharedInstance(context).usersMyProfile()
  }
}
