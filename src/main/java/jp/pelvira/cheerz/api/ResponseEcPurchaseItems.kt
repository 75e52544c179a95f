/*
 * Deserializes a purchased-items list response with Gson and flattens it into EcPurchaseItem
 * models. fromJson fills ItemsList, whose "Result" object holds InnerItem entries named after
 * their snake_case keys, and getItems copies each entry field by field.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.pelvira.cheerz.models.EcPurchaseItem

class ResponseEcPurchaseItems {

    class ItemsList : Responses.Response() {

        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Entries are appended in JSON order to a fresh list, so a missing Result or list gives an
         * empty list rather than null. The constructor arguments are positional and must match
         * EcPurchaseItem's parameter order.
         */
        fun getItems(): List<EcPurchaseItem> {
            return mutableListOf<EcPurchaseItem>().also { list ->
                result?.list?.map {
                    list.add(
                        EcPurchaseItem(
                            it.ec_item_id,
                            it.poster_id,
                            it.poster_name,
                            it.name,
                            it.description,
                            it.comment,
                            it.order_at,
                            it.ec_category_id,
                            it.ec_category_name,
                            it.image_url
                        )
                    )
                }
            }
        }

        class Result {
            var list: List<InnerItem>? = null
                private set
        }

        class InnerItem {
            var ec_item_id: Long = 0
                private set
            var poster_id: Long = 0
                private set
            var ec_category_id: Int = 0
                private set
            val poster_name = ""
            val name = ""
            val description = ""
            val comment = ""
            val order_at = ""
            val ec_category_name = ""
            val image_url = ""
        }

        companion object {

            fun fromJson(json: String): ItemsList {
                return Gson().fromJson(json, ItemsList::class.java)
            }
        }

    }
}
