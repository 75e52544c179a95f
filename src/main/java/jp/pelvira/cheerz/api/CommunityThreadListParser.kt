/*
 * Parses the thread list response and returns its communityThread list as is.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.CommunityThread

internal object CommunityThreadListParser : (String)-> List<CommunityThread> {
    override fun invoke(json: String) = ResponsesCommunity.CommunityThreadList.fromJson(json).communityThread
}
