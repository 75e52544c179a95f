/*
 * Parses a my-favorites posters response and converts it into a list of Favorite models.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.Favorite

internal object MyFavoriteList : (String) -> List<Favorite> {
    override fun invoke(json: String): List<Favorite> {
        return ResponsesPosters.PostersMyFavoriteList
                .fromJson(json)
                .toFavorites()
    }
}
