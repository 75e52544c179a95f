/*
 * Parses a block-list response and converts its entries into a list of BlockPoster models.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.BlockPoster

internal object UserPosterBlockList : (String) -> List<BlockPoster> {
    override fun invoke(json: String): List<BlockPoster> {
        return ResponsesPosters.PostersBlockList
                .fromJson(json)
                .toBlocks()
    }
}
