/*
 * Orders comments by ascending commentId, so id 5 sorts before id 9.
 */
package jp.pelvira.cheerz.artist

import java.util.Comparator
import jp.pelvira.cheerz.lib.models.CommunityThread

class OldestFirstComparator<T> : Comparator<CommunityThread.Comment> {
    override fun compare(first: CommunityThread.Comment, second: CommunityThread.Comment): Int {
        return compareValues(first.commentId, second.commentId)
    }
}
