/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.core;

public class DefaultLogger {
    /** android.util.Log's level; the stand-in logs nothing. */
    public DefaultLogger(int logLevel) {
    }
}
