/*
 * Label value that Parceler can rebuild through its private no-arg constructor.
 */
package jp.pelvira.cheerz.lib.models

import org.parceler.Parcel

@Parcel
data class PosterLabel(val labelId: Long, val type: Int, val name: String, val endTime: Long, val eventUrl:String) {
    /**
     * The parcel reader builds this placeholder instance by reflection, then overwrites every
     * field.
     */
    private constructor() : this(0L, -1, "", 0L, "")

    companion object {
        fun minimal(labelId: Long, name: String): PosterLabel {
            return PosterLabel(labelId, -1, name, 0L, "")
        }
    }

    val eventId: Long
        get() = labelId
}
