/*
 * Parses the event detail response and returns its event field.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.EventSummary

internal object EventsDetailParser : (String)->EventSummary {
    override fun invoke(json: String) = ResponsesEvents.EventsDetail.fromJson(json).event
}
