/*
 * Shows one forum module's conversations as a paged list and lets the user open one, refresh the
 * list or start a new one. Each ConversationLoadTask fetches the page after `page` from the forum
 * repository on a background thread. On success it appends the rows to ConversationAdapter and
 * updates `page`, `hasMore` and the loading footer. The scroll listener starts the next page when
 * the list bottom is reached, and refresh or a new conversation reset `page` to -1 and start again
 * from page 0. Tapping a row stores the conversation in the shared forum state and tells the host
 * activity through OnConversationSelectedListener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mozkra.primary.R;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.core.service.ForumRepository;
import app.core.support.BackgroundTask;
import app.core.support.IconUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationBoxFragment extends Fragment {
    private ApplicationContext applicationContext;
    private TextView emptyView;
    private OnConversationSelectedListener listener;
    /**
     * The latest load task. Its status gates new loads: scrolling needs it non-null and FINISHED,
     * refresh needs it null or FINISHED, so two page requests never overlap from those paths.
     */
    private ConversationLoadTask loadTask;
    private ListView listView;
    /**
     * Looked up from moduleId in onActivityCreated and read by the new-conversation menu item to
     * decide whether sign-in comes first.
     */
    private ForumModule module;

    private long moduleId;

    /**
     * Created on the first successful page, with that page's list as its backing list; later pages
     * are appended. It outlives the view, so onActivityCreated can attach it again to a rebuilt
     * list.
     */
    private ConversationAdapter adapter;
    /**
     * Rows asked for per request. A page shorter than this ends paging: asking for 20 and getting
     * 13 clears hasMore.
     */
    private int pageSize = 20;
    /**
     * Index of the last page loaded, -1 before any. doInBackground asks for page + 1, so -1 yields
     * page 0. Only a successful load advances it.
     */
    private int page = -1;
    /**
     * Cleared once a page returns fewer than pageSize rows. After that, scrolling requests no
     * more until a reload from page 0 sets it again.
     */
    private boolean hasMore = true;
    private boolean isLoading = false;
    /**
     * Loading row shown under the list while more pages may come; inflated in onActivityCreated
     * and removed or re-added as hasMore changes.
     */
    private View footerView;

    public ConversationBoxFragment() {
    }

    /**
     * Reads the action bar size attribute through the activity's styled attributes and returns it
     * in pixels, or -1 when it cannot be resolved. The TypedArray is recycled after the single
     * read.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attrs = new int[]{com.just.agentweb.R.attr.actionBarSize};
        final TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        final int val = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return val;
    }

    /**
     * Fades the progress bar out with fade_out_fast instead of hiding it at once;
     * HideProgressListener sets it GONE when the fade ends. With no view yet or any failure it
     * logs and does nothing.
     */
    private void hideProgressBar() {
        try {
            if (getView() == null) {
                return;
            }
            ProgressBar pb = getView().findViewById(R.id.progress);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            animation.setAnimationListener(new HideProgressListener(pb));
            pb.startAnimation(animation);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void openConversation(int position) {
        // skip the list header
        Conversation conversation = adapter.getItem(position - 1);
        // Shared through the application context so the screen opened by the listener can read the
        // full conversation, not only its id.
        applicationContext.forumState.selectedConversation = conversation;

        listener.onConversationSelected(this.moduleId, conversation.id);
    }

    /**
     * Any failure, such as a null view, is caught and logged, so a load can start without a
     * visible bar.
     */
    private void showProgressBar() {

        try {
            ProgressBar pb = getView().findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        try {

            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);


            // Every load and both started activities use this id. Missing arguments throw, and the
            // outer catch logs it.
            moduleId = this.getArguments().getLong("ARG_MODULE_ID");
            module = applicationContext.forumRepository.getModule(moduleId);

            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (applicationContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }
            listView = view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // Empty header as tall as the action bar plus 2dp, so the first conversation is not
            // drawn under the bar. It takes position 0, which is why openConversation subtracts
            // one.
            View viewHeader = new View(getActivity());
            viewHeader.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, this.getActionBarHeight() + DimensionUtils.dpToPx(applicationContext, 2.0F)));
            viewHeader.setMinimumHeight(this.getActionBarHeight());
            viewHeader.setClickable(true);

            listView.addHeaderView(viewHeader);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    openConversation(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                // Fires on every scroll step. A load is asked for only when the last row, counting
                // header and footer, is visible. Example: 22 rows (header, 20 conversations,
                // footer) with first visible 15 and 7 visible gives 22, so the next page starts.
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    if (hasMore) {
                        if (visibleItemCount > 0 && totalItemCount > 0) {
                            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {

                                if (isLoading) {
                                    return;
                                }

                                // A null or still-running task blocks the request, so one page is
                                // never fetched twice at once and `page` is not read while a load
                                // is pending.
                                if (loadTask == null || loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED)
                                    return;

                                loadTask = new ConversationLoadTask();
                                loadTask.execute();
                            }

                        }
                    }
                }
            });

            // The footer is not a conversation, so it is added as a row that cannot be clicked.
            // Once removed after the last page, a reload from page 0 adds it back.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }


            // First build: nothing loaded yet, so page 0 is fetched.
            if (loadTask == null) {
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            } else if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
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
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 8 is the one the new-conversation menu item starts with. RESULT_FIRST_USER
        // from it clears the rows and reloads from page 0, so the new conversation appears. Unlike
        // refresh, this does not wait for a running task.
        if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // Resetting to -1 makes the next task fetch page 0. Its onPreExecute restores the
            // footer if paging had ended.
            page = -1;
            loadTask = new ConversationLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity receives the selection, so it must implement the interface;
            // otherwise attaching fails at once instead of on the first tap.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set before onActivityCreated and the load tasks, which all read the repository, theme
        // manager and shared forum state through it.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {

            MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
            MenuItem menuNewConversation = menu.findItem(R.id.menu_new_conversation);

            // White icons go on a dark action bar and grey600 icons on a light one. Icons are set
            // and tinted here each time the menu is built.
            int contrastColor = ColorUtils.getContrastColor(applicationContext.themeManager.getTheme().ActionBarBgColor);

            if (contrastColor == Color.WHITE) {
                menuRefresh.setIcon(R.drawable.refresh);
                IconUtils.tintMenuIcon(applicationContext, menuRefresh, com.just.agentweb.R.color.white);

                menuNewConversation.setIcon(R.drawable.pencil_outline);
                IconUtils.tintMenuIcon(applicationContext, menuNewConversation, com.just.agentweb.R.color.white);

            } else {
                menuRefresh.setIcon(R.drawable.refresh);
                IconUtils.tintMenuIcon(applicationContext, menuRefresh, R.color.grey600);

                menuNewConversation.setIcon(R.drawable.pencil_outline);
                IconUtils.tintMenuIcon(applicationContext, menuNewConversation, R.color.grey600);

            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root layout's own layout params from XML are not applied
        // against the container.
        View rootView = inflater.inflate(R.layout.forum_conversation_box, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_new_conversation: {
                // Without sign-in the sign-in screen is started from the application context, with
                // no result back. When signed in the new-conversation screen is started for result
                // with code 8, handled in onActivityResult.
                if (!module.isSignedIn()) {
                    Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    applicationContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivityForResult(intent, 8);
                }
            }
            break;
            case R.id.menu_refresh: {

                // Refresh is ignored while a load is running, so the cleared list is not refilled
                // by an older request.
                if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                    break;
                }

                // Clearing rows and hiding both views before page 0 loads keeps stale
                // conversations from showing under the progress bar.
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;

                loadTask = new ConversationLoadTask();
                loadTask.execute();

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        MenuItem refresh = menu.findItem(R.id.menu_refresh);

        // Enabled on each menu preparation. Refresh itself still checks the task status.
        refresh.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets the bar GONE when the fade ends, so it does not come back at full opacity after the
     * animation.
     */
    private class HideProgressListener implements Animation.AnimationListener {
        ProgressBar progressBar;

        public HideProgressListener(ProgressBar pb) {
            progressBar = pb;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Binds a conversation to a card row. `items` is the same list given to the ArrayAdapter
     * constructor, so rows appended through addAll are read by getView.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        private ApplicationContext applicationContext;
        private List<Conversation> items;
        private LayoutInflater inflater;
        private int listLayoutResId;

        /**
         * listViewResourceId only goes to the ArrayAdapter constructor. Because getView is
         * overridden, rows are inflated from listLayoutResId, the dark or light card.
         */
        public ConversationAdapter(Context context, int listViewResourceId, List<Conversation> items, int listLayoutResId) {
            super(context, listViewResourceId, items);

            this.applicationContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.listLayoutResId = listLayoutResId;
            inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            try {
                // Create a ViewHolder to store references to the item views.
                if (convertView == null) {

                    // Inflated without a parent; the ViewHolder below keeps the child lookups so
                    // recycled rows skip findViewById.
                    convertView = inflater.inflate(listLayoutResId, null, false);

                    // set up the ViewHolder
                    holder = new ViewHolder();
                    holder.authorView = convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = convertView.findViewById(R.id.conversationtime);
                    holder.titleView = convertView.findViewById(R.id.conversationtitle);
                    holder.contentView = convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = convertView.findViewById(R.id.usericon);

                    // store the holder with the view.
                    convertView.setTag(holder);
                } else {
                    // just use the ViewHolder
                    holder = (ViewHolder) convertView.getTag();
                }

                Conversation conversation = items.get(position);
                String userName = null;
                if (conversation.userInfo != null) {
                    String urlAvatar = null;
                    // userInfo is keyed by the conversation's username. The matching entry can
                    // supply an avatar URL and a display name stored as bytes.
                    if (conversation.userInfo.containsKey(conversation.username)) {
                        HashMap<String, Object> user = (HashMap<String, Object>) conversation.userInfo.get(conversation.username);
                        if (user.containsKey("icon_url")) {
                            urlAvatar = (String) user.get("icon_url");
                        }

                        if (user.containsKey("username")) {
                            byte[] usernameBytes = (byte[]) user.get("username");
                            // Decoded with the platform default charset. If no entry gives a name,
                            // the raw conversation username is shown instead.
                            userName = new String(usernameBytes);
                        }
                    }

                    // A missing or empty URL falls back to the themed default avatar, as does a
                    // missing userInfo.
                    if (urlAvatar != null && urlAvatar.length() > 0) {
                        Uri uri = Uri.parse(urlAvatar);

                        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri);
                        controllerBuilder.setTapToRetryEnabled(true);
                        // Handing the recycled row's old controller to the builder lets Fresco
                        // reuse it instead of building a fresh one each bind.
                        controllerBuilder.setOldController(holder.avatarView.getController());
                        com.facebook.drawee.interfaces.DraweeController controller = controllerBuilder.build();

                        holder.avatarView.setController(controller);
                    } else {
                        // set default avatar
                        if (applicationContext.themeManager.isDarkTheme())
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        else
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                } else if (applicationContext.themeManager.isDarkTheme()) {
                    holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                } else {
                    holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                }
                if (userName == null)
                    userName = conversation.username;
                holder.authorView.setText(userName);

                Date date = conversation.date;
                if (date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Today's conversations show only the time, older ones only the date, both in
                    // the device's default time zone.
                    if (DateUtils.isSameDay(date, new Date()))
                        holder.timeView.setText(DateUtils.formatTime(applicationContext, date, TimeZone.getDefault()));
                    else
                        holder.timeView.setText(DateUtils.formatDate(applicationContext, date, TimeZone.getDefault()));
                } else {
                    // A null date gives blank text but keeps the view visible, so a recycled row
                    // does not show the previous row's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // change color for dark/light themes
                if (applicationContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));

                } else {
                    holder.titleView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));

                }

                // A null or empty title hides the title view, and a later bind with a title makes
                // it visible again.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }


            } catch (Exception ex) {
                // Any bind failure is logged and the row is still returned, possibly holding
                // values from its last use.
                ErrorLogger.log(ex);
            }

            return convertView;
        }
    }

    class ViewHolder {
        TextView authorView;
        SimpleDraweeView avatarView;
        TextView timeView;
        TextView titleView;
        TextView contentView;
    }

    /**
     * Loads one page per run. The page number is read in doInBackground and `page` moves only in
     * onPostExecute, so each task must finish before the next starts.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ForumRepository.ResultWrapper<ConversationPage>> {

        @Override
        public void onPreExecute() {
            // Hidden while loading. onPostExecute shows it again if no rows result.
            emptyView.setVisibility(View.GONE);
            // A load from page 0 pages again, with the loading row back, after a last page.
            if (page == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }

            showProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... progress) {

        }

        @Override
        public ForumRepository.ResultWrapper<ConversationPage> doInBackground(Void... params) {
            try {
                // An exception here is logged and null is returned, which onPostExecute handles as
                // a failure with the standard error message.
                int nextPage = page + 1;

                return applicationContext.forumRepository.getConversations(moduleId, nextPage, pageSize);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(ForumRepository.ResultWrapper<ConversationPage> result) {

            // make sure Fragment is still added
            if (!isAdded()) {
                return;
            }

            // A load succeeds only with a non-null result flagged isSuccess that carries a
            // non-null page and list. An empty list counts as success and marks the end of paging.
            if (result != null && result.isSuccess && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // Advanced only here, so after a failure the next scroll or refresh asks for the
                // same page again.
                page = page + 1;

                if (adapter == null) {
                    int viewResId;
                    if (applicationContext.themeManager.isDarkTheme()) {
                        viewResId = R.layout.forum_conversation_box_card_dark;
                        // The first page's list becomes the adapter's backing list, and later
                        // pages are appended to it.
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, viewResId);
                    } else {
                        viewResId = R.layout.forum_conversation_box_card_light;
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, viewResId);
                    }

                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);

                    // Covers an adapter kept across a rebuilt view whose new list has none set
                    // yet.
                    if (listView.getAdapter() == null)
                        listView.setAdapter(adapter);
                }

                // Example: with pageSize 20, a page of 13 ends paging. A final page of exactly 20
                // leaves hasMore set, so one more request runs, returns 0 rows and ends it.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // After the first page the list is positioned just below the header, so the top
                // row is fully in view.
                if (page == 0)
                    listView.setSelectionAfterHeaderView();

                isLoading = false;

                hideProgressBar();
            } else {
                // On a failure the conversations already loaded stay, so scrolling can ask again;
                // with none the empty view is shown. A toast shows the server message, or the
                // standard error text when there is none.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String message;
                if (result != null && result.message != null && result.message.length() > 0)
                    message = result.message;
                else
                    message = getString(R.string.standard_error_message);

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            // Runs on both success and failure, so the bar never stays after a load ends.
            hideProgressBar();

        }

    }

    /**
     * Implemented by the host activity and checked in onAttach. It receives the module id and the
     * tapped conversation's id.
     */
    public interface OnConversationSelectedListener {
        void onConversationSelected(Long moduleId, String conversationId);

    }
}
