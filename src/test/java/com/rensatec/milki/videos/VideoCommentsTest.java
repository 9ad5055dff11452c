/*
 * Tests video comments through MainActivity. open() seeds video v1, its owner bob and numbered
 * comments, opens the comments screen from a bundle, and returns the laid-out list. send() types
 * into the comment field and taps post. The tests then check list order, saved comment documents,
 * the video's commenters list, owner and commenter notifications, replies, and likes. They also
 * check that updates follow the list after the app returns and that a closed screen's rows stop
 * following them.
 */
package com.rensatec.milki.videos;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.*;
import com.rensatec.milki.fragments.CommentsFragment;
import com.rensatec.milki.fragments.VideoCommentsFragment;
import com.rensatec.milki.model.Post;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

public class VideoCommentsTest extends MilkiTest {
    private MainActivity main;
    /**
     * The publisher stamped on every comment open() seeds; a test changes it before open() to give
     * them another author.
     */
    private String commenter = "bob";

    private RecyclerView open(String... comments) {
        put("Videos/v1", VideoFeedsTest.video("v1", "bob", 1000, "clip"));
        put("User/bob", Collections.singletonMap("username", "bob"));
        // Comments get ids c0, c1, … and timestamps 100+i seconds, so index order is time order;
        // for example, "first" is at 100 s and "second" at 101 s.
        for (int i = 0; i < comments.length; i++) {
            Map<String, Object> c = new HashMap<>();
            c.put("comment", comments[i]);
            c.put("commentid", "c" + i);
            c.put("postid", "v1");
            c.put("publisher", commenter);
            c.put("timestamp", new Timestamp(100 + i, 0));
            put("Videos/v1/Comments/c" + i, c);
        }
        main = startMain();
        Post video = new Post();
        video.setPostid("v1");
        video.setPublisher("bob");
        Bundle b = new Bundle();
        // The header value picks the screen, which the assertion below checks is
        // VideoCommentsFragment.
        b.putString("header", "video_comments");
        b.putParcelable("video", video);
        b.putString("id", "v1");
        main.goTo(b);
        assertTrue(shown(main) instanceof VideoCommentsFragment);
        // Laid out at 1080x1920 so rows have bound view holders before text() reads them.
        return VideoFeedsTest.lay(main.findViewById(R.id.recycler_view), 1080, 1920);
    }

    private static String text(RecyclerView rv, int i) {
        // Reads the content label of row i, which exists only after a layout pass.
        return ((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_content)).getText().toString();
    }

    private void send(String text) {
        ((TextView) main.findViewById(R.id.comment_field)).setText(text);
        main.findViewById(R.id.post_btn).performClick();
        // Idling lets the post's write and the list's refresh run before the caller asserts.
        idle();
    }

    @Test
    public void listsTheVideosCommentsOldestFirst() {
        signUp("Ann Lee");
        RecyclerView rv = open("first", "second");
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("first", text(rv, 0));
        assertEquals("second", text(rv, 1));
        send("third");
        // The new comment appears after the two seeded ones, at index 2.
        assertEquals("third", text(VideoFeedsTest.lay(main.findViewById(R.id.recycler_view), 1080, 1920), 2));
    }

    @Test
    public void postsACommentOnTheVideoAndTellsItsOwner() {
        String uid = signUp("Ann Lee");
        open();
        send("nice @bob #cool");
        RecyclerView rv = VideoFeedsTest.lay(main.findViewById(R.id.recycler_view), 1080, 1920);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("nice @bob #cool", text(rv, 0));
        DocumentSnapshot saved = await(ref("Videos/v1").collection("Comments").get()).getDocuments().get(0);
        assertEquals("nice @bob #cool", saved.get("comment"));
        assertEquals(uid, saved.get("publisher"));
        // The commenter's uid must be added to the video's commenters list as well as stored on
        // the comment.
        assertTrue(((List<?>) doc("Videos/v1").get("commenters")).contains(uid));
        DocumentSnapshot n = all("Notifications").getDocuments().get(0);
        assertEquals("bob", n.get("owner"));
        assertEquals("commented on your video", n.get("text"));
    }

    @Test
    public void commentSheetOfAVideoRowWritesUnderTheVideo() {
        String uid = signUp("Ann Lee");
        put("Videos/v1", VideoFeedsTest.video("v1", "bob", 1000, "clip"));
        main = startMain();
        main.changeTab("watch_videos");
        // The comment sheet is opened from the video feed's first row, not from the full comments
        // screen.
        VideoFeedsTest.row(VideoFeedsTest.layout(main), 0).imgComment.performClick();
        idle();
        View sheet = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommentsFragment).findFirst().get().getView();
        ((TextView) sheet.findViewById(R.id.comment_field)).setText("nice clip");
        sheet.findViewById(R.id.post_btn).performClick();
        assertEquals("nice clip", all("Videos/v1/Comments").getDocuments().get(0).get("comment"));
        // Exactly one commenter: posting from the sheet adds the uid once.
        assertEquals(Arrays.asList(uid), doc("Videos/v1").get("commenters"));
        assertEquals("commented on your video", all("Notifications").getDocuments().get(0).get("text"));
        RecyclerView list = VideoFeedsTest.lay(sheet.findViewById(R.id.comments_list), 1080, 1920);
        assertEquals("nice clip", text(list, 0));
    }

    @Test
    public void commentsOfTheTopLevelCollectionAreListed() {
        signUp("Ann Lee");
        // A comment in the top-level Comments collection whose postid is v1 must also be listed
        // with the video's own comments.
        put("Comments/t1", Map.of("comment", "kept apart", "commentid", "t1", "postid", "v1", "publisher", "bob", "timestamp", new Timestamp(50, 0)));
        RecyclerView rv = open();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("kept apart", text(rv, 0));
    }

    @Test
    public void olderPagesGoAboveOldestFirst() {
        signUp("Ann Lee");
        String[] texts = new String[12];
        for (int i = 0; i < 12; i++) texts[i] = "n" + i;
        RecyclerView rv = VideoFeedsTest.lay(open(texts), 1080, 1920);
        // Re-measured 9000 px tall so all 12 rows are bound at once for the loop below.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 9000);
        assertEquals(12, rv.getAdapter().getItemCount());
        for (int i = 0; i < 12; i++) assertEquals("n" + i, text(rv, i));
    }

    @Test
    public void newCommentsShowAfterTheAppReturns() {
        signUp("Ann Lee");
        open("first");
        // Returning to the app must keep the list following new comments.
        awayAndBack(main);
        // c9 is at 500 s, later than "first" at 100 s, so it must show at index 1.
        put("Videos/v1/Comments/c9", Map.of("comment", "late", "commentid", "c9", "postid", "v1", "publisher", "bob", "timestamp", new Timestamp(500, 0)));
        assertEquals("late", text(VideoFeedsTest.lay(main.findViewById(R.id.recycler_view), 1080, 1920), 1));
    }

    @Test
    public void aSendAfterAReplyIsANewVideoComment() {
        signUp("Ann Lee");
        // Replying to c0 first, so the test can check the second send goes elsewhere.
        open("first").findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reply).performClick();
        send("thanks");
        send("another");
        // Two comment documents: the seeded c0 and the new "another". "thanks" stays inside c0's
        // replies.
        assertEquals(2, all("Videos/v1/Comments").getDocuments().size());
        assertEquals(1, ((List<?>) doc("Videos/v1/Comments/c0").get("replies")).size());
    }

    @Test
    public void likingAVideoCommentStoresTheLikeThenTells() {
        String uid = signUp("Ann Lee");
        View row = open("first").findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.like).performClick();
        idle();
        assertEquals(Arrays.asList(uid), doc("Videos/v1/Comments/c0").get("likes"));
        DocumentSnapshot n = all("Notifications").getDocuments().get(0);
        assertEquals("bob liked your Comment", n.get("owner") + " " + n.get("text"));
        main.findViewById(R.id.back_btn).performClick();
        idle();
        // After back closes the screen, a second like written to the store must not reach the row,
        // which keeps showing "1".
        ref("Videos/v1/Comments/c0").update("likes", Arrays.asList(uid, "cy"));
        idle();
        assertEquals("a closed screen's rows stop following their likes", "1", ((TextView) row.findViewById(R.id.likes)).getText().toString());
    }

    @Test
    public void commentLikeNoticesDoNotSwallowTheVideoOwnersCommentNotice() {
        signUp("Ann Lee");
        commenter = "cy";
        put("User/cy", Collections.singletonMap("username", "cy"));
        // Comment b is by bob at 50 s, before c0 by cy at 100 s, so row 0 belongs to bob and row 1
        // to cy.
        put("Videos/v1/Comments/b", Map.of("comment", "mine", "commentid", "b", "postid", "v1", "publisher", "bob", "timestamp", new Timestamp(50, 0)));
        RecyclerView rv = open("first");
        for (int i = 0; i < 2; i++) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.like).performClick();
        idle();
        send("nice");
        List<String> notes = new ArrayList<>();
        for (DocumentSnapshot n : all("Notifications")) notes.add(n.get("owner") + " " + n.get("text"));
        // Sorted so the order the three notices were written does not matter.
        Collections.sort(notes);
        assertEquals(Arrays.asList("bob commented on your video", "bob liked your Comment", "cy liked your Comment"), notes);
    }

    @Test
    public void repliesToAVideoComment() {
        String uid = signUp("Ann Lee");
        open("first").findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reply).performClick();
        send("thanks");
        // A reply is kept as a map inside c0's replies array, not as its own document.
        Map<?, ?> reply = (Map<?, ?>) ((List<?>) doc("Videos/v1/Comments/c0").get("replies")).get(0);
        assertEquals("thanks", reply.get("comment"));
        assertEquals(uid, reply.get("publisher"));
        assertEquals("Reply added succesfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRepliesScreenOfAVideoCommentStoresAndShowsItsReplies() {
        signUp("Ann Lee");
        // One reply already stored, so the new one must land at index 1.
        Map<String, Object> first = Map.of("comment", "first reply", "publisher", "bob", "reply", true, "postid", "c0");
        put("Videos/v1/Comments/c0", Map.of("comment", "hi", "commentid", "c0", "postid", "v1", "publisher", "bob",
                "timestamp", new Timestamp(100, 0), "replies", List.of(first)));
        // view_replies opens the replies screen, which shown() then returns.
        open().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_replies).performClick();
        View replies = shown(main).getView();
        ((TextView) replies.findViewById(R.id.comment_field)).setText("thanks");
        replies.findViewById(R.id.post_btn).performClick();
        idle();
        assertEquals(2, ((List<?>) doc("Videos/v1/Comments/c0").get("replies")).size());
        assertEquals("thanks", text(VideoFeedsTest.lay(replies.findViewById(R.id.recycler_view), 1080, 1920), 1));
    }
}
