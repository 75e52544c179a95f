/*
 * Orders comments by descending commentId, so between ids 5 and 9 the comment with id 9 sorts
 * first.
 */
package jp.pelvira.cheerz.artist

import java.util.Comparator
import jp.pelvira.cheerz.lib.models.CommunityThread

class LatestFirstComparator<T> : Comparator<CommunityThread.Comment> {
    override fun compare(first: CommunityThread.Comment, second: CommunityThread.Comment): Int {
        return compareValues(second.commentId, first.commentId)
    }
}
