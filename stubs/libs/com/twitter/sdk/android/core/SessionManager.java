/* Stand-in for the Twitter Kit sign-in and tweet service, which no registry serves: no session ever exists. */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private T activeSession;

    /**
     * Always null here, since nothing sets it, unlike the real manager's saved session.
     */
    public T getActiveSession() {
        return activeSession;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
