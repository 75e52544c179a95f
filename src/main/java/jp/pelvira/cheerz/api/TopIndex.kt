/*
 * Parses the top-index response and extracts the HomeInfo object from the parsed result.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.HomeInfo

internal object TopIndex : (String) -> HomeInfo {
    override fun invoke(json: String): HomeInfo {
        return ResponsesTop.TopIndex
                .fromJson(json)
                .getHomeInfo()
    }
}
