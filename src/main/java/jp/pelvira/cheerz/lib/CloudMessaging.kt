/*
 * Caches a GCM registration id: the setter can preload it, and the apiKey overload registers only
 * when none is cached, then keeps the result.
 */
package jp.pelvira.cheerz.lib

import android.content.Context

import com.google.android.gms.gcm.GoogleCloudMessaging

import java.io.IOException

public class CloudMessaging(context: Context) {

    private val gcm: GoogleCloudMessaging by lazy {
        GoogleCloudMessaging.getInstance(context.getApplicationContext())
    }

    private var registrationId: String? = null

    public fun getRegistrationId(): String? {
        return registrationId
    }

    public fun setRegistrationId(registrationId: String?) {
        this.registrationId = registrationId
    }

    @Throws(IOException::class)
    public fun getRegistrationId(apiKey: String): String {
        if (registrationId == null) {
            // If register throws IOException the cache stays null, so the next call tries again.
            registrationId = gcm.register(apiKey)
        }
        return registrationId!!
    }
}
