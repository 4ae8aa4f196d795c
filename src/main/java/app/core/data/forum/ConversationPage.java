/*
 * One page of conversations, as ForumRepository.getConversations builds it.
 */
package app.core.data.forum;

import java.util.List;

public class ConversationPage {
    public List<Conversation> conversations;
}
