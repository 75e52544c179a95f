/*
 * Parses a notice select-option response and converts it into a plain list of option strings.
 */
package jp.pelvira.cheerz.api

internal object UserPosterNoticeSelectOptions : (String) -> List<String> {
    override fun invoke(json: String): List<String> {
        return ResponsesPosters.UserPosterNoticeSelectOption
                .fromJson(json)
                .toOptions()
    }
}
