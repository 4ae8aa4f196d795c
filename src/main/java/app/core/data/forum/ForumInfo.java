/*
 * One forum from the server's forum list; isCategory is read from its sub_only flag.
 */
package app.core.data.forum;

public class ForumInfo {
    public String id;
    public String parentId;
    public String name;
    public String url;
    public boolean isCategory;
    public boolean hasNew;
}
