/*
 * Tests open the Similar screen from the Discovery tab, by a period chip or a tapped post, and
 * check which posts it lists, how it pages and inserts ads, and that opening marks posts viewed.
 * similarFrom sets the shared main field before it returns, so a test that reads main, as the
 * empty-period one does, must call it first.
 */
package com.rensatec.milki.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimilarPostsFragmentTest extends Feeds {
    String ann, bob;
    MainActivity main;

    /** Taps a view of the Discovery tab and returns the list of the Similar screen it opens. */
    private RecyclerView similarFrom(int id) {
        main = startMain();
        main.findViewById(R.id.re_discover).performClick();
        View discovery = shown(main).getView();
        // The returned texts are ignored; the call binds the Discovery rows so ids inside them,
        // such as R.id.post, can be found and clicked.
        texts(discovery.findViewById(R.id.recycler_view), 0);
        discovery.findViewById(id).performClick();
        assertTrue(shown(main) instanceof SimilarPostsFragment);
        return shown(main).getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void todayChipListsTodaysPostsFiveThenSevenWithAds() {
        bob = signUp("Bob Ray");
        // A post three days old must stay out of the Today list.
        post(bob, "long ago", NOW - 3 * 86400000L);
        String last = null;
        for (int i = 1; i <= 6; i++) last = post(bob, "p" + i, NOW - i * 1000);
        ann = signUp("Ann Lee");
        RecyclerView rv = similarFrom(R.id.today);
        assertEquals(5, texts(rv, R.id.post).size());
        scrollOn(rv, 5);
        // Ads bind with empty post text, so rows are compared as a set holding the empty string
        // once, and the two ads are counted separately.
        Set<String> rows = new HashSet<>(texts(rv, R.id.post));
        assertEquals(Set.of("p1", "p2", "p3", "p4", "p5", "p6", ""), rows);
        assertEquals("No more data", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ads(rv));
        // Only Ann, the user signed up last, is expected in the views of p6, the oldest of today's
        // posts.
        assertEquals(List.of(ann), doc("Posts/" + last).get("views"));
    }

    @Test
    public void laterPagesLeaveHiddenPostsOutAndAddEachAdOnce() {
        bob = signUp("Bob Ray");
        ann = signUp("Ann Lee");
        Set<String> expected = new HashSet<>(Set.of(""));
        for (int i = 1; i <= 14; i++) {
            // Today 8 is hidden from Ann and stays out of expected, while every other of the
            // fourteen posts and the empty ad text must appear.
            post(bob, "today " + i, NOW - (15 - i) * 1000, "hidden", i == 8 ? List.of(ann) : List.of());
            if (i != 8) expected.add("today " + i);
        }
        RecyclerView rv = similarFrom(R.id.today);
        for (int i = 0; i < 15; i++) {
            rv.scrollBy(0, 200);
            settle();
        }
        assertEquals(expected, new HashSet<>(texts(rv, R.id.post)));
        // Four ads after fifteen scrolls checks that each ad is inserted once and not again on
        // later page loads.
        assertEquals(4, ads(rv));
    }

    @Test
    public void yesterdayChipListsYesterdaysPosts() {
        bob = signUp("Bob Ray");
        post(bob, "yesterday", NOW - 86400000L);
        post(bob, "the day before", NOW - 2 * 86400000L);
        assertEquals(List.of("yesterday"), texts(similarFrom(R.id.yesterday), R.id.post));
    }

    @Test
    public void tappedTagPostComesFirstThenTheTagsPostsButHiddenOnes() {
        bob = signUp("Bob Ray");
        ann = signUp("Ann Lee");
        post(bob, "#art one", NOW - 1000);
        String two = post(bob, "#art two", NOW - 2000);
        post(bob, "#art hidden", NOW - 3000, "hidden", List.of(ann));
        post(bob, "#music", NOW - 4000);
        RecyclerView rv = similarFrom(R.id.post);
        // Only the two visible #art posts are expected, in this order; the hidden #art post and
        // the #music post are left out.
        assertEquals(List.of("#art one", "#art two"), texts(rv, R.id.post));
        assertEquals(List.of(ann), doc("Posts/" + two).get("views"));
    }

    @Test
    public void anEmptyPeriodSaysSoAndItsRefreshRetries() {
        bob = signUp("Bob Ray");
        RecyclerView rv = similarFrom(R.id.month);
        View error = shown(main).getView().findViewById(R.id.error_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("This list is empty", ((TextView) error.findViewById(R.id.title)).getText().toString());
        post(bob, "late", NOW - 1000);
        // Refresh must run the month query again, now finding the new post and swapping the error
        // view for the list.
        error.findViewById(R.id.refresh).performClick();
        assertEquals(List.of("late"), texts(rv, R.id.post));
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
    }
}
