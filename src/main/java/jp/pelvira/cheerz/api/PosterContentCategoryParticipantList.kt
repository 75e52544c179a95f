/*
 * Parses a content-category participant response from JSON and converts its entries into a list of
 * Poster models.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Poster

internal object PosterContentCategoryParticipantList : (String) -> List<Poster> {
    override fun invoke(json: String): List<Poster> {
        return ResponsesPosters.PostersContentCategoryParticipant.fromJson(json).toPosters()
    }
}
