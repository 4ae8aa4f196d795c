/*
 * Collects a recipient, subject and message and starts a private conversation in module
 * ARG_MODULE_ID through the shared form flow. submit first checks that all three fields are
 * filled. It then calls send off the main thread, and on success the screen finishes with
 * RESULT_FIRST_USER; otherwise a toast is shown and the form stays open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.mozkra.primary.R;

import app.core.service.ForumRepository;

/** Starts a private conversation; RESULT_FIRST_USER tells the conversation list to reload. */
public class ForumNewConversationActivity extends ForumFormActivity {
    private EditText recipient;
    private EditText subject;
    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        recipient = findViewById(R.id.recipient);
        subject = findViewById(R.id.subject);
        message = findViewById(R.id.message);
        findViewById(R.id.submit).setOnClickListener(v -> submit(RESULT_FIRST_USER, recipient, subject, message));
    }

    @Override
    protected ForumRepository.ActionResult send() throws Exception {
        return appContext.forumRepository.newConversation(moduleId, text(recipient), text(subject), text(message));
    }
}
