/*
 * Returns the block-delete response text unchanged, leaving any parsing to the caller.
 */
package jp.pelvira.cheerz.api

internal object UserPosterBlockDeletePassthrough : (String) -> String {
    override fun invoke(json: String): String {
        return json
    }
}
