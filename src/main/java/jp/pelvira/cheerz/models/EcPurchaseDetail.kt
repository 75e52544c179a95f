package jp.pelvira.cheerz.models

/**
 * ECルートが関与するアイテムを提供します。
 */
data class EcPurchaseDetail(
    val ecItemId: Long = 0,
    val posterId: Long = 0,
    val name: String = "",
    val description: String = "",
    val comment: String = "",
    val thanksComment: String = "",
    val sellingType: Int = 0,
    val status: Int = 0,
    val isPublic: Int = 0,
    val posterImageUrl: String = "",
    val ecCategoryId: Int = 0,
    val ecCategoryName: String = "",
    val notice: String = "",
    val storage: List<EcPurchaseStorage>? = null
)
