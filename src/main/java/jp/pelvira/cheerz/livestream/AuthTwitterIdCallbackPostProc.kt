/*
 * Reloads the activity, then opens the keyboard if an opener is set.
 */
package jp.pelvira.cheerz.livestream

internal class AuthTwitterIdCallbackPostProc(val callback: AuthTwitterIdCallback) : Runnable {
    override fun run() {
        callback.activity.reload(true)
        callback.activity.keyboardOpener?.open()
    }
}
