/*
 * The topic lists a forum screen can show; the drawer offers every one but Browse and Search.
 */
package app.core.common.enums;

public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
