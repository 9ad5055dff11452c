package com.rensatec.milki.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.ActivitySettings;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.HorizontalAdapter;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.custom.ExpandableLayout;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.Map;

public class ProfileTest extends SocialTest {
    String me;
    MainActivity main;

    private View open(String id, boolean withUser) throws Exception {
        if (me == null) me = signUp("Ann Lee");
        main = startMain();
        Bundle b = new Bundle();
        b.putString("header", "Other");
        b.putString("id", id);
        if (withUser) b.putParcelable("user", doc("User/" + id).toObject(User.class));
        main.goTo(b);
        View v = shown(main).getView();
        waitFor(() -> count(v.findViewById(R.id.timeline)) > 0 || v.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        return v;
    }

    private void menu(View v, int item) {
        v.findViewById(R.id.view_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    private Map<String, Object> post(String id, String publisher, String text) {
        return map("postid", id, "publisher", publisher, "description", text, "postimage", "", "timestamp", Timestamp.now(),
                "creator", doc("User/" + publisher).getData());
    }

    private String notification(String owner) {
        for (DocumentSnapshot d : docs("Notifications"))
            if (owner.equals(d.get("owner"))) return d.get("type") + " " + d.get("text");
        return null;
    }

    @Test
    public void ownProfileShowsTheLiveUserAndOpensEditing() {
        me = signUp("Ann Lee");
        main = startMain();
        main.findViewById(R.id.re_profile).performClick();
        View v = shown(main).getView();
        ref("User/" + me).update("bio", "Hello there", "followers", list("x", "y"));
        idle();
        assertEquals("@ann.lee", text(v, R.id.username));
        assertEquals("Ann Lee", text(v, R.id.fullname));
        assertEquals("Hello there", text(v, R.id.biography));
        assertEquals("2", text(v, R.id.followers));
        assertEquals(View.GONE, v.findViewById(R.id.btn_follow).getVisibility());
        assertTrue(shows(v.findViewById(R.id.error_view), "No posts yet"));
        v.findViewById(R.id.btn_message).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), next.getComponent().getClassName());
        assertEquals("edit", next.getStringExtra("title"));
    }

    @Test
    public void otherProfileShowsThemAndMessageOpensTheirChat() throws Exception {
        user("bob", "Bob Ray", "location", "Lagos");
        View v = open("bob", true);
        assertEquals("Bob Ray", text(v, R.id.fullname));
        assertEquals("Lagos", text(v, R.id.location));
        assertEquals("Follow", text(v, R.id.btn_follow));
        v.findViewById(R.id.btn_message).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bob", next.getStringExtra("userid"));
        assertEquals(MyTextUtils.getRelationId("bob"), next.getStringExtra("id"));
    }

    @Test
    public void postsListShowsTheirPostsAndRecordsMyView() throws Exception {
        user("bob", "Bob Ray");
        put("Posts/p1", post("p1", "bob", "First words"));
        put("Posts/p2", post("p2", "bob", "Second words"));
        put("Posts/p3", post("p3", "carl", "Not his"));
        View v = open("bob", true);
        assertEquals(2, count(v.findViewById(R.id.timeline)));
        assertEquals("2", text(v, R.id.posts));
        assertTrue(shows(row(v.findViewById(R.id.timeline), 0), "words"));
        assertEquals(list(me), doc("Posts/p1").get("views"));
    }

    @Test
    public void savedPostsOnOwnProfile() throws Exception {
        me = signUp("Ann Lee");
        user("bob", "Bob Ray");
        put("Saves/s1", map("uid", me, "postid", "p1", "timestamp", Timestamp.now(), "post", post("p1", "bob", "Kept post")));
        put("Saves/s2", map("uid", "bob", "postid", "p2", "timestamp", Timestamp.now(), "post", post("p2", "bob", "Other save")));
        main = startMain();
        main.findViewById(R.id.re_profile).performClick();
        View v = shown(main).getView();
        menu(v, R.id.save);
        assertEquals(1, count(v.findViewById(R.id.timeline)));
        assertTrue(shows(row(v.findViewById(R.id.timeline), 0), "Kept post"));
    }

    @Test
    public void sharedPostsOfAnotherUser() throws Exception {
        user("bob", "Bob Ray");
        put("Shares/s1", map("uid", "bob", "postid", "p1", "timestamp", Timestamp.now(), "post", post("p1", "bob", "Shared one")));
        View v = open("bob", true);
        menu(v, R.id.share);
        assertEquals(1, count(v.findViewById(R.id.timeline)));
        assertTrue(shows(row(v.findViewById(R.id.timeline), 0), "Shared one"));
    }

    @Test
    public void videosGrid() throws Exception {
        user("bob", "Bob Ray");
        Map<String, Object> video = post("v1", "bob", "A clip");
        video.put("views", list("a", "b", "c"));
        put("Videos/v1", video);
        View v = open("bob", true);
        menu(v, R.id.video);
        View grid = v.findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(1, count(grid));
        assertTrue(shows(row(grid, 0), "3"));
    }

    @Test
    public void friendsStripExpands() throws Exception {
        user("bob", "Bob Ray");
        View v = open("bob", true);
        ExpandableLayout strip = v.findViewById(R.id.friends);
        assertFalse(strip.isExpanded());
        menu(v, R.id.users);
        assertTrue(strip.isExpanded());
        assertTrue(((RecyclerView) v.findViewById(R.id.recycler_list)).getAdapter() instanceof HorizontalAdapter);
    }

    @Test
    public void followFromAProfileOpenedByIdOnly() throws Exception {
        user("bob", "Bob Ray");
        View v = open("bob", false);
        v.findViewById(R.id.btn_follow).performClick();
        idle();
        Map<String, Object> rel = doc("Relationships/" + MyTextUtils.getRelationId("bob")).getData();
        assertEquals(false, rel.get("friends"));
        assertEquals(list("bob", me), rel.get("actors"));
        assertEquals("bob", ((Map<?, ?>) rel.get("followed")).get("id"));
        assertEquals(me, ((Map<?, ?>) rel.get("follower")).get("id"));
        assertEquals(list(me), doc("User/bob").get("followers"));
        assertEquals(list("bob"), doc("User/" + me).get("followings"));
        assertEquals("FOLLOWER started following you", notification("bob"));
        assertEquals("Following", text(v, R.id.btn_follow));
    }

    @Test
    public void unfollowAfterConfirming() throws Exception {
        me = signUp("Ann Lee");
        user("bob", "Bob Ray", "followers", list(me));
        ref("User/" + me).update("followings", list("bob"));
        String rel = MyTextUtils.getRelationId("bob");
        put("Relationships/" + rel, map("friends", false, "actors", list("bob", me)));
        put("Notifications/n1", map("id", "n1", "owner", "bob", "postid", "bob", "type", "FOLLOWER", "sender", map("id", me)));
        View v = open("bob", true);
        assertEquals("Following", text(v, R.id.btn_follow));
        v.findViewById(R.id.btn_follow).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Unfollow Bob Ray", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(list(), doc("User/bob").get("followers"));
        assertEquals(list(), doc("User/" + me).get("followings"));
        assertFalse(doc("Relationships/" + rel).exists());
        assertEquals(null, notification("bob"));
        assertEquals("Follow", text(v, R.id.btn_follow));
    }

    @Test
    public void followBackMakesFriends() throws Exception {
        me = signUp("Ann Lee");
        user("bob", "Bob Ray", "followings", list(me));
        ref("User/" + me).update("followers", list("bob"));
        String rel = MyTextUtils.getRelationId("bob");
        put("Relationships/" + rel, map("friends", false, "actors", list(me, "bob")));
        View v = open("bob", true);
        assertEquals("Follow Back", text(v, R.id.btn_follow));
        v.findViewById(R.id.btn_follow).performClick();
        idle();
        assertEquals(true, doc("Relationships/" + rel).get("friends"));
        assertTrue(doc("Relationships/" + rel).get("newtime") instanceof Timestamp);
        assertEquals(list(me), doc("User/bob").get("followers"));
        assertEquals(list("bob"), doc("User/" + me).get("followings"));
        assertEquals("FRIEND followed you back, you became friends now", notification("bob"));
    }
}
