/*
 * Exercises topic lists under Robolectric, reached in two ways. browse opens the forum screen and
 * pushes a forum's topic list into the browse frame, while list opens a navigation entry whose
 * container frame holds a topic list. Tests read row ids from the adapter, render rows with
 * getView to check text and visibility, page by moving the list selection, and call the context
 * menu and refresh handlers directly. Many tests close controller between steps so the next open
 * starts a fresh screen with the current sign-in, and some stop server so that requests fail.
 */
package com.mozkra.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.core.data.forum.ForumItem;
import app.core.data.forum.TopicData;
import app.core.service.ForumRepository;
import app.core.util.DateUtils;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumRootFragment;
import app.forum.topic.ForumTopicContainerFragment;
import app.forum.topic.ForumTopicFragment;

public class ForumTopicTest extends AppTest {
    private static boolean finished(ForumTopicFragment topics) {
        // A null task means no load has started, so it counts as unfinished.
        return topics.loadTask != null && topics.loadTask.getStatus().name().equals("FINISHED");
    }

    /** The Browse topic list of the forum, opened from the forum screen. */
    private ForumTopicFragment browse(String forumId) throws Exception {
        open("Community Forum");
        ForumRootFragment root = content();
        // Waits for the browse level's adapter before calling openForum, which is passed the forum
        // id for both of its string arguments.
        waitFor("tree", () -> root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) != null
                && ((ForumBrowseFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame)).adapter != null);
        ((ForumBrowseFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame)).openForum(FORUM, forumId, forumId);
        idle();
        ForumTopicFragment topics = (ForumTopicFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        // Waits for both a finished load and an adapter, because the fragment found right after
        // idle may still be loading.
        waitFor("topics", () -> finished(topics) && topics.adapter != null);
        return topics;
    }

    /** The topic list of a navigation entry. */
    private ForumTopicFragment list(String mode) throws Exception {
        open("Community Forum: " + mode);
        ForumTopicContainerFragment container = content();
        waitFor("container", () -> container.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) != null);
        ForumTopicFragment topics = (ForumTopicFragment) container.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        // Only the load is awaited here; the adapter can stay null when a mode fails, which ids
        // handles.
        waitFor("topics", () -> finished(topics));
        return topics;
    }

    private static List<String> ids(ForumTopicFragment topics) {
        List<String> ids = new ArrayList<>();
        // A null adapter yields an empty list, which the failing StartedBy case relies on.
        for (int i = 0; topics.adapter != null && i < topics.adapter.getCount(); i++) {
            ForumItem item = topics.adapter.getItem(i);
            // Forum rows and topic rows share the adapter, and forum rows get a "forum " prefix so
            // a forum id never matches a topic id.
            ids.add(item.type == ForumItem.ItemType.Forum ? "forum " + item.forumId : item.topicId);
        }
        return ids;
    }

    /** A context menu item for the list position (the header row is position 0). */
    private static MenuItem contextItem(int id, int position) {
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // The proxy returns the given id from getItemId and the context menu info from every other
        // method, so getMenuInfo resolves to the wanted position.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id : info);
    }

    @Test
    public void browsePutsAnnouncementsAndStickiesFirstAndPagesOnScrolling() throws Exception {
        ForumTopicFragment topics = browse("3");
        List<String> page0 = ids(topics);
        // the announcement, then the stickies in reverse order; the archived sticky 5 is left out
        assertEquals(Arrays.asList("6", "3", "4"), page0.subList(0, 3));
        // The first page has 23 rows and more can be loaded. After the second page there are 28
        // rows, hasMore is false and the footer is gone.
        assertEquals(23, page0.size());
        assertTrue(topics.hasMore);
        View row = topics.adapter.getView(0, null, topics.listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.topic_sticky).getVisibility());
        assertEquals(View.VISIBLE, topics.adapter.getView(1, null, topics.listView).findViewById(R.id.topic_sticky).getVisibility());

        // Selecting the second-to-last position scrolls near the end, which starts loading the
        // next page.
        topics.listView.setSelection(topics.listView.getCount() - 2);
        waitFor("second page", () -> ids(topics).size() == 28 && finished(topics));
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());
        // Topic 100 is archived, so its title is struck through while the row before it keeps
        // plain paint flags.
        int archived = ids(topics).indexOf("100");
        TextView title = topics.adapter.getView(archived, null, topics.listView).findViewById(R.id.topictitle);
        assertEquals("Android question 1", title.getText().toString());
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        TextView other = topics.adapter.getView(archived - 1, null, topics.listView).findViewById(R.id.topictitle);
        assertEquals(0, other.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        // pulled down at the top, the list reloads the first page and pages again from there
        topics.listView.setSelection(0);
        idle();
        // onRefresh is called directly, as a pull would call it; the list drops back to 23 rows
        // and can page to 28 again.
        topics.onRefresh();
        waitFor("first page again", () -> ids(topics).size() == 23 && finished(topics));
        topics.listView.setSelection(topics.listView.getCount() - 2);
        waitFor("second page again", () -> ids(topics).size() == 28 && finished(topics));

        // the loading row at the end is no topic: tapping it while a page fails opens nothing
        topics.listView.setSelection(0);
        idle();
        topics.onRefresh();
        waitFor("first page once more", () -> ids(topics).size() == 23 && finished(topics));
        ShadowToast.reset();
        // Clears the topic cache before stopping the server, so the next page has to be requested
        // and fails instead of coming from the cache.
        app.forumRepository.clearTopicCache(FORUM);
        server.stop();
        topics.listView.setSelection(topics.listView.getCount() - 2);
        // A failed page shows a toast and its load still reaches FINISHED.
        waitFor("failed page", () -> ShadowToast.getLatestToast() != null && finished(topics));
        // the scroll ends as a finger lifts: the bars hide
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        idle();
        tap(topics.listView, topics.listView.getCount() - 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRowShowsItsCountsDividersAndIcons() throws Exception {
        signIn("alice", "wonderland");
        ForumTopicFragment topics = browse("1");
        // topic 2: 3 replies, 120 views, 5 likes, a date, subscribed by alice
        View row = topics.adapter.getView(ids(topics).indexOf("2"), null, topics.listView);
        assertEquals("alice", ((TextView) row.findViewById(R.id.topicauthor)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.reply_num)).getText().toString());
        assertEquals("120", ((TextView) row.findViewById(R.id.view_num)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.like_num)).getText().toString());
        // Every divider and the subscribe icon show when replies, views, likes and a date are all
        // present and the signed-in user subscribes.
        for (int id : new int[]{R.id.breaker, R.id.breaker2, R.id.breaker3, R.id.subscribe_icon}) {
            assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        }
        // topic 1: no replies, no likes: one divider between views and date
        row = topics.adapter.getView(ids(topics).indexOf("1"), null, topics.listView);
        assertEquals(View.GONE, row.findViewById(R.id.reply_num).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.breaker2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.breaker3).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.subscribe_icon).getVisibility());
    }

    @Test
    public void eachListModeAsksForItsOwnTopics() throws Exception {
        ShadowToast.reset();
        // Without sign-in, StartedBy finds no user, so it gives an empty list and a toast with the
        // server's message.
        assertEquals(Arrays.asList(), ids(list("StartedBy")));
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        // Closes the screen so the next list call opens a fresh one that sees the new sign-in.
        controller.close();

        signIn("alice", "wonderland");
        // Subscribed lists subscribed forums as forum rows ahead of subscribed topics.
        assertEquals(Arrays.asList("forum 3", "400", "2"), ids(list("Subscribed")));
        controller.close();
        assertEquals(Arrays.asList("400", "300"), ids(list("RepliedBy")));
        controller.close();
        List<String> started = ids(list("StartedBy"));
        // Only membership is checked for these modes, not order.
        assertTrue(started.containsAll(Arrays.asList("200", "2", "3", "1", "100")) && !started.contains("400"));
        controller.close();
        List<String> participated = ids(list("Participated"));
        assertTrue(participated.containsAll(Arrays.asList("400", "300", "200", "2")) && !participated.contains("4"));
        controller.close();
        List<String> unread = ids(list("Unread"));
        assertTrue(unread.contains("6") && !unread.contains("4") && !unread.contains("2"));
        controller.close();
        ForumTopicFragment timeline = list("Timeline");
        assertEquals(20, timeline.adapter.getCount());
        // Timeline returns a single page of 20 rows, starting with topic 400 and then 114.
        assertEquals(Arrays.asList("400", "114"), ids(timeline).subList(0, 2));
    }

    @Test
    public void aTopicOpensItsPageAndASubscribedForumOpensInsideTheList() throws Exception {
        signIn("alice", "wonderland");
        ForumTopicFragment subscribed = list("Subscribed");
        String site = forumMetadata().Url;
        // Position 2 is topic 400, because the header sits at 0 and the forum row at 1. A topic
        // opens its page, built from the site address, forum id and topic id.
        subscribed.listView.performItemClick(null, 2, 0);
        assertEquals(site + "viewtopic?f=6&t=400", shadowOf(app).getNextStartedActivity().getDataString());

        // Tapping the forum row pushes a browse level into the container's own frame instead of
        // leaving the list.
        subscribed.listView.performItemClick(null, 1, 0);
        idle();
        ForumTopicContainerFragment container = content();
        ForumBrowseFragment android = (ForumBrowseFragment) container.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        waitFor("forum level", () -> android.adapter != null);
        assertEquals(Arrays.asList("3", "4"), Arrays.asList(android.adapter.getItem(0).id, android.adapter.getItem(1).id));
        // Position 2 is sub-forum 4, which opens its topic list in the same frame, and back
        // returns to the browse level.
        android.listView.performItemClick(null, 2, 0);
        idle();
        Fragment releases = container.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        assertEquals("4", ((ForumTopicFragment) releases).forumId);
        activity.onBackPressed();
        idle();
        assertTrue(container.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame) instanceof ForumBrowseFragment);
    }

    @Test
    public void subscribingFromTheContextMenuShowsInSubscribedAfterARefresh() throws Exception {
        ForumTopicFragment guest = browse("6");
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        guest.onCreateContextMenu(menu, guest.listView, new AdapterView.AdapterContextMenuInfo(null, 1, 0));
        // For a guest the subscribe toggle is hidden in the context menu.
        assertFalse(menu.findItem(R.id.menu_toggle_subscribe).isVisible());
        controller.close();

        signIn("bob", "builder");
        ForumTopicFragment subscribed = list("Subscribed");
        assertEquals(Arrays.asList("101"), ids(subscribed));
        controller.close();

        ForumTopicFragment topics = browse("6");
        // Toggles topic 400 at position 1. The result is then checked on the server through a
        // separate repository signed in as the same user, so the app's own caches cannot hide it.
        assertTrue(topics.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 1)));
        ForumRepository probe = new ForumRepository(app);
        probe.signIn(FORUM, "bob", "builder");
        waitFor("subscribed", () -> subscribedOnServer(probe).contains("400"));
        controller.close();

        subscribed = list("Subscribed");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        // Copied into a new local because subscribed is reassigned and so cannot be captured by
        // the lambda.
        ForumTopicFragment refreshed = subscribed;
        waitFor("refreshed", () -> finished(refreshed) && ids(refreshed).size() == 2);
        // After the toolbar refresh the new subscription shows first: 400, then 101.
        assertEquals(Arrays.asList("400", "101"), ids(subscribed));

        // Position 1 is topic 400 again, so the same toggle now unsubscribes it.
        assertTrue(subscribed.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 1)));
        waitFor("unsubscribed", () -> !subscribedOnServer(probe).contains("400"));
        subscribed.onRefresh();
        waitFor("refreshed again", () -> finished(refreshed) && ids(refreshed).equals(Arrays.asList("101")));

        // a request that fails leaves the topic subscribed, in its item and on its row
        server.stop();
        ShadowToast.reset();
        assertTrue(subscribed.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 1)));
        waitFor("failed", () -> ShadowToast.getLatestToast() != null);
        idle();
        // Only topic 101 is left, so adapter item 0 and list child 1 (after the header) both refer
        // to it.
        assertTrue(subscribed.adapter.getItem(0).isSubscribed);
        assertEquals(View.VISIBLE, subscribed.listView.getChildAt(1).findViewById(R.id.subscribe_icon).getVisibility());
    }

    /** The topics the user subscribes on the server, through a repository of its own. */
    private List<String> subscribedOnServer(ForumRepository probe) {
        try {
            // Clears the probe's subscribed list first so each poll asks the server again.
            probe.clearSubscribedTopics(FORUM);
            List<String> ids = new ArrayList<>();
            for (TopicData topic : probe.getSubscribedTopics(FORUM, 0, 20)) {
                ids.add(topic.id);
            }
            return ids;
        } catch (Exception ex) {
            // Wraps any exception in an AssertionError so the helper can be called from lambdas
            // without declaring a checked exception.
            throw new AssertionError(ex);
        }
    }

    @Test
    public void shareSendsTheTitleAndLink() throws Exception {
        ForumTopicFragment topics = browse("6");
        // Share wraps a send intent in a chooser, and its text is the title, a blank line, then
        // the topic address.
        assertTrue(topics.onContextItemSelected(contextItem(R.id.menu_share, 1)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lunch recommendations\n\n" + forumMetadata().Url + "viewtopic?f=6&t=400", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aNewTopicNeedsSignInAndShowsAtTheTopWhenPosted() throws Exception {
        ForumTopicFragment topics = browse("6");
        // For a guest the new-topic button opens the sign-in screen.
        topics.fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.close();

        signIn("carol", "singer");
        topics = browse("6");
        assertTrue(topics.browseMode);
        topics.fab.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumNewTopicActivity.class.getName(), intent.getComponent().getClassName());
        // Runs the new-topic form as its own activity built from the started intent. The form
        // finishes with result code 1, which is handed back to the list activity with
        // receiveResult so the list reloads.
        try (ActivityController<ForumNewTopicActivity> form = Robolectric.buildActivity(ForumNewTopicActivity.class, intent)) {
            ForumNewTopicActivity post = form.setup().get();
            ((EditText) post.findViewById(R.id.subject)).setText("Board games night");
            ((EditText) post.findViewById(R.id.message)).setText("Who is in?");
            post.findViewById(R.id.submit).performClick();
            waitFor("posted", post::isFinishing);
            assertEquals(1, shadowOf(post).getResultCode());
            shadowOf(activity).receiveResult(intent, 1, null);
        }
        ForumTopicFragment reloaded = topics;
        // The reload ends with two rows, and the new topic comes first.
        waitFor("reloaded", () -> finished(reloaded) && reloaded.adapter.getCount() == 2);
        assertEquals("Board games night", topics.adapter.getItem(0).title);
        // posted today, so the row shows the time rather than the date
        TextView time = topics.adapter.getView(0, null, topics.listView).findViewById(R.id.topictime);
        assertEquals(DateUtils.formatTime(app, topics.adapter.getItem(0).date, TimeZone.getDefault()), time.getText().toString());
    }

    @Test
    public void searchFromATopicListOpensTheSearchScreenWhichListsTheMatches() throws Exception {
        ForumTopicFragment topics = list("Timeline");
        idle();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        ((SearchView) search.getActionView()).setQuery("which layout", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        // Opens the search activity from the started intent and finds its results fragment under
        // the same frame id that topic lists use.
        try (ActivityController<ForumSearchActivity> screen = Robolectric.buildActivity(ForumSearchActivity.class, intent)) {
            Activity searchActivity = screen.setup().get();
            ForumTopicFragment results = (ForumTopicFragment) ((ForumSearchActivity) searchActivity)
                    .getSupportFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
            waitFor("results", () -> finished(results));
            assertEquals(Arrays.asList("300"), ids(results));
            // Position 1 holds the only match, topic 300, which opens its page.
            results.listView.performItemClick(null, 1, 0);
            assertEquals(forumMetadata().Url + "viewtopic?f=5&t=300", shadowOf(app).getNextStartedActivity().getDataString());
        }
    }
}
