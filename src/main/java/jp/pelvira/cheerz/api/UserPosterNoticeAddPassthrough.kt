/*
 * Returns the notice-add response text unchanged, leaving any parsing to the caller.
 */
package jp.pelvira.cheerz.api

internal object UserPosterNoticeAddPassthrough : (String) -> String {
    override fun invoke(json: String): String {
        return json
    }
}
