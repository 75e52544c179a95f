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

    /**
     * Both getters return copies, so changing the result leaves the stored list untouched and
     * later add calls don't appear in it.
     */
    fun getSummaries() : List<CheerSummary> {
        val list = mutableListOf<CheerSummary>()
        list.addAll(summaryList)
        return list
    }

    fun getRecords() : List<Record> {
        val list = mutableListOf<Record>()
        list.addAll(recordList)
        return list
    }
}
