/*
 * Posts a subject and message as a new topic in the forum given by the ARG_FORUM_ID extra of
 * module ARG_MODULE_ID. Both fields must be filled before anything is sent, and a sent topic
 * finishes the screen with RESULT_FIRST_USER.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.mozkra.primary.R;

import app.core.service.ForumRepository;

/** Posts a new topic in the forum ARG_FORUM_ID; RESULT_FIRST_USER tells the topic list to reload. */
public class ForumNewTopicActivity extends ForumFormActivity {
    private EditText subject;
    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic);
        subject = findViewById(R.id.subject);
        message = findViewById(R.id.message);
        findViewById(R.id.submit).setOnClickListener(v -> submit(RESULT_FIRST_USER, subject, message));
    }

    @Override
    protected ForumRepository.ActionResult send() throws Exception {
        // The forum id is read from the intent only when sending, so an intent without it passes
        // null to the repository.
        return appContext.forumRepository.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"),
                text(subject), text(message));
    }
}
