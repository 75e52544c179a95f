/*
 * Parses the purchase detail response and returns getDetail(), throwing NullPointerException if
 * that is null.
 */
package jp.pelvira.cheerz.api

import jp.pelvira.cheerz.models.EcPurchaseDetail

internal object EcPurchaseDetailParser : (String)->EcPurchaseDetail {
    override fun invoke(json: String) = ResponseEcPurchaseDetail.PurchaseDetail.fromJson(json).getDetail()!!
}
