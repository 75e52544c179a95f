/*
 * Checks that a poster created with one group appends a second group to its caption.
 */
package jp.pelvira.cheerz.lib.models

import org.junit.Assert.assertEquals
import org.junit.Test

class PosterTest {
    @Test
    fun aPosterMadeWithAGroupNameTakesMoreGroups() {
        val poster = Poster.minimal(1, "Aki", "", "Unit")
        poster.addGroup(2, "Duo")
        // Groups appear in the order added, joined by a slash.
        assertEquals("Unit/Duo", poster.groupCaption)
    }
}
