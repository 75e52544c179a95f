/*
 * Describes one stored media file, linked to an item through ecItemId; its numeric and text fields
 * default to zero or empty.
 */
package jp.pelvira.cheerz.models

data class EcPurchaseStorage(
    val id: Long = 0L,
    val ecItemId: Long = 0L,
    val fileType: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val mimeType: String = "",
    val extension: String = "",
    val isMain: Int = 0,
    val duration: Long = 0L,
    val sort: Int = 0,
    val updatedAt: String = "",
    val imageUrl: String? = null,
    val hlsUrl: String? = null,
    val thumbnailUrl: String? = null,
    val audioUrl: String? = null
)
