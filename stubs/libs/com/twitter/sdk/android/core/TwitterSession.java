/* Stand-in for the Twitter Kit sign-in and tweet service, which no registry serves: no session ever exists. */
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final String userName;

    public TwitterSession(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
