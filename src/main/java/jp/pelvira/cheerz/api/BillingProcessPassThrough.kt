/*
 * Returns the response text unchanged, for callers that want the raw string.
 */
package jp.pelvira.cheerz.api

internal object BillingProcessPassThrough : (String)->String {
    override fun invoke(json: String) = json
}
