/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
