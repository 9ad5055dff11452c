/*
 * Tests the discovery screen, where each row is headed by a hashtag and holds a nested list of
 * that tag's posts. Each test seeds users and posts through the Feeds helpers, signs up the viewer
 * last, opens the screen from MainActivity and reads the bound rows. Paging is checked with a far
 * scroll, since this feed loads its next page at the end of the list.
 */
package com.rensatec.milki.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryFragmentTest extends Feeds {
    String ann, bob;
    MainActivity main;

    /**
     * Starts MainActivity and taps the discovery button, so it must run after seeding, once the
     * viewer is signed up.
     */
    private View discovery() {
        main = startMain();
        main.findViewById(R.id.re_discover).performClick();
        assertTrue(shown(main) instanceof DiscoveryFragment);
        return shown(main).getView();
    }

    @Test
    public void hashtagRowsGroupTaggedPostsUnderTheirFirstTagFifteenAPage() {
        bob = signUp("Bob Ray");
        post(bob, "untagged", NOW);
        post(bob, "#art new", NOW - 1000);
        post(bob, "#music and #art", NOW - 2000);
        post(bob, "#music old", NOW - 3000);
        // Adds 13 one-post tags, "#ta" through "#tm", all older than the "#music old" post. With
        // 16 tagged posts and 15 to a page, the first page holds three posts under "#art" and
        // "#music" plus "#ta" to "#tl": 2 + 12 = 14 rows. The scroll then brings "#tm" as row 15.
        // The untagged post takes no row and no page slot.
        for (int i = 0; i < 13; i++) post(bob, "#t" + (char) ('a' + i), NOW - 9000 - i);
        signUp("Ann Lee");
        RecyclerView rv = discovery().findViewById(R.id.recycler_view);
        List<String> titles = texts(rv, R.id.item_title);
        assertEquals(List.of("#art", "#music", "#ta"), titles.subList(0, 3));
        assertEquals(List.of("#art new", "#music old", "#ta"), texts(rv, R.id.post).subList(0, 3));
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            sizes.add(((RecyclerView) rv.getChildAt(i).findViewById(R.id.recycler_list)).getAdapter().getItemCount());
        // The "#art" row holds 2 posts and "#music" holds 1, so the two-tag post "#music and #art"
        // is counted in the "#art" row.
        assertEquals(List.of(2, 1), sizes);
        assertEquals(14, titles.size());
        scrollOn(rv, 100000);
        titles = texts(rv, R.id.item_title);
        assertEquals(List.of(15, "#tm"), List.of(titles.size(), titles.get(14)));
    }

    @Test
    public void laterPagesAddTheirPostsToTheRowOfTheirTag() {
        bob = signUp("Bob Ray");
        String[] tags = {"#travel", "#music", "#music", "#food", "#art", "#music"};
        int[] ends = {8, 15, 23, 30, 31, 33};
        // Each index takes tags[t] until it reaches ends[t], then t steps once: i = 8 gives
        // "#music". The totals are travel 8, music 7 + 8 + 2 = 17, food 7 and art 1.
        for (int i = 0, t = 0; i < 33; i++) post(bob, tags[i < ends[t] ? t : ++t] + " " + i, NOW - i * 1000);
        signUp("Ann Lee");
        RecyclerView rv = discovery().findViewById(R.id.recycler_view);
        // Two far scrolls load posts 15 to 29 and then 30 to 32. Later "#music" posts join the
        // existing row instead of adding one, so the rows keep their first-seen order.
        scrollOn(rv, 100000);
        scrollOn(rv, 100000);
        assertEquals(List.of("#travel", "#music", "#food", "#art"), texts(rv, R.id.item_title));
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < 4; i++)
            sizes.add(((RecyclerView) rv.getChildAt(i).findViewById(R.id.recycler_list)).getAdapter().getItemCount());
        assertEquals(List.of(8, 17, 7, 1), sizes);
    }

    @Test
    public void heartOnAMiniCardLikesThePostAndTellsItsPublisher() {
        bob = signUp("Bob Ray");
        // The extra pair gives the post an image.
        String p = post(bob, "#art shot", NOW, "postimage", "p.jpg");
        ann = signUp("Ann Lee");
        RecyclerView rv = discovery().findViewById(R.id.recycler_view);
        // Called only to settle and lay out every row, so the mini card's heart is bound before it
        // is looked up.
        texts(rv, 0);
        View heart = rv.findViewById(R.id.like);
        heart.performClick();
        settle();
        // The like document is keyed by the liker's uid under the post.
        DocumentSnapshot like = doc("Posts/" + p + "/Likes/" + ann);
        assertEquals(ann, like.get("user.id"));
        assertEquals(p, like.get("post.postid"));
        assertEquals(p, like.get("id"));
        assertTrue(like.get("timestamp") != null && like.get("time") != null);
        assertEquals("liked", heart.getTag());
        DocumentSnapshot note = all("Notifications").getDocuments().get(0);
        assertEquals(List.of(bob, "LIKE", "liked your post", p, ann),
                List.of(note.get("owner"), note.get("type"), note.get("text"), note.get("postid"), note.get("sender.id")));
        // A second tap unlikes. It deletes the like document and its notification and resets the
        // tag to "like".
        heart.performClick();
        settle();
        assertFalse(doc("Posts/" + p + "/Likes/" + ann).exists());
        assertTrue(all("Notifications").isEmpty());
        assertEquals("like", heart.getTag());
    }

    @Test
    public void heartOnATextPostTellsItsPublisher() {
        bob = signUp("Bob Ray");
        String p = post(bob, "#art words only", NOW);
        ann = signUp("Ann Lee");
        RecyclerView rv = discovery().findViewById(R.id.recycler_view);
        texts(rv, 0);
        rv.findViewById(R.id.like).performClick();
        settle();
        DocumentSnapshot note = all("Notifications").getDocuments().get(0);
        assertEquals(List.of(bob, "liked your post", p), List.of(note.get("owner"), note.get("text"), note.get("postid")));
    }
}
