/*
 * Parses a pre-login response and reports only whether it flags a point reset.
 */
package jp.pelvira.cheerz.api

internal object UsersPreLogin : (String)  -> Boolean {
    override fun invoke(json: String): Boolean {
        return ResponsesUsers.UsersPreLogin
                .fromJson(json)
                .isPointReset()
    }
}
