/*
 * Drives one post card on the Trends list through every action it offers and checks both the text
 * on screen and the Firestore documents each action writes or removes. Each test first calls open
 * from PostTest, which seeds post p1 and binds card to the list's first row. It then clicks views
 * on that card, or picks entries from its overflow popup through menu, and uses confirm to answer
 * any dialog that follows. The helpers here read the clipboard and the Notifications collection so
 * that side effects can be asserted. The last test reaches hide, edit, copy and delete through a
 * video's bottom sheet instead of the card popup.
 */
package com.rensatec.milki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.fragments.MoreOptionsBottomSheetFragment;
import com.rensatec.milki.fragments.UserProfileFragment;
import com.rensatec.milki.model.Post;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class PostCardTest extends PostTest {

    /**
     * Opens the card's overflow menu, takes the popup Robolectric recorded last and calls its
     * click listener with the requested item, because a shadow popup is never drawn to be tapped.
     * idle then lets the resulting writes and view updates finish before the caller asserts. The
     * popup is returned so callers can check which items are visible.
     */
    private PopupMenu menu(int item) {
        click(R.id.more);
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(item));
        idle();
        return pm;
    }

    private String clip() {
        // Reads the text of the first item of the primary clip; if nothing was copied this throws,
        // so a copy test fails instead of comparing against null.
        return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private List<DocumentSnapshot> notes() {
        return all("Notifications").getDocuments();
    }

    @Test
    public void j39_cardShowsPublisherTextAndCounts() {
        // Replacing the 130 NUL characters with 'a' gives a 130-letter string, long enough for the
        // card to truncate it and append "...See more"; clicking the text then shows the full
        // string.
        String longText = new String(new char[130]).replace('\0', 'a');
        open("bob", longText);
        assertEquals("Bob Ray", text(R.id.fullname));
        assertEquals("@bob", text(R.id.username));
        assertTrue(text(R.id.post).endsWith("...See more"));
        assertEquals("0 likes, be the first", text(R.id.like_count));
        assertEquals("0 Comments", text(R.id.comments_count));
        click(R.id.post);
        assertEquals(longText, text(R.id.post));
        click(R.id.fullname);
        assertTrue(shown(main) instanceof UserProfileFragment);
    }

    @Test
    public void j40_likeThenUnlike() {
        open("bob", "hello");
        click(R.id.like);
        // A like adds the signed-in uid to the post's likers array and writes one notification for
        // the publisher, with the liker's id and username in the userids and userNames lists.
        assertEquals(ids(me), field("Posts/p1", "likers"));
        assertEquals("1 likes", text(R.id.like_count));
        DocumentSnapshot n = notes().get(0);
        assertEquals("bob", n.get("owner"));
        assertEquals("LIKE", n.get("type"));
        assertEquals("liked your post", n.get("text"));
        assertEquals(ids(me), n.get("userids"));
        assertEquals(ids((String) doc("User/" + me).get("username")), n.get("userNames"));
        // A second click removes the uid; the notification asserts above ran while exactly one
        // like existed.
        click(R.id.like);
        assertTrue(field("Posts/p1", "likers").isEmpty());
        // A second account signs up and a fresh MainActivity is bound for it; its like must leave
        // likers holding only the new uid, which shows the earlier unlike really removed the first
        // one.
        String cy = signUp("Cy Dee");
        main = startMain();
        bind();
        click(R.id.like);
        assertEquals(ids(cy), field("Posts/p1", "likers"));
    }

    @Test
    public void j41_saveThenUnsave() {
        open("bob", "hello");
        // Saving records the uid in the post's saves array and creates a Saves document whose id
        // field equals its own document id and which embeds the post under "post".
        click(R.id.save);
        assertEquals(ids(me), field("Posts/p1", "saves"));
        DocumentSnapshot s = all("Saves").getDocuments().get(0);
        assertEquals(me, s.get("uid"));
        assertEquals("p1", s.get("postid"));
        assertEquals(s.getReference().getId(), s.get("id"));
        assertEquals("p1", s.get("post.postid"));
        // Unsaving must clear both the array and every document in Saves.
        click(R.id.save);
        assertTrue(field("Posts/p1", "saves").isEmpty());
        assertTrue(all("Saves").isEmpty());
    }

    @Test
    public void j42_shareThenUnshare() {
        open("bob", "hello");
        click(R.id.share);
        // Share opens a confirmation; confirm(null) presses the positive button without typing
        // anything.
        confirm(null);
        assertEquals(ids(me), field("Posts/p1", "shares"));
        DocumentSnapshot s = all("Shares").getDocuments().get(0);
        assertEquals(me, s.get("uid"));
        assertEquals(me, s.get("user.id"));
        assertEquals("p1", s.get("post.postid"));
        assertEquals("shared your post", notes().get(0).get("text"));
        // A like is placed between share and unshare so that, after the unshare, exactly one
        // notification is left, the like one; the share notification must go with the share.
        click(R.id.like);
        click(R.id.share);
        confirm(null);
        assertTrue(field("Posts/p1", "shares").isEmpty());
        assertTrue(all("Shares").isEmpty());
        assertEquals(1, notes().size());
        assertEquals("liked your post", notes().get(0).get("text"));
    }

    @Test
    public void j43_hideDropsTheRow() {
        open("bob", "hello");
        PopupMenu pm = menu(R.id.hide);
        // For a post published by someone else, the popup must hide both edit and delete.
        assertFalse(pm.getMenu().findItem(R.id.edit).isVisible() || pm.getMenu().findItem(R.id.delete).isVisible());
        // Rebinding rereads the list; the post hidden by this user is left out, so the adapter has
        // zero rows.
        RecyclerView rv = bind();
        assertEquals(ids(me), field("Posts/p1", "hidden"));
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void j44_reportWritesReport() {
        open("bob", "hello");
        menu(R.id.report);
        // The report dialog holds a text field; confirm types the reason into it before pressing
        // OK, and the report stores that reason with the post id and the reporter.
        confirm("spam link");
        DocumentSnapshot r = all("Reports").getDocuments().get(0);
        assertEquals("p1", r.get("postid"));
        assertEquals("spam link", r.get("description"));
        assertEquals(me, r.get("reporter.id"));
        assertEquals("Thank you for reporting, we will reply to you soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j45_editOwnDescription() {
        // A null publisher makes the signed-in user the owner, and that is what makes edit and
        // delete available in the menu.
        open(null, "old words");
        menu(R.id.edit);
        // The edit dialog opens prefilled with the current description.
        assertEquals("old words", typed());
        confirm("new words");
        assertEquals("new words", doc("Posts/p1").get("description"));
        bind();
        assertEquals("new words", text(R.id.post));
    }

    @Test
    public void j46_deleteOwnPost() {
        open(null, "bye");
        // A notification and a comment are seeded under p1 so the test can check that deleting the
        // post removes them too.
        put("Notifications/n1", Map.of("postid", "p1", "owner", "x"));
        put("Posts/p1/Comments/c1", Map.of("comment", "hi"));
        menu(R.id.delete);
        confirm(null);
        RecyclerView rv = bind();
        assertFalse(doc("Posts/p1").exists());
        assertTrue(all("Notifications").isEmpty());
        assertFalse(doc("Posts/p1/Comments/c1").exists());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    @Test
    public void j47_copyText() {
        open("bob", "copy me");
        menu(R.id.copy);
        assertEquals("copy me", clip());
    }

    @Test
    public void j55_fullScreenImageLikeAndShare() {
        open("bob", "caption");
        // Tapping the image opens the full-screen view; its own like and share buttons must write
        // to the same post document as the card.
        click(R.id.r_seen);
        FullScreenImageFragment f = (FullScreenImageFragment) shown(main);
        View v = f.getView();
        assertEquals("caption", ((TextView) v.findViewById(R.id.post)).getText().toString());
        v.findViewById(R.id.like_file).performClick();
        idle();
        assertEquals(ids(me), field("Posts/p1", "likers"));
        assertEquals("Liked", ((TextView) v.findViewById(R.id.likes)).getText().toString());
        v.findViewById(R.id.share_file).performClick();
        confirm(null);
        assertEquals(ids(me), field("Posts/p1", "shares"));
    }

    @Test
    public void videoOptionsSheetHidesEditsDeletesAndCopies() {
        // The video document lives in Videos/v1 but is passed to showMoreOptions with "Posts" as
        // the first argument; the asserts expect every sheet action to act on Videos/v1.
        me = signUp("Ann Lee");
        put("Videos/v1", Map.of("postid", "v1", "publisher", me, "description", "my clip", "postimage", "file:///none/v1.mp4?alt=media"));
        put("Videos/v1/Likes/l1", Map.of("id", "bob"));
        put("Notifications/n1", Map.of("postid", "v1"));
        main = startMain();
        main.showMoreOptions("Posts", "v1", doc("Videos/v1").toObject(Post.class));
        idle();
        // The bottom sheet is found by type among the activity's fragments; get() throws if no
        // sheet was shown.
        View sheet = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MoreOptionsBottomSheetFragment).findFirst().get().getView();
        // The same sheet view is used for every action, so each click runs against the state the
        // previous step left.
        sheet.findViewById(R.id.option_hide).performClick();
        idle();
        assertEquals(ids(me), field("Videos/v1", "hidden"));
        sheet.findViewById(R.id.option_edit).performClick();
        idle();
        assertEquals("my clip", typed());
        confirm("our clip");
        assertEquals("our clip", doc("Videos/v1").get("description"));
        sheet.findViewById(R.id.option_copy).performClick();
        idle();
        assertEquals("Text copied successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("our clip", clip());
        // Deleting must remove the video, the entry in its Likes subcollection and the
        // notification that points at v1.
        sheet.findViewById(R.id.option_delete).performClick();
        idle();
        confirm(null);
        assertFalse(doc("Videos/v1").exists());
        assertFalse(doc("Videos/v1/Likes/l1").exists());
        assertTrue(all("Notifications").isEmpty());
    }
}
