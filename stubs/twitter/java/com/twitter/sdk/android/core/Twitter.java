/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    /** The application context that the last initialize call was given. */
    public static Context getContext() {
        if (config == null) {
            throw new IllegalStateException("Must initialize Twitter before using getContext()");
        }
        return config.context;
    }
}
