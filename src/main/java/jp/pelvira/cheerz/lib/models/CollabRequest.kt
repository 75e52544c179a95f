/*
 * Collects collaboration requests. addRequest appends a Request built from the guest details to a
 * list that callers only see as read-only.
 */
package jp.pelvira.cheerz.lib.models

class CollabRequest(roomId: String){
    val request: List<Request> = ArrayList()

    /**
     * The cast succeeds because the list is created as an ArrayList.
     */
    fun addRequest(collabId: kotlin.Long, guestName: String, guestImgUrl: String, guestSmallImgUrl: String) {
        (request as? MutableList)?.add(Request(collabId, guestName, guestImgUrl, guestSmallImgUrl))
    }

    class Request(
        val collabId: kotlin.Long,
        val guestName: String,
        val guestImgUrl: String,
        val guestSmallImgUrl: String
    )
}
