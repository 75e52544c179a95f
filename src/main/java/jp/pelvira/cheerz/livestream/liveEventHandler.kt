/*
 * Receives callbacks when a stream guest comes online or goes offline.
 */
package jp.pelvira.cheerz.livestream

interface liveEventHandler {
    fun onGuestOnline(uid: Int)
    fun onGuestOffline()
}
