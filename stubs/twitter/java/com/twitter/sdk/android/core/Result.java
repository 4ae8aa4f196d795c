/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
