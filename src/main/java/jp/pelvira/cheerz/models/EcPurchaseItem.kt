/*
 * Holds one purchased item as immutable values; every property defaults to zero or an empty
 * string, so it can be built without arguments.
 */
package jp.pelvira.cheerz.models

data class EcPurchaseItem(
    val ecItemId: Long = 0L,
    val posterId: Long = 0L,
    val posterName: String = "",
    val name: String = "",
    val description: String = "",
    val comment: String = "",
    val orderAt: String = "",
    val ecCategoryId: Int = 0,
    val ecCategoryName: String = "",
    val imageUrl: String = ""
)
