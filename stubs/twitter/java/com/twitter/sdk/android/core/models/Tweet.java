/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.core.models;

public class Tweet {
    public final long id;
    public final String createdAt;
    public final String screenName;
    public final String name;
    public final String text;

    public Tweet(long id, String createdAt, String screenName, String name, String text) {
        this.id = id;
        this.createdAt = createdAt;
        this.screenName = screenName;
        this.name = name;
        this.text = text;
    }
}
