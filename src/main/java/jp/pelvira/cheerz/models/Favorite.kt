/*
 * Immutable value holding a favorite poster's id, name, nameRuby and image URL.
 */
package jp.pelvira.cheerz.models

data class Favorite(
    val posterId: Long,
    val name: String,
    val nameRuby: String,
    val imageUrl: String
)
