/* Stand-in for the Twitter Kit sign-in and tweet service, which no registry serves: no session ever exists. */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public int getRequestCode() {
        return 140;
    }

    /** Sign-in can't be had here: it reports failure through the callback. */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        // Fails before returning and shows no sign-in screen, unlike the real client.
        callback.failure(new TwitterException("Twitter sign-in is not available"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
