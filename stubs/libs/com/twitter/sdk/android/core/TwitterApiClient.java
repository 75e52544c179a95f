/* Stand-in for the Twitter Kit sign-in and tweet service, which no registry serves: no session ever exists. */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.StatusesService;

public class TwitterApiClient {
    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    public StatusesService getStatusesService() {
        // Its calls never reach Twitter's API, unlike the real service.
        return new StatusesService();
    }
}
