/*
 * Adapts a JSON string to a list of Subscription by parsing it as ResponsesUsers.UsersSupportList
 * and calling getSubscriptions.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.Subscription

internal object UsersSupportListMapper : (String) -> List<Subscription> {

    override fun invoke(json: String): List<Subscription> {
        return ResponsesUsers.UsersSupportList.fromJson(json).getSubscriptions()
    }

}
