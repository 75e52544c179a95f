/*
 * Base for the Gson response classes, each of which inherits error_code and message from the same
 * JSON.
 */
package jp.pelvira.cheerz.api

class Responses {
    open class Response {
        var error_code: Int? = null
            private set
        var message: List<String>? = null
            private set
    }
}
