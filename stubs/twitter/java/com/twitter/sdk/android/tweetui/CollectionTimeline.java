/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.tweetui;

import org.json.JSONObject;

/** The tweets filed under one collection id. */
public class CollectionTimeline extends TweetFileTimeline {
    private final long collectionId;

    CollectionTimeline(long collectionId) {
        super(30);
        this.collectionId = collectionId;
    }

    @Override
    boolean selects(JSONObject tweet) {
        return contains(tweet.optJSONArray("collections"), collectionId);
    }

    public static class Builder {
        private Long collectionId;

        public Builder id(Long collectionId) {
            this.collectionId = collectionId;
            return this;
        }

        public CollectionTimeline build() {
            if (collectionId == null) {
                throw new IllegalStateException("collection id must not be null");
            }
            return new CollectionTimeline(collectionId);
        }
    }
}
