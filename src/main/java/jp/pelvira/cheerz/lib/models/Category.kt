/*
 * Holds a category's id, name, start and end times and limited flag. Parceler fills the fields
 * through the no-argument constructor.
 */
package jp.pelvira.cheerz.lib.models

import org.parceler.Parcel

@Parcel
data class Category(val categoryId: Long, val name: String, val startTime: Long, val endTime: Long, val isLimited: Boolean) {
    @Suppress("unused")
    ///this is necessary for Parceler
    private constructor() : this(0, "", 0L, 0L, false)
}
