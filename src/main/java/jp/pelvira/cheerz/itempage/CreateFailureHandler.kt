/*
 * Background call that fetches the current user's own profile from the shared Backend as a User.
 */
package jp.pelvira.cheerz.itempage

import android.content.Context
import jp.pelvira.cheerz.api.Backend
import jp.pelvira.cheerz.models.User

/**
 * Returns the backend result synchronously; any exception it throws reaches the caller.
 */
class CreateFailureHandler : (Context) -> User {
    override fun invoke(context: Context): User {
        return Backend.sharedInstance(context).usersMyProfile()
    }
}
