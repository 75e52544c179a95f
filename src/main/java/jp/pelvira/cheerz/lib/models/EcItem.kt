/*
 * Holds one EC item with every field nullable and defaulting to zero or an empty string, which
 * gives Kotlin a no-argument constructor that the Parcelable reader calls directly.
 */
package jp.pelvira.cheerz.lib.models

import org.parceler.Parcel

// All parameters have defaults, so a no-argument constructor is generated for Parceler
@Parcel
class EcItem(
        val ecItemId: Long? = 0L,
        val name: String? = "",
        val description: String? = "",
        val comment: String? = "",
        val notice: String? = "",
        val categoryId: Int? = 0,
        val categoryName: String? = "",
        val status: Int? = 0,
        val alert: String? = "",
        val isPurchased: Int? = 0,
        val postedTime: Long? = 0L,
        val mainImageUrl: String? = "",
        val width: Int? = 0,
        val height: Int? = 0,
        val webUrl: String? = ""
) {

    companion object {

        /**
         * Equals the default ecItemId of zero.
         */
        const val UNSPECIFIED_ID = 0L
    }
}
