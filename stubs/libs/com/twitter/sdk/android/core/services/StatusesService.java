/* Stand-in for the Twitter Kit sign-in and tweet service, which no registry serves: no session ever exists. */
package com.twitter.sdk.android.core.services;

import java.io.IOException;

public class StatusesService {
    /** A posted status; no service is reached, so executing it fails. */
    public interface Call {
        Object execute() throws IOException;
    }

    public Call update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
            Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser, String mediaIds) {
        return () -> {
            throw new IOException("No Twitter service is reachable");
        };
    }
}
