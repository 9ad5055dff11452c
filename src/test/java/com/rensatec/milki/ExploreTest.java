/*
 * Checks the lists of people that ExploreFragment shows, with each test seeding Firestore
 * documents and then reaching a list the way a user would: through chat, a profile, a post, a
 * video row or a story, or by calling MainActivity.explore directly. list() asserts that the
 * fragment in the main container is an ExploreFragment and returns its view. names() and title()
 * then read the rendered rows and header. Tests that add data after the list is shown, or click
 * the loading row, call idle() so the listeners and paged loads deliver before anything is read.
 */
package com.rensatec.milki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.Timestamp;
import com.rensatec.milki.fragments.ExploreFragment;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.videos.VideoFeedsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExploreTest extends PostTest {
    /**
     * Read once, so every timestamp made by at() in this class is measured from the same instant.
     */
    private static final long NOW = System.currentTimeMillis();

    /**
     * Seconds field is NOW in seconds plus 100 plus s; for example, at(3) is 103 seconds after NOW
     * and at(-12) is 88 seconds after it. A larger s always gives a later time, and nanoseconds
     * are zero.
     */
    private static Timestamp at(int s) {
        return new Timestamp(NOW / 1000 + 100 + s, 0);
    }

    /**
     * Fails the test unless the visible container fragment is an ExploreFragment; relies on the
     * inherited main field being set.
     */
    private View list() {
        Fragment f = shown(main);
        assertTrue(f instanceof ExploreFragment);
        return f.getView();
    }

    /**
     * Full names in adapter order, taken from the fullname view of each row of the recycler.
     */
    private static List<String> names(View list) {
        return texts(list.findViewById(R.id.recycler_view), R.id.fullname);
    }

    private static String title(View list) {
        return ((TextView) list.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Ten users get signature timestamps at(0) to at(9). The first page shows User 0 to User 7 in
     * that order, and the loading row fetches the remaining two.
     */
    @Test
    public void j30_suggestionsFromChatLoadMore() {
        me = signUp("Ann Lee");
        for (int i = 0; i < 10; i++) put("User/u" + i, user("u" + i, "User " + i, "signature", at(i)));
        main = startMain();
        main.findViewById(R.id.re_chat).performClick();
        shown(main).getView().findViewById(R.id.add_chat).performClick();
        View l = list();
        assertEquals(List.of("User 0", "User 1", "User 2", "User 3", "User 4", "User 5", "User 6", "User 7"), names(l));
        assertEquals("Suggested", title(l));
        // Only the first row's action button is checked; in this list it reads Message.
        assertEquals(List.of("Message"), texts(l.findViewById(R.id.recycler_view), R.id.btn_follow).subList(0, 1));
        l.findViewById(R.id.loading).performClick();
        // The next page arrives asynchronously, so the looper is drained before rows 8 and 9 are
        // read.
        idle();
        assertEquals(List.of("User 8", "User 9"), names(l).subList(8, 10));
    }

    /**
     * Bob and Dee list Ann among their followings and are expected as her followers. Cy only
     * follows Bob, so he must not appear.
     */
    @Test
    public void j31_followersFromProfile() {
        me = signUp("Ann Lee");
        put("User/bob", user("bob", "Bob Ray", "followings", ids(me)));
        put("User/cy", user("cy", "Cy Moe", "followers", ids("bob")));
        Map<String, Object> dee = user("dee", "Dee Fox", "followings", ids(me));
        // Dee has no id field, yet the expected list still includes Dee Fox.
        dee.remove("id");
        put("User/dee", dee);
        String rel = "Relationships/" + MyTextUtils.getRelationId("bob");
        // Relationship document keyed by MyTextUtils.getRelationId("bob"), with Ann as follower,
        // Bob as followed and friends true; this is why Bob's button reads Friends.
        put(rel, Map.of("follower", doc("User/" + me).getData(), "followed", user("bob", "Bob Ray"), "friends", true));
        main = startMain();
        main.findViewById(R.id.re_profile).performClick();
        shown(main).getView().findViewById(R.id.follower).performClick();
        View l = list();
        assertEquals("Followers", title(l));
        assertEquals(List.of("Bob Ray", "Dee Fox"), names(l));
        row(l.findViewById(R.id.recycler_view), 1).itemView.findViewById(R.id.btn_follow).performClick();
        TextView button = row(l.findViewById(R.id.recycler_view), 0).itemView.findViewById(R.id.btn_follow);
        assertEquals("Friends", button.getText().toString());
        // Pressing Friends asks for confirmation. After confirm, the same document keeps
        // follower.id as bob with friends false, and the button reads Follow Back.
        button.performClick();
        confirm(null);
        assertEquals(List.of("bob", false), List.of(doc(rel).get("follower.id"), doc(rel).get("friends")));
        assertEquals("Follow Back", button.getText().toString());
        // A follower written while the list is open appears live, and Abe Cole takes row 0 ahead
        // of Bob Ray.
        put("User/abe", user("abe", "Abe Cole", "followings", ids(me)));
        assertEquals(List.of("Abe Cole", "Bob Ray", "Dee Fox"), names(l));
        // Row 0 now belongs to Abe, so the button is looked up again before the relation is
        // flipped back to friends.
        button = row(l.findViewById(R.id.recycler_view), 0).itemView.findViewById(R.id.btn_follow);
        ref(rel).update("friends", true);
        idle();
        assertEquals("Follow", button.getText().toString());
        // Opens Bob's profile and then his followings. The app should not stack a second fragment
        // tagged Explore or Other, and back returns to the Followings list.
        row(l.findViewById(R.id.recycler_view), 1).itemView.performClick();
        shown(main).getView().findViewById(R.id.following).performClick();
        assertEquals(1, screens("Explore"));
        row(list().findViewById(R.id.recycler_view), 0).itemView.performClick();
        assertEquals(1, screens("Other"));
        main.onBackPressed();
        assertEquals("Followings", title(list()));
    }

    /**
     * Drains the looper first so pending fragment transactions are counted. Fragments without a
     * tag never match, because tag.equals(null) is false.
     */
    private long screens(String tag) {
        idle();
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> tag.equals(f.getTag())).count();
    }

    /**
     * Both users follow Ann, but only the one whose status is the string online is listed. Cy's
     * status holds a numeric string instead.
     */
    @Test
    public void j32_onlineFriends() {
        me = signUp("Ann Lee");
        put("User/bob", user("bob", "Bob Ray", "followers", ids(me), "status", "online", "signature", at(1)));
        put("User/cy", user("cy", "Cy Moe", "followers", ids(me), "status", "1700", "signature", at(2)));
        main = startMain();
        main.explore("actives", me, true);
        assertEquals(List.of("Bob Ray"), names(list()));
    }

    /**
     * r1 has Bob following Ann, so he is a fresh follower. Of Ann's own follows, only r2 with
     * friends true counts as a followback; r3 with friends false does not.
     */
    @Test
    public void j33_newFollowersAndFollowBacks() {
        me = signUp("Ann Lee");
        Map<String, Object> ann = doc("User/" + me).getData();
        put("Relationships/r1", Map.of("followed", ann, "follower", user("bob", "Bob Ray"), "timestamp", at(1)));
        put("Relationships/r2", Map.of("followed", user("cy", "Cy Moe"), "follower", ann, "timestamp", at(2), "friends", true));
        put("Relationships/r3", Map.of("followed", user("fay", "Fay Orr"), "follower", ann, "timestamp", at(3), "friends", false));
        main = startMain();
        main.explore("freshfollowers", me, false);
        assertEquals(List.of("Bob Ray"), names(list()));
        main.explore("followbacks", me, false);
        assertEquals("New Followbacks", title(list()));
        assertEquals(List.of("Cy Moe"), names(list()));
    }

    @Test
    public void newFollowersPageOnPastTheSecondPage() {
        me = signUp("Ann Lee");
        Map<String, Object> ann = doc("User/" + me).getData();
        // Twenty followers with timestamps at(0) down to at(-19), so r0 is the newest.
        for (int i = 0; i < 20; i++) put("Relationships/r" + i, Map.of("followed", ann, "follower", user("u" + i, "User " + i), "timestamp", at(-i)));
        main = startMain();
        main.explore("freshfollowers", me, false);
        View l = list();
        for (int i = 0; i < 2; i++) {
            l.findViewById(R.id.loading).performClick();
            idle();
        }
        // Rewriting an entry that is already loaded, adding a time field, must not add or drop a
        // row, so the count stays 20.
        put("Relationships/r12", Map.of("followed", ann, "follower", user("u12", "User 12"), "timestamp", at(-12), "time", 1));
        idle();
        assertEquals(20, names(l).size());
    }

    @Test
    public void j34_likersInBatchesOfTenThenSharers() {
        List<String> likers = new ArrayList<>();
        for (int i = 0; i < 12; i++) likers.add("u" + i);
        // A post by bob with twelve likers and one sharer, u3.
        open("bob", "post", "likers", likers, "shares", ids("u3"));
        for (String u : likers) put("User/" + u, user(u, "User " + u));
        click(R.id.like_count);
        View l = list();
        // Likers arrive ten at a time: 10 first, then 12 after one load.
        assertEquals(10, names(l).size());
        l.findViewById(R.id.loading).performClick();
        idle();
        assertEquals(12, names(l).size());
        main.onBackPressed();
        bind();
        click(R.id.shares);
        assertEquals(List.of("User u3"), names(list()));
    }

    @Test
    public void videoRowCountersListItsPeopleOrSayNone() {
        me = signUp("Ann Lee");
        put("User/bob", user("bob", "Bob Ray"));
        put("User/cy", user("cy", "Cy Moe"));
        Map<String, Object> v = VideoFeedsTest.video("V1", "bob", NOW / 1000, "clip");
        v.put("commenters", ids("bob", "cy"));
        put("Videos/V1", v);
        main = startMain();
        main.changeTab("watch_videos");
        View row = VideoFeedsTest.row(VideoFeedsTest.layout(main), 0).itemView;
        // Tapping the comment counter lists the two commenters. The video has no sharers, so
        // tapping the share counter shows the error view titled No shares instead of rows.
        row.findViewById(R.id.commentCountTV).performClick();
        assertEquals(List.of("Bob Ray", "Cy Moe"), names(list()));
        main.onBackPressed();
        row.findViewById(R.id.shareCountTV).performClick();
        View error = list().findViewById(R.id.error_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("No shares", ((TextView) error.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void j36_storyViewersAndLikers() {
        me = signUp("Ann Lee");
        put("User/bob", user("bob", "Bob Ray"));
        put("User/cy", user("cy", "Cy Moe"));
        // The story ends 86400000 ms, one day, after NOW. Bob and Cy viewed it, and only Bob liked
        // it.
        put("Story/s1", Map.of("storyid", "s1", "publisher", me, "imageurl", "file:///none/s1.jpg", "timestart", NOW,
                "timeend", NOW + 86400000L, "timestamp", at(0), "views", ids("bob", "cy"), "likes", ids("bob")));
        StoryActivity story = Robolectric.buildActivity(StoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoryActivity.class).putExtra("userid", me)).setup().get();
        idle();
        story.findViewById(R.id.r_seen).performClick();
        idle();
        // StoryActivity hosts the list in its own container, so the view is read from its fragment
        // manager rather than through list().
        View l = story.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(List.of("Bob Ray", "Cy Moe"), names(l));
        // The viewers list is popped before the likers list is opened, so the container again
        // holds a single list.
        story.getSupportFragmentManager().popBackStackImmediate();
        story.findViewById(R.id.likes).performClick();
        idle();
        l = story.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(List.of("Bob Ray"), names(l));
    }

    /**
     * With no followings the error view reads No followings. A user whose followers field then
     * gains Ann shows up live, and the error view is hidden again.
     */
    @Test
    public void emptyListSaysNoTitle() {
        me = signUp("Ann Lee");
        main = startMain();
        main.explore("followings", me, false);
        View error = list().findViewById(R.id.error_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("No followings", ((TextView) error.findViewById(R.id.title)).getText().toString());
        put("User/bob", user("bob", "Bob Ray", "followers", ids(me)));
        idle();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(List.of("Bob Ray"), names(list()));
    }
}
