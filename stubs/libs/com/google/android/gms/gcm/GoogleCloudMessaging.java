/* Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves: no push service answers here. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // Always fails, where the real call returns a registration ID.
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
