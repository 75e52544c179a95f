/*
 * Point figures for a time window. For example, a total of 100 with 30 additional gives a base of
 * 70.
 */
package jp.pelvira.cheerz.models

data class Points(
        val total: Int,
        val additional: Int,
        val limitedItemId: Long,
        val startAt: Long,
        val endAt: Long ) {
    val base: Int
        // 基本ポイント（追加分を除く）
        get() = total - additional
}
