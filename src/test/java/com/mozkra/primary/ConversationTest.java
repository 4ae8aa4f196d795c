/*
 * Tests the forum conversations screen against the local server. It covers listing a signed-in
 * user's conversations and opening one, a guest's refusal and the redirect to sign-in, and sending
 * a conversation through the form followed by a reload on its result code. It also covers paging
 * with a loading footer and the sign-in form's handling of an empty field and a wrong password.
 * The expected users, passwords and conversations come from the server's JSON data.
 */
package com.mozkra.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.core.data.forum.Conversation;

public class ConversationTest extends AppTest {
    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Starts at the header count and stops before the footers because the adapter's positions
        // include both. The loading footer is therefore never read as a Conversation, and a list
        // with no adapter yields no titles.
        for (int i = list().getHeaderViewsCount(); list().getAdapter() != null && i < list().getAdapter().getCount() - list().getFooterViewsCount(); i++) {
            titles.add(((Conversation) list().getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private void openConversations() throws Exception {
        ShadowToast.reset();
        open("Community Forum: Conversations");
        // Either outcome ends the wait, because a guest gets a toast and no list.
        waitFor("conversations", () -> list().getAdapter() != null || ShadowToast.getLatestToast() != null);
    }

    /**
     * Runs a toolbar menu action by its id, as if the user had picked it.
     */
    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void theBoxListsTheUsersConversationsAndOpensOne() throws Exception {
        signIn("alice", "wonderland");
        openConversations();
        // Titles and order are those the server returns for this user.
        assertEquals(Arrays.asList("Release plans", "Meet-up details", "Welcome!"), titles());
        // No footer means every conversation is loaded and no further page is expected.
        assertEquals(0, list().getFooterViewsCount());
        // getView builds the row directly from the adapter, without waiting for layout.
        View row = list().getAdapter().getView(1, null, list());
        assertEquals("carol", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.conversationtime)).getText().toString().isEmpty());

        // Opening a conversation records it in forumState and starts a view intent for its page:
        // the metadata Url plus the conversation path.
        list().performItemClick(null, 2, 0);
        // Read from the application's shadow, since screens are started through
        // ApplicationContext.startActivity.
        assertEquals(forumMetadata().Url + "conversation?c=1", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("Meet-up details", app.forumState.selectedConversation.title);
    }

    @Test
    public void aGuestGetsTheServersMessageAndIsSentToSignIn() throws Exception {
        openConversations();
        // The server's own message is shown rather than the standard one, and the empty view is
        // displayed.
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        menu(R.id.menu_new_conversation);
        // While signed out, the new-conversation action starts the sign-in form instead.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSentConversationIsListedOnReturnAndRefreshReloads() throws Exception {
        signIn("bob", "builder");
        openConversations();
        assertEquals(Arrays.asList("Release plans", "Meet-up details"), titles());
        menu(R.id.menu_new_conversation);
        // The form is built from the intent the screen actually started, so it carries the extras
        // the screen set, such as the module id.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try (ActivityController<ForumNewConversationActivity> form = Robolectric.buildActivity(ForumNewConversationActivity.class, intent)) {
            ForumNewConversationActivity send = form.setup().get();
            ((EditText) send.findViewById(R.id.recipient)).setText("nobody");
            ((EditText) send.findViewById(R.id.subject)).setText("Board games");
            ((EditText) send.findViewById(R.id.message)).setText("Friday?");
            send.findViewById(R.id.submit).performClick();
            // The server refuses an unknown recipient; the form shows its message and stays open
            // so the user can retry.
            waitFor("refused", () -> ShadowToast.getLatestToast() != null);
            assertEquals("No such user: nobody", ShadowToast.getTextOfLatestToast());
            assertFalse(send.isFinishing());

            ((EditText) send.findViewById(R.id.recipient)).setText("carol");
            send.findViewById(R.id.submit).performClick();
            // With a valid recipient, success finishes the form with RESULT_FIRST_USER.
            waitFor("sent", send::isFinishing);
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(send).getResultCode());
            // Hands the result to the conversation screen as onActivityResult would, which
            // triggers the reload.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_FIRST_USER, null);
        }
        waitFor("reloaded", () -> titles().size() == 3);
        // The newly sent conversation is listed first.
        assertEquals("Board games", titles().get(0));

        // Sent directly through the repository, so the screen only shows it after the refresh
        // action.
        assertTrue(app.forumRepository.newConversation(FORUM, "alice", "Sent elsewhere", "Hi").isSuccess);
        menu(R.id.menu_refresh);
        waitFor("refreshed", () -> titles().size() == 4);
        assertEquals("Sent elsewhere", titles().get(0));
    }

    @Test
    public void scrollingPagesOnAfterARefreshAndTheLoadingRowIsNoConversation() throws Exception {
        signIn("bob", "builder");
        // These 19 plus bob's 2 make 21, one more than the first page of 20 the test expects, so a
        // second page exists.
        for (int i = 1; i <= 19; i++) {
            assertTrue(app.forumRepository.newConversation(FORUM, "carol", "Topic " + i, "Hi").isSuccess);
        }
        openConversations();
        for (int round = 0; round < 2; round++) {
            assertEquals(20, titles().size());
            // The single footer is the loading row, shown while more pages may follow.
            assertEquals(1, list().getFooterViewsCount());
            // Selecting near the end of the list makes the screen load the next page.
            list().setSelection(list().getCount() - 2);
            waitFor("second page", () -> titles().size() == 21);
            // Once the last page is in, the footer is removed.
            assertEquals(0, list().getFooterViewsCount());
            list().setSelection(0);
            idle();
            // Refreshing from the top must return to a first page of 20 with the footer, so the
            // second round checks that paging still works after a refresh.
            menu(R.id.menu_refresh);
            waitFor("first page again", () -> titles().size() == 20);
        }

        ShadowToast.reset();
        // With the server stopped, the next page load fails and shows a toast.
        server.stop();
        list().setSelection(list().getCount() - 2);
        waitFor("failed page", () -> ShadowToast.getLatestToast() != null);
        // Tapping the footer at the last list position opens nothing, since the loading row is not
        // a conversation.
        tap(list(), list().getCount() - 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signInRefusesAWrongPasswordAndSignsTheModuleIn() throws Exception {
        // ForumFormActivity reads the module id from ARG_MODULE_ID in onCreate.
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", FORUM);
        try (ActivityController<ForumSignInActivity> form = Robolectric.buildActivity(ForumSignInActivity.class, intent)) {
            ForumSignInActivity signIn = form.setup().get();
            EditText user = signIn.findViewById(R.id.user_name);
            EditText password = signIn.findViewById(R.id.password);
            user.setText("alice");
            signIn.findViewById(R.id.submit).performClick();
            // With the password empty, submit stops before sending and shows the standard message
            // at once, so no wait is needed.
            assertEquals(signIn.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());

            password.setText("queen");
            signIn.findViewById(R.id.submit).performClick();
            // The wait ends only when this exact server message is the latest toast.
            waitFor("refused", () -> "Incorrect user name or password".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(signIn.isFinishing());
            // A refused sign-in leaves the module signed out.
            assertFalse(app.forumRepository.getModule(FORUM).isSignedIn());

            password.setText("wonderland");
            signIn.findViewById(R.id.submit).performClick();
            waitFor("signed in", signIn::isFinishing);
            // A successful sign-in finishes the form and marks the module signed in.
            assertTrue(app.forumRepository.getModule(FORUM).isSignedIn());
        }
    }
}
