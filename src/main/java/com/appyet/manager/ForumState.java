package com.appyet.manager;

import app.core.data.forum.Conversation;
import app.core.data.forum.ForumItem;

/** What the user picked last in a forum list, for the screen that opens it. */
public class ForumState {
    public ForumItem selectedItem;
    public Conversation selectedConversation;
}
