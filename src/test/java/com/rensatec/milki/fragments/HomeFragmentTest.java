/*
 * Tests the Home tab of MainActivity: the followed-people feed, its stories row, suggestions,
 * paging with ads, hiding, the new-posts banner, refresh and the unread-chat badge. Users are
 * seeded with signUp and follow, and posts with Feeds.post. Most tests then start MainActivity and
 * add posts only afterwards, before switching to Home. Results are read by laying out the lists
 * with texts() and by reading Firestore documents back. Paging is driven by scrollOn with a small
 * dy, because this feed asks for its next page near the end of the list.
 */
package com.rensatec.milki.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.utils.MyTextUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFragmentTest extends Feeds {
    String ann, bob, cy;
    MainActivity main;

    /** Bob and Cy, then Ann who follows Bob. */
    private void people() {
        bob = signUp("Bob Ray");
        cy = signUp("Cy Day");
        ann = signUp("Ann Lee");
        follow(ann, bob);
    }

    /** The Home tab, opened once MainActivity shows Trends (started before the posts, so Trends has viewed none). */
    private RecyclerView home() {
        main.changeTab("Home");
        assertTrue(shown(main) instanceof HomeFragment);
        return main.findViewById(R.id.home_recycler);
    }

    /** Four posts by Bob, the Home tab (three of them), and a scroll that asks for the next page. */
    private RecyclerView paged() {
        main = startMain();
        for (int i = 1; i <= 4; i++) post(bob, "post " + i, NOW - i * 1000);
        RecyclerView rv = home();
        scrollOn(rv, 5);
        return rv;
    }

    /** A Shares record of a post by Bob, as WriteToFirebase writes it, by a user Ann follows. */
    private void record(String coll, String by) {
        follow(ann, by);
        // The post's "shares" list already names the sharer, matching the record written below.
        String p = post(bob, "worth it", NOW - 9000, "shares", List.of(by));
        Map<String, Object> m = new HashMap<>();
        m.put("uid", by);
        m.put("user", user(by));
        m.put("postid", p);
        m.put("timestamp", Timestamp.now());
        m.put("time", NOW);
        m.put("post", doc("Posts/" + p).toObject(Post.class));
        // The fixed id matches the document path coll/r1, so each test can hold only one such
        // record per collection.
        m.put("id", "r1");
        put(coll + "/r1", m);
    }

    private void story(String uid, long ms, List<String> views) {
        Map<String, Object> m = new HashMap<>();
        m.put("imageurl", "s.jpg");
        m.put("thumbnail", "s.jpg");
        m.put("publisher", uid);
        // Seconds only, so the milliseconds of ms are dropped, while timestart keeps them.
        m.put("timestamp", new Timestamp(ms / 1000, 0));
        m.put("creator", user(uid));
        m.put("likes", List.of());
        m.put("views", views);
        m.put("timestart", ms);
        // Stories last 86400000 ms, which is 24 hours from timestart.
        m.put("timeend", ms + 86400000L);
        // One story per user: Bob's is Story/<bob>s.
        m.put("storyid", uid + "s");
        put("Story/" + uid + "s", m);
    }

    @Test
    public void feedShowsFollowedPeoplesPostsUnseenFirstAndMarksThemViewed() {
        people();
        main = startMain();
        // Ann has viewed this post, so it is placed after the unseen "fresh one" even though it is
        // newer. The "hidden one" lists Ann in hidden, so it is left out of the feed.
        post(bob, "seen before", NOW - 1000, "views", List.of(ann));
        post(bob, "hidden one", NOW - 2000, "hidden", List.of(ann));
        String p = post(bob, "fresh one", NOW - 3000);
        assertEquals(List.of("fresh one", "seen before"), texts(home(), R.id.post));
        // Showing "fresh one" writes Ann into its views.
        assertEquals(List.of(ann), doc("Posts/" + p).get("views"));
    }

    @Test
    public void postsMadeBeforeTheFollowComeFromTheFollowingsList() {
        bob = signUp("Bob Ray");
        // The post predates the follow, so it can only reach the feed through Ann's followings
        // list.
        post(bob, "before you came", NOW - 1000);
        ann = signUp("Ann Lee");
        follow(ann, bob);
        main = startMain();
        assertEquals(List.of("before you came"), texts(home(), R.id.post));
    }

    @Test
    public void emptyHomeSuggestsPopularPeople() {
        String pop = signUp("Pop Star");
        ref("User/" + pop).update("popular", true);
        ann = signUp("Ann Lee");
        String rel = "Relationships/" + MyTextUtils.getRelationId(pop);
        // A relationship between Ann and Pop already exists, which is why the suggestion's button
        // reads "Following" before any tap.
        put(rel, Map.of("follower", Map.of("id", ann), "followed", Map.of("id", pop), "friends", false));
        main = startMain();
        home();
        assertEquals("Please follow more people", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Pop Star"), texts(main.findViewById(R.id.empty_recycler), R.id.sugg_fullname));
        TextView button = main.findViewById(R.id.empty_recycler).findViewById(R.id.btn_follow);
        assertEquals("Following", button.getText().toString());
        button.performClick();
        settle();
        assertEquals(false, doc(rel).get("friends"));
    }

    @Test
    public void storiesRowShowsMyStoryThenUnseenThenSeen() {
        people();
        follow(ann, cy);
        // Cy's story is seen by Ann and Bob's is not. Bob's therefore comes right after "My story"
        // despite being older, and Cy's comes last.
        story(cy, NOW - 1000, List.of(ann));
        story(bob, NOW - 2000, List.of());
        main = startMain();
        post(bob, "hi", NOW);
        home();
        assertEquals(List.of("My story", "Bob Ray", "Cy Day"), texts(main.findViewById(R.id.story_list), R.id.username));
    }

    @Test
    public void sharesByFollowedPeopleCarryTheirReason() {
        people();
        record("Shares", cy);
        main = startMain();
        post(bob, "hi", NOW);
        List<String> reasons = texts(home(), R.id.reason);
        // The reasons list is the assertion message, so a failure shows what was bound.
        assertTrue(reasons.toString(), reasons.contains("@" + user(cy).getUsername() + " & 1 other shared this post"));
    }

    @Test
    public void postsSavedByFollowedPeopleAreSuggestedOnTheNextPage() {
        people();
        follow(ann, cy);
        follow(cy, bob);
        post(bob, "worth it", NOW - 9000);
        // Cy, who follows Bob, saves Bob's post from his own Home. Ann, who follows Cy, then sees
        // it offered with the suggestion reason on her second page.
        signIn("Cy Day");
        main = startMain();
        RecyclerView saver = home();
        assertEquals(List.of("worth it"), texts(saver, R.id.post));
        saver.findViewById(R.id.save).performClick();
        signIn("Ann Lee");
        assertTrue(texts(paged(), R.id.reason).contains("suggested for you!"));
    }

    @Test
    public void friendStripSuggestsFollowersIDoNotFollow() {
        people();
        // Cy follows Ann but Ann does not follow Cy, which makes Cy the only friend suggestion.
        follow(cy, ann);
        main = startMain();
        post(bob, "hi", NOW);
        assertEquals(List.of("Cy Day"), texts(home(), R.id.sugg_fullname));
        View button = main.findViewById(R.id.home_recycler).findViewById(R.id.btn_follow);
        // Both taps come before the writes settle, and Cy's followers still end up holding Ann
        // exactly once.
        button.performClick();
        button.performClick();
        settle();
        assertEquals(List.of(ann), doc("User/" + cy).get("followers"));
    }

    @Test
    public void hidingAPostDropsItAloneAndItsRowThenShowsOnlyTheNextPost() {
        people();
        main = startMain();
        // 130 characters makes the first row a long text. After it is hidden, the row in its place
        // shows "short one", whose text the two taps leave unchanged.
        String hidden = post(bob, "x".repeat(130), NOW - 1000);
        post(bob, "short one", NOW - 2000);
        post(bob, "last one", NOW - 3000);
        RecyclerView rv = home();
        texts(rv, R.id.post);
        rv.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.hide));
        assertEquals(List.of("short one", "last one"), texts(rv, R.id.post));
        View first = rv.findViewHolderForAdapterPosition(0).itemView;
        TextView text = first.findViewById(R.id.post);
        text.performClick();
        text.performClick();
        assertEquals("short one", text.getText().toString());
        // Likes written to the hidden post must not reach the row now bound to "short one", which
        // still reads zero likes.
        ref("Posts/" + hidden).update("likers", FieldValue.arrayUnion("x", "y"));
        idle();
        assertEquals("0 likes, be the first", ((TextView) first.findViewById(R.id.like_count)).getText().toString());
    }

    @Test
    public void newPostsBannerPutsFreshPostsOnTopOnce() {
        people();
        RecyclerView rv = paged();
        // Dated a minute ahead so it is newer than every loaded post. It shows the banner instead
        // of being inserted right away.
        post(bob, "brand new", System.currentTimeMillis() + 60000);
        settle();
        View banner = shown(main).getView().findViewById(R.id.loading);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals("brand new", texts(rv, R.id.post).get(0));
        post(bob, "newer", System.currentTimeMillis() + 120000);
        settle();
        banner.performClick();
        List<String> rows = texts(rv, R.id.post);
        assertEquals(List.of("newer", "brand new"), rows.subList(0, 2));
        // The second banner tap adds only "newer", not "brand new" again.
        assertEquals(1, Collections.frequency(rows, "brand new"));
    }

    @Test
    public void unreadChatsAreStillCountedAfterTheAppComesBack() {
        people();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("start", true)).setup();
        main = app.get();
        home();
        // The conversation is written only after pause and resume, so the badge depends on unread
        // counting still working after the resume.
        app.pause().resume();
        put("Conversations/c1", Map.of("actors", List.of(ann, bob),
                "lastMessage", Map.of("receiver", ann, "status", "sent", "timestamp", Timestamp.now())));
        settle();
        TextView badge = main.findViewById(R.id.unread_msg_number);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void storiesRowPagesOnAtItsEnd() {
        people();
        for (int i = 1; i <= 5; i++) {
            String pal = signUp("Pal " + (char) ('A' + i));
            follow(ann, pal);
            // Five followed pals with stories plus Bob's story and "My story" make 7 entries. Six
            // are bound at first, and the seventh arrives once the strip is scrolled to its end.
            story(pal, NOW - i * 1000, List.of());
        }
        story(bob, NOW - 9000, List.of());
        signIn("Ann Lee");
        main = startMain();
        post(bob, "hi", NOW);
        home();
        settle();
        RecyclerView strip = main.findViewById(R.id.story_list);
        assertEquals(6, strip.getAdapter().getItemCount());
        strip.scrollBy(100000, 0);
        settle();
        assertEquals(7, strip.getAdapter().getItemCount());
    }

    @Test
    public void nextPageBringsMorePostsAndAdsBetweenThem() {
        people();
        RecyclerView rv = paged();
        assertTrue(texts(rv, R.id.post).contains("post 4"));
        // The second page of one post brings the total to three ads.
        assertEquals(3, ads(rv));
    }

    @Test
    public void eachPageAddsOnlyItsOwnAds() {
        people();
        main = startMain();
        for (int i = 1; i <= 12; i++) post(bob, "post " + i, NOW - i * 1000);
        RecyclerView rv = home();
        scrollOn(rv, 5);
        // Keeps scrolling in 150-pixel steps until the adapter holds 16 items or 60 tries pass.
        for (int i = 0; i < 60 && rv.getAdapter().getItemCount() < 16; i++) {
            rv.scrollBy(0, 150);
            settle();
        }
        assertTrue(texts(rv, R.id.post).contains("post 12"));
        // Six ads in all, so later pages do not re-add earlier pages' ads.
        assertEquals(6, ads(rv));
    }

    @Test
    public void refreshOnlyReshufflesTheLoadedPosts() throws Exception {
        people();
        main = startMain();
        post(bob, "one", NOW - 1000);
        post(bob, "two", NOW - 2000);
        RecyclerView rv = home();
        texts(rv, R.id.post);
        // Written after the load, so a refresh that fetched again would show it.
        post(bob, "too late", NOW);
        pull(main.findViewById(R.id.refresh_list));
        // The list stays invisible during the refresh and is visible again after 1500 ms of
        // main-looper time, holding only the two loaded posts.
        assertEquals(View.INVISIBLE, rv.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, rv.getVisibility());
        List<String> rows = texts(rv, R.id.post);
        assertEquals(2, rows.size());
        assertTrue(rows.containsAll(List.of("one", "two")));
    }
}
