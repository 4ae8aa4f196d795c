/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.tweetui;

import org.json.JSONObject;

/** The tweets of one screen name. */
public class UserTimeline extends TweetFileTimeline {
    private final String screenName;

    UserTimeline(String screenName, int maxItemsPerRequest) {
        super(maxItemsPerRequest);
        this.screenName = screenName;
    }

    @Override
    boolean selects(JSONObject tweet) {
        return tweet.optString("screen_name").equalsIgnoreCase(screenName);
    }

    public static class Builder {
        private String screenName;
        private int maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(int maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
