/*
 * Hosts a ForumTopicFragment in search mode. The launching intent's extras, including
 * ARG_MODULE_ID and ARG_SEARCH_QUERY, are copied into the fragment's arguments with
 * ARG_DISPLAY_MODE set to Search. The query also becomes the screen title. A topic the fragment
 * opens is passed on to the application context.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.mozkra.primary.R;

import app.core.common.enums.DisplayMode;
import app.forum.topic.ForumTopicFragment;

/** Lists the topics that match ARG_SEARCH_QUERY in the forum module ARG_MODULE_ID. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicOpenListener {
    private ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_topic_root);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already there, which a new replace would throw away with its state.
        if (savedInstanceState == null) {
            // A copy, so adding the display mode leaves the intent's own extras as they were.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void openTopic(Long moduleId, String forumId, String topicId) {
        appContext.openTopic(moduleId, forumId, topicId);
    }
}
