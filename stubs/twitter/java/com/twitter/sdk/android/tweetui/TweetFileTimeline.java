/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A timeline over the tweet file: the file that the system property twitter.tweets.file names,
 * or else the app's asset tweets.json. The file is a JSON array of tweets, each with id,
 * created_at, screen_name, name, text, and the collections (ids) and lists ("owner/slug") that
 * file it. The timeline holds the tweets it selects, newest (highest id) first.
 */
abstract class TweetFileTimeline implements Timeline<Tweet> {
    private final int maxItems;

    TweetFileTimeline(int maxItems) {
        this.maxItems = maxItems;
    }

    abstract boolean selects(JSONObject tweet);

    @Override
    public void next(Long minPosition, Callback<TimelineResult<Tweet>> callback) {
        List<Tweet> tweets = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(read());
            for (int i = 0; i < all.length(); i++) {
                JSONObject t = all.getJSONObject(i);
                if (selects(t)) {
                    tweets.add(new Tweet(t.getLong("id"), t.getString("created_at"), t.getString("screen_name"),
                            t.getString("name"), t.getString("text")));
                }
            }
        } catch (Exception ex) {
            callback.failure(new TwitterException("The tweet file cannot be read", ex));
            return;
        }
        tweets.sort((a, b) -> Long.compare(b.id, a.id));
        callback.success(new Result<>(new TimelineResult<>(tweets.subList(0, Math.min(maxItems, tweets.size())))));
    }

    static boolean contains(JSONArray array, Object value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    private static String read() throws Exception {
        String file = System.getProperty("twitter.tweets.file");
        try (InputStream in = file != null ? new FileInputStream(file) : Twitter.getContext().getAssets().open("tweets.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
