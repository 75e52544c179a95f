/*
 * Holds one entry of a live comment stream: ids, a kind from Type, optional text, sender details
 * and cheer count, plus Ranking rows added through addRanking. typeOf turns integer kind codes
 * into Type.
 */
package jp.pelvira.cheerz.lib.models

class LiveComment(
    val commentId: Long,
    val itemId: Long,
    val type: Type,
    val comment: String = "",
    val name: String = "",
    val userId: Long = 0L,
    val cheerCount: Int = 0,
    val imageUrl: String = "",
    val muted: Int = 0
) {

    enum class Type {
        Comment,    // 自由記述
        Cheer,      // 声援による振動
        Twitter,    // 動画をツイートした
        Ranking,    // ランキング
        Favorite,   // 動画をお気に入り登録した
        Enter,      // コメントルーム入室
        System,     // システムメッセージ
        ;
    }

    companion object {
        /**
         * Codes 4 and 5 both give Ranking and 7 gives Twitter. Code 3 and any unlisted code give
         * null, and no code yields System.
         */
        fun typeOf(type: Int): Type? {
            return when (type) {
                1 -> Type.Comment
                2 -> Type.Cheer
                4, 5 -> Type.Ranking
                6 -> Type.Favorite
                7 -> Type.Twitter
                8 -> Type.Enter
                else -> null
            }
        }
    }

    class Ranking(val rank: Int = 0, val name: String = "", val cheerCount: Int = 0, val imageUrl: String = "") {
    }

    /**
     * Declared as a read-only List but created as a mutable list. The type check in addRanking
     * smart-casts it so rows are appended in call order.
     */
    val ranking: List<Ranking> = mutableListOf()

    fun addRanking(rank: Int, name: String, cheerCount: Int, imageUrl: String) {
        if (ranking is MutableList<Ranking>) {
            ranking.add(Ranking(rank, name, cheerCount, imageUrl))
        }
    }
}
