/*
 * Parses a poster search response and converts it into a SearchInfo result for the caller.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.SearchInfo

internal object PosterSearchList : (String) -> SearchInfo {
    override fun invoke(json: String): SearchInfo {
        return ResponsesPosters.PostersSearchList
                .fromJson(json)
                .toInfo()
    }
}
