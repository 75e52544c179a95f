/*
 * Holds a shared in-memory set of read message ids, rebuilt by reset from each message's read flag
 * and extended by add; contains and screening consult it, and screening prunes read ids from a
 * caller's list.
 */
package jp.pelvira.cheerz.messagebox

import jp.pelvira.cheerz.lib.models.Message

object MessageReadIds {

    private val readIds = HashSet<Long>()

    fun reset(messages: List<Message>) {
        readIds.clear()
        for (m in messages) {
            if (m.read) readIds.add(m.messageId)
        }
    }

    val asList: List<Long> get() {
        val list = ArrayList<Long>(readIds.size)
        for (id in readIds) list.add(id)
        return list
    }

    /**
     * Returns true only for a newly stored id; 0 yields false because contains already counts it
     * read.
     */
    fun add(messageId: Long): Boolean {
        if (!contains(messageId)) {
            readIds.add(messageId)
            return true
        }
        return false
    }

    fun contains(messageId: Long): Boolean {
        // An id of 0 always counts as read
        if (messageId == 0L) {
            return true
        }
        return readIds.contains(messageId)
    }

    fun screening(ids: MutableList<Long>, guard: List<Long>) {
        synchronized(ids) {
            val idsToRemove = ArrayList<Long>()
            for (id in ids) {
                // Checks the raw set, not contains, so id 0 is pruned only if it was stored.
                if (readIds.contains(id) && !guard.contains(id)) {
                    idsToRemove.add(id)
                }
            }
            ids.removeAll(idsToRemove)
        }
    }
}
