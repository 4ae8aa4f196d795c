/*
 * Shows the tweets of one configured module in a list inside a swipe-to-refresh container.
 * onCreate caches the activity and application context, and onViewCreated looks the module up from
 * the "ModuleId" argument, sets a contrast-coloured localized title, reads the module's Twitter
 * metadata and starts TimelineLoadTask. The task initializes the Twitter SDK off the main thread
 * and builds a themed adapter for one of four timeline types, which onPostExecute attaches to the
 * list or reports as an error. Refreshing from the menu or by swiping reuses that adapter and
 * switches between the list and the empty view, while scroll gestures hide or show the toolbar and
 * bottom bar.
 */
package app.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleTwitter;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.mozkra.primary.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import app.core.text.LocalizationUtils;
import app.core.ui.TopicHostFragment;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

public class TwitterFragment extends Fragment implements ObservableScrollViewCallbacks {
    private ApplicationContext appContext;
    private MainActivity mainActivity;

    /**
     * Resolved in onViewCreated; its guid selects the Twitter metadata.
     */
    private com.appyet.data.Module module;
    /**
     * Must be set before TimelineLoadTask starts, since doInBackground reads its keys and timeline
     * settings.
     */
    private MetadataModuleTwitter metadata;
    /**
     * Written by the background task and read on the main thread; it stays null until the task
     * ends, and also stays null when the type matches none of the four cases or building throws.
     */
    private TweetTimelineListAdapter adapter;

    private ProgressBar progressBar;
    private ObservableListView listView;
    private TextView emptyView;

    /**
     * One callback is shared by every adapter the task can build, so each tweet action switches
     * the list and empty view the same way.
     */
    private Callback<Tweet> tweetCallback;

    private long moduleId;

    public TwitterFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mainActivity is assigned in onCreate, which runs before onActivityCreated, so it is
        // non-null here.
        mainActivity.setPrimaryBarVisibility(View.GONE);
        mainActivity.setSecondaryBarVisibility(View.GONE);

        // if not using with other fragment
        if (!(getParentFragment() instanceof TopicHostFragment)) {
            // Only a standalone TwitterFragment reports itself as top level; inside a
            // TopicHostFragment such as ForumTopicContainerFragment, the parent owns that role.
            mainActivity.onTopLevelFragmentShown();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();

        // The callback refers to listView and emptyView, which are assigned later in
        // onViewCreated; it fires only for actions on adapter rows, after both views exist.
        tweetCallback = new Callback<Tweet>() {
            @Override
            public void success(Result<Tweet> result) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void failure(TwitterException e) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        };

        // Needed so that onCreateOptionsMenu is called and the refresh item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.twitter_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout's root layout_ attributes are not applied
        // against the container.
        return inflater.inflate(R.layout.twitter, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh && adapter != null) {
            // This uses the same list/empty switching as the swipe refresh, but without the
            // spinner. Without a timeline adapter there is nothing to refresh. The selection
            // still falls through to super, whose result is returned.
            this.adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                @Override
                public void success(Result<TimelineResult<Tweet>> result) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                @Override
                public void failure(TwitterException exception) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            });

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // UP hides the bars and DOWN shows them, and any other state leaves them as they are;
        // checking the toolbar's visibility first avoids hiding or showing again on every gesture.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarVisible()) {
                mainActivity.hideToolbar(null);
                appContext.bottomBar.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarVisible()) {
                mainActivity.showToolbar(null);
                appContext.bottomBar.show();
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, and falls back to -1 when it can't
     * be read as a dimension.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data,
                abSzAttr);
        actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
        // The TypedArray goes back to the pool here, so its value must be read before this call.
        typedArray.recycle();
        return actionBarHeight;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every setup step is in one try block, so a missing argument, unknown module or bad
        // colour string is logged and leaves the screen only partly set up.
        try {
            Bundle args = getArguments();
            // getLong returns 0 when the "ModuleId" key is absent.
            moduleId = args.getLong("ModuleId");
            module = appContext.moduleManager.getModule(moduleId);

            // update action bar title color
            ActionBar actionBar = mainActivity.getSupportActionBar();
            SpannableString s = new SpannableString(LocalizationUtils.localize(appContext, module.getName()));
            // The title text gets a colour that contrasts with the theme's action bar background,
            // across the whole string from 0 to its length; Color.parseColor throws on an
            // unparsable colour string.
            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);

            metadata = appContext.metadataManager.getTwitterMetadata(module.getGuid());

            final MultiSwipeRefreshLayout swipeRefresh = getView().findViewById(R.id.swipe_container);
            this.progressBar = getView().findViewById(R.id.progress);
            this.emptyView = getView().findViewById(R.id.empty);

            listView = getView().findViewById(android.R.id.list);
            listView.setScrollViewCallbacks(this);
            listView.setVerticalFadingEdgeEnabled(false);

            // onPostExecute is posted to this same main thread, so it can't run before this method
            // returns, and the header below is always added before setAdapter.
            new TimelineLoadTask().execute();

            // Clickable spacer view as list header, sized to the action bar
            View header = new View(getActivity());
            // The spacer pushes the first tweet down by the action bar height plus a 2dp gap; for
            // example, with a 168px action bar and 2dp equal to 6px, the header is 174px tall,
            // with a minimum height of 168px.
            header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0f)));
            header.setMinimumHeight(getActionBarHeight());
            header.setClickable(true);
            listView.addHeaderView(header);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping an item only shows a toast.
                    Toast.makeText(getActivity(), "Click", Toast.LENGTH_LONG).show();
                }
            });

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Without a timeline adapter there is nothing to refresh, so the spinner stops.
                    if (adapter == null) {
                        swipeRefresh.setRefreshing(false);
                        return;
                    }
                    swipeRefresh.setRefreshing(true);
                    // Each outcome stops the spinner first and then shows either the list or the
                    // empty view.
                    adapter.refresh(new Callback<TimelineResult<Tweet>>() {
                        @Override
                        public void success(Result<TimelineResult<Tweet>> result) {
                            swipeRefresh.setRefreshing(false);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            swipeRefresh.setRefreshing(false);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });

            // Set the color scheme of the SwipeRefreshLayout by providing 4 color resource ids
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // The spinner starts at the start margin plus the action bar height and settles at the
            // action bar height plus the end margin; with 168px, 10px and 100px, it runs from
            // 178px to 268px, and false turns off scaling.
            int swipeStartOffset = getResources().getDimensionPixelSize(
                    R.dimen.swipe_refresh_progress_bar_start_margin
            );
            int swipeDistance = getResources().getDimensionPixelSize(
                    R.dimen.swipe_refresh_progress_bar_end_margin
            );
            int actionBarHeight = getActionBarHeight();
            swipeRefresh.setProgressViewOffset(
                    false, swipeStartOffset + actionBarHeight, actionBarHeight + swipeDistance
            );
            // Both the list and the empty view are registered, matching the two views that the
            // refresh callbacks switch between.
            swipeRefresh.setSwipeableChildren(android.R.id.list, R.id.empty);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * An inner class, so it reads the fragment's metadata, theme and views directly and writes the
     * adapter field; one task runs for each onViewCreated.
     */
    public class TimelineLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, and onPostExecute hides the bar
            // again unless that method throws first.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Each run builds credentials from the module's consumer key and secret and
                // initializes the SDK again with error-level logging and debug off.
                TwitterAuthConfig authConfig = new TwitterAuthConfig(
                        metadata.ConsumerKey, metadata.ConsumerSecret);

                TwitterConfig config = new TwitterConfig.Builder(appContext)
                        .logger(new DefaultLogger(Log.ERROR))
                        .twitterAuthConfig(authConfig)
                        .debug(false)
                        .build();
                Twitter.initialize(config);

                // TimelineType is compared case-sensitively against four names; any other value
                // leaves the adapter as it was, and a null value throws here and is logged below.
                if (metadata.TimelineType.equals("User")) {
                    // A user timeline takes the screen name from TimelineTypeValue1 and asks for
                    // up to 200 tweets per request; in every case the row style is dark or light
                    // depending on the app theme.
                    UserTimeline userTimeline = new UserTimeline.Builder()
                            .screenName(metadata.TimelineTypeValue1)
                            .maxItemsPerRequest(200)
                            .build();

                    // create adapter base on theme
                    if (appContext.themeManager.isDarkTheme())
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(userTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    else
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(userTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                } else if (metadata.TimelineType.equals("Search")) {
                    // A search timeline uses TimelineTypeValue1 as the query.
                    SearchTimeline searchTimeline = new SearchTimeline.Builder()
                            .query(metadata.TimelineTypeValue1)
                            .build();

                    // create adapter base on theme
                    if (appContext.themeManager.isDarkTheme())
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(searchTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    else
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(searchTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                } else if (metadata.TimelineType.equals("Collection")) {
                    // The collection id is parsed from TimelineTypeValue1, and a non-numeric value
                    // throws NumberFormatException, which leaves the adapter null.
                    CollectionTimeline collectionTimeline = new CollectionTimeline.Builder()
                            .id(Long.parseLong(metadata.TimelineTypeValue1))
                            .build();

                    // create adapter base on theme
                    if (appContext.themeManager.isDarkTheme())
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(collectionTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    else
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(collectionTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                } else if (metadata.TimelineType.equals("List")) {
                    // For a list timeline, TimelineTypeValue2 is the list slug and
                    // TimelineTypeValue1 is the owner's screen name.
                    TwitterListTimeline listTimeline = new TwitterListTimeline.Builder()
                            .slugWithOwnerScreenName(metadata.TimelineTypeValue2, metadata.TimelineTypeValue1)
                            .build();

                    // create adapter base on theme
                    if (appContext.themeManager.isDarkTheme())
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(listTimeline)
                                .setViewStyle(R.style.tw__TweetDarkStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();
                    else
                        adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(listTimeline)
                                .setViewStyle(R.style.tw__TweetLightStyle)
                                .setOnActionCallback(tweetCallback)
                                .build();

                }

            } catch (Exception ex) {
                // A failure is only logged, and the null return tells onPostExecute nothing, so
                // the adapter field alone decides success.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {

        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The task can finish after the fragment is detached, and getActivity and
                // getString can't be used then.
                if (!isAdded()) return;

                // A null adapter means no timeline was built, so a generic error toast is shown
                // and the list stays empty.
                if (adapter != null)
                    listView.setAdapter(adapter);
                else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }

                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }
}
