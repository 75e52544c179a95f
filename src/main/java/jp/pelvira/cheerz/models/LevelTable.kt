/*
 * Keeps level records in the order they were added and looks them up by level. A failed lookup
 * falls back to the first or the last record instead of null. Null comes back only when the table
 * is empty. `replace` copies another table's records into this one.
 */
package jp.pelvira.cheerz.models

class LevelTable {

    // Level => Record
    private var records: ArrayList<Record> = ArrayList()

    fun add(record: Record) {
        records.add(record)
    }

    /**
     * The list is scanned backwards, so with duplicate levels the record added last is returned.
     * For example, with levels [1, 2, 2], get(2) returns the second 2, and get(9) falls back to
     * the level-1 record.
     */
    @Synchronized()
    operator fun get(level: Int): Record? {
        // find (last match wins)
        var record: Record? = null
        for (r in records.asReversed()) {
            if (r.level == level) {
                record = r
                break
            }
        }

        // optimistic view ...
        if (record == null && 0 < records.size) {
            record = records[0]
        }

        return record
    }

    /**
     * Looks for level + 1. The last record is never scanned, but the fallback returns it anyway
     * when nothing matches.
     */
    @Synchronized()
    fun getNext(level: Int): Record? {
        // find
        var record: Record? = null
        for (i in 0 until records.size - 1) {
            if (records[i].level == level + 1) {
                record = records[i]
                break
            }
        }

        // optimistic view ...
        if (record == null && 0 < records.size) {
            record = records[records.size - 1]
        }

        return record
    }

    fun count(): Int {
        return records.size
    }

    @Synchronized()
    fun replace(table: LevelTable) {
        records.clear()
        records.addAll(table.records)
    }

    companion object {
        fun createEmptyTable() : LevelTable = LevelTable()
    }

    class Record(val level: Int,
                 val totalCheer: Int,
                 val cheer: Int,
                 val recovery: Int)
}
