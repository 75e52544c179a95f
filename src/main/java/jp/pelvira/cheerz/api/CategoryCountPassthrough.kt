package jp.pelvira.cheerz.api

// Returns the raw response unchanged
internal object CategoryCountPassthrough : (String)  -> String {
    /**
     * Nothing is parsed or validated, so malformed JSON is never rejected here.
     */
    override fun invoke(json: String): String {
        return json
    }
}
