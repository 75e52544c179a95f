/*
 * Parses a posters-ranking response and returns its posters together with a title as
 * Poster.ListWithTitle.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Poster

internal object PosterRanking : (String) -> Poster.ListWithTitle {
    override fun invoke(json: String): Poster.ListWithTitle {
        return ResponsesPosters.PostersRanking
                .fromJson(json)
                .getPosters()
    }
}
