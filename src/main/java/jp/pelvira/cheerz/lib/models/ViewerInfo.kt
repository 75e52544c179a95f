/*
 * Plain holder for one item's viewer and cheer counts, remaining time, image URL and guest poster
 * id.
 */
package jp.pelvira.cheerz.lib.models

class ViewerInfo (
        val itemId: Long,
        val viewer: Int,
        val cheerCount: Int,
        val leftTime: Long,
        val imageUrl: String,
        val guestPosterId: Long
)
