/*
 * Holds an enabled flag, title, body and image URL, with an empty form from createEmpty and a pair
 * type for cheer and favorite messages.
 */
package jp.pelvira.cheerz.models

/**
 *  感謝メール設定を表現するモデル
 */
data class ThanksMessage(val isEnabled: Boolean,
                         val title: String,
                         val body: String,
                         val imageUrl: String,
) {
    private constructor() : this(false, "", "", "")
    data class CheerAndFavorite(val cheer: ThanksMessage, val favorite: ThanksMessage)

    /**
     * Only the body decides emptiness, so a message with a title or image URL but an empty body
     * still counts as empty.
     */
    fun isEmpty(): Boolean {
        return body.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return !isEmpty()
    }

    companion object {
        fun createEmpty(): ThanksMessage {
            return ThanksMessage()
        }
    }
}
