/*
 * Checks under Robolectric that a LiveRankingView built on the application context finds its
 * line_0 view as a TextView and also finds its line_1 view.
 */
package jp.pelvira.cheerz.lib.views

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import jp.pelvira.cheerz.lib.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibResourcesTest {
    @Test
    fun libViewFindsItsLayoutByTheHandKeptIds() {
        val view = LiveRankingView(RuntimeEnvironment.getApplication())
        assertTrue(view.findViewById<TextView>(R.id.line_0) is TextView)
        assertNotNull(view.findViewById<TextView>(R.id.line_1))
    }
}
