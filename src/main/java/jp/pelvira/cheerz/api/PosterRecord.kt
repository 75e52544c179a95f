/*
 * Parses a poster record response and reduces it to a single ResultSummary value.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.ResultSummary

internal object PosterRecord : (String) -> ResultSummary {
    override fun invoke(json: String): ResultSummary {
        return ResponsesPosters.PostersRecord
                .fromJson(json)
                .toSummary()
    }
}
