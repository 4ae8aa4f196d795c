package app.core.data.forum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one forum module: the server's config, the session, the forum tree and the cached
 * topic pages.
 */
public class ForumModule {
    public long moduleId;
    /** The forum's site, ending in "/"; its XML-RPC endpoint is this plus "xmlrpc". */
    public String url;
    public Map<String, Object> config;
    public Map<String, Object> session;
    public List<ForumInfo> forums;
    public List<ForumInfo> subscribedForums;
    public final Map<String, List<TopicData>> topicCache = new HashMap<>();

    public boolean isSignedIn() {
        return session != null && Boolean.TRUE.equals(session.get("signed_in"));
    }

    public boolean canSearch() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean supportsUnreadStatus() {
        return config != null && Boolean.TRUE.equals(config.get("unread_status"));
    }
}
