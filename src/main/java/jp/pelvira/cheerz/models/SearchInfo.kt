/*
 * Collects poster and group entries for search, each built as an Item whose reading and
 * comma-separated keys are converted once to upper-case katakana. Because a query gets the same
 * conversion in match, hiragana and katakana input find the same entries. The reading also yields
 * a kana row heading, stored in initial. Labels are stored through addLabel but are not exposed by
 * any member.
 */
package jp.pelvira.cheerz.models

import android.content.Context
import java.util.Locale
import jp.pelvira.cheerz.R
import jp.pelvira.cheerz.lib.models.PosterLabel

class SearchInfo {
    val posters: ArrayList<Item> = arrayListOf()
    val groups: ArrayList<Item> = arrayListOf()
    private val labels: MutableList<PosterLabel> = mutableListOf()

    fun addPoster(
        id: Long,
        name: String,
        nameRuby: String,
        imageUrl: String,
        category:String,
        keys: String
    ) {
        posters.add(Item(Type.Poster, id, name, nameRuby, imageUrl, category, keys))
    }

    fun addGroup(
        id: Long,
        name: String,
        nameRuby: String,
        imageUrl: String,
        keys: String
    ) {
        // Groups have no category, so an empty string is stored in its place.
        groups.add(Item(Type.Group, id, name, nameRuby, imageUrl, "", keys))
    }

    fun addLabel(id: Long, name: String) {
        labels.add(PosterLabel.minimal(id, name))
    }

    enum class Type {
        Group, Poster
    }

    class Item(
        val type: Type,
        id: Long,
        val name: String,
        nameRuby: String,
        val imageUrl: String,
        val category : String,
        keys: String
    ) {
        companion object {
            fun createEmpty(context: Context, type: Type) : Item {
                val name = context.getString(R.string.no_search_result)
                // Placeholder row with id 0 and the localized no-result text; its empty reading
                // gives an empty initial.
                return Item(type, 0, name, "", "", "", "")
            }
        }

        val posterId: Long = id
        /**
         * Declaration order matters: initial below reads this converted property, so it must be
         * assigned first.
         */
        private val nameRuby = hiraganaToKatakana(nameRuby)
        private var keys = splitKeys(keys)
            .map { hiraganaToKatakana(it) }
            .toTypedArray()
        val initial = initialOf(this.nameRuby)

        // Splits on commas and drops trailing empty entries
        private fun splitKeys(keys: String) : List<String> {
            val splitted = keys.split(",")
            // split always returns at least one element, so this branch is never taken; an empty
            // input becomes [""], whose lastIndex of -1 yields an empty list.
            if (splitted.isEmpty()) {
                return listOf()
            }
            // For "a,b,," this is 1, keeping ["a","b"]; empty entries between commas are kept.
            val lastIndex = splitted.indexOfLast { it.isNotEmpty() }
            return splitted.subList(0,lastIndex + 1)
        }

        fun match(s: String) : Boolean {
            val key = hiraganaToKatakana(s)
            // Keys are compared after conversion, but name is compared as stored, so a hiragana
            // query only matches a name written in katakana or upper case.
            return keys.any { it.contains(key) } || name.contains(key)
        }

        // Shifts hiragana (U+3041..U+3093) to the matching katakana and upper-cases the result
        private fun hiraganaToKatakana(s: String) : String {
            val sb = StringBuilder()
            s.forEach { ch ->
                val code = ch.code

                if (0x3041 <= code && 0x3093 >= code) {
                    // The two blocks are 0x60 apart, so 'あ' (U+3042) becomes 'ア' (U+30A2).
                    sb.append((code - 0x3041 + 0x30A1).toChar())
                } else {
                    sb.append(ch)
                }
            }
            // Upper-casing makes Latin keys and queries compare without regard to case.
            return sb.toString().uppercase(Locale.getDefault())
        }

        // Maps the first katakana to the hiragana heading of its row
        private fun initialOf(s: String) : String {
            if (s.isEmpty()) {
                return ""
            }
            return s[0].let { first ->
                when (first) {
                    in 'ア' .. 'オ' -> "あ"
                    in 'カ' .. 'コ', in 'ガ' .. 'ゴ' -> "か"
                    in 'サ' .. 'ソ', in 'ザ' .. 'ゾ'-> "さ"
                    in 'タ' .. 'ト', in 'ダ' .. 'ド' -> "た"
                    in 'ナ' .. 'ノ' -> "な"
                    in 'ハ' .. 'ホ', in 'バ' .. 'ボ', in 'パ' .. 'ポ' -> "は"
                    in 'マ' .. 'モ' -> "ま"
                    in 'ヤ' .. 'ヨ' -> "や"
                    in 'ラ' .. 'ロ' -> "ら"
                    in 'ワ' .. 'ン' -> "わ"
                    else -> {
                        // Characters outside the listed rows, such as Latin letters or digits,
                        // head their own group as the first UTF-16 unit.
                        s.substring(0,1)
                    }
                }
            }
        }
    }
}
