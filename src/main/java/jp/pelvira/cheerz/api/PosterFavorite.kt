/*
 * Parses a favorite response for its thanks message, then flips the held poster's favorite state;
 * because parsing comes first, the poster is not toggled if parsing throws.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.Poster
import jp.pelvira.cheerz.models.ThanksMessage

internal class PosterFavorite(private val poster: Poster) : (String)  -> ThanksMessage {
    override fun invoke(json: String): ThanksMessage {
        val thanksMessage = ResponsesPosters.PostersFavorite
                .fromJson(json)
                .getThanksMessage()
        poster.toggleFavorite()
        return thanksMessage
    }
}
