/*
 * Parses a favorite response for its thanks message, then finds the poster with the given id in
 * the shared cache and marks it as favorite.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.models.ThanksMessage

internal class PosterFavoriteForce(private val posterId: Long) : (String)  -> ThanksMessage {
    override fun invoke(json: String): ThanksMessage {
        val thanksMessage = ResponsesPosters.PostersFavorite
                .fromJson(json)
                .getThanksMessage()
        // Mark the cached poster as favorite rather than toggling it
        Poster.Cache.sharedInstance().get(posterId)?.let {
            // If the id is not in the cache, nothing is marked and the message is still returned.
            it.isFavorite = true
        }
        return thanksMessage
    }
}
