/*
 * Parses the events list response and returns its events list unchanged.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.EventSummary

internal object EventsListParser : (String)->List<EventSummary> {
    override fun invoke(json: String) = ResponsesEvents.EventsList.fromJson(json).events
}
