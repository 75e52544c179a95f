/*
 * Deserializes an EC purchase detail response with Gson and turns it into model objects. fromJson
 * fills PurchaseDetail, whose Result holds the item fields and a list of InnerStorage entries.
 * getDetail copies Result into an EcPurchaseDetail, and makeStoreges turns each storage entry into
 * an EcPurchaseStorage. The error fields are inherited from Responses.Response.
 */
package jp.pelvira.cheerz.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.pelvira.cheerz.models.EcPurchaseDetail
import jp.pelvira.cheerz.models.EcPurchaseStorage

class ResponseEcPurchaseDetail {

    class PurchaseDetail : Responses.Response() {

        /**
         * Gson reads this from the capitalised "Result" key; if that key is missing it stays null
         * and getDetail returns null.
         */
        @SerializedName("Result")
        var result: Result? = null
            private set

        /**
         * Arguments are passed by position, so their order must match the EcPurchaseDetail
         * constructor; status is not passed, and a fixed 0 fills the eighth slot.
         */
        fun getDetail(): EcPurchaseDetail? {
            return result?.let { item ->
                EcPurchaseDetail(
                    item.ec_item_id,
                    item.poster_id,
                    item.name,
                    item.description,
                    item.comment,
                    item.thanks_comment,
                    item.selling_type,
                    0,
                    item.is_public,
                    item.poster_image_url,
                    item.ec_category_id,
                    item.ec_category_name,
                    item.notice,
                    item.makeStoreges()
                )
            }
        }

        /**
         * Property names are the JSON keys themselves, since no SerializedName is given, so
         * renaming one breaks its mapping; string fields start empty and stay empty when their key
         * is absent.
         */
        class Result {
            var ec_item_id: Long = 0
                private set
            var poster_id: Long = 0
                private set
            var is_public: Int = 0
                private set
            var selling_type: Int = 0
                private set
            var ec_category_id: Int = 0
                private set
            var status: Int = 0
                private set
            var storages: List<InnerStorage>? = null
                private set
            val name = ""
            val description = ""
            val comment = ""
            val thanks_comment = ""
            val poster_image_url = ""
            val ec_category_name = ""
            val notice = ""

            /**
             * Returns null when storages is null and an empty list for an empty array, keeping
             * JSON order; ec_item_id is not carried over, and the fourteenth argument is always
             * null.
             */
            fun makeStoreges(): List<EcPurchaseStorage>? {
                return storages?.map {
                    EcPurchaseStorage(
                        it.id,
                        0,
                        it.file_type,
                        it.width,
                        it.height,
                        it.mime_type,
                        it.extension,
                        it.is_main,
                        it.duration,
                        it.sort,
                        it.updated_at,
                        it.image_url,
                        it.hls_url,
                        null,
                        it.audio_url
                    )
                }
            }
        }

        class InnerStorage {
            var id: Long = 0
                private set
            var ec_item_id: Long = 0
                private set
            var file_type: Int = 0
                private set
            var width: Int = 0
                private set
            var height: Int = 0
                private set
            val mime_type: String = ""
            val extension: String = ""
            var is_main: Int = 0
                private set
            var duration: Long = 0
                private set
            var sort: Int = 0
                private set
            val updated_at = ""
            var audio_url: String? = null
                private set
            var image_url: String? = null
                private set
            var hls_url: String? = null
                private set
        }

        companion object {

            fun fromJson(json: String): PurchaseDetail {
                return Gson().fromJson(json, PurchaseDetail::class.java)
            }
        }

    }
}
