/*
 * Holds app-wide state in a companion flag that outlives any one activity and is shared between
 * screens.
 */
package jp.pelvira.cheerz

import android.app.Application

class CheerzApp : Application() {
    companion object {
        /**
         * Set when the item page changes a favourite, so the artist's item feed reloads when shown
         * again.
         */
        var reload = false
    }
}
