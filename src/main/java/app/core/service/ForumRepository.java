/*
 * Wraps a forum's XML-RPC calls for each module and keeps each module's state in a ForumModule,
 * which getModule creates on first use and holds for the repository's lifetime. Most calls go
 * through callSession, which opens a guest session on first use and puts the session token before
 * the other parameters; call then builds a fresh client for the module's endpoint. Responses come
 * back as untyped structs and arrays, and the private readers turn them into ForumInfo, TopicData
 * and result objects. Forum topic pages and subscription pages are cached under a key built from
 * their arguments; the cache is cleared on sign-in, after a new topic, or on request.
 */
package app.core.service;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicData;

/**
 * The forum modules' data: talks XML-RPC to each module's forum and keeps its state in a
 * ForumModule. Pages are counted from 0; the server takes the first and last index of a page.
 */
public class ForumRepository {
    /**
     * The outcome of a call that also returns data; data stays null unless isSuccess is true.
     */
    public static class ResultWrapper<T> {
        public boolean isSuccess;
        public T data;
        public String message;
    }

    /**
     * The outcome of a call that returns only a success flag and the server's result_text.
     */
    public static class ActionResult {
        public boolean isSuccess;
        public String message;
    }

    private final ApplicationContext appContext;
    /**
     * Modules by id, added by getModule on first use; nothing here removes an entry.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * One key and secret pair serves all modules. callSession fills it from the credentials of the
     * first module that needs a session, and later modules reuse it.
     */
    private String consumerKey;
    private String consumerSecret;

    public ForumRepository(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * synchronized so two threads cannot create two ForumModules for one id. The url is read once,
     * from the module's forum metadata, when the entry is created.
     */
    public synchronized ForumModule getModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            Module metadataModule = appContext.moduleManager.getModule(moduleId);
            module.url = appContext.metadataManager.getForumMetadata(metadataModule.getGuid()).Url;
            modules.put(moduleId, module);
        }
        return module;
    }

    /**
     * A linear search of the loaded forum tree. It returns null when the tree is not loaded yet or
     * holds no forum with that id.
     */
    public ForumInfo getForum(long moduleId, String forumId) {
        List<ForumInfo> forums = getModule(moduleId).forums;
        if (forums != null) {
            for (ForumInfo forum : forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /**
     * The topic's page on the forum's site. Announcements have pages of their own, outside the
     * forum.
     */
    public static String buildTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Example: with url "base/", topic 7 in forum 3 gives "base/viewtopic?f=3&t=7", and an
        // announcement with topic 7 gives "base/announcement?t=7".
        if (isAnnouncement) {
            return module.url + "announcement?t=" + topicId;
        }
        return module.url + "viewtopic?f=" + forumId + "&t=" + topicId;
    }

    public void loadConfig(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumModule module = getModule(moduleId);
        // Sent without a session token, so it works before initSession; canSearch and
        // supportsUnreadStatus read their flags from the returned struct.
        module.config = struct(call(module, "get_config"));
    }

    public boolean hasConsumer() {
        // Only the key is checked, not the secret.
        return consumerKey != null;
    }

    public void setConsumer(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /** Opens a guest session; signIn turns it into a user's. */
    public void initSession(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumModule module = getModule(moduleId);
        // Sent without a token, and replaces any existing session of the module with the server's
        // response.
        module.session = struct(call(module, "new_session", consumerKey, consumerSecret));
    }

    public ActionResult signIn(long moduleId, String userName, String password) throws XmlRpcException, MalformedURLException {
        ForumModule module = getModule(moduleId);
        // On success the login response replaces the session, so the token sent by later calls and
        // the flag read by isSignedIn both come from it.
        Map<String, Object> response = struct(callSession(module, "login", userName, password));
        ActionResult result = action(response);
        if (result.isSuccess) {
            module.session = response;
            // The cached topic pages belong to the previous session; they are dropped so the next
            // reads fetch them again.
            clearTopicCache(moduleId);
        }
        return result;
    }

    public void loadForums(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumModule module = getModule(moduleId);
        // Replaces the whole tree, which getForum searches and refreshSubscribedForums relies on.
        module.forums = forums(callSession(module, "get_forum"));
    }

    public void clearForumCache(long moduleId) {
        ForumModule module = getModule(moduleId);
        // Only nulls the lists; the next loadForums or refreshSubscribedForums fills them again.
        module.forums = null;
        module.subscribedForums = null;
    }

    public void clearTopicCache(long moduleId) {
        getModule(moduleId).topicCache.clear();
    }

    /** mode "" is the forum's ordinary topics, "TOP" its stickies and "ANN" its announcements. */
    public List<TopicData> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException, MalformedURLException {
        ForumModule module = getModule(moduleId);
        // Example: forum "3", mode "TOP", page 1 and pageSize 20 give the key "forum/3/TOP/1/20",
        // so each forum, mode, page and size gets its own entry.
        String key = "forum/" + forumId + "/" + mode + "/" + page + "/" + pageSize;
        List<TopicData> topics = module.topicCache.get(key);
        if (topics == null) {
            // Page 1 of size 20 asks for indexes 20 to 39. A failing call throws before anything
            // is cached, so the next read tries the server again.
            topics = topics(callSession(module, "get_topic", forumId, first(page, pageSize), last(page, pageSize), mode));
            module.topicCache.put(key, topics);
        }
        // Returns a new list, so callers can change it without touching the cache; the TopicData
        // objects inside are the cached ones.
        return new ArrayList<>(topics);
    }

    public List<TopicData> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException, MalformedURLException {
        ForumModule module = getModule(moduleId);
        // Keys start with "subscribed/", the prefix that clearSubscribedTopics matches.
        String key = "subscribed/" + page + "/" + pageSize;
        List<TopicData> topics = module.topicCache.get(key);
        if (topics == null) {
            topics = topics(callSession(module, "get_subscribed_topic", first(page, pageSize), last(page, pageSize)));
            module.topicCache.put(key, topics);
        }
        return new ArrayList<>(topics);
    }

    public void clearSubscribedTopics(long moduleId) {
        // Drops only the subscription pages; forum pages stay cached.
        getModule(moduleId).topicCache.keySet().removeIf(key -> key.startsWith("subscribed/"));
    }

    /** Loads the forum tree too when there is none yet: a subscribed forum's row opens through it. */
    public void refreshSubscribedForums(long moduleId) throws XmlRpcException, MalformedURLException {
        ForumModule module = getModule(moduleId);
        if (module.forums == null) {
            loadForums(moduleId);
        }
        // Fetched again on every call, with no page cache.
        module.subscribedForums = forums(callSession(module, "get_subscribed_forum"));
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        // Null until refreshSubscribedForums has run, and again after clearForumCache.
        return getModule(moduleId).subscribedForums;
    }

    /** A null user name and id mean the signed-in user; so do they for the calls below. */
    public List<TopicData> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException, MalformedURLException {
        // orEmpty sends a null name or id as "". Unlike getTopics, this result is not cached, so
        // every call asks the server.
        return topics(callSession(getModule(moduleId), "get_participated_topic", first(page, pageSize), last(page, pageSize), orEmpty(userName), orEmpty(userId)));
    }

    public List<TopicData> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException, MalformedURLException {
        // Not cached: every call asks the server.
        return topics(callSession(getModule(moduleId), "get_unread_topic", first(page, pageSize), last(page, pageSize)));
    }

    public List<TopicData> getLatestTopics(long moduleId, int page, int pageSize) throws XmlRpcException, MalformedURLException {
        return topics(callSession(getModule(moduleId), "get_latest_topic", first(page, pageSize), last(page, pageSize)));
    }

    public List<TopicData> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException, MalformedURLException {
        // The query goes right after the token, before the page range.
        return topics(callSession(getModule(moduleId), "search_topic", query, first(page, pageSize), last(page, pageSize)));
    }

    public ResultWrapper<List<TopicData>> getTopicsStartedBy(long moduleId, String userName, String userId) throws XmlRpcException, MalformedURLException {
        // Not paged. The topics are read from "topics" only when the server reports success.
        return topicResult(callSession(getModule(moduleId), "get_user_topic", orEmpty(userName), orEmpty(userId)));
    }

    public ResultWrapper<List<TopicData>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws XmlRpcException, MalformedURLException {
        // Same shape as getTopicsStartedBy, using the user's reply posts instead.
        return topicResult(callSession(getModule(moduleId), "get_user_reply_post", orEmpty(userName), orEmpty(userId)));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws XmlRpcException, MalformedURLException {
        return action(struct(callSession(getModule(moduleId), "subscribe_topic", topicId)));
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException, MalformedURLException {
        return action(struct(callSession(getModule(moduleId), "unsubscribe_topic", topicId)));
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String message) throws XmlRpcException, MalformedURLException {
        // Builds the result from "result" and "result_text" before deciding whether to clear the
        // cache.
        ActionResult result = action(struct(callSession(getModule(moduleId), "new_topic", forumId, subject, message)));
        if (result.isSuccess) {
            // A new topic changes the forum's pages, so every cached page of the module is
            // dropped, subscription pages included.
            clearTopicCache(moduleId);
        }
        return result;
    }

    public ResultWrapper<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException, MalformedURLException {
        // Paged like the topic lists, but wrapped: data is filled only when the server reports
        // success.
        Map<String, Object> response = struct(callSession(getModule(moduleId), "get_conversations", first(page, pageSize), last(page, pageSize)));
        ResultWrapper<ConversationPage> result = wrap(response);
        if (result.isSuccess) {
            result.data = new ConversationPage();
            result.data.conversations = new ArrayList<>();
            // Each entry of "list" is a struct holding one conversation, kept in server order.
            for (Object item : (Object[]) response.get("list")) {
                Map<String, Object> m = struct(item);
                Conversation conversation = new Conversation();
                conversation.id = str(m, "conv_id");
                conversation.title = str(m, "conv_subject");
                conversation.username = str(m, "starter_id");
                conversation.date = (Date) m.get("last_conv_time");
                // Copied into a new HashMap, so the conversation owns its participants map.
                conversation.userInfo = new HashMap<>(struct(m.get("participants")));
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    public ActionResult newConversation(long moduleId, String recipients, String subject, String message) throws XmlRpcException, MalformedURLException {
        // recipients goes to the server as a single string, exactly as given.
        return action(struct(callSession(getModule(moduleId), "new_conversation", recipients, subject, message)));
    }

    /**
     * The 0-based index of the page's first item: page 2 of size 20 starts at 40.
     */
    private static int first(int page, int pageSize) {
        return page * pageSize;
    }

    /**
     * The inclusive last index: page 2 of size 20 ends at 59. In int arithmetic the result wraps
     * if it exceeds Integer.MAX_VALUE.
     */
    private static int last(int page, int pageSize) {
        return page * pageSize + pageSize - 1;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private Object call(ForumModule module, String method, Object... params) throws XmlRpcException, MalformedURLException {
        // A new config and client are built for every call. The endpoint is url plus "xmlrpc", so
        // url must end in "/". new URL throws MalformedURLException when the result is not a valid
        // URL.
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(module.url + "xmlrpc"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }

    /** Calls with the module's session token first, opening a guest session when there is none. */
    private Object callSession(ForumModule module, String method, Object... params) throws XmlRpcException, MalformedURLException {
        // The first call on a module without a session opens a guest one. Before that, it takes
        // consumer credentials from appContext if none are set yet.
        if (module.session == null) {
            if (!hasConsumer()) {
                setConsumer(appContext.credentials.getConsumerKey(module), appContext.credentials.getConsumerSecret(module));
            }
            initSession(module.moduleId);
        }
        // Example: login with user and password is sent as (token, user, password).
        Object[] withToken = new Object[params.length + 1];
        withToken[0] = str(module.session, "token");
        System.arraycopy(params, 0, withToken, 1, params.length);
        return call(module, method, withToken);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> struct(Object value) {
        return (Map<String, Object>) value;
    }

    private static String str(Map<String, Object> m, String key) {
        // Text may arrive as a byte array, which is decoded as UTF-8. Any other value is turned
        // into text with toString, and a missing key gives null.
        Object value = m.get(key);
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    private static boolean bool(Map<String, Object> m, String key) {
        // Only Boolean.TRUE counts; a missing key, null or a value of any other type reads as
        // false.
        return Boolean.TRUE.equals(m.get(key));
    }

    private static int integer(Map<String, Object> m, String key) {
        Object value = m.get(key);
        // Only an Integer is read; a missing key, a string or any other number type gives 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * A response without "result" counts as a failure, and one without "result_text" leaves
     * message null.
     */
    private static ActionResult action(Map<String, Object> response) {
        ActionResult result = new ActionResult();
        result.isSuccess = bool(response, "result");
        result.message = str(response, "result_text");
        return result;
    }

    /** The outcome and message of the response, with no data yet. */
    private static <T> ResultWrapper<T> wrap(Map<String, Object> response) {
        ResultWrapper<T> result = new ResultWrapper<>();
        result.isSuccess = bool(response, "result");
        result.message = str(response, "result_text");
        return result;
    }

    private static ResultWrapper<List<TopicData>> topicResult(Object value) {
        Map<String, Object> response = struct(value);
        ResultWrapper<List<TopicData>> result = wrap(response);
        if (result.isSuccess) {
            // The topics array is read only on success, so on failure data stays null.
            result.data = topics(response.get("topics"));
        }
        return result;
    }

    private static List<ForumInfo> forums(Object value) {
        List<ForumInfo> forums = new ArrayList<>();
        // The value must be an array of structs; each struct becomes one ForumInfo, kept in server
        // order.
        for (Object item : (Object[]) value) {
            Map<String, Object> m = struct(item);
            ForumInfo forum = new ForumInfo();
            forum.id = str(m, "forum_id");
            forum.parentId = str(m, "parent_id");
            forum.name = str(m, "forum_name");
            forum.url = str(m, "url");
            forum.isCategory = bool(m, "sub_only");
            forum.hasNew = bool(m, "new_post");
            forums.add(forum);
        }
        return forums;
    }

    private static List<TopicData> topics(Object value) {
        List<TopicData> topics = new ArrayList<>();
        // The same shape as forums: an array of structs, each becoming one TopicData, kept in
        // server order.
        for (Object item : (Object[]) value) {
            Map<String, Object> m = struct(item);
            TopicData topic = new TopicData();
            topic.id = str(m, "topic_id");
            topic.forumId = str(m, "forum_id");
            topic.title = str(m, "topic_title");
            topic.isClosed = bool(m, "is_closed");
            topic.isArchived = bool(m, "is_archived");
            topic.isSubscribed = bool(m, "is_subscribed");
            topic.hasNew = bool(m, "new_post");
            topic.replyCount = integer(m, "reply_number");
            topic.viewCount = integer(m, "view_number");
            topic.likeCount = integer(m, "like_count");
            topic.authorName = str(m, "topic_author_name");
            topic.secondaryAuthorName = str(m, "author_display_name");
            topic.fallbackAuthorName = str(m, "last_reply_author_name");
            // Dates are cast directly, so the server must send them as XML-RPC date values; a
            // missing date leaves the field null.
            topic.date = (Date) m.get("post_time");
            topic.fallbackDate = (Date) m.get("last_reply_time");
            topic.shortContent = str(m, "short_content");
            topic.avatarUrl = str(m, "icon_url");
            topic.state = str(m, "state");
            topic.status = str(m, "status");
            topic.level = str(m, "level");
            topic.mode = str(m, "mode");
            topic.option = str(m, "option");
            topic.setting = str(m, "setting");
            topic.marker = str(m, "marker");
            topics.add(topic);
        }
        return topics;
    }
}
