/*
 * Tests the Twitter screen by setting the timeline fields on the module's metadata, opening the
 * screen and reading tweet ids from the list adapter past its header rows. Each timeline call
 * first closes any open screen and resets toasts, so a test can switch timeline types one after
 * another. One test sets a system property naming a tweets file to make loading fail, and the
 * After method clears it after every test so it cannot carry over to the next test.
 */
package com.mozkra.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.metadata.MetadataModuleTwitter;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.twitter.sdk.android.core.models.Tweet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.twitter.TwitterFragment;

public class TwitterTest extends AppTest {
    @After
    public void clearTweetFile() {
        System.clearProperty("twitter.tweets.file");
    }

    private MetadataModuleTwitter metadata() {
        return app.metadataManager.getTwitterMetadata(app.moduleManager.getModule(TWITTER).getGuid());
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    /** Opens the Twitter screen with that timeline and returns the ids of the tweets it lists. */
    private List<Long> timeline(String type, String value1, String value2) throws Exception {
        // Closes a screen left open by an earlier call so that each timeline opens fresh with the
        // new metadata.
        if (controller != null) {
            controller.close();
        }
        ShadowToast.reset();
        // The fields are changed on the metadata object the app holds, before open, so the screen
        // reads them when it builds its timeline.
        metadata().TimelineType = type;
        metadata().TimelineTypeValue1 = value1;
        metadata().TimelineTypeValue2 = value2;
        open("News on Twitter");
        // Ends on either an adapter or a toast, because bad timeline types produce only the error
        // toast.
        waitFor("timeline loaded or failed", () -> list().getAdapter() != null || ShadowToast.getLatestToast() != null);
        List<Long> ids = new ArrayList<>();
        if (list().getAdapter() != null) {
            // Starts at the header count so that header rows, which are not tweets, are skipped.
            for (int i = list().getHeaderViewsCount(); i < list().getAdapter().getCount(); i++) {
                ids.add(((Tweet) list().getAdapter().getItem(i)).id);
            }
        }
        return ids;
    }

    /** Pulls the list down as a user does: the layout reports it to its listener. */
    private SwipeRefreshLayout swipeRefresh() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The listener field is private, so reflection reads it; refreshing is set before the call
        // so the test can check that a refresh turns it off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    @Test
    public void timelineTypesPickTheirTweetsAndUnknownOnesToastTheError() throws Exception {
        // Each timeline type lists its own tweets, highest id first.
        assertEquals(Arrays.asList(104L, 102L, 101L), timeline("User", "mozkra", ""));
        assertEquals("News on Twitter", activity.getSupportActionBar().getTitle().toString());
        // Records the text colour of a rendered row under the light theme, to compare with the
        // dark theme below.
        int lightText = ((TextView) list().getAdapter().getView(1, null, list())).getCurrentTextColor();
        assertEquals(Arrays.asList(104L, 103L), timeline("Search", "android", ""));
        assertEquals(Arrays.asList(103L, 101L), timeline("Collection", "539487832448843776", ""));
        assertEquals(Arrays.asList(103L, 102L), timeline("List", "mozkra", "team"));

        app.themeManager.getTheme().IsDark = true;
        timeline("User", "mozkra", "");
        assertNotEquals(lightText, ((TextView) list().getAdapter().getView(1, null, list())).getCurrentTextColor());

        // An unsupported type and a non-numeric collection id both give an empty list and the
        // standard error toast.
        for (String[] bad : new String[][]{{"Moments", "mozkra"}, {"Collection", "not-a-number"}}) {
            assertEquals(Arrays.asList(), timeline(bad[0], bad[1], ""));
            assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
            // With no timeline built, refreshing from the menu or by pulling leaves the empty view.
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_refresh, 0);
            swipeRefresh();
            assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        }
    }

    @Test
    public void refreshShowsTheListOrTheEmptyView() throws Exception {
        timeline("User", "mozkra", "");
        View empty = activity.findViewById(R.id.empty);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Pointing the tweets file at a missing path makes the refresh fail, so the list hides and
        // the empty view shows.
        System.setProperty("twitter.tweets.file", "/nonexistent/tweets.json");
        toolbar.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // With the property cleared the pull loads again: the list returns, the spinner stops and
        // three tweets are listed.
        System.clearProperty("twitter.tweets.file");
        SwipeRefreshLayout swipe = swipeRefresh();
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertFalse(swipe.isRefreshing());
        // getAdapter returns the header wrapper, so the tweet count comes from the wrapped
        // adapter.
        assertEquals(3, ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void scrollingHidesAndShowsTheBarsAndATapToasts() throws Exception {
        timeline("User", "mozkra", "");
        TwitterFragment fragment = content();
        View bottomBar = activity.findViewById(R.id.bottom_bar);

        // UP hides the toolbar and bottom bar, and DOWN shows them again.
        fragment.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, bottomBar.getVisibility());
        fragment.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());

        // Position 1 is the first tweet after the header, and tapping it shows a toast.
        list().performItemClick(null, 1, 1);
        assertEquals("Click", ShadowToast.getTextOfLatestToast());
    }
}
