/*
 * Signs module ARG_MODULE_ID in through the forum repository with a user name and password. Both
 * fields must be filled. Success finishes with RESULT_OK, while a refusal shows the server's
 * message, or the standard one, and keeps the form open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.mozkra.primary.R;

import app.core.service.ForumRepository;

/** Signs the forum module's session in with a user name and password. */
public class ForumSignInActivity extends ForumFormActivity {
    private EditText userName;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        userName = findViewById(R.id.user_name);
        password = findViewById(R.id.password);
        findViewById(R.id.submit).setOnClickListener(v -> submit(RESULT_OK, userName, password));
    }

    @Override
    protected ForumRepository.ActionResult send() throws Exception {
        return appContext.forumRepository.signIn(moduleId, text(userName), text(password));
    }
}
