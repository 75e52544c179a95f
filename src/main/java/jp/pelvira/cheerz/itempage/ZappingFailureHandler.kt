/*
 * Failure handler for the zapping request: it logs the error and shows nothing to the user.
 */
package jp.pelvira.cheerz.itempage

import jp.pelvira.cheerz.lib.LogUtil

class ZappingFailureHandler : ((Throwable?) -> Unit) {
    override fun invoke(error: Throwable?) {
        // A null error or a null message both log "error".
        LogUtil.e(error?.message ?: "error")
    }
}
