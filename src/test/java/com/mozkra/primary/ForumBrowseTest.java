/*
 * Drives the forum browse screen under Robolectric. Each test opens the forum entry and waits for
 * the frame inside the root fragment to hold a loaded level. It then checks forum names, the
 * toolbar title, row colours, started intents or toasts. Navigation goes through tap, which clicks
 * a row by forum name, and level, which looks up whatever fragment sits in the frame after each
 * step. Tests use the inherited activity, app and server fields, and a level must be loaded before
 * its rows are tapped.
 */
package com.mozkra.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumSearchActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.core.data.forum.ForumInfo;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumRootFragment;
import app.forum.topic.ForumTopicFragment;

public class ForumBrowseTest extends AppTest {
    /** The fragment showing in the forum screen's frame, once its list has loaded. */
    private Fragment level() throws Exception {
        ForumRootFragment root = content();
        waitFor("level shown", () -> {
            Fragment f = root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
            // A browse level counts as ready once its load task has finished, and a topic level
            // once its adapter exists; the else branch casts, so the frame is expected to hold one
            // of these two fragment types.
            return f != null && f.getView() != null && (f instanceof ForumBrowseFragment
                    ? ((ForumBrowseFragment) f).loadTask.getStatus().name().equals("FINISHED")
                    : ((ForumTopicFragment) f).adapter != null);
        });
        // Looks the fragment up again because the wait condition only returns a boolean and keeps
        // no reference.
        return root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    /**
     * Keeps the order of the fragment's forums list, which is the order the assertions compare
     * against.
     */
    private static List<String> names(ForumBrowseFragment level) {
        List<String> names = new ArrayList<>();
        for (ForumInfo forum : level.forums) {
            names.add(forum.name);
        }
        return names;
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private void tap(ForumBrowseFragment level, String name) {
        // Adds one to the index because list position 0 is the header row, so forum 0 is clicked
        // at position 1. An unknown name gives indexOf -1 and clicks position 0.
        level.listView.performItemClick(null, names(level).indexOf(name) + 1, 0);
        idle();
    }

    @Test
    public void theTreeOpensLevelByLevelAndBackReturns() throws Exception {
        // The top level lists only the root forums, and each tap pushes one more level until a
        // topic list is reached.
        open("Community Forum");
        ForumBrowseFragment top = (ForumBrowseFragment) level();
        // no forum hangs under "-1": the root is found from the parents
        assertEquals(Arrays.asList("Announcements & News", "Development", "General Chat", "Project Website"), names(top));
        assertEquals("Community Forum", title());

        tap(top, "Development");
        ForumBrowseFragment development = (ForumBrowseFragment) level();
        assertEquals(Arrays.asList("Android", "Web"), names(development));
        assertEquals("Development", title());

        tap(development, "Android");
        ForumBrowseFragment android = (ForumBrowseFragment) level();
        assertEquals(Arrays.asList("Android", "Android Releases"), names(android));

        // The third level repeats its parent's name as a row; tapping that row opens the topic
        // list of forum 3 rather than another level.
        tap(android, "Android");
        ForumTopicFragment topics = (ForumTopicFragment) level();
        assertEquals("3", topics.forumId);

        // One back press returns to the Android level, and two more return to the top, which is
        // checked by comparing its names with the first level.
        activity.onBackPressed();
        idle();
        assertEquals("Android", title());
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        assertEquals(names(top), names((ForumBrowseFragment) level()));
        assertEquals("Community Forum", title());
    }

    @Test
    public void aLeafForumOpensItsTopicsAndALinkRowOpensTheLink() throws Exception {
        open("Community Forum");
        tap((ForumBrowseFragment) level(), "General Chat");
        // A leaf forum opens its topic list directly, here with id 6, and back restores the top
        // level before the link row is tapped.
        assertEquals("6", ((ForumTopicFragment) level()).forumId);
        activity.onBackPressed();
        idle();

        tap((ForumBrowseFragment) level(), "Project Website");
        // A link row starts a VIEW intent for its address instead of pushing a fragment.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:8090/site", intent.getDataString());
    }

    @Test
    public void rowsDimForForumsWithoutNewPostsOnceSignedIn() throws Exception {
        signIn("bob", "builder");
        open("Community Forum");
        ForumBrowseFragment top = (ForumBrowseFragment) level();
        ListView list = top.listView;
        // Rows of forums with no new posts for the signed-in user use the footer colour, and
        // others use the title colour. getView is called on the adapter itself, so position 0 is
        // the first forum and 2 is General Chat, with no header offset.
        int footer = activity.getColor(R.color.theme_light_footer);
        int title = activity.getColor(R.color.theme_light_title);
        // bob has read every topic of General Chat only
        TextView news = (TextView) top.adapter.getView(0, null, list).findViewById(R.id.title);
        TextView chat = (TextView) top.adapter.getView(2, null, list).findViewById(R.id.title);
        assertEquals(title, news.getCurrentTextColor());
        assertEquals(footer, chat.getCurrentTextColor());
    }

    @Test
    public void refreshClearsTheCachesAndReloadsTheTree() throws Exception {
        open("Community Forum");
        ForumBrowseFragment top = (ForumBrowseFragment) level();
        // Keeps the current list reference so the wait below can tell when a new list object
        // replaces it.
        List<ForumInfo> before = app.forumRepository.getModule(FORUM).forums;
        // Seeds a topic cache entry so the test can show that refresh empties the cache.
        app.forumRepository.getModule(FORUM).topicCache.put("forum/3//0/20", new ArrayList<>());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        // The reload is done once the module holds a different list and the top level's load task
        // has finished again. The adapter then shows the four root forums.
        waitFor("tree reloaded", () -> app.forumRepository.getModule(FORUM).forums != null
                && app.forumRepository.getModule(FORUM).forums != before && top.loadTask.getStatus().name().equals("FINISHED"));
        assertTrue(app.forumRepository.getModule(FORUM).topicCache.isEmpty());
        assertEquals(4, top.adapter.getCount());
    }

    @Test
    public void aServerThatIsDownShowsTheErrorAndTheEmptyView() throws Exception {
        // Stopping the server before opening makes the first load fail: the standard error toast
        // shows and the empty view replaces the list.
        server.stop();
        open("Community Forum");
        ForumBrowseFragment top = (ForumBrowseFragment) level();
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, top.emptyView.getVisibility());
        assertEquals(View.GONE, top.listView.getVisibility());
    }

    @Test
    public void searchOpensTheSearchScreenWithTheQuery() throws Exception {
        open("Community Forum");
        level();
        // Idles after the level loads so the toolbar menu is built before the search item is
        // looked up.
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        ((SearchView) search.getActionView()).setQuery("gradle", true);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        // The query and the module id travel as extras of the search intent.
        assertEquals("gradle", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(FORUM, intent.getLongExtra("ARG_MODULE_ID", 0));
        assertNotNull(intent);
        // Submitting the query starts exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
