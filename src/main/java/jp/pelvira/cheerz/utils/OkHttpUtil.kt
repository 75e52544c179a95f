/*
 * Shares one OkHttpClient across the app and sends POST requests carrying language, app version
 * and platform headers.
 */
package jp.pelvira.cheerz.utils

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object OkHttpUtil {

    var client = OkHttpClient()

    val okHttpClient: OkHttpClient
        get() = client


    @Throws(IOException::class)
    fun post(requestBody: RequestBody, url: String, lang: String, appVersion: String, platform: String): Response {
        val request = Request.Builder()
                .url(url)
                .addHeader("lang", lang)
                .addHeader("app_version", appVersion)
                .addHeader("platform", platform)
                .post(requestBody)
                .build()
        // execute blocks until the response arrives and throws IOException on network failure;
        // non-2xx statuses come back as a Response, which the caller must close.
        return client.newCall(request).execute()
    }
}
