/*
 * Stand-in for the forum's server, which can't be had here: a small XML-RPC server over a JSON
 * data file (see forum-data.json beside this folder), answering every call that
 * app.core.service.ForumRepository makes. It keeps its data in memory: sessions, sign-in against
 * its users, subscriptions, new topics and conversations last until it stops.
 *
 * Run: ForumServer DATA_FILE PORT (on 127.0.0.1), or start it in-process with start().
 */
package stub.forum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.webserver.WebServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Loads the JSON data once into plain maps and lists, then answers each XML-RPC request while
 * holding the server's lock, so calls run one at a time against the shared in-memory state. The
 * call method dispatches in three stages. get_config and new_session need no session. Every other
 * call must pass a known session token as its first parameter, and a middle group of calls also
 * serves guests. The rest need a signed-in user: for a guest, calls named get_ other than
 * get_conversations throw, and the others return a false result. Topics and conversations come
 * newest first, and paged calls cut them by inclusive start and end indexes.
 */
public class ForumServer {
    private final Map<String, Object> data;
    private final List<Map<String, Object>> topics;
    private final List<Map<String, Object>> conversations;
    /** Session token to signed-in user name; "" for a guest. */
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    private WebServer webServer;

    public ForumServer(String dataFile) throws Exception {
        data = map(plain(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))));
        topics = maps(data.get("topics"));
        conversations = maps(data.get("conversations"));
        for (Map.Entry<String, Object> subscribed : map(data.get("subscriptions")).entrySet()) {
            subscriptions.put(subscribed.getKey(), new HashSet<>(strings(subscribed.getValue())));
        }
    }

    /** The JSON value as plain maps, lists, strings, numbers and booleans. */
    private static Object plain(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json;
    }

    public static void main(String[] args) throws Exception {
        ForumServer server = new ForumServer(args[0]);
        System.out.println("Forum server on http://127.0.0.1:" + server.start(Integer.parseInt(args[1])) + "/");
    }

    /** Starts on the port (0 for a free one) and returns the port. */
    public synchronized int start(int port) throws Exception {
        webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        webServer.getXmlRpcServer().setHandlerMapping(method -> request -> {
            synchronized (ForumServer.this) {
                try {
                    return call(method, request);
                } catch (XmlRpcException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new XmlRpcException("Bad request to " + method + ": " + ex.getMessage(), ex);
                }
            }
        });
        webServer.start();
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    private Object call(String method, XmlRpcRequest request) throws Exception {
        Object[] p = new Object[request.getParameterCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = request.getParameter(i);
        }
        switch (method) {
            case "get_config":
                return new HashMap<>(map(data.get("config")));
            case "new_session":
                Map<String, Object> consumer = map(data.get("consumer"));
                if (!consumer.get("key").equals(p[0]) || !consumer.get("secret").equals(p[1])) {
                    throw new XmlRpcException("Unknown consumer key or secret");
                }
                return session(newToken(""));
        }
        String user = sessions.get((String) p[0]);
        if (user == null) {
            throw new XmlRpcException("No such session");
        }
        switch (method) {
            case "login":
                Map<String, Object> account = user((String) p[1]);
                if (account == null || !account.get("password").equals(p[2])) {
                    return result(false, "Incorrect user name or password");
                }
                return session(newToken(str(account, "name")));
            case "get_forum":
                return forums(forum -> true, user);
            case "get_topic":
                String mode = (String) p[4];
                return page(list(t -> str(t, "forum").equals(p[1])
                        && Boolean.TRUE.equals(t.get("sticky")) == mode.equals("TOP")
                        && Boolean.TRUE.equals(t.get("announcement")) == mode.equals("ANN"), user), p[2], p[3]);
            case "get_latest_topic":
                return page(list(t -> true, user), p[1], p[2]);
            case "search_topic":
                String[] words = ((String) p[1]).toLowerCase(Locale.ROOT).trim().split("\\s+");
                return page(list(t -> Arrays.stream(words).allMatch(w -> (str(t, "title") + " " + str(t, "body"))
                        .toLowerCase(Locale.ROOT).contains(w)), user), p[2], p[3]);
            case "get_user_topic":
            case "get_user_reply_post":
                Map<String, Object> who = user(p[1].equals("") ? user : (String) p[1]);
                if (who == null) {
                    return result(false, "No such user");
                }
                Map<String, Object> found = result(true, "");
                found.put("topics", list(method.equals("get_user_topic") ? startedBy(str(who, "name"))
                        : repliedBy(str(who, "name")), user));
                return found;
        }
        if (user.isEmpty()) {
            if (method.startsWith("get_") && !method.equals("get_conversations")) {
                throw new XmlRpcException("Please sign in");
            }
            return result(false, "Please sign in");
        }
        Set<String> subscribed = subscriptions.computeIfAbsent(user, u -> new HashSet<>());
        switch (method) {
            case "get_subscribed_topic":
                return page(list(t -> subscribed.contains(str(t, "id")), user), p[1], p[2]);
            case "get_subscribed_forum":
                Set<String> forumIds = new HashSet<>(strings(map(data.get("forum_subscriptions")).get(user)));
                return forums(forum -> forumIds.contains(str(forum, "id")), user);
            case "get_participated_topic":
                String participant = p[3].equals("") ? user : (String) p[3];
                return page(list(startedBy(participant).or(repliedBy(participant)), user), p[1], p[2]);
            case "get_unread_topic":
                return page(list(t -> !readBy(t, user), user), p[1], p[2]);
            case "subscribe_topic":
                return result(subscribed.add((String) p[1]), "");
            case "unsubscribe_topic":
                return result(subscribed.remove((String) p[1]), "");
            case "new_topic":
                Map<String, Object> topic = new HashMap<>();
                topic.put("id", String.valueOf(1000 + topics.size()));
                topic.put("forum", p[1]);
                topic.put("title", p[2]);
                topic.put("body", p[3]);
                topic.put("author", user);
                topic.put("date", Instant.now().toString());
                topic.put("read_by", Arrays.asList(user));
                topics.add(topic);
                Map<String, Object> created = result(true, "");
                created.put("topic_id", str(topic, "id"));
                return created;
            case "get_conversations":
                List<Object> mine = new ArrayList<>();
                for (Map<String, Object> c : sorted(conversations)) {
                    if (strings(c.get("participants")).contains(user)) {
                        mine.add(conversation(c));
                    }
                }
                Map<String, Object> box = result(true, "");
                box.put("list", page(mine, p[1], p[2]));
                return box;
            case "new_conversation":
                List<String> participants = new ArrayList<>(Arrays.asList(user));
                for (String to : ((String) p[1]).split("\\s*,\\s*")) {
                    if (user(to) == null) {
                        return result(false, "No such user: " + to);
                    }
                    participants.add(to);
                }
                Map<String, Object> conversation = new HashMap<>();
                conversation.put("id", String.valueOf(1000 + conversations.size()));
                conversation.put("subject", p[2]);
                conversation.put("starter", user);
                conversation.put("participants", participants);
                conversation.put("date", Instant.now().toString());
                conversations.add(conversation);
                Map<String, Object> sent = result(true, "");
                sent.put("conv_id", str(conversation, "id"));
                return sent;
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    private String newToken(String user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    private Map<String, Object> session(String token) {
        String user = sessions.get(token);
        Map<String, Object> session = result(true, "");
        session.put("token", token);
        session.put("signed_in", !user.isEmpty());
        if (!user.isEmpty()) {
            session.put("user_id", str(user(user), "id"));
            session.put("username", user);
        }
        return session;
    }

    private static Map<String, Object> result(boolean success, String text) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", success);
        result.put("result_text", text);
        return result;
    }

    private Map<String, Object> user(String nameOrId) {
        for (Map<String, Object> u : maps(data.get("users"))) {
            if (str(u, "name").equalsIgnoreCase(nameOrId) || str(u, "id").equals(nameOrId)) {
                return u;
            }
        }
        return null;
    }

    private static Predicate<Map<String, Object>> startedBy(String user) {
        return t -> str(t, "author").equalsIgnoreCase(user);
    }

    private static Predicate<Map<String, Object>> repliedBy(String user) {
        return t -> strings(t.get("posters")).contains(user);
    }

    private static boolean readBy(Map<String, Object> topic, String user) {
        return strings(topic.get("read_by")).contains(user);
    }

    private Object[] forums(Predicate<Map<String, Object>> filter, String user) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> f : maps(data.get("forums"))) {
            if (!filter.test(f)) {
                continue;
            }
            Map<String, Object> forum = new HashMap<>();
            forum.put("forum_id", str(f, "id"));
            forum.put("parent_id", str(f, "parent"));
            forum.put("forum_name", str(f, "name"));
            forum.put("url", str(f, "url"));
            forum.put("sub_only", Boolean.TRUE.equals(f.get("category")));
            boolean hasNew = false;
            for (Map<String, Object> t : topics) {
                hasNew |= !user.isEmpty() && str(t, "forum").equals(str(f, "id")) && !readBy(t, user);
            }
            forum.put("new_post", hasNew);
            result.add(forum);
        }
        return result.toArray();
    }

    /** The topics that pass the filter, last active first, as the calls answer them. */
    private List<Object> list(Predicate<Map<String, Object>> filter, String user) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> t : sorted(topics)) {
            if (!filter.test(t)) {
                continue;
            }
            Map<String, Object> author = user(str(t, "author"));
            Map<String, Object> topic = new HashMap<>();
            topic.put("topic_id", str(t, "id"));
            topic.put("forum_id", str(t, "forum"));
            topic.put("topic_title", str(t, "title"));
            topic.put("topic_author_name", str(t, "author"));
            topic.put("post_time", date(t));
            topic.put("reply_number", (int) t.getOrDefault("replies", 0));
            topic.put("view_number", (int) t.getOrDefault("views", 0));
            topic.put("like_count", (int) t.getOrDefault("likes", 0));
            topic.put("is_closed", Boolean.TRUE.equals(t.get("closed")));
            topic.put("is_archived", Boolean.TRUE.equals(t.get("archived")));
            topic.put("is_subscribed", subscriptions.getOrDefault(user, new HashSet<>()).contains(str(t, "id")));
            topic.put("new_post", !user.isEmpty() && !readBy(t, user));
            topic.put("short_content", str(t, "body"));
            topic.put("icon_url", author == null ? "" : str(author, "avatar"));
            result.add(topic);
        }
        return result;
    }

    private Map<String, Object> conversation(Map<String, Object> c) {
        Map<String, Object> participants = new HashMap<>();
        for (String name : strings(c.get("participants"))) {
            Map<String, Object> u = user(name);
            Map<String, Object> info = new HashMap<>();
            info.put("username", str(u, "name").getBytes(StandardCharsets.UTF_8));
            info.put("icon_url", str(u, "avatar"));
            participants.put(str(u, "id"), info);
        }
        Map<String, Object> conversation = new HashMap<>();
        conversation.put("conv_id", str(c, "id"));
        conversation.put("conv_subject", str(c, "subject"));
        conversation.put("starter_id", str(user(str(c, "starter")), "id"));
        conversation.put("last_conv_time", date(c));
        conversation.put("participants", participants);
        return conversation;
    }

    private static List<Map<String, Object>> sorted(List<Map<String, Object>> items) {
        List<Map<String, Object>> result = new ArrayList<>(items);
        result.sort(Comparator.comparing(ForumServer::date).reversed());
        return result;
    }

    private static Date date(Map<String, Object> item) {
        return Date.from(Instant.parse(str(item, "date")));
    }

    /** Items first to last (inclusive), as far as there are any. */
    private static Object[] page(List<Object> items, Object first, Object last) {
        int from = Math.min((Integer) first, items.size());
        int to = Math.min((Integer) last + 1, items.size());
        return items.subList(from, Math.max(from, to)).toArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object value) {
        return new ArrayList<>((List<Map<String, Object>>) value);
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object value) {
        return value == null ? new ArrayList<>() : (List<String>) value;
    }

    private static String str(Map<String, Object> m, String key) {
        Object value = m.get(key);
        return value == null ? "" : value.toString();
    }
}
