/*
 * Parses a poster-detail response into a Poster, passing along the poster id fixed at
 * construction.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Poster

internal class PosterDetail(private val posterId: Long) : (String)  -> Poster {
    override fun invoke(json: String): Poster {
        return ResponsesPosters.PostersDetail.fromJson(json).toPoster(posterId)
    }
}
