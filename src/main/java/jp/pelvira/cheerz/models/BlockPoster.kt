package jp.pelvira.cheerz.models

/**
 * ブロック済みユーザーを提供します。
 */
data class BlockPoster(
    val posterId: Long,
    val name: String,
    val imageUrl: String
)
