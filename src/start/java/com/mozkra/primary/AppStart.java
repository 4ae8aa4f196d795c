/*
 * Drives the whole app under Robolectric with native graphics. It starts a ForumServer on the port
 * of the second listed module's forum URL and builds MainActivity. Then, for each navigation entry
 * in order, it shows that screen and runs the main looper for about two seconds. It prints the
 * entry, the toolbar title and the content frame's texts and rows, and saves a PNG of the window.
 * The server is stopped in the finally block even when a screen fails.
 */
package com.mozkra.primary;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stub.forum.ForumServer;

/**
 * The start command: runs the app in Robolectric from MainActivity with the forum server stand-in
 * on the port of the shipped forum URL, opens each screen of the navigation in turn, prints its
 * title and rows and writes a screenshot to target/screenshots. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        ForumServer server = new ForumServer("stubs/forum-server/forum-data.json");
        // Module index 1 is taken as the forum module, and its URL's port is reused, so the server
        // answers where the metadata already points and nothing has to be rewritten.
        server.start(Uri.parse(app.metadataManager.getForumMetadata(app.moduleManager.getModules().get(1).getGuid()).Url).getPort());
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)) {
            // setup runs create, start, resume and visible, so the navigation list is populated
            // before it is read.
            MainActivity activity = controller.setup().get();
            ListView navigation = activity.findViewById(R.id.navigation);
            for (int i = 0; i < navigation.getCount(); i++) {
                activity.showScreen(i);
                settle();
                System.out.println("== " + navigation.getItemAtPosition(i) + " | title: " + activity.getSupportActionBar().getTitle());
                print(activity.findViewById(R.id.content_frame));
                screenshot(activity.getWindow().getDecorView(), "screen-" + i + ".png");
            }
        } finally {
            server.stop();
        }
    }

    /**
     * One hundred rounds of a 20 ms sleep followed by a looper drain, about two seconds in all, so
     * background loads can post their results and have them handled before printing.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Prints each list row's texts on one line. */
    private static void print(View view) {
        // Checked before the ViewGroup case, since a ListView is also a ViewGroup. Only attached
        // children are printed, so rows outside the visible area are left out.
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), row);
                if (row.length() > 0) {
                    System.out.println("  row:" + row);
                }
            }
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Appends each shown, non-empty TextView under the view as " | text", with newlines turned
     * into spaces so that a row stays on one output line. For example, a row whose texts are "A"
     * and "B" gives " | A | B".
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void screenshot(View root, String name) throws Exception {
        // Sized to the decor view's laid-out size; a view with zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name).getAbsoluteFile();
        // Creates target/screenshots on first use; the result is ignored because mkdirs also
        // returns false when the directory already exists.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + png);
    }
}
