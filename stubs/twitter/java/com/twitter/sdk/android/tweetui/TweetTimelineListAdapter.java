/*
 * Stand-in for Twitter Kit (not served by any registry), written for this app: only the members
 * that TwitterFragment calls. Timelines read a local tweet file instead of the Twitter service.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/** A row per tweet of the timeline (name, screen name and text) in the given style. */
public class TweetTimelineListAdapter extends BaseAdapter {
    private final Context context;
    private final Timeline<Tweet> timeline;
    private final int textColor;
    private final int backgroundColor;
    private List<Tweet> items = new ArrayList<>();

    TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline, int styleResId) {
        this.context = context;
        this.timeline = timeline;
        // android.R.attr.textColor sorts before android.R.attr.background, as the call requires
        TypedArray style = context.obtainStyledAttributes(styleResId,
                new int[]{android.R.attr.textColor, android.R.attr.background});
        textColor = style.getColor(0, 0xFF000000);
        backgroundColor = style.getColor(1, 0xFFFFFFFF);
        style.recycle();
        timeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                items = result.data.items;
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
    }

    /** Reads the timeline again; the callback hears whether that worked. */
    public void refresh(final Callback<TimelineResult<Tweet>> callback) {
        timeline.next(null, new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                items = result.data.items;
                notifyDataSetChanged();
                callback.success(result);
            }

            @Override
            public void failure(TwitterException exception) {
                callback.failure(exception);
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Tweet getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are plain TextViews of name, screen name and text, where Twitter Kit's adapter
        // shows a full tweet view.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextColor(textColor);
        row.setBackgroundColor(backgroundColor);
        Tweet tweet = getItem(position);
        row.setText(tweet.name + " @" + tweet.screenName + "\n" + tweet.text);
        return row;
    }

    public static class Builder {
        private final Context context;
        private Timeline<Tweet> timeline;
        /**
         * Stays 0 unless set, where Twitter Kit's builder defaults to its light tweet style.
         */
        private int styleResId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline<Tweet> timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleResId) {
            this.styleResId = styleResId;
            return this;
        }

        /** The stand-in's rows offer no tweet actions, so the callback is never called. */
        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            return this;
        }

        public TweetTimelineListAdapter build() {
            if (timeline == null) {
                throw new IllegalArgumentException("Timeline must not be null");
            }
            return new TweetTimelineListAdapter(context, timeline, styleResId);
        }
    }
}
