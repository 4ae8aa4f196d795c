/*
 * Base for the Robolectric tests. Before each test it starts a ForumServer on the JSON data file
 * at a free port and rewrites the forum module's metadata Url to that local address, so the forum
 * repository talks to it. After each test it stops the server and closes any activity that was
 * opened. Subclasses start MainActivity on a navigation entry with open and sign in directly with
 * signIn. idle, waitFor and tap drive the main looper and touch input.
 */
package com.mozkra.primary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleForum;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.forum.ForumServer;

/** Starts the forum server stand-in on a free port, points the forum module at it and opens screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final long TWITTER = 1;
    protected static final long FORUM = 2;

    protected ApplicationContext app;
    protected ForumServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = new ForumServer("stubs/forum-server/forum-data.json");
        // Port 0 asks for a free port, and the port that start returns goes into the URL. Changing
        // the Url field works because getForumMetadata returns the stored object itself, and the
        // trailing "/" matches the form MetadataModuleForum expects.
        forumMetadata().Url = "http://127.0.0.1:" + server.start(0) + "/";
    }

    @After
    public void stopServer() {
        server.stop();
        // Only open sets controller, so tests that never open a screen skip the close.
        if (controller != null) {
            controller.close();
        }
    }

    protected MetadataModuleForum forumMetadata() {
        Module module = app.moduleManager.getModule(FORUM);
        return app.metadataManager.getForumMetadata(module.getGuid());
    }

    protected void signIn(String user, String password) throws Exception {
        // Signs in through the repository, not the form, and fails the test at once if the server
        // refuses.
        assertTrue(app.forumRepository.signIn(FORUM, user, password).isSuccess);
    }

    /** Starts MainActivity and picks the screen of that title in its navigation. */
    protected MainActivity open(String screenTitle) {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.setup().get();
        ListView navigation = activity.findViewById(R.id.navigation);
        for (int i = 0; i < navigation.getCount(); i++) {
            // Compared with each navigation item's toString, so the title must match exactly, for
            // example "Community Forum: Conversations".
            if (navigation.getItemAtPosition(i).toString().equals(screenTitle)) {
                // With a null view, performItemClick still calls the list's item-click listener,
                // the same as picking the entry.
                navigation.performItemClick(null, i, i);
                idle();
                return activity;
            }
        }
        throw new AssertionError("No screen " + screenTitle);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep plus a looper drain. The condition is checked before
        // each round and once more in the assertion, which carries the message.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Taps the list row at that position (on screen) as a finger does, and lets the tap run. */
    protected static void tap(ListView list, int position) {
        // getChildAt counts only attached rows from the first visible one, so the adapter position
        // is turned into a child index. For example, position 21 with first visible position 5 is
        // child 16. The row must be on screen, or row is null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the row's centre, 10 ms apart, let ListView's own touch handling
        // decide the click, unlike performItemClick, which bypasses it.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Moves the looper clock on one second, which runs the delayed press and click callbacks
        // that ListView posts for a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T content() {
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
