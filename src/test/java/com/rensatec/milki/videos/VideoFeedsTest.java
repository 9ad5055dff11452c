package com.rensatec.milki.videos;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.MilkiTest;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.VideoNativeAdViewHolder;
import com.rensatec.milki.adapter.VideoPlayerViewHolder;
import com.rensatec.milki.fragments.ExploreFragment;
import com.rensatec.milki.fragments.ExploreVideosFragment;
import com.rensatec.milki.fragments.MyVideosFragment;
import com.rensatec.milki.fragments.TikTokFragment;
import com.rensatec.milki.fragments.UserProfileFragment;
import com.rensatec.milki.utils.PreferencesUtility;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoFeedsTest extends MilkiTest {

    public static Map<String, Object> video(String id, String publisher, long sec, String text, String... followers) {
        Map<String, Object> creator = new HashMap<>();
        creator.put("id", publisher);
        creator.put("username", publisher);
        creator.put("followers", Arrays.asList(followers));
        Map<String, Object> m = new HashMap<>();
        m.put("postid", id);
        m.put("publisher", publisher);
        m.put("description", text);
        m.put("postimage", "file:///videos/" + id + ".mp4");
        m.put("timestamp", new Timestamp(sec, 0));
        m.put("creator", creator);
        m.put("likers", new ArrayList<>());
        return m;
    }

    public static RecyclerView layout(MainActivity main) {
        idle();
        RecyclerView rv = main.findViewById(R.id.postRV);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        idle();
        return rv;
    }

    public static VideoPlayerViewHolder row(RecyclerView rv, int i) {
        return (VideoPlayerViewHolder) rv.findViewHolderForAdapterPosition(i);
    }

    /** The URL the feed's player was prepared with, if its view sits in this row. */
    public static String playing(VideoPlayerViewHolder row) {
        View v = row.media_container.getChildAt(row.media_container.getChildCount() - 1);
        if (!(v instanceof PlayerView) || !((PlayerView) v).getPlayer().getPlayWhenReady()) return null;
        Object source = ReflectionHelpers.getField(((PlayerView) v).getPlayer(), "mediaSource");
        return ReflectionHelpers.getField(source, "uri").toString();
    }

    private List<?> views(String id) {
        return (List<?>) doc("Videos/" + id).get("views");
    }

    @Test
    public void forYouPlaysNewestFirstPagesOnScrollAndMarksViews() {
        String uid = signUp("Ann Lee");
        for (int i = 1; i <= 3; i++) put("Videos/v" + i, video("v" + i, "bob", 1000 * i, "clip " + i));
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        assertTrue(shown(main) instanceof TikTokFragment);
        RecyclerView rv = layout(main);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("file:///videos/v3.mp4", playing(row(rv, 0)));
        assertEquals(2000_000L, PreferencesUtility.getInstance(main).getLastTime("pref_fyp_last_time_first"));
        assertNull(views("v1"));
        rv.scrollBy(0, 100);
        idle();
        assertEquals(3, rv.getAdapter().getItemCount());
        assertTrue(views("v3").contains(uid) && views("v1").contains(uid));
    }

    @Test
    public void followingFeedShowsFollowedUnseenFirstAndRefreshShowsAll() {
        String uid = signUp("Ann Lee");
        Map<String, Object> seen = video("seen", "bob", 3000, "seen", uid);
        seen.put("views", Arrays.asList(uid));
        put("Videos/seen", seen);
        put("Videos/fresh", video("fresh", "bob", 2000, "fresh", uid));
        Map<String, Object> popular = video("popular", "cid", 1000, "popular");
        popular.put("likers", Arrays.asList("a", "b"));
        put("Videos/popular", popular);
        MainActivity main = startMain();
        main.changeTab("followings_videos");
        assertTrue(shown(main) instanceof MyVideosFragment);
        RecyclerView rv = layout(main);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("fresh", row(rv, 0).txtDescription.getText().toString());
        assertEquals("file:///videos/fresh.mp4", playing(row(rv, 0)));
        assertTrue(views("fresh").contains(uid));
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_list);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        rv = layout(main);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("popular", row(rv, 0).txtDescription.getText().toString());
    }

    @Test
    public void creatorFeedOpensTheVideoThenTheCreatorsOthers() {
        signUp("Ann Lee");
        put("Videos/v1", video("v1", "bob", 1000, "first"));
        put("Videos/v2", video("v2", "bob", 2000, "second"));
        put("Videos/x", video("x", "cid", 3000, "not bob"));
        MainActivity main = startMain();
        Bundle b = new Bundle();
        b.putString("header", "explore_videos");
        b.putString("userid", "bob");
        b.putString("video", "v1");
        main.goTo(b);
        assertTrue(shown(main) instanceof ExploreVideosFragment);
        RecyclerView rv = layout(main);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("file:///videos/v1.mp4", playing(row(rv, 0)));
        rv.scrollToPosition(1);
        assertEquals("second", row(layout(main), 1).txtDescription.getText().toString());
    }

    @Test
    public void videoRowShowsCreatorExpandsTextKeepsCountsLiveAndOpensProfileAndLikers() {
        signUp("Ann Lee");
        String longText = new String(new char[130]).replace('\0', 'a');
        put("Videos/v1", video("v1", "bob", 1000, longText));
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        VideoPlayerViewHolder row = row(layout(main), 0);
        assertEquals("@bob", row.txtUsername.getText().toString());
        assertTrue(row.txtDescription.getText().toString().endsWith("...See more"));
        row.txtDescription.performClick();
        assertEquals(longText, row.txtDescription.getText().toString());
        ref("Videos/v1").update("likers", FieldValue.arrayUnion("x", "y"));
        idle();
        assertEquals("2", row.txtLikes.getText().toString());
        row.txtLikes.performClick();
        assertTrue(shown(main) instanceof ExploreFragment);
        row.imgProfile.performClick();
        assertTrue(shown(main) instanceof UserProfileFragment);
    }

    @Test
    public void forYouFeedPutsNativeAdAfterFifthRowOfLaterPage() {
        signUp("Ann Lee");
        for (int i = 1; i <= 7; i++) put("Videos/v" + i, video("v" + i, "bob", 1000 * i, "clip " + i));
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        RecyclerView rv = layout(main);
        rv.scrollBy(0, 100);
        idle();
        assertEquals(8, rv.getAdapter().getItemCount());
        assertEquals(5, rv.getAdapter().getItemViewType(7));
        rv.scrollToPosition(7);
        layout(main);
        VideoNativeAdViewHolder ad = (VideoNativeAdViewHolder) rv.findViewHolderForAdapterPosition(7);
        assertTrue(((android.widget.TextView) ad.itemView.findViewById(R.id.likeCountTV)).getText().length() > 0);
    }
}
