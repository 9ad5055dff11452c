/*
 * Tests check the trends list on MainActivity's start screen: which posts it shows, how it pages
 * with ads between them, the suggestions row, pull to refresh and the sheet opened by the trends
 * title. trends() starts the activity and stores it in main, and people() signs up Bob then Ann;
 * the views assertions expect Ann's id, so she is the user looking.
 */
package com.rensatec.milki.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.NativeAdViewHolder;

import org.junit.Test;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrendsFragmentTest extends Feeds {
    String ann, bob;
    MainActivity main;

    private RecyclerView trends() {
        main = startMain();
        return main.findViewById(R.id.trends_recycler);
    }

    private void people() {
        bob = signUp("Bob Ray");
        ann = signUp("Ann Lee");
    }

    @Test
    public void trendsShowTheNewestPostsOfEveryoneButHiddenOnesAndMarkThemViewed() {
        people();
        String old = post(bob, "old", NOW - 4000);
        post(bob, "hidden", NOW - 3000, "hidden", List.of(ann));
        String a = post(bob, "a", NOW - 2000);
        post(ann, "b", NOW - 1000);
        List<String> rows = texts(trends(), R.id.post);
        // Three posts are newer than old; with hidden dropped only a and b remain, and old must be
        // neither listed nor marked viewed.
        assertEquals(2, rows.size());
        assertEquals(Set.of("a", "b"), new HashSet<>(rows));
        assertEquals(List.of(ann), doc("Posts/" + a).get("views"));
        assertEquals(List.of(), doc("Posts/" + old).get("views"));
    }

    @Test
    public void scrollingLoadsTenMorePostsWithAdsBetween() {
        people();
        for (int i = 1; i <= 14; i++) post(bob, "p" + i, NOW - i * 1000);
        RecyclerView rv = trends();
        scrollOn(rv, 5);
        List<String> rows = texts(rv, R.id.post);
        // The first rows are p1 to p3 with an ad at index 3; scrolling then adds p4 to p13 with an
        // ad after every two posts, giving 13 posts and 5 ads while p14 stays unloaded.
        assertEquals(List.of("p4", "p5", "", "p6", "p7", "", "p8", "p9", "", "p10", "p11", "", "p12", "p13"), rows.subList(4, rows.size()));
        assertTrue(rv.getChildViewHolder(rv.getChildAt(3)) instanceof NativeAdViewHolder);
        assertEquals(5, ads(rv));
    }

    @Test
    public void suggestionsRowListsEachUserOnce() {
        people();
        ref("User/" + bob).update("popular", true);
        for (int i = 1; i <= 24; i++) post(bob, "p" + i, NOW - i * 1000);
        RecyclerView rv = trends();
        // Measuring and laying out at 1080 by 1920 gives the list a real size so scrollBy can move
        // it.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.Adapter<?> rows = rv.getAdapter();
        // Scrolls up to 40 times until the adapter's last item has view type 10, the suggestions
        // row; scrollToPosition and a fresh layout then bind it.
        for (int i = 0; i < 40 && rows.getItemViewType(rows.getItemCount() - 1) != 10; i++) {
            rv.scrollBy(0, 400);
            settle();
        }
        rv.scrollToPosition(rows.getItemCount() - 1);
        rv.layout(0, 0, 1080, 1920);
        View suggestions = rv.findViewHolderForAdapterPosition(rows.getItemCount() - 1).itemView;
        assertEquals(List.of("Bob Ray"), texts((ViewGroup) suggestions, R.id.sugg_fullname));
    }

    @Test
    public void pullToRefreshAddsPostsBeforeTheReadMark() throws Exception {
        people();
        post(bob, "two days ago", NOW - 2 * 86400000L);
        for (int i = 1; i <= 3; i++) post(bob, "t" + i, NOW - i * 1000);
        RecyclerView rv = trends();
        assertEquals(Set.of("t1", "t2", "t3"), new HashSet<>(texts(rv, R.id.post)));
        SwipeRefreshLayout layout = main.findViewById(R.id.refresh_trends);
        layout.setRefreshing(true);
        // The refresh brings in the two-day-old post that the first load left out.
        pull(layout);
        assertEquals(Set.of("t1", "t2", "t3", "two days ago"), new HashSet<>(texts(rv, R.id.post)));
        // After 1.5 seconds of main-looper time the spinner must have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(false, layout.isRefreshing());
    }

    @Test
    public void trendsTitleOpensTheSheetHalfWayAndHidesTheTabBar() {
        signUp("Ann Lee");
        trends();
        View sheet = main.findViewById(R.id.comment_sheet);
        // Tapping the title must show comment_sheet half expanded and hide the bottom tab bar.
        main.findViewById(R.id.trends).performClick();
        assertEquals(View.VISIBLE, sheet.getVisibility());
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom).getVisibility());
    }
}
