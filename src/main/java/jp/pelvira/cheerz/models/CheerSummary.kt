/*
 * Immutable per-poster cheer totals with image links and two voice counts.
 */
package jp.pelvira.cheerz.models

data class CheerSummary(
        val posterId: Long,
        val name: String,
        val cheerCount: Int,
        val imageUrl: String,
        val thumbnailUrl: String,
        val posterVoiceCount: Int,
        val havingVoiceCount: Int
)
