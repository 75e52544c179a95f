/*
 * Parses the thread detail response and returns its communityThread, throwing NullPointerException
 * when that is null.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.lib.models.CommunityThread

internal object CommunityThreadParser : (String)->CommunityThread {
    override fun invoke(json: String) = ResponsesCommunity.CommunityThreadDetail.fromJson(json).communityThread!!
}
