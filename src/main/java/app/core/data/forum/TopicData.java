/*
 * One topic as ForumRepository reads it from a server struct. Text fields decode byte arrays as
 * UTF-8. A count that is not an Integer reads as 0, and an absent flag reads as false. The
 * fallback author and date are taken from the last reply.
 */
package app.core.data.forum;

import java.util.Date;

public class TopicData {
    public String id;
    public String forumId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isArchived;
    public boolean isSubscribed;
    public boolean hasNew;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String secondaryAuthorName;
    public String fallbackAuthorName;
    public Date date;
    public Date fallbackDate;
    public String shortContent;
    public String avatarUrl;
    public String state;
    public String status;
    public String level;
    public String mode;
    public String option;
    public String setting;
    public String marker;
}
