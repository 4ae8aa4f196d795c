/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.core;

public class DefaultLogger {
    private final int logLevel;

    /** Logs at android.util.Log's level logLevel and above. */
    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
