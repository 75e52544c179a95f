/*
 * Immutable value holder for one information entry: id, optional title, link and image URLs, and a
 * date.
 */
package jp.pelvira.cheerz.models

data class Information(val informationId: Long,
                       val title: String?,
                       val jumpUrl: String?,
                       val imageUrl: String?,
                       val date: Long)
