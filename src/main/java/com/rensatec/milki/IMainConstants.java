/*
 * Shared constants: int values that identify four main fragments, and string tags that name
 * screens and fragments.
 */
package com.rensatec.milki;

public interface IMainConstants {

    /**
     * The values are not contiguous: none of these constants uses 2.
     */
    int HOME_FRAGMENT = 0;
    int SEARCH_FRAGMENT = 1;
    int ACTIVITY_FRAGMENT = 3;
    int PROFILE_FRAGMENT = 4;

    String TAG_HOME = "Home";
    String TAG_MYFEED = "followings_videos";
    String TAG_SEARCH = "Search";
    String TAG_EXPLORE = "Explore";
    String TAG_CREATE = "Create";
    String TAG_DISCOVER = "Discovery";
    String TAG_CHAT = "Chat";
    String TAG_TRENDS = "Trends";
    String TAG_MYVIDEOS = "explore_videos";
    String TAG_ACTIVITY = "Activity";
    String TAG_PROFILE = "Profile";
    String TAG_WATCH= "watch_videos";
    String TAG_FULL_SCREEN = "Full_size_image";
    String TAG_VIDEO_COMMENTS = "video_comments";
    String TAG_COMMENTS = "Comments";
    String TAG_REPLIES = "Comment_replies";

    String TAG_SIMILAR = "Similar";
    String OTHER_PROFILE = "Other";
}
