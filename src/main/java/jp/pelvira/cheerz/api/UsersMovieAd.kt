/*
 * Parses a movie-ad response and converts it into the VideoReward.AdInfo it describes.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.utils.VideoReward

internal object UsersMovieAd : (String) -> VideoReward.AdInfo {
    override fun invoke(json: String): VideoReward.AdInfo {
        return ResponsesUsers.UsersMovieAd
                .fromJson(json)
                .toInfo()
    }
}
