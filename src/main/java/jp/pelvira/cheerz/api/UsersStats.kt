/*
 * Parses a user-stats response into a full StatInfo; UsersRecord reads the same response but keeps
 * only its records.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.StatInfo

internal object UsersStats : (String) -> StatInfo {
    override fun invoke(json: String): StatInfo {
        return ResponsesUsers.UsersStats
                .fromJson(json)
                .toInfo()
    }
}
