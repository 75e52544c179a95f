/*
 * Accumulates cheer summaries and records through overloaded add methods; both getters return new
 * lists, so callers can't change the stored ones.
 */
package jp.pelvira.cheerz.models

class StatInfo {
    private val summaryList = mutableListOf<CheerSummary>()
    private val recordList = mutableListOf<Record>()

    fun add(summary: CheerSummary) {
        summaryList.add(summary)
    }

    fun add(record: Record) {
        recordList.add(record)
    }

    val summaries : List<CheerSummary> get() {
        val list = mutableListOf<CheerSummary>()
        list.addAll(summaryList)
        return list
    }

    val records : List<Record> get() {
        val list = mutableListOf<Record>()
        list.addAll(recordList)
        return list
    }
}
