/*
 * Robolectric tests of the app's three video feeds (For You, following and a creator's feed), run
 * against video documents seeded with put before MainActivity starts. Each test signs up first,
 * then opens a feed by tab or by goTo. It then lays the RecyclerView out at a fixed 1080×1920
 * size, because rows only get view holders during layout. The static helpers build documents,
 * force layout, poll and read rows; they are public so other tests can reuse them. shownTexts and
 * pullToRefresh walk and reload a feed so order, paging, view marking, hiding, refresh, the ad
 * slot and the error view can be checked.
 */
package com.rensatec.milki.videos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.rensatec.milki.*;
import com.rensatec.milki.adapter.*;
import com.rensatec.milki.fragments.*;
import com.rensatec.milki.services.VideoPreLoadingService;
import com.rensatec.milki.utils.PreferencesUtility;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.function.BooleanSupplier;

public class VideoFeedsTest extends MilkiTest {

    public static Map<String, Object> video(String id, String publisher, long sec, String text, String... followers) {
        Map<String, Object> creator = new HashMap<>(), m = new HashMap<>();
        creator.put("username", publisher);
        creator.put("followers", Arrays.asList(followers));
        m.put("postid", id);
        m.put("publisher", publisher);
        m.put("description", text);
        m.put("postimage", "file:///videos/" + id + ".mp4");
        m.put("timestamp", new Timestamp(sec, 0));
        m.put("creator", creator);
        m.put("likers", new ArrayList<>());
        return m;
    }

    /**
     * Runs pending main-looper work, then measures with EXACTLY specs and lays out at the origin.
     * It idles again so work posted during layout, such as binding or starting playback, has run
     * before the caller inspects rows.
     */
    public static <T extends View> T lay(T v, int w, int h) {
        idle();
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        idle();
        return v;
    }

    /**
     * Polls up to 300 times, sleeping 10 ms and idling each time, which is roughly three seconds.
     * The final assert makes a timeout fail the test instead of passing silently.
     */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Idles first so a tab switch or refresh has finished before postRV is looked up in the
     * activity.
     */
    public static RecyclerView layout(MainActivity main) {
        idle();
        return lay(main.findViewById(R.id.postRV), 1080, 1920);
    }

    /**
     * The result is null when the position has no laid-out holder, so call lay or layout first.
     */
    public static VideoPlayerViewHolder row(RecyclerView rv, int i) {
        return (VideoPlayerViewHolder) rv.findViewHolderForAdapterPosition(i);
    }

    /** The caption of this row, if the feed's player plays in it. */
    public static String playing(VideoPlayerViewHolder row) {
        // Only the last child of the media container is checked. A PlayerView counts only there
        // and only while its player has playWhenReady set; any other case gives null.
        View v = row.media_container.getChildAt(row.media_container.getChildCount() - 1);
        if (!(v instanceof PlayerView) || !((PlayerView) v).getPlayer().getPlayWhenReady()) return null;
        return row.txtDescription.getText().toString();
    }

    /**
     * Returns null until something writes the views array onto the document.
     */
    private List<?> views(String id) {
        return (List<?>) doc("Videos/" + id).get("views");
    }

    private static String text(RecyclerView rv, int i) {
        return row(rv, i).txtDescription.getText().toString();
    }

    @Test
    public void forYouPlaysNewestPagesOnScrollAndMarksViews() {
        String uid = signUp("Ann Lee");
        // The next page arrives before the preload service has connected.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), VideoPreLoadingService.class));
        // Timestamps are 1000, 2000 and 3000 s. The first page holds two rows, clip 3 then clip 2,
        // newest first.
        for (int i = 1; i <= 3; i++) put("Videos/v" + i, video("v" + i, "bob", 1000 * i, "clip " + i));
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        assertTrue(shown(main) instanceof TikTokFragment);
        RecyclerView rv = layout(main);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("clip 3", playing(row(rv, 0)));
        // 2000_000 is the oldest loaded row's 2000 s in milliseconds, stored as the paging cursor.
        assertEquals(2000_000L, PreferencesUtility.getInstance(main).getLastTime("pref_fyp_last_time_first"));
        // v1 is not loaded yet, so no view is recorded for it.
        assertNull(views("v1"));
        // A 100 px scroll is enough to request the next page. After it arrives, v1 is present and
        // marked as viewed along with v3.
        rv.scrollBy(0, 100);
        idle();
        assertEquals(3, rv.getAdapter().getItemCount());
        assertTrue(views("v3").contains(uid) && views("v1").contains(uid));
    }

    /** The descriptions of every row of the feed, scrolled to one by one. */
    private List<String> shownTexts(MainActivity main) {
        // The item count is read on every pass, so rows added by paging while scrolling are
        // included. Laying out again after each scrollToPosition gives the target row a holder.
        RecyclerView rv = lay(shown(main).getView().findViewById(R.id.postRV), 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            out.add(text(lay(rv, 1080, 1920), i));
        }
        return out;
    }

    /**
     * Calls the SwipeRefreshLayout's listener, read from its private mListener field, so a refresh
     * runs without a swipe gesture. The idle lets the reload land.
     */
    private static void pullToRefresh(MainActivity main) {
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_list);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        idle();
    }

    @Test
    public void forYouRefreshShowsTheNewestVideosOnce() {
        signUp("Ann Lee");
        long now = Timestamp.now().getSeconds();
        // The videos are stamped now−40, now−30, now−20 and now−10 s, so they are recent relative
        // to the clock.
        for (int i = 1; i <= 4; i++) put("Videos/v" + i, video("v" + i, "bob", now - 50 + 10 * i, "clip " + i));
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        layout(main).scrollBy(0, 100);
        assertEquals(Arrays.asList("clip 4", "clip 3", "clip 2", "clip 1"), shownTexts(main));
        put("Videos/v5", video("v5", "bob", now, "clip 5"));
        pullToRefresh(main);
        // The refresh replaces the list with one fresh two-row page. No earlier rows are appended
        // after it.
        assertEquals(Arrays.asList("clip 5", "clip 4"), shownTexts(main));
    }

    @Test
    public void aRowBoundAgainToAShortCaptionTogglesItWithoutACrash() {
        signUp("Ann Lee");
        long now = Timestamp.now().getSeconds();
        // The 130-character caption is long enough to be truncated. The later short caption is
        // then bound into the same holder.
        put("Videos/v1", video("v1", "bob", now - 40, "a".repeat(130)));
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        layout(main);
        put("Videos/v2", video("v2", "bob", now, "short one"));
        pullToRefresh(main);
        VideoPlayerViewHolder row = row(layout(main), 0);
        // Two clicks toggle the short caption out and back. It must come back unchanged.
        row.txtDescription.performClick();
        row.txtDescription.performClick();
        assertEquals("short one", row.txtDescription.getText().toString());
        // v1's row has been rebound to v2, so likes added to v1 must not show up. The count stays
        // "0".
        ref("Videos/v1").update("likers", FieldValue.arrayUnion("x", "y"));
        idle();
        assertEquals("0", row.txtLikes.getText().toString());
    }

    @Test
    public void followingFeedShowsUnseenFirstAndRefreshShowsAllByLikes() {
        String uid = signUp("Ann Lee");
        // seen is followed and already viewed by the user. popular comes from cid, which the user
        // does not follow, and has two likers.
        Map<String, Object> seen = video("seen", "bob", 3000, "seen", uid), popular = video("popular", "cid", 1000, "popular");
        seen.put("views", Arrays.asList(uid));
        popular.put("likers", Arrays.asList("a", "b"));
        put("Videos/seen", seen);
        put("Videos/fresh", video("fresh", "bob", 2000, "fresh", uid));
        put("Videos/popular", popular);
        MainActivity main = startMain();
        main.changeTab("followings_videos");
        assertTrue(shown(main) instanceof MyVideosFragment);
        RecyclerView rv = layout(main);
        // Only the two followed videos load at first, with unseen fresh ahead of seen.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("fresh", text(rv, 0));
        assertEquals("fresh", playing(row(rv, 0)));
        assertTrue(views("fresh").contains(uid));
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_list);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // After the refresh, unfollowed popular joins the list and leads it on likes.
        rv = layout(main);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("popular", text(rv, 0));
    }

    @Test
    public void followingFeedPagesAgainAfterARefresh() {
        String uid = signUp("Ann Lee");
        for (int i = 1; i <= 12; i++) {
            Map<String, Object> v = video("v" + i, "bob", 1000 * i, "clip " + i, uid);
            // v1 alone gets a liker.
            if (i == 1) v.put("likers", Arrays.asList("a"));
            put("Videos/v" + i, v);
        }
        MainActivity main = startMain();
        main.changeTab("followings_videos");
        layout(main).scrollBy(0, 100);
        assertEquals(12, layout(main).getAdapter().getItemCount());
        pullToRefresh(main);
        RecyclerView rv = layout(main);
        // The refresh resets paging to a first page of five rows. Scrolling then pages again up to
        // all 12.
        assertEquals(5, rv.getAdapter().getItemCount());
        rv.scrollBy(0, 100);
        assertEquals(12, layout(main).getAdapter().getItemCount());
    }

    @Test
    public void creatorFeedOpensTheVideoThenTheCreatorsOthers() {
        signUp("Ann Lee");
        put("Videos/v1", video("v1", "bob", 1000, "first"));
        put("Videos/v2", video("v2", "bob", 2000, "second"));
        put("Videos/x", video("x", "cid", 3000, "not bob"));
        MainActivity main = startMain();
        Bundle b = new Bundle();
        // The header, userid and video keys open bob's feed, starting with video v1.
        b.putString("header", "explore_videos");
        b.putString("userid", "bob");
        b.putString("video", "v1");
        main.goTo(b);
        assertTrue(shown(main) instanceof ExploreVideosFragment);
        RecyclerView rv = layout(main);
        // Only bob's two videos load; x from cid is excluded.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("first", playing(row(rv, 0)));
        rv.scrollToPosition(1);
        assertEquals("second", text(layout(main), 1));
        b.putString("video", "gone"); // a video that is gone still shows the creator's others
        main.goTo(b);
        // With an unknown video id, the creator's videos still show, newest first: 2000 s before
        // 1000 s.
        assertEquals(Arrays.asList("second", "first"), shownTexts(main));
    }

    @Test
    public void videoFeedsSkipVideosTheUserHid() {
        String uid = signUp("Ann Lee");
        for (int i = 1; i <= 5; i++) {
            Map<String, Object> v = video("v" + i, "bob", 1000 * i, "clip " + i, uid);
            // v2 and v4 are hidden for the user, so every feed must show 5, 3, 1.
            if (i == 2 || i == 4) v.put("hidden", Arrays.asList(uid));
            put("Videos/v" + i, v);
        }
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        layout(main).scrollBy(0, 100);
        List<String> shown = Arrays.asList("clip 5", "clip 3", "clip 1");
        assertEquals(shown, shownTexts(main));
        main.changeTab("followings_videos");
        assertEquals(shown, shownTexts(main));
        Bundle b = new Bundle();
        b.putString("header", "explore_videos");
        b.putString("userid", "bob");
        b.putString("video", "v5");
        main.goTo(b);
        assertEquals(shown, shownTexts(main));
    }

    @Test
    public void forYouGoesOnPastAWholePageOfHiddenVideos() {
        String uid = signUp("Ann Lee");
        for (int i = 1; i <= 12; i++) {
            Map<String, Object> v = video("v" + i, "bob", 1000 * i, "clip " + i);
            // Seven videos in a row are hidden, v10 down to v4, so For You must keep loading until
            // it reaches v3.
            if (i >= 4 && i <= 10) v.put("hidden", Arrays.asList(uid));
            put("Videos/v" + i, v);
        }
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        layout(main).scrollBy(0, 100);
        assertEquals(Arrays.asList("clip 12", "clip 11", "clip 3", "clip 2", "clip 1"), shownTexts(main));
    }

    @Test
    public void followingFeedGoesOnPastHiddenVideosOnEveryPage() {
        String uid = signUp("Ann Lee");
        for (int i = 1; i <= 16; i++) {
            Map<String, Object> v = video("v" + i, "bob", 1000 * i, "clip " + i, uid);
            // Every video from v5 up is hidden except v12. The visible rows are 12, 4, 3, 2 and 1.
            if (i >= 5 && i != 12) v.put("hidden", Arrays.asList(uid));
            put("Videos/v" + i, v);
        }
        MainActivity main = startMain();
        main.changeTab("followings_videos");
        assertEquals(Arrays.asList("clip 12", "clip 4", "clip 3", "clip 2", "clip 1"), shownTexts(main));
    }

    @Test
    public void videoRowExpandsTextKeepsCountsLiveAndOpensLikersAndProfile() {
        signUp("Ann Lee");
        // A 130-character caption of 'a's, long enough to be truncated with "...See more".
        String longText = new String(new char[130]).replace('\0', 'a');
        put("Videos/v1", video("v1", "bob", 1000, longText));
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        VideoPlayerViewHolder row = row(layout(main), 0);
        assertEquals("@bob", row.txtUsername.getText().toString());
        assertTrue(row.txtDescription.getText().toString().endsWith("...See more"));
        row.txtDescription.performClick();
        assertEquals(longText, row.txtDescription.getText().toString());
        // The liker update reaches the bound row live, so the count becomes "2".
        ref("Videos/v1").update("likers", FieldValue.arrayUnion("x", "y"));
        idle();
        assertEquals("2", row.txtLikes.getText().toString());
        row.txtLikes.performClick();
        assertTrue(shown(main) instanceof ExploreFragment);
        row.imgProfile.performClick();
        assertTrue(shown(main) instanceof UserProfileFragment);
    }

    @Test
    public void forYouPutsANativeAdAfterTheFifthRowOfALaterPage() {
        signUp("Ann Lee");
        // Seven videos: page one fills positions 0–1 and page two fills 2–6. The ad then takes
        // position 7, giving 8 items.
        for (int i = 1; i <= 7; i++) put("Videos/v" + i, video("v" + i, "bob", 1000 * i, "clip " + i));
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        RecyclerView rv = layout(main);
        rv.scrollBy(0, 100);
        idle();
        assertEquals(8, rv.getAdapter().getItemCount());
        assertEquals(5, rv.getAdapter().getItemViewType(7));
        rv.scrollToPosition(7);
        View ad = layout(main).findViewHolderForAdapterPosition(7).itemView;
        // The ad row shows a count made of digits and dots with an optional "k".
        assertTrue(((TextView) ad.findViewById(R.id.likeCountTV)).getText().toString().matches("[0-9.]+k?"));
    }

    @Test
    public void emptyForYouFeedOffersARefreshThatLoadsNewVideos() {
        signUp("Ann Lee");
        MainActivity main = startMain();
        main.changeTab("watch_videos");
        View error = shown(main).getView().findViewById(R.id.error_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        // An empty feed shows the error view with its retry message.
        assertEquals("No videos retrieved, try again", ((TextView) error.findViewById(R.id.message)).getText().toString());
        put("Videos/v1", video("v1", "bob", Timestamp.now().getSeconds(), "fresh"));
        // The retry button reloads, finds the new video and hides the error view.
        error.findViewById(R.id.refresh).performClick();
        assertEquals(1, layout(main).getAdapter().getItemCount());
        assertEquals(View.GONE, error.getVisibility());
        Map<String, Object> bad = video("v2", "bob", Timestamp.now().getSeconds() + 1, "bad");
        // The newest document carries a string in time. After the next pull, the error view shows
        // again.
        bad.put("time", "yesterday");
        put("Videos/v2", bad);
        pullToRefresh(main);
        assertEquals(View.VISIBLE, error.getVisibility());
    }
}
