/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.tweetui;

import org.json.JSONObject;

/** The tweets filed under one owner's list, named by its slug. */
public class TwitterListTimeline extends TweetFileTimeline {
    private final String list;

    TwitterListTimeline(String ownerScreenName, String slug) {
        super(30);
        this.list = ownerScreenName + "/" + slug;
    }

    @Override
    boolean selects(JSONObject tweet) {
        return contains(tweet.optJSONArray("lists"), list);
    }

    public static class Builder {
        private String slug;
        private String ownerScreenName;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        public TwitterListTimeline build() {
            if (slug == null || ownerScreenName == null) {
                throw new IllegalStateException("slug and owner screen name must not be null");
            }
            return new TwitterListTimeline(ownerScreenName, slug);
        }
    }
}
