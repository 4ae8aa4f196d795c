package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    /** The key of the starter's entry in userInfo. */
    public String username;
    public Date date;
    /** Participants by key, each a map with "username" (bytes) and "icon_url". */
    public HashMap<String, Object> userInfo;
}
