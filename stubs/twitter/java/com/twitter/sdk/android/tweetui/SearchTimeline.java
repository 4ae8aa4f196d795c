/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.tweetui;

import org.json.JSONObject;

import java.util.Locale;

/** The tweets whose text holds the query, ignoring case. */
public class SearchTimeline extends TweetFileTimeline {
    private final String query;

    SearchTimeline(String query) {
        super(30);
        this.query = query.toLowerCase(Locale.ROOT);
    }

    @Override
    boolean selects(JSONObject tweet) {
        return tweet.optString("text").toLowerCase(Locale.ROOT).contains(query);
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            if (query == null) {
                throw new IllegalStateException("query must not be null");
            }
            return new SearchTimeline(query);
        }
    }
}
