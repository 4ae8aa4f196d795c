/*
 * Shows a paged list of forum topics for one forum module, with the source of the rows chosen by a
 * display mode from the fragment arguments. onActivityCreated reads the arguments, sets up the
 * list, header spacer, loading footer and floating button, and starts the first LoadTopicsTask.
 * Each task fetches page pageIndex + 1 in the background, turns the results into ForumItem rows
 * for the shared TopicAdapter, and only then advances pageIndex. The scroll listener, the refresh
 * paths and the task share pageIndex, hasMore, loading and loadTask, and every reload clears the
 * adapter and resets pageIndex to -1 first. Taps and long-press items lead to the host's topic
 * listener, sharing or SubscribeTask.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.mozkra.primary.R;

import app.core.common.enums.DisplayMode;
import app.core.common.enums.ScreenName;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicData;
import app.core.service.ForumRepository;
import app.core.support.BackgroundTask;
import app.core.support.ColorTint;
import app.core.support.IconUtils;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment is its own search, close, refresh and scroll listener, so each of those widgets is
 * given this instance rather than a separate callback object.
 */
public class ForumTopicFragment extends Fragment implements
SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks {
    /**
     * Set in onCreate only when the host activity is a MainActivity and left null otherwise; the
     * toolbar and bottom bar code in onUpOrCancelMotionEvent runs only when it is non-null.
     */
    public MainActivity mainActivity;
    /**
     * Assigned in onCreate from the host's application context. Almost every method reaches the
     * repository, theme, settings and credentials through it, so nothing that uses it may run
     * before onCreate.
     */
    public ApplicationContext appContext;
    public long moduleId;
    public String userName;
    public String userId;
    public String searchQuery;
    /**
     * Either 0 or 1, depending on whether a spacer header was added. ListView positions count that
     * header, so click and context-menu positions subtract it before calling adapter.getItem, and
     * toggleSubscribe adds it back to find the on-screen row.
     */
    public int headerCount;
    /**
     * Stays null unless the arguments carry ARG_FORUM_ID; it is the forum queried in Browse mode
     * and the forum a new topic is posted to.
     */
    public String forumId;
    public TopicAdapter adapter;
    /**
     * The most recent load task, or null before any load has started. New pages and reloads are
     * started only when this is null or its status is FINISHED, so at most one load started by
     * those paths runs at a time.
     */
    public LoadTopicsTask loadTask;
    public TextView emptyView;
    public ObservableListView listView;
    public MultiSwipeRefreshLayout swipeRefresh;
    public OnTopicOpenListener listener;
    public SearchView searchView;
    public View headerView;
    /**
     * True until a page comes back with fewer than pageSize topics, or a StartedBy or RepliedBy
     * load runs. While true, the loading footer stays in the list and the scroll listener may ask
     * for another page.
     */
    public boolean hasMore = true;
    /**
     * Set at the start of each load and cleared after a successful page or an exception; the
     * scroll listener will not start a page while it is true.
     */
    public boolean loading = false;
    /**
     * Index of the last page added to the adapter, -1 when none has been. The task asks for
     * pageIndex + 1 and increments only after rows are added: -1 requests page 0 and becomes 0,
     * then the next scroll requests page 1.
     */
    public int pageIndex = -1;
    /**
     * Number of topics asked for per page; a page returning fewer marks the end, e.g. 12 topics
     * back against 20 sets hasMore to false.
     */
    public int pageSize = 20;
    public View footerView;
    public DisplayMode displayMode;
    public FloatingActionButton fab;
    /**
     * Set in onCreateOptionsMenu to whether displayMode is Browse. It decides whether the floating
     * button is shown at all and whether scroll gestures hide and show it.
     */
    public boolean browseMode = false;
    public ForumModule module;
    /**
     * Created with the fragment, so posted runnables run on the thread that built it; onRefresh
     * uses it to stop the refresh spinner after a delay.
     */
    public final Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu finds the search item; onQueryTextSubmit checks it before
     * collapsing the action view.
     */
    public MenuItem searchMenuItem = null;

    /**
     * The host activity must implement this; onAttach casts the activity to it, and openTopic
     * passes the module, forum and topic ids of the tapped row.
     */
    public interface OnTopicOpenListener {
        void openTopic(Long moduleId, String forumId, String topicId);
    }

    /**
     * Scroll offsets are not used; only the direction reported when a gesture ends matters, in
     * onUpOrCancelMotionEvent.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * When a drag ends, UP hides and DOWN shows the floating button and the host's toolbar and
     * bottom bar. The isHidden and isToolbarVisible checks make repeated events in the same
     * direction do nothing, so the animations do not restart.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // The button follows scrolling only in browse mode; in other modes it was hidden during
        // setup and stays hidden.
        if (scrollState == ScrollState.UP) {
            if (browseMode && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (browseMode && fab.isHidden()) {
                fab.show(true);
            }
        }
        // The toolbar and bottom bar belong to MainActivity, so under any other host only the
        // button reacts.
        if (mainActivity != null) {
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
    }

    /**
     * Resolves the actionBarSize attribute through the host activity's styled attributes and
     * returns it in pixels, with -1 as the fallback when it does not resolve. Used for the header
     * spacer height and the refresh indicator offset.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        int[] actionBarSizeAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray is returned to the system pool with recycle once the single value has
        // been read.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * ListView keeps child views only for rows on screen, so the child index is the list position
     * minus the first visible position. With rows 5 to 9 visible, position 7 maps to child 2;
     * positions outside that range give null. The position here includes the header row.
     */
    public final View getVisibleChildAt(int position) {
        try {
            if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Animation listener that makes the progress bar GONE only when the fade-out has finished, so
     * the bar visibly fades instead of vanishing at once.
     */
    public class ProgressBarHideListener implements
            Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressBarHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Fades the progress bar out and removes it from layout at the end of the fade; getView is
     * null once the view is destroyed, and then nothing is done.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressBarHideListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Decides where a forum tap leads. A category, or a forum that some forum of the module names
     * as its parent, opens a ForumBrowseFragment; any other forum opens a new ForumTopicFragment
     * in Browse mode. Either one replaces this fragment's container in the parent fragment's child
     * manager and is put on the back stack, so Back returns to this list. An unknown forum id
     * returns with nothing changed.
     */
    public void navigateToForum(Long moduleId, String forumId, String superforumId) {
        try {
            ForumModule module = appContext.forumRepository.getModule(moduleId);
            ForumInfo forumInfo = appContext.forumRepository.getForum(moduleId, forumId);
            if (forumInfo == null) {
                return;
            }
            boolean hasSubForums = false;
            // Categories skip the child search, since they open the forum browser in any case.
            if (!forumInfo.isCategory) {
                // Look for a forum of the module that refers to this forum
                for (ForumInfo fi : module.forums) {
                    if (fi.parentId.equals(forumId)) {
                        hasSubForums = true;
                        break;
                    }
                }
            }
            if ((forumInfo.isCategory || hasSubForums) && superforumId != forumId) {
                // The forum browser reads its ids under the keys ForumId and ModuleId, unlike this
                // fragment, which uses the ARG_ prefixed keys.
                Fragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);
                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(getId(), fragment, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            } else {
                // Show a topic list with the forum id
                Fragment fragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                // The new list reads these arguments in its own onActivityCreated;
                // DisplayMode.Browse makes its first page fetch sticky topics and announcements
                // for this forum as well as normal topics.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);
                FragmentTransaction ft =
                        getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(getId(), fragment, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * pos is an adapter position with the header already removed; the id passed as superforumId
     * here is "-1".
     */
    public final void openForum(int pos) {
        try {
            ForumItem item = adapter.getItem(pos);
            navigateToForum(moduleId, item.forumId, "-1");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Only topic rows open; a null item or a forum row returns without calling the listener.
     */
    public final void openTopic(int pos) {
        try {
            ForumItem selected = adapter.getItem(pos);
            if (selected == null) {
                return;
            }
            if (selected.type != ForumItem.ItemType.Topic) {
                return;
            }
            // The selected row is stored in the shared forum state before the host is told, so the
            // screen the host opens can read the full item.
            appContext.forumState.selectedItem = selected;
            this.listener.openTopic(moduleId, selected.forumId,
                    selected.topicId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Prepares the toolbar SearchView: collapsed to an icon by default, a localized hint,
     * searchable settings taken from the host activity's component, and this fragment receiving
     * submit and close. onCreateOptionsMenu calls it only when the host is MainActivity.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                // getSearchableInfo resolves the host activity's searchable configuration; a
                // missing SearchManager just leaves it unset.
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Shares a topic row as plain text through the system chooser. The link is built by the
     * repository from the module, topic id, title, forum id and announcement flag; non-topic rows
     * are ignored. Both Exceptions and Errors raised while building or starting the intent are
     * logged instead of crashing.
     */
    public final void shareTopic(int pos) {
        try {
            ForumItem selected = adapter.getItem(pos);
            if (selected == null) {
                return;
            }
            if (selected.type != ForumItem.ItemType.Topic) {
                return;
            }
            // Get Link
            String link = ForumRepository.buildTopicUrl(module, selected.topicId,
                    selected.title,
                    selected.forumId, selected.isAnnouncement);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, selected.title);
            // The shared body is the title, a blank line, then the link, while the subject carries
            // the title alone.
            sendIntent.putExtra(Intent.EXTRA_TEXT, selected.title + "\n\n" + link);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent,
                    getString(R.string.share)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (Error err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Shows the progress bar at once, with no fade, unlike hideProgressBar.
     */
    public final void showProgressBar() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * position is an adapter position. The subscribe icon of the on-screen row is switched to the
     * target state before the request is sent, e.g. a subscribed topic loses its icon at once;
     * SubscribeTask then flips the stored flag and calls the repository, and reverts both on
     * failure.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            if (item.isSubscribed) {
                // headerCount is added back because the list's children are indexed by list
                // position, which counts the header.
                ImageView v = getVisibleChildAt(position + headerCount).findViewById(R.id.subscribe_icon);
                v.setVisibility(View.GONE);
            } else {
                ImageView v = getVisibleChildAt(position + headerCount).findViewById(R.id.subscribe_icon);
                v.setVisibility(View.VISIBLE);
            }
            // Each toggle starts a new SubscribeTask holding only the position; the item is looked
            // up again in onPreExecute.
            new SubscribeTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (Error err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Subscribes to or unsubscribes from one topic off the main thread. onPreExecute shows the
     * progress bar and resolves the item, cancelling for null or non-topic rows; doInBackground
     * flips the flag and calls the repository; onPostExecute hides the progress bar and, on
     * failure, flips the flag back and shows an error toast.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumRepository.ActionResult> {
        public ForumItem item;

        /**
         * Adapter position of the topic, without the header offset.
         */
        public int position;

        public SubscribeTask(int pos) {
            this.position = pos;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            showProgressBar();

            // The item is resolved on the main thread because the adapter belongs to the UI, and
            // doInBackground then works on this same object.
            try {
                item = adapter.getItem(position);
                if (item == null) {
                    this.cancel(false);
                    return;
                }
                if (item.type != ForumItem.ItemType.Topic) {
                    this.cancel(false);
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * Returns the repository's result, or null when it throws; the flag has already been
         * flipped in either case, which is why onPostExecute can undo it with a plain negation.
         */
        @Override
        public ForumRepository.ActionResult doInBackground(Void... params) {
            try {
                // The flag is flipped before the request goes out, and flipped back in
                // onPostExecute when the request fails.
                if (item.isSubscribed == true) {
                    item.isSubscribed = false;
                    return appContext.forumRepository.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumRepository.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                return null;
            }
        }

        /**
         * A null result stands for an exception in doInBackground. On success nothing more is
         * done, since the icon and the flag already show the new state.
         */
        @Override
        public void onPostExecute(ForumRepository.ActionResult result) {
            hideProgressBar();

            if (result == null || result.isSuccess == false) {
                if (item != null) {
                    // Negating restores the state from before the toggle, because doInBackground
                    // flipped it exactly once; notifyDataSetChanged redraws the row so the icon
                    // matches again.
                    item.isSubscribed = !item.isSubscribed;
                    adapter.notifyDataSetChanged();
                }
                // The server's message is shown when there is one, otherwise the generic error
                // string.
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returning false leaves typing to the SearchView's default handling; queries are acted on
     * only when submitted.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * A submitted query opens ForumSearchActivity with the module id and the query text, instead
     * of filtering this list.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        appContext.startActivity(intent);
        // The expanded search field is collapsed so the toolbar is back to normal on return;
        // returning true marks the submit as handled, so the SearchView does not launch its own
        // search.
        if (searchMenuItem!=null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false lets the SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Pull-to-refresh handler: the spinner is stopped after one second whatever the load does. A
     * load already running makes the pull do nothing more; otherwise the list is emptied and
     * reloaded from page 0.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // Only a finished task allows a reload; a null task, which means no load was ever started,
        // also passes this check.
        if (loadTask != null
                && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED)
            return;

        // In Subscribed mode the repository's cached subscribed topics are cleared first, so the
        // reload fetches them again.
        if (displayMode == DisplayMode.Subscribed) {
            appContext.forumRepository.clearSubscribedTopics(moduleId);
        }
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
        // With pageIndex at -1 the new task asks for page 0, and its onPreExecute puts the loading
        // footer back if the previous load had reached the last page.
        pageIndex = -1;

        // Start download
        loadTask = new LoadTopicsTask();
        loadTask.execute();
    }

    /**
     * Reads the arguments and sets up the list; the view from onCreateView and the refresh
     * container from onViewCreated already exist here, and appContext was set in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            // getLong gives 0 when ARG_MODULE_ID is missing; the module is made current and looked
            // up before any load uses it.
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            appContext.moduleManager.setCurrentModule(moduleId);
            module = appContext.forumRepository.getModule(moduleId);
            // With no ARG_DISPLAY_MODE this is null, no branch in doInBackground loads anything,
            // topics and forums stay null, and the first load shows the empty view.
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            View root = getView();
            emptyView = root.findViewById(R.id.empty);
            listView = root.findViewById(R.id.list);

            // Under ForumSearchActivity or MainActivity a blank, clickable spacer row is added as
            // the list header. Its height is the action bar height plus dpToPx(4), or dpToPx(54)
            // under MainActivity, since 50 more dp are added there.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity
                    || (getActivity() instanceof MainActivity)) {
                headerCount = 1;
                int dpTrans = 0;
                if (getActivity() instanceof MainActivity) {
                    dpTrans += 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        getActionBarHeight()
                                + DimensionUtils.dpToPx(appContext,dpTrans + 4)
                ));
                // The minimum height keeps the spacer at least one action bar tall.
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Scroll direction events go to onUpOrCancelMotionEvent, which hides or shows the
            // toolbar and the button.
            listView.setScrollViewCallbacks(this);

            fab = root.findViewById(R.id.float_action_button);

            // Parsing the theme's color string can throw, so it is caught on its own and the rest
            // of the setup still runs. The pressed color is the normal color darkened by 0.2.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorTint.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor),0.2));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // browseMode holds whatever it was before this call; onCreateOptionsMenu sets it from
            // displayMode and shows or hides the button again.
            if (browseMode) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // Signed-out users are sent to the sign-in screen, which is started without a result,
            // so signing in does not reload this list. Signed-in users open the new-topic screen
            // with request code 4, which onActivityResult watches.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (module.isSignedIn() == false) {
                        Intent intent = new Intent(appContext,
                                ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext,
                                ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until the first load decides between rows and the empty
            // message; the progress bar shows meanwhile.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // A long press on a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    // The item is read through the list, which counts the header, and the adapter
                    // position passed on has headerCount subtracted.
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    if (item.type == ForumItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }
            });
            // Pagination scroll event
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Once the last page has been reached, no further page is asked for, whatever
                    // the scroll position.
                    if (hasMore == false) {
                        return;
                    }

                    // Load the next page once the end of the list is visible
                    if (visibleItemCount > 0 && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount
                            && loading == false
                            && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                        // Starts the next page when the last row, the footer counting as a row, is
                        // on screen. Example: first visible 12, 8 visible, 20 in total gives 12 +
                        // 8 = 20. The previous task must have finished and loading must be false,
                        // so one scroll burst starts at most one page.
                        loadTask = new LoadTopicsTask();
                        loadTask.execute();
                    }
                }
            });

            // The header and footer are added before setAdapter is called, because older ListView
            // versions reject addHeaderView and addFooterView once an adapter is set. The footer
            // holds no item, so it is added as a row that cannot be clicked.
            if (hasMore) {
                // The footer is inflated against the list for its layout params but not attached
                // by the inflater; addFooterView attaches it.
                footerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When the view is created again while the fragment keeps its fields, a finished task
            // means the rows already exist, so the existing adapter is rebound instead of loading
            // again. A task still running binds the adapter itself in onPostExecute, and a null
            // task means this is the first creation, so page 0 is started.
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
                        // A finished task with no adapter means no rows were ever built, so the
                        // empty view is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * A new topic posted from the new-topic screen triggers a full reload from page 0, the same
     * steps as a refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 matches the startActivityForResult calls from the fab and the new-thread
        // menu item. RESULT_FIRST_USER reloads the list from page 0 so that the new topic appears.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                pageIndex = -1;

                // Start download
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    /**
     * The host activity is cast to OnTopicOpenListener here, so a host without it fails as soon as
     * the fragment attaches, with a message naming the activity, rather than on the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnTopicOpenListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTopicOpenListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment; only the fragment the user can
        // see acts on them, and returning false lets the selection go on to the others.
        if (!getUserVisibleHint())
            return false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        try {
            // Positions from the menu info count the header, so headerCount is subtracted before
            // the adapter is used.
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                // The three jump items are consumed here and nothing else is done with them.
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }
            return super.onContextItemSelected(item);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Registers for options menu callbacks and keeps references to the host and the application
     * context before any view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        // The application context is cast to the app's own ApplicationContext class.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Builds the long-press menu for one row: the row's title as the header when it has one, and
     * the subscribe toggle hidden unless the user is signed in to the module.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu position counts the header, so headerCount is subtracted to reach the
            // adapter item.
            final ForumItem item = adapter.getItem(info.position - headerCount);

            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem itemToggleSubscribe = menu
                    .findItem(R.id.menu_toggle_subscribe);
            if (module.isSignedIn() == false) {
                itemToggleSubscribe.setVisible(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Inflates the toolbar menu and sets the visibility, icons and tint of its items; it also sets
     * browseMode and shows or hides the floating button to match displayMode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.layoutSettings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // This block decides the search item's final visibility: it is shown only when the
            // module is signed in or allows searching and the host is MainActivity, and only then
            // is the SearchView wired up.
            if (module.isSignedIn() || module.canSearch()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewThread = menu.findItem(R.id.menu_new_thread);
            // The new-thread item and the floating button are both tied to Browse mode, since only
            // then is there a forumId to post to.
            menuNewThread.setVisible(displayMode == DisplayMode.Browse);
            browseMode = displayMode == DisplayMode.Browse;
            if (browseMode) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // White as the contrast color of the action bar background means the bar is dark, so
            // the icons are tinted white; otherwise they are tinted grey600.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor)
                    == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                IconUtils.tintMenuIcon(appContext, menuRefresh,
                        com.just.agentweb.R.color.white);
                menuNewThread.setIcon(R.drawable.pencil_outline);
                IconUtils.tintMenuIcon(appContext, menuNewThread,
                        com.just.agentweb.R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconUtils.tintMenuIcon(appContext, searchMenuItem,
                        com.just.agentweb.R.color.white);
            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                IconUtils.tintMenuIcon(appContext, menuRefresh,
                        R.color.grey600);
                menuNewThread.setIcon(R.drawable.pencil_outline);
                IconUtils.tintMenuIcon(appContext, menuNewThread,
                        R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconUtils.tintMenuIcon(appContext, searchMenuItem,
                        R.color.grey600);
            }

            // Subscribing is offered only per row through the context menu, so the toolbar copy of
            // the item is always hidden.
            MenuItem itemToggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            itemToggleSubscribe.setVisible(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent means the layout's root layout_ parameters are not resolved
        // against a container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toolbar actions: new thread follows the same sign-in check and request code 4 as the
     * floating button, and refresh repeats onRefresh's reload without the swipe spinner. Even
     * after handling an item it returns the superclass's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_new_thread:
                if (module.isSignedIn() == false) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
            case R.id.menu_refresh:
                // A refresh is ignored while a load is running, the same rule as onRefresh.
                if (loadTask == null
                        || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (displayMode == DisplayMode.Subscribed) {
                        appContext.forumRepository.clearSubscribedTopics(moduleId);
                    }
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;

                    // Start download
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Re-enables the refresh item each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
        itemRefresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each time the fragment resumes, the screen view is tracked and the host's search bar is
     * hooked up: a tap on it expands the toolbar search item, and it is shown only when the search
     * bar mode is 2.
     */
    @Override
    public void onResume() {
        super.onResume();

        appContext.analytics.trackScreen(ScreenName.FeedArticleView);

        TextView searchbar = getActivity().findViewById(R.id.app_bar_search);
        if (searchbar != null) {
            searchbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.layoutSettings.getSearchBarMode() == 2) {
                searchbar.setVisibility(View.VISIBLE);
            } else {
                searchbar.setVisibility(View.GONE);
            }
        }

        // Makes the fragment's options menu items visible again, since the host may hide them.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets up the pull-to-refresh container, which exists before onActivityCreated starts the
     * first load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view
                .findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        // Four color resource ids for the refresh indicator
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // The indicator's start and end positions are each shifted down by the action bar height
        // plus 50 dp on top of their dimension resources.
        swipeRefresh.setProgressViewOffset(
                false, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin)+getActionBarHeight() + DimensionUtils.dpToPx(getContext(),50.0F),
                getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin)+getActionBarHeight() + DimensionUtils.dpToPx(getContext(),50.0F));
        // Pulling works on both the list and the empty view, so a list with no rows can still be
        // refreshed.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Loads one page for the current display mode. The lists are filled in doInBackground and read
     * in onPostExecute on the main thread. success and errorMessage change only in the StartedBy
     * and RepliedBy modes, where the repository reports its own failure; any other failure comes
     * back as a false result.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<TopicData> stickyTopics;
        public List<TopicData> announcements;
        public List<TopicData> topics;
        public List<ForumInfo> forums;
        public String errorMessage;
        public boolean success = true;

        /**
         * Marks a load as running; the progress bar appears only when no rows are shown, so later
         * pages rely on the footer row instead.
         */
        @Override
        public void onPreExecute() {
            loading = true;
            // A load from page 0 pages again, with the loading row back, after a last page.
            if (pageIndex == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }

            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        /**
         * The page to fetch is pageIndex + 1, read here and not stored; pageIndex itself changes
         * only in onPostExecute. Module config and session are loaded lazily before the first
         * request, and the repository is given the module's consumer key and secret once, before
         * any session starts.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                int page = pageIndex + 1;

                if (module.config == null) {
                    appContext.forumRepository.loadConfig(moduleId);
                }

                if (module.session == null) {
                    if (!appContext.forumRepository.hasConsumer()) {
                        String consumerKey = appContext.credentials.getConsumerKey(module);
                        String consumerSecret = appContext.credentials.getConsumerSecret(module);
                        appContext.forumRepository.setConsumer(consumerKey, consumerSecret);
                    }
                    appContext.forumRepository.initSession(moduleId);
                }

                // The first page of a forum also fetches sticky ("TOP") and announcement ("ANN")
                // lists with the same page size; later pages fetch normal topics only.
                if (displayMode == DisplayMode.Browse) {
                    if (page == 0) {
                        stickyTopics = appContext.forumRepository.getTopics(
                                moduleId, forumId, page, pageSize, "TOP");
                        announcements = appContext.forumRepository.getTopics(
                                moduleId, forumId, page, pageSize, "ANN");
                    }
                    topics = appContext.forumRepository.getTopics(
                            moduleId, forumId, page, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    // Subscribed forums are refreshed and fetched only with page 0, so they appear
                    // once, above the topics.
                    topics = appContext.forumRepository.getSubscribedTopics(moduleId, page, pageSize);
                    // Refresh subscribed forums if it is the first page
                    if (page == 0) {
                        appContext.forumRepository.refreshSubscribedForums(moduleId);
                        forums = appContext.forumRepository.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumRepository.getParticipatedTopics(
                            moduleId, page, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumRepository.getUnreadTopics(
                            moduleId, page, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumRepository.getLatestTopics(
                            moduleId, page, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // Started-by and replied-by lists come in one call with no paging, so hasMore
                    // becomes false and the footer is removed after this load. The wrapper's data
                    // becomes the topic list, and its success flag and message feed onPostExecute.
                    ForumRepository.ResultWrapper results = appContext.forumRepository.getTopicsStartedBy(
                            moduleId, userName, userId);
                    if (results != null) {
                        topics = (List) results.data;
                        success = results.isSuccess;
                        errorMessage = results.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumRepository.ResultWrapper results = appContext.forumRepository.getTopicsRepliedBy(
                            moduleId, userName, userId);
                    if (results != null) {
                        topics = (List) results.data;
                        success = results.isSuccess;
                        errorMessage = results.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumRepository.searchTopics(
                            moduleId, page, pageSize, searchQuery);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                return false;
            }
            return true;
        }

        /**
         * Updates the list for one of three outcomes: a failure reported by the repository, a
         * completed fetch, or an exception in doInBackground, which arrives as false.
         */
        @Override
        public void onPostExecute(Boolean result) {
            try {
                // When the fragment is no longer added, the results are dropped and no view is
                // touched.
                if (!isAdded()) {
                    return;
                }
                // A failure reported by the repository shows its message when there is one and
                // keeps any rows already listed.
                if (success == false) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                    // Enable or disable layout
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgressBar();
                } else if (result != null && result) {
                    // With neither topics nor forums, e.g. when no display mode matched, the empty
                    // view is shown and pageIndex stays where it was.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressBar();
                        return;
                    }

                    // The page is counted only now that data has come back: -1 becomes 0 for the
                    // first page.
                    pageIndex++;

                    // Insert sticky and announcements for the first page
                    if (pageIndex == 0) {
                        // Each sticky topic and then each announcement is inserted at index 0,
                        // skipping archived ones, so both groups end up reversed and announcements
                        // sit above stickies. Stickies [A, B], announcements [X, Y] and topics [T]
                        // give [B, A, T] and then [Y, X, B, A, T]. The topic list must accept
                        // insertions.
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (TopicData topic : stickyTopics) {
                                if (topic.isArchived == true) {
                                    continue;
                                }
                                // Mark as sticky and put it on top
                                topic.isSticky = true;
                                topics.add(0, topic);
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for (TopicData topic : announcements) {
                                if (topic.isArchived == true) {
                                    continue;
                                }
                                // Mark as announcement and put it on top
                                topic.isAnnouncement = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    // Rows for this page only: forums first, then topics, in list order.
                    List<ForumItem> entities = new ArrayList<ForumItem>();

                    // Insert forums to the top
                    if (forums != null && forums.size() > 0) {
                        // Forum rows carry only the id, the name and the new-posts flag; getView
                        // draws them with the forum layout.
                        for (ForumInfo forum : forums) {
                            ForumItem entity = new ForumItem();
                            entity.type = ForumItem.ItemType.Forum;
                            entity.forumId = forum.id;
                            entity.forumName = forum.name;
                            entity.hasNew = forum.hasNew;
                            entities.add(entity);
                        }
                    }

                    // Insert topics
                    for (TopicData topic : topics) {
                        // Every field that getView and the row actions need is copied from the
                        // TopicData into the ForumItem, so the adapter never holds TopicData.
                        ForumItem entity = new ForumItem();
                        entity.type = ForumItem.ItemType.Topic;
                        entity.forumId = topic.forumId;
                        entity.topicId = topic.id;
                        entity.title = topic.title;
                        entity.isSticky = topic.isSticky;
                        entity.isAnnouncement = topic.isAnnouncement;
                        entity.isClosed = topic.isClosed;
                        entity.isArchived = topic.isArchived;
                        entity.replyCount = topic.replyCount;
                        entity.hasNew = topic.hasNew;
                        entity.viewCount = topic.viewCount;
                        entity.authorName = topic.authorName;
                        entity.secondaryAuthorName = topic.secondaryAuthorName;
                        entity.fallbackAuthorName = topic.fallbackAuthorName;
                        entity.likeCount = topic.likeCount;
                        entity.date = topic.date;
                        entity.fallbackDate = topic.fallbackDate;
                        entity.shortContent = topic.shortContent;
                        entity.avatarUrl = topic.avatarUrl;
                        entity.isSubscribed = topic.isSubscribed;
                        entity.state = topic.state;
                        entity.status = topic.status;
                        entity.level = topic.level;
                        entity.mode = topic.mode;
                        entity.option = topic.option;
                        entity.setting = topic.setting;
                        entity.marker = topic.marker;
                        entities.add(entity);
                    }

                    // Get Adapter
                    if (adapter == null) {
                        // The first page builds the adapter with the dark or light topic card
                        // layout and binds it. Later pages append with addAll, which notifies the
                        // list.
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(
                                    appContext, R.layout.forum_topic, entities,
                                    R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(
                                    appContext, R.layout.forum_topic, entities,
                                    R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(entities);
                        // An adapter can exist while the list has none, e.g. after the view was
                        // recreated during a load, so it is bound here.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // No more pages when this page is not full
                    if (topics.size() < pageSize) {
                        // On page 0 the count includes the sticky and announcement rows added
                        // above: 15 normal topics plus 5 stickies makes 20 and leaves hasMore
                        // true.
                        hasMore = false;
                    }

                    // Remove footer view
                    if (!hasMore) {
                        // The footer leaves the list once no more pages exist; onPreExecute adds
                        // it back when a reload from page 0 starts.
                        listView.removeFooterView(footerView);
                    }

                    // Enable or disable layout
                    if (adapter != null && adapter.getCount() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    if (pageIndex == 0) {
                        // On the first page the list scrolls to the first row below the header.
                        listView.setSelectionAfterHeaderView();
                        // The search item depends on the config and session, which are loaded now
                        getActivity().invalidateOptionsMenu();
                    }
                    // loading is cleared on this branch and after an exception. The scroll listener
                    // will not start another page while it is true.
                    loading = false;
                    hideProgressBar();
                } else {
                    // An exception in doInBackground ends up here. Rows already shown stay
                    // visible, and scrolling can ask for the page again; with none the empty view
                    // is shown.
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();

                    // Rows already shown stay visible; with none, the empty view replaces the
                    // list.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    hideProgressBar();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Adapter for two kinds of row, forum rows and topic rows, told apart by the ItemType ordinal.
     * Forum rows choose their dark or light layout in getView; topic rows use layoutResId. Each
     * row caches its child views in a ViewHolder kept in the view's tag.
     */
    public class TopicAdapter extends android.widget.ArrayAdapter<ForumItem> {
        public ApplicationContext appContext;
        /**
         * The topic card layout, dark or light, chosen when the adapter was built; forum rows use
         * other layouts.
         */
        public int layoutResId;
        public LayoutInflater inflater;

        public TopicAdapter(Context context, int resource, List<ForumItem> list, int res) {
            super(context, resource, list);
            appContext = (ApplicationContext) context.getApplicationContext();
            layoutResId = res;
            inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // Reads through the fragment's adapter field, which already holds this adapter by the
            // time the list asks for view types.
            return adapter.getItem(position).type.ordinal();
        }

        /**
         * ListView recycles a view only for rows of the same type, so a forum row's view is never
         * handed to a topic row; the count must cover every ordinal getItemViewType returns.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Fills a recycled or newly inflated row view. Because views are reused, every visibility,
         * color and paint flag is set on both branches, so nothing carries over from the row the
         * view showed before.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Forum rows need only the icon and the title.
            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    // A null convertView means nothing can be reused: the row is inflated and its
                    // views are looked up once into a new holder.
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(
                                    R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(
                                    R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.itemIcon = convertView
                                .findViewById(com.just.agentweb.R.id.icon);
                        holder.itemTitle = convertView
                                .findViewById(com.just.agentweb.R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);
                    holder.itemTitle.setText(item.forumName);

                    // A forum with no new posts is dimmed to the footer color only when the module
                    // supports unread status and the user is signed in; otherwise the title color
                    // is used, so without unread tracking every row looks unread.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (module.supportsUnreadStatus() && module.isSignedIn() && !item.hasNew) {
                            holder.itemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.itemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.itemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.itemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (module.supportsUnreadStatus() && module.isSignedIn() && !item.hasNew) {
                            holder.itemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.itemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.itemTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.itemIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            } else {
                try {
                    ViewHolder holder;
                    // Topic rows inflate the card layout chosen for the adapter and look up every
                    // child into the holder once.
                    if (convertView == null) {
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = convertView
                                .findViewById(R.id.topictitle);
                        holder.replyCountView = convertView
                                .findViewById(R.id.reply_num);
                        holder.replyIcon = convertView
                                .findViewById(R.id.reply_icon);
                        holder.divider1 = convertView
                                .findViewById(R.id.breaker);
                        holder.likeCountView = convertView
                                .findViewById(R.id.like_num);
                        holder.likeIcon = convertView
                                .findViewById(R.id.like_icon);
                        holder.divider3 = convertView
                                .findViewById(R.id.breaker3);
                        holder.viewCountView = convertView
                                .findViewById(R.id.view_num);
                        holder.viewIcon = convertView
                                .findViewById(R.id.view_icon);
                        holder.divider2 = convertView
                                .findViewById(R.id.breaker2);
                        holder.subscribeIcon = convertView
                                .findViewById(R.id.subscribe_icon);
                        holder.authorView = convertView
                                .findViewById(R.id.topicauthor);
                        holder.shortContentView = convertView
                                .findViewById(R.id.shortcontent);
                        holder.timeView = convertView
                                .findViewById(R.id.topictime);
                        holder.userIcon = convertView
                                .findViewById(R.id.usericon);
                        holder.stickyIcon = convertView
                                .findViewById(R.id.topic_sticky);
                        holder.announceIcon = convertView
                                .findViewById(R.id.topic_ann);
                        holder.closeIcon = convertView
                                .findViewById(R.id.close);
                        holder.forumTitleLayout = convertView
                                .findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = convertView
                                .findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    // Same dimming rule as forum rows: a topic is greyed out when unread tracking
                    // is on, the user is signed in and it has no new posts.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (module.supportsUnreadStatus() && module.isSignedIn() && !item.hasNew) {
                            holder.topicTitle.setTextColor(
                                    appContext.getResources()
                                            .getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(
                                    appContext.getResources()
                                            .getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (module.supportsUnreadStatus() && module.isSignedIn() && !item.hasNew) {
                            holder.topicTitle.setTextColor(
                                    appContext.getResources()
                                            .getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(
                                    appContext.getResources()
                                            .getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is both set and cleared, because a recycled view may
                    // still carry it from an archived topic.
                    if (item.isArchived) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle
                                .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle
                                .setPaintFlags(
                                        holder.topicTitle.getPaintFlags()
                                                & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.topicTitle.setText(item.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                    }

                    // The author shown is the first non-null of the primary, secondary and
                    // fallback names, or an empty text when all three are null.
                    String authorName = item.authorName;
                    if (authorName == null){
                        authorName = item.secondaryAuthorName;
                    }
                    if (authorName == null){
                        authorName = item.fallbackAuthorName;
                    }

                    if (authorName == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(authorName);
                    }

                    // Each count and its icon are hidden when the count is zero or below.
                    if (item.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(item.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(item.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(item.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.divider3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.divider3.setVisibility(View.GONE);
                    }

                    // The fallback date is used when the main one is missing. A date on today's
                    // date shows the time only, other dates show the date; both use the device's
                    // default time zone.
                    Date date = item.date;
                    if (date == null) {
                        date = item.fallbackDate;
                    }
                    if (date != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        // isSameDay compares the date with the current moment.
                        if (DateUtils.isSameDay(date, new Date())) {
                            holder.timeView.setText(DateUtils.formatTime(appContext,
                                    date, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateUtils
                                    .formatDate(appContext,
                                            date, TimeZone.getDefault()));
                        }
                    } else {
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded into the image view as a URI; otherwise the
                    // default avatar for the current theme is shown.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    // Both separators start hidden and are shown again only for the combination of
                    // visible fields counted below.
                    holder.divider1.setVisibility(View.GONE);
                    holder.divider2.setVisibility(View.GONE);

                    // Show dividers only between the visible fields
                    int total = 0;
                    // Counts which of replies, views and time are visible. All three show both
                    // separators; with two, divider1 shows only for replies with views and no
                    // time, and divider2 otherwise. The time view is set visible on both date
                    // branches above, so 3 replies, 0 views and a date give 2 and show divider2
                    // alone.
                    if (holder.replyCountView.getVisibility() == View.VISIBLE) {
                        total++;
                    }
                    if (holder.viewCountView.getVisibility() == View.VISIBLE) {
                        total++;
                    }
                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        total++;
                    }
                    if (total == 3) {
                        holder.divider1.setVisibility(View.VISIBLE);
                        holder.divider2.setVisibility(View.VISIBLE);
                    } else if (total == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE
                                && holder.viewCountView.getVisibility() == View.VISIBLE
                                && holder.timeView.getVisibility() == View.GONE) {
                            holder.divider1.setVisibility(View.VISIBLE);
                            holder.divider2.setVisibility(View.GONE);
                        } else {
                            holder.divider1.setVisibility(View.GONE);
                            holder.divider2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Drawn from the stored flag; toggleSubscribe also switches this icon directly
                    // before its request is sent.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the child views of one row. Forum rows fill only itemIcon and itemTitle, while topic
     * rows fill the rest, so which fields are set depends on the row type.
     */
    public class ViewHolder {
        public ImageView itemIcon;
        public TextView itemTitle;
        public TextView topicTitle;
        public TextView replyCountView;
        public TextView likeCountView;
        public TextView viewCountView;
        public TextView forumTitle;
        public RelativeLayout forumTitleLayout;
        public TextView authorView;
        public TextView shortContentView;
        public TextView timeView;
        public SimpleDraweeView userIcon;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;
        public ImageView replyIcon;
        public ImageView likeIcon;
        public ImageView viewIcon;
        public ImageView divider1;
        public ImageView divider2;
        public ImageView divider3;
        public ImageView subscribeIcon;
    }
}
