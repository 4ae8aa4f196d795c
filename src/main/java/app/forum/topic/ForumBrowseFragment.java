/*
 * Shows one level of a forum module's forum tree as a list and moves deeper into it. When the
 * activity is created it reads the module id and an optional forum id from the arguments, then
 * starts LoadForumsTask, which loads config, session and forums only if the module has no cached
 * forums, and keeps the children of the current forum id as the adapter's rows. Tapping a row
 * opens its URL, or replaces this fragment in the parent fragment's child manager with a deeper
 * browse level or a topic list. Refresh from the menu or a swipe clears the module's caches and
 * reruns the task. Submitting a search starts a separate search activity, and the scroll direction
 * hides or shows the toolbar and bottom bar.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.mozkra.primary.R;

import app.core.common.enums.DisplayMode;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.core.support.BackgroundTask;
import app.core.support.IconUtils;
import app.core.text.LocalizationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Works as the search view's listener, as the swipe-to-refresh listener and as the list's scroll
 * callback, so all of these events come back into this one instance.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    public ApplicationContext  appContext;
    public MainActivity        mainActivity;
    public Module              module;
    public LoadForumsTask      loadTask;
    public ObservableListView  listView;
    public TextView            emptyView;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Used only by onRefresh to stop the swipe spinner after a fixed delay.
     */
    public final Handler       handler           = new Handler();
    public ForumBrowseAdapter  adapter;

    public ForumModule         forum;
    public long                moduleId;
    public int                 selectedPosition;
    /**
     * Backing list for the adapter. Each load reuses it and clears it, so the adapter, which holds
     * the same list, sees the new rows.
     */
    public List<ForumInfo>   forums;
    public View                headerView;

    public MenuItem   searchMenuItem  = null;
    public SearchView searchView;

    /**
     * "-1" means the root level. onPostExecute may replace it with a detected root parent id when
     * no forum has "-1" as its parent.
     */
    public String    forumId          = "-1";
    /**
     * Null at the root. Otherwise it is the forum whose children are listed, and it sets the title
     * and may be listed as the first row.
     */
    public ForumInfo selectedForum    = null;

    /**
     * Reads the theme's actionBarSize attribute through the activity. If the attribute does not
     * resolve, the result is -1, the default passed to getDimensionPixelSize. The value sizes the
     * list header and offsets the refresh spinner.
     */
    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarSize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);

        // The host must be a MainActivity, or this cast throws ClassCastException. The toolbar
        // calls in onUpOrCancelMotionEvent depend on it.
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.forum_browse, null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Lets the pull gesture start from either the list or the empty-text view, since only one
        // of them is visible at a time.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        int pbStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int pbEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Places the spinner below the toolbar and the 50 dp strip under it. For example, with a
        // 56 px action bar at density 2, the offset is 56 + 100 = 156 px, and the spinner moves
        // from 156 plus the start margin to 156 plus the end margin.
        int topOffset = getActionBarSize() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, topOffset + pbStartMargin, topOffset + pbEndMargin);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Search-bar mode 2 shows the activity's search text, which expands the menu search
            // item when tapped. Mode 1 is handled in onCreateOptionsMenu instead.
            setMenuVisibility(true);
            updateActionBarTitle();

            TextView actionbarSearchText = getActivity().findViewById(R.id.app_bar_search);
            // The listener relies on searchMenuItem, which onCreateOptionsMenu fills in.
            actionbarSearchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.layoutSettings.getSearchBarMode() == 2) {
                actionbarSearchText.setVisibility(View.VISIBLE);
            } else {
                actionbarSearchText.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling UP hides the toolbar and bottom bar, and DOWN shows them. The visibility
        // checks mean each call runs only when the state actually changes.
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

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem button_refresh = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Mode 1 makes the item visible, but the next check has the final say: search shows
            // only if the module can search or the user is signed in.
            if (appContext.layoutSettings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forum.canSearch() || forum.isSignedIn()) {
                searchMenuItem.setVisible(true);
                // The search view is wired up only in the visible case, so searchView stays null
                // when search is hidden.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            // Picks icon tints from the contrast color of the action bar background: white icons
            // when the contrast color is white, grey otherwise.
            int actionbarcolor = ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
            if (actionbarcolor == Color.WHITE) {
                button_refresh.setIcon(R.drawable.refresh);
                IconUtils.tintMenuIcon(appContext, button_refresh, com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconUtils.tintMenuIcon(appContext, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                button_refresh.setIcon(R.drawable.refresh);
                IconUtils.tintMenuIcon(appContext, button_refresh, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconUtils.tintMenuIcon(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle bundle = getArguments();
            // getLong returns 0 when "ModuleId" is missing. Both the module and the forum
            // repository entry are looked up by this id.
            moduleId = bundle.getLong("ModuleId");
            module = appContext.moduleManager.getModule(moduleId);
            forum = appContext.forumRepository.getModule(moduleId);

            // A missing "ForumId" means the root level, so the fields are reset to "-1" and null.
            if (bundle.containsKey("ForumId")) {
                forumId = bundle.getString("ForumId");
                selectedForum = appContext.forumRepository.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View rootView = getView();
            listView = rootView.findViewById(R.id.list);
            // A blank header whose height is the action bar size plus 54 dp pushes the first row
            // below the toolbar. This is why click positions are shifted by one.
            headerView = new View(getActivity());
            headerView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getActionBarSize() + DimensionUtils.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarSize());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            // Stays hidden until a load finishes and shows whether there are rows or the empty
            // text.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                        long id) {
                    // The list has a header view, so positions are shifted by one
                    selectedPosition = position - 1;
                    openItem(selectedPosition);
                }
            });

            // loadTask is already set when a retained instance gets a new view. A finished task's
            // adapter is attached again without reloading. If the task is still running, its
            // onPostExecute fills in the list later.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation, so nothing is loaded yet for this instance.
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Does nothing once the view is gone, for example when a load finishes after the view is
     * destroyed. The listener hides the bar when the fade ends, so it does not reappear at full
     * opacity.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animFadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animFadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called from onPreExecute. If the view is null, the resulting exception is logged.
     */
    public final void showProgress() {
        try {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Holds the progress bar so it can be set to GONE when the fade-out animation ends.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    public class ViewHolder {
        public TextView  title;
        public ImageView icon;
    }

    /**
     * items is the same list object as the fragment's forums field, so clearing that field's list
     * also empties this adapter.
     */
    public class ForumBrowseAdapter extends ArrayAdapter<ForumInfo> {
        public ApplicationContext appContext;
        public List<ForumInfo> items;
        public int layoutResId;
        public LayoutInflater inflater;

        public ForumBrowseAdapter(Context context, int resource, List<ForumInfo> items, int layoutResId) {
            super(context, resource, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A new row is inflated and tagged only when there is no recycled view. Otherwise
                // the holder comes from the tag.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.icon = convertView.findViewById(com.just.agentweb.R.id.icon);
                    holder.title = convertView.findViewById(com.just.agentweb.R.id.title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                ForumInfo item = items.get(position);

                holder.title.setText(item.name);
                if (appContext.themeManager.isDarkTheme()) {
                    // Rows are dimmed to the footer color only when the module reports unread
                    // status, the user is signed in and the forum has no new posts. For example, a
                    // signed-in user sees a forum with hasNew false dimmed, while a signed-out
                    // user sees every row in the title color.
                    if (forum.supportsUnreadStatus() && forum.isSignedIn() && !item.hasNew) {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forum.supportsUnreadStatus() && forum.isSignedIn() && !item.hasNew) {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return convertView;
        }
    }

    /**
     * Its hooks run in order: the pre-execute step hides the empty text and shows progress, the
     * background step loads data, and the post-execute step rebuilds the rows and toggles the
     * views.
     */
    public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {
        public LoadForumsTask() {
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Loads only when the module's forum list is null or empty. Refresh sets it to
                // null to force this path. The order is config, consumer keys (only if the
                // repository has none), session (only if none exists), then forums.
                if (forum.forums == null || forum.forums.size() == 0) {
                    appContext.forumRepository.loadConfig(moduleId);

                    if (forum.session == null) {
                        if (!appContext.forumRepository.hasConsumer()) {
                            String consumerKey = appContext.credentials.getConsumerKey(forum);
                            String consumerSecret = appContext.credentials.getConsumerSecret(forum);
                            appContext.forumRepository.setConsumer(consumerKey, consumerSecret);
                        }

                        appContext.forumRepository.initSession(moduleId);
                    }

                    appContext.forumRepository.loadForums(moduleId);
                }
                // Returns true even when the load was skipped. Any exception is logged and turns
                // into false, which leads to the error toast.
                return true;
            } catch (Exception e) {
                ErrorLogger.log(e);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Checks for null before unboxing, so a null result is treated as a failure.
            if (result != null && result) {
                try {
                    if (forums == null) {
                        forums = new ArrayList<>();
                    } else {
                        forums.clear();
                    }

                    // A non-category forum lists itself first. Tapping that row calls openForum
                    // with the same id as both forumId and superforumId, which opens its topic
                    // list.
                    if (selectedForum != null && !selectedForum.isCategory) {
                        forums.add(selectedForum);
                    }

                    // Keeps the direct children of the current level. For example, at the root,
                    // every forum whose parentId is "-1" is kept.
                    for (ForumInfo t : forum.forums) {
                        if (t.parentId.equals(forumId)) {
                            forums.add(t);
                        }
                    }

                    // No forum hangs under "-1": take the first parent id that is not itself a listed forum as the root
                    if (forumId.equals("-1") && forum.forums.size() > 0 && forums.size() == 0) {
                        // For example, with forums A (parent "0") and B (parent "A"), A's parent
                        // "0" is not any forum's id, so forumId becomes "0" and A is listed. The
                        // scan stops at the first such forum.
                        for (ForumInfo t1 : forum.forums) {
                            boolean exists = false;
                            for (ForumInfo t2 : forum.forums) {
                                if (t1.parentId.equals(t2.id)) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                forumId = t1.parentId;
                                for (ForumInfo t3 : forum.forums) {
                                    if (t3.parentId.equals(forumId)) {
                                        forums.add(t3);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // A new adapter is built on each load and set on the current listView, which
                    // may belong to a view recreated since the task started.
                    adapter = new ForumBrowseAdapter(appContext, R.layout.forum_browse, forums, R.layout.forum_browse_item);
                    listView.setAdapter(adapter);
                    // The search item depends on the config and session, which are loaded now
                    getActivity().invalidateOptionsMenu();
                    // An adapter with rows shows the list, and one with zero rows shows the empty
                    // text.
                    if (adapter != null && adapter.getCount() != 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // Runs on every outcome, so the progress bar always fades out.
            fadeOutProgress();
        }
    }

    /**
     * The host activity must implement ForumSelectListener. If it does not, attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            ForumSelectListener mCallback = (ForumSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ForumSelectListener");
        }
    }

    /**
     * Returns without doing anything if the forum id is unknown. exists becomes true when any
     * forum lists this one as its parent. Categories skip that scan, so they always open as a
     * browse level unless they are the current forum.
     */
    public void openForum(Long moduleId, String forumId, String superforumId) {
        ForumModule forum = appContext.forumRepository.getModule(moduleId);
        ForumInfo selectedForum = appContext.forumRepository.getForum(moduleId, forumId);
        if (selectedForum == null) {
            return;
        }
        boolean exists = false;
        if (!selectedForum.isCategory) {
            for (ForumInfo t : forum.forums) {
                if (t.parentId.equals(forumId)) {
                    exists = true;
                    break;
                }
            }
        }

        // A forum without sub-forums, or the current forum itself, opens its topic list
        if ((!selectedForum.isCategory && !exists) || Objects.equals(superforumId, forumId)) {
            Fragment topicFragment = new ForumTopicFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARG_FORUM_ID", forumId);
            bundle.putLong("ARG_MODULE_ID", moduleId);
            bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            topicFragment.setArguments(bundle);
            // Requires a parent fragment; the new level replaces this one in the same frame. Each
            // step goes on the back stack so Back returns to this level.
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(getId(), topicFragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        } else {
            // Opens a deeper browse level. The keys "ForumId" and "ModuleId" match the ones read
            // in onActivityCreated, while the topic fragment above uses the "ARG_" keys.
            Fragment browseFragment = new ForumBrowseFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ForumId", forumId);
            bundle.putLong("ModuleId", moduleId);
            browseFragment.setArguments(bundle);
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(getId(), browseFragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * position already has the header offset removed. A row with a non-empty, valid URL opens that
     * URL through the application context. Otherwise the current forumId is passed as
     * superforumId.
     */
    public final void openItem(int position) {
        ForumInfo item = adapter.getItem(position);
        try {
            if ((item.url != null) && (item.url.length() > 0) && (URLUtil.isValidUrl(item.url))) {
                appContext.openUrl(item.url);
            } else {
                openForum(moduleId, item.id, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets the search view do its default close behavior.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Search results open in their own activity, which gets the module id and the raw query.
        Intent searchIntent = new Intent(appContext, ForumSearchActivity.class);
        searchIntent.putExtra("ARG_MODULE_ID", moduleId);
        searchIntent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(searchIntent);

        // Collapses the search field after launching, so it does not stay expanded when the user
        // comes back.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing does nothing here. Only a submitted query starts a search.
        return false;
    }

    /**
     * Has no members. It is checked only by the cast in onAttach.
     */
    public interface ForumSelectListener {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_refresh) {
            // Reloads only when no task exists or the last one has finished, so a running load is
            // never doubled. Clearing both caches and nulling forum.forums makes doInBackground
            // fetch everything again.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                appContext.forumRepository.clearForumCache(moduleId);
                appContext.forumRepository.clearTopicCache(moduleId);
                forum.forums = null;
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The spinner is stopped after 1000 ms whatever happens with the load. The task's own progress
     * bar shows the actual work.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // Unlike the menu path, a null task skips the reload here. It needs a previous task
            // that has finished.
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                appContext.forumRepository.clearForumCache(moduleId);
                appContext.forumRepository.clearTopicCache(moduleId);
                forum.forums = null;
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Uses the localized module name at the root and the selected forum's name deeper. The text is
     * colored across its whole length with the contrast color of the action bar background.
     */
    public void updateActionBarTitle() {
        try {
            SpannableString s;
            if (selectedForum == null) {
                s = new SpannableString(LocalizationUtils.localize(appContext, module.getName()));
            } else {
                s = new SpannableString(LocalizationUtils.localize(appContext, selectedForum.name));
            }
            int actionbartextcolor = ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
            s.setSpan(new ForegroundColorSpan(actionbartextcolor), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        } catch (Exception ex) {
            // Only exceptions that carry a message are logged. The others are dropped silently.
            if (ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }
}
