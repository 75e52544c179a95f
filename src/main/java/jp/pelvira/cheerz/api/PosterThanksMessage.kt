/*
 * Parses a thanks-message response and returns its messages combined into one
 * ThanksMessage.CheerAndFavorite value.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.ThanksMessage

internal object PosterThanksMessage : (String) -> ThanksMessage.CheerAndFavorite {
    override fun invoke(json: String): ThanksMessage.CheerAndFavorite {
        return ResponsesPosters.PostersThanksMessage
                .fromJson(json)
                .getThanksMessages()
    }
}
