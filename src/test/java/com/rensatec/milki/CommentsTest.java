/*
 * Drives a post's comments sheet end to end under Robolectric: it seeds comment documents, taps
 * real views, and checks both the stored data and what the list shows. Each test uses inherited
 * helpers to open post p1, then sheet() seeds its Comments collection and opens the
 * CommentsFragment. row, shownComments and send act on that sheet's list and input field. The
 * checks cover paging, comment and reply writes, likes, deletes, edits, the likers list,
 * notification records and toasts.
 */
package com.rensatec.milki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.fragments.CommentsFragment;
import com.rensatec.milki.fragments.ExploreFragment;
import com.rensatec.milki.fragments.RepliesFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CommentsTest extends PostTest {
    /**
     * Set by openSheet; row, shownComments and send all read from it, so openSheet must run first.
     */
    private View sheet;

    /**
     * Builds one comment map with time = sec * 1000, so time and timestamp agree; each extra
     * key/value pair in more adds a field or overrides one.
     */
    private Map<String, Object> comment(String id, String publisher, String text, long sec, Object... more) {
        Map<String, Object> c = new HashMap<>();
        c.put("comment", text);
        c.put("publisher", publisher);
        // My own comments embed my stored user document; anyone else gets a user built from the id
        // and its upper-cased form.
        c.put("user", publisher.equals(me) ? doc("User/" + me).getData() : user(publisher, publisher.toUpperCase()));
        c.put("commentid", id);
        c.put("postid", "p1");
        c.put("timestamp", new Timestamp(sec, 0));
        c.put("time", sec * 1000);
        c.put("replies", new ArrayList<>());
        c.put("likes", new ArrayList<>());
        // Reads more two entries at a time, so an odd-length more throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) c.put((String) more[i], more[i + 1]);
        return c;
    }

    /** Seeds Bob's post with the given comments (id, publisher, text triples) and opens its sheet from the card. */
    private void sheet(String publisher, String... comments) {
        open(publisher, "post");
        for (int i = 0; i < comments.length; i += 3)
            put("Posts/p1/Comments/" + comments[i], comment(comments[i], comments[i + 1].equals("me") ? me : comments[i + 1], comments[i + 2], 1000 + i));
        openSheet();
    }

    private void openSheet() {
        // Taps the post card's comment button; get() throws if no CommentsFragment opened.
        click(R.id.comment);
        sheet = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommentsFragment).findFirst().get().getView();
    }

    private View row(int i) {
        return row(sheet.findViewById(R.id.comments_list), i).itemView;
    }

    private List<String> shownComments() {
        return texts(sheet.findViewById(R.id.comments_list), R.id.tv_content);
    }

    private void send(String text) {
        ((TextView) sheet.findViewById(R.id.comment_field)).setText(text);
        sheet.findViewById(R.id.post_btn).performClick();
        idle();
    }

    @Test
    public void j48_sheetShowsNewestFiveThenMore() {
        sheet("bob", "c1", "bob", "one", "c2", "bob", "two", "c3", "bob", "three", "c4", "bob", "four",
                "c5", "bob", "five", "c6", "bob", "six");
        // The list is newest first and capped at five until see_more loads the rest; c1, at 1000
        // s, is the oldest.
        assertEquals(List.of("six", "five", "four", "three", "two"), shownComments());
        sheet.findViewById(R.id.see_more).performClick();
        idle();
        assertEquals(6, shownComments().size());
        assertEquals("one", shownComments().get(5));
    }

    @Test
    public void aCommentThatBeginsWithVideoIsShownWhole() {
        sheet("bob", "c1", "cy", "videos from the trip are up");
        // The leading "video" must survive, because the text after it does not continue with the
        // post's description.
        assertEquals(List.of("videos from the trip are up"), shownComments());
    }

    @Test
    public void j49_addComment() {
        sheet("bob");
        // A comment that mentions the owner; the checks below cover the stored comment, the post's
        // commenters, bob's notification, the toast and the list.
        send("nice @bob");
        DocumentSnapshot c = all("Posts/p1/Comments").getDocuments().get(0);
        assertEquals("nice @bob", c.get("comment"));
        assertEquals(me, c.get("publisher"));
        assertEquals(me, c.get("user.id"));
        // commentid must equal the generated document id.
        assertEquals(c.getReference().getId(), c.get("commentid"));
        assertEquals(ids(me), field("Posts/p1", "commenters"));
        DocumentSnapshot n = all("Notifications").getDocuments().get(0);
        assertEquals("commented on your post", n.get("text"));
        assertEquals("bob", n.get("owner"));
        assertEquals("Reply added successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("nice @bob"), shownComments());
    }

    @Test
    public void newCommentsShowAfterTheAppReturns() {
        sheet("bob", "c1", "bob", "hi all");
        // Even after leaving the app and coming back, the sheet must follow the collection: a
        // comment written afterwards appears at the top.
        awayAndBack(main);
        put("Posts/p1/Comments/c2", comment("c2", "cy", "welcome back", 2000));
        assertEquals(List.of("welcome back", "hi all"), shownComments());
    }

    @Test
    public void j50_replyToComment() {
        sheet("bob", "c1", "bob", "hi all");
        row(0).findViewById(R.id.reply).performClick();
        // Tapping reply prefills the field with the author's @username and a trailing space.
        assertEquals("@bob ", ((TextView) sheet.findViewById(R.id.comment_field)).getText().toString());
        send("@bob thanks");
        // A reply is stored inside the parent comment's replies array, not as a document of its
        // own.
        Map<?, ?> reply = (Map<?, ?>) field("Posts/p1/Comments/c1", "replies").get(0);
        assertEquals(true, reply.get("reply"));
        assertEquals("@bob thanks", reply.get("comment"));
        assertEquals(me, reply.get("publisher"));
        assertEquals("Reply added succesfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSendAfterAReplyIsANewComment() {
        sheet("bob", "c1", "bob", "hi all");
        row(0).findViewById(R.id.reply).performClick();
        send("@bob thanks");
        // After a reply has been sent, the next send must be a new top-level comment again.
        send("my own comment");
        assertEquals(2, all("Posts/p1/Comments").getDocuments().size());
        assertEquals(1, field("Posts/p1/Comments/c1", "replies").size());
        assertEquals(List.of("my own comment", "hi all"), shownComments());
    }

    @Test
    public void aSecondReplyOnTheRepliesScreenIsStored() {
        open("bob", "post");
        // The comment already holds one reply, so later replies must append after it.
        put("Posts/p1/Comments/c1", comment("c1", "bob", "hi all", 1000, "replies", List.of(comment("c1", "cy", "first reply", 1, "reply", true, "postid", "c1"))));
        openSheet();
        row(0).findViewById(R.id.view_replies).performClick();
        View replies = shown(main).getView();
        row(replies.findViewById(R.id.recycler_view), 0).itemView.findViewById(R.id.reply).performClick();
        // Replies to a reply, then sends a plain line; both must be appended to c1, in order.
        for (String text : new String[]{"@cy yes", "and more"}) {
            ((TextView) replies.findViewById(R.id.comment_field)).setText(text);
            replies.findViewById(R.id.post_btn).performClick();
            idle();
        }
        List<?> stored = field("Posts/p1/Comments/c1", "replies");
        assertEquals(List.of("first reply", "@cy yes", "and more"), stored.stream().map(r -> ((Map<?, ?>) r).get("comment")).collect(java.util.stream.Collectors.toList()));
        assertEquals(List.of("first reply", "@cy yes", "and more"), texts(replies.findViewById(R.id.recycler_view), R.id.tv_content));
        row(replies.findViewById(R.id.recycler_view), 1).itemView.findViewById(R.id.tv_content).performLongClick();
        idle();
        assertEquals("", typed());
    }

    @Test
    public void j51_viewReplies() {
        open("bob", "post");
        List<Object> replies = List.of(comment("c1", "cy", "first reply", 1, "reply", true, "postid", "c1"),
                comment("c1", "dee", "second reply", 2, "reply", true, "postid", "c1"));
        put("Posts/p1/Comments/c1", comment("c1", "bob", "hi all", 1000, "replies", replies));
        openSheet();
        TextView view = row(0).findViewById(R.id.view_replies);
        // The label counts the replies array: two entries give "View 2 replies".
        assertEquals("View 2 replies", view.getText().toString());
        view.performClick();
        RepliesFragment r = (RepliesFragment) shown(main);
        assertEquals(List.of("first reply", "second reply"), texts(r.getView().findViewById(R.id.recycler_view), R.id.tv_content));
    }

    @Test
    public void j52_likeThenUnlikeComment() {
        sheet("bob", "c1", "bob", "hi all");
        // A like adds my id to the comment's likes and notifies bob with type COMMENT for post p1.
        row(0).findViewById(R.id.like).performClick();
        idle();
        assertEquals(ids(me), field("Posts/p1/Comments/c1", "likes"));
        assertEquals("1", ((TextView) row(0).findViewById(R.id.likes)).getText().toString());
        DocumentSnapshot n = all("Notifications").getDocuments().get(0);
        assertEquals("liked your Comment", n.get("text"));
        assertEquals("COMMENT", n.get("type"));
        assertEquals("bob", n.get("owner"));
        assertEquals("p1", n.get("postid"));
        // My new comment becomes row 0 and pushes c1 down to row 1.
        send("nice");
        // Tapping c1's like again unlikes it and removes the like notice, leaving only the comment
        // notice.
        row(1).findViewById(R.id.like).performClick();
        idle();
        assertTrue(field("Posts/p1/Comments/c1", "likes").isEmpty());
        assertEquals(List.of("bob commented on your post"), notices());
        // Held across the sheet's cancel, to show that the closed row no longer updates when the
        // store changes.
        TextView count = row(1).findViewById(R.id.likes);
        main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CommentsFragment)
                .map(f -> ((CommentsFragment) f).getDialog()).findFirst().get().cancel();
        idle();
        ref("Posts/p1/Comments/c1").update("likes", ids("cy"));
        idle();
        assertEquals("a closed sheet's rows stop following their likes", "0", count.getText().toString());
    }

    @Test
    public void j53_deleteOwnComment() {
        sheet("bob", "c2", "cy", "hi");
        // bob already has a comment notice listing cy; my comment must add my id to it rather than
        // create a second notice.
        put("Notifications/n1", Map.of("id", "n1", "owner", "bob", "postid", "p1", "type", "COMMENT", "text", "commented on your post",
                "sender", user("cy", "Cy Dee"), "userids", ids("cy"), "userNames", ids("cy")));
        send("oops");
        assertEquals(ids("cy", me), field("Notifications/n1", "userids"));
        // Row 1 is cy's comment, and liking it creates cy's like notice.
        row(1).findViewById(R.id.like).performClick();
        idle();
        // Long-pressing my own comment and confirming deletes it, and takes my id back out of n1's
        // userids and userNames.
        row(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("hi"), all("Posts/p1/Comments").getDocuments().stream().map(d -> d.get("comment")).collect(Collectors.toList()));
        assertEquals("Deleted successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("bob commented on your post", "cy liked your Comment"), notices());
        assertEquals(List.of(ids("cy"), ids("cy")), List.of(field("Notifications/n1", "userids"), field("Notifications/n1", "userNames")));
    }

    private List<String> notices() {
        // Sorted owner-plus-text strings, so the order in which notices were created does not
        // matter.
        return all("Notifications").getDocuments().stream().map(d -> d.get("owner") + " " + d.get("text")).sorted().collect(Collectors.toList());
    }

    @Test
    public void j54_editOwnComment() {
        sheet("bob", "c1", "me", "typo");
        // A long press on my own comment opens an edit field holding its text; confirm("fixed")
        // then saves the new text.
        row(0).findViewById(R.id.tv_content).performLongClick();
        idle();
        assertEquals("typo", typed());
        confirm("fixed");
        assertEquals("fixed", doc("Posts/p1/Comments/c1").get("comment"));
        assertEquals(List.of("fixed"), shownComments());
    }

    @Test
    public void j35_commentLikers() {
        sheet("bob", "c1", "bob", "hi all");
        put("User/cy", user("cy", "Cy Moe"));
        // Likes are written straight to the store; the row must pick them up before the likers
        // list opens.
        ref("Posts/p1/Comments/c1").update("likes", ids("bob", "cy"));
        idle();
        row(0).findViewById(R.id.likes).performClick();
        ExploreFragment f = (ExploreFragment) shown(main);
        // The likers screen lists each liker by full name, in the order of the likes list.
        assertEquals(List.of("Bob Ray", "Cy Moe"), texts(f.getView().findViewById(R.id.recycler_view), R.id.fullname));
    }

    @Test
    public void ownPostAndCommentActionsNotifyNobody() {
        // sheet(null) opens a post of my own, so nothing done on it may create a notification.
        sheet(null);
        send("my own words");
        row(0).findViewById(R.id.like).performClick();
        idle();
        // Likes the post card itself, not the comment row.
        click(R.id.like);
        assertEquals(ids(me), field("Posts/p1", "commenters"));
        assertEquals(ids(me), field("Posts/p1", "likers"));
        assertEquals(ids(me), all("Posts/p1/Comments").getDocuments().get(0).get("likes"));
        assertTrue(all("Notifications").isEmpty());
    }

    @Test
    public void emptySheetShowsFirstCommentPrompt() {
        sheet("bob");
        // An empty list shows one placeholder row whose username view holds the prompt.
        assertEquals("No comments yet, be the first to Comment", ((TextView) row(0).findViewById(R.id.username)).getText().toString());
    }
}
