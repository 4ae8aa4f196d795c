/*
 * Builds the navigation from the modules at startup and swaps the content frame to whichever entry
 * is picked. Each Twitter module gives one entry and each forum module eight: its root, six topic
 * lists and its conversations. Back goes first to a MainActivityCallback that the showing screen
 * sets, and both showScreen and onTopLevelFragmentShown drop it. The toolbar slides by
 * translation, and isToolbarVisible reports the last requested state rather than the animation's
 * progress.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.mozkra.primary.R;

import java.util.ArrayList;
import java.util.List;

import app.core.callback.MainActivityCallback;
import app.core.common.enums.DisplayMode;
import app.forum.topic.ConversationBoxFragment;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumRootFragment;
import app.forum.topic.ForumTopicContainerFragment;
import app.forum.topic.ForumTopicFragment;
import app.twitter.TwitterFragment;

/**
 * The app's start: a toolbar over the content frame, a bottom bar, and a drawer that lists every
 * screen of every module. It starts on the first module's screen.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.ForumSelectListener,
        ForumTopicFragment.OnTopicOpenListener, ConversationBoxFragment.OnConversationSelectedListener {
    /**
     * The topic lists each forum module gets in the drawer, in this order.
     */
    private static final DisplayMode[] FORUM_LIST_MODES = {DisplayMode.Subscribed, DisplayMode.Participated,
            DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.StartedBy, DisplayMode.RepliedBy};

    /** One entry of the navigation: a fragment class and its arguments. */
    private static class Screen {
        final String title;
        final Class<? extends Fragment> fragmentClass;
        /**
         * The argument template, filled once in onCreate and copied on every opening.
         */
        final Bundle args = new Bundle();

        Screen(String title, Class<? extends Fragment> fragmentClass) {
            this.title = title;
            this.fragmentClass = fragmentClass;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows this text as the drawer row.
            return title;
        }
    }

    private ApplicationContext appContext;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private View primaryBar;
    private View secondaryBar;
    /**
     * Set as soon as an animation is requested, before it runs.
     */
    private boolean toolbarVisible = true;
    /**
     * Gets Back before the activity does; it is null when the shown screen has set none.
     */
    private MainActivityCallback activityCallback;
    private final List<Screen> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        primaryBar = findViewById(R.id.primary_bar);
        secondaryBar = findViewById(R.id.secondary_bar);
        // The bottom bar comes from the application context and is attached to this layout on
        // every create.
        appContext.bottomBar.attach(findViewById(R.id.bottom_bar));

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_open, R.string.navigation_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState makes the toggle's icon match the drawer's current state.
        toggle.syncState();

        for (Module module : appContext.moduleManager.getModules()) {
            // Modules of any other type add no screen.
            if ("Twitter".equals(module.getType())) {
                // The Twitter and forum root screens take the id under "ModuleId"; the list and
                // conversation screens take it under "ARG_MODULE_ID".
                addScreen(module.getName(), TwitterFragment.class).args.putLong("ModuleId", module.getModuleId());
            } else if ("Forum".equals(module.getType())) {
                addScreen(module.getName(), ForumRootFragment.class).args.putLong("ModuleId", module.getModuleId());
                for (DisplayMode mode : FORUM_LIST_MODES) {
                    // Example: module "News" with mode Unread gives the title "News: Unread".
                    Screen screen = addScreen(module.getName() + ": " + mode.name(), ForumTopicContainerFragment.class);
                    screen.args.putLong("ARG_MODULE_ID", module.getModuleId());
                    screen.args.putSerializable("ARG_DISPLAY_MODE", mode);
                }
                addScreen(module.getName() + ": " + getString(R.string.conversations), ConversationBoxFragment.class)
                        .args.putLong("ARG_MODULE_ID", module.getModuleId());
            }
        }
        ListView navigation = findViewById(R.id.navigation);
        // The adapter shows the screens list in order, so a clicked position is the same index in
        // screens.
        navigation.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, screens));
        navigation.setOnItemClickListener((parent, view, position, id) -> {
            showScreen(position);
            drawerLayout.closeDrawers();
        });

        // On a restore the fragment manager brings back the shown fragment, so only a fresh start
        // opens the first screen; with no modules the frame stays empty.
        if (savedInstanceState == null && !screens.isEmpty()) {
            showScreen(0);
        }
    }

    private Screen addScreen(String title, Class<? extends Fragment> fragmentClass) {
        Screen screen = new Screen(title, fragmentClass);
        screens.add(screen);
        return screen;
    }

    /** Replaces the content with the screen at the position in the navigation. */
    public void showScreen(int position) {
        Screen screen = screens.get(position);
        // Created by class name through the fragment factory, so every screen class needs a public
        // no-argument constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), screen.fragmentClass.getName());
        // Gets a copy of the template, so changes the fragment makes do not reach the next
        // opening.
        fragment.setArguments(new Bundle(screen.args));
        // The old screen's Back handler is dropped; a new one comes only through
        // setActivityCallback.
        activityCallback = null;
        getSupportActionBar().setTitle(screen.title);
        showToolbar(null);
        appContext.bottomBar.show();
        // replace without addToBackStack, so Back does not return to the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public void setActivityCallback(MainActivityCallback callback) {
        activityCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // When the callback pops a level, nothing more happens; otherwise the default Back
        // handling runs.
        if (activityCallback != null && activityCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** A screen with no levels of its own is showing: Back leaves the app. */
    public void onTopLevelFragmentShown() {
        activityCallback = null;
        showToolbar(null);
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = false;
        // Moves the toolbar up by its bottom coordinate, which takes it out of view when it sits
        // at the top; the listener replaces any earlier one.
        toolbar.animate().translationY(-toolbar.getBottom()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarVisible = true;
        // A null listener clears the one set by an earlier animation.
        toolbar.animate().translationY(0).setListener(listener);
    }

    public void setPrimaryBarVisibility(int visibility) {
        primaryBar.setVisibility(visibility);
    }

    public void setSecondaryBarVisibility(int visibility) {
        secondaryBar.setVisibility(visibility);
    }

    @Override
    public void openTopic(Long moduleId, String forumId, String topicId) {
        appContext.openTopic(moduleId, forumId, topicId);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // Opens the conversation's page on the forum site: url "base/" and id 12 give
        // "base/conversation?c=12".
        appContext.openUrl(appContext.forumRepository.getModule(moduleId).url + "conversation?c=" + conversationId);
    }
}
