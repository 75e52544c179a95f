/*
 * Parses a message-box receive response and returns the point value it carries.
 */
package jp.pelvira.cheerz.api

internal object MessageBoxesReceivePoint : (String)  -> Int {
    override fun invoke(json: String): Int {
        return ResponsesMessageBoxes.MessageBoxesReceive.fromJson(json).getPoint()
    }
}
