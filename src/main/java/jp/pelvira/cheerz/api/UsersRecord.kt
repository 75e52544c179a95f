/*
 * Parses the same stats response as UsersStats but keeps only the record list from the converted
 * StatInfo.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.Record

internal object UsersRecord : (String) -> List<Record> {
    override fun invoke(json: String): List<Record> {
        return ResponsesUsers.UsersStats
                .fromJson(json)
                .toInfo()
                .records
    }
}
