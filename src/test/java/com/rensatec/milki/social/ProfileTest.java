/*
 * Checks the profile screen, its timeline menus, following and unfollowing, profile editing and
 * the avatar upload against the test data store. open signs up me when needed, starts main and
 * routes a Bundle through goTo, then waits until the timeline has a row or the empty state shows.
 * menu switches what the timeline lists, and toEnd sizes a list and scrolls it so its next page
 * loads. post embeds the publisher's stored user data, so that user must be written before post is
 * called. Media answers gallery queries with one photo whose path the avatar test sets before
 * registering the provider.
 */
package com.rensatec.milki.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.graphics.Bitmap;
import android.net.*;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.*;
import com.rensatec.milki.adapter.HorizontalAdapter;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.custom.ExpandableLayout;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.io.*;
import java.util.*;

/** Profiles (J80-J89), edit profile (J90) and avatar (J91). */
public class ProfileTest extends SocialTest {
    /**
     * Set by open or by the test; open only signs up when it is still null, so a user signed up
     * earlier is kept.
     */
    String me;
    MainActivity main;

    /** Opens a profile as the app's rows do: header "Other", id, and the user unless only the id is known. */
    private View open(String id, boolean withUser) throws Exception {
        // Tests that call signUp first keep their id; otherwise open creates "Ann Lee".
        if (me == null) me = signUp("Ann Lee");
        main = startMain();
        Bundle b = new Bundle();
        b.putString("header", "Other");
        b.putString("id", id);
        // Without the user parcelable the profile has only the id and must load the user itself.
        if (withUser) b.putParcelable("user", doc("User/" + id).toObject(User.class));
        main.goTo(b);
        View v = shown(main).getView();
        // Either a timeline row or the visible error view ends the wait, so empty profiles do not
        // hang the test.
        waitFor(() -> count(v.findViewById(R.id.timeline)) > 0 || v.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        return v;
    }

    /**
     * Opens the view_more overflow and picks the item, which changes what the timeline or friends
     * strip shows.
     */
    private void menu(View v, int item) {
        v.findViewById(R.id.view_more).performClick();
        pick(item);
    }

    /** Shows the list 300 px tall and scrolls it to its end, as a user's swipe does. */
    private static void toEnd(RecyclerView list) {
        row(list, 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        // 100000 px is far past any list here, so the scroll stops at the bottom and the next page
        // is requested.
        list.scrollBy(0, 100000);
    }

    private Map<String, Object> post(String id, String publisher, String text) {
        // creator copies the publisher's stored user document; for a missing user getData gives
        // null.
        return map("postid", id, "publisher", publisher, "description", text, "postimage", "", "timestamp", Timestamp.now(),
                "creator", doc("User/" + publisher).getData());
    }

    /**
     * Type and text of the first notice owned by owner, or null when there is none.
     */
    private String notification(String owner) {
        for (DocumentSnapshot d : docs("Notifications"))
            if (owner.equals(d.get("owner"))) return d.get("type") + " " + d.get("text");
        return null;
    }

    /**
     * Opens settings in edit mode and idles so the stored profile fills the fields before typing.
     */
    private Activity edit() {
        Activity a = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class).putExtra("title", "edit")).setup().get();
        idle();
        return a;
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    @Test
    public void ownProfileShowsTheLiveUserAndOpensEditing() {
        me = signUp("Ann Lee");
        // main is built through the controller so the test can later drive its lifecycle.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("start", true)).setup();
        main = c.get();
        main.findViewById(R.id.re_profile).performClick();
        View v = shown(main).getView();
        // Written after the screen is up, so the header must follow live changes; followers shows
        // its count, here 2.
        ref("User/" + me).update("bio", "Hello there", "followers", list("x", "y"), "location", "Accra");
        idle();
        assertEquals("@ann.lee Ann Lee Hello there 2 Accra", text(v, R.id.username) + " " + text(v, R.id.fullname) + " "
                + text(v, R.id.biography) + " " + text(v, R.id.followers) + " " + text(v, R.id.location));
        assertEquals(View.VISIBLE, v.findViewById(R.id.location).getVisibility());
        assertTrue(shows(v.findViewById(R.id.error_view), "No posts yet"));
        // On my own profile the message button opens editing instead of a chat.
        v.findViewById(R.id.btn_message).performClick();
        Intent next = next(main, ActivitySettings.class);
        assertEquals("edit", next.getStringExtra("title"));
        // Coming back from editing must keep the header listening, which the later bio change
        // checks.
        c.pause().stop().restart().start().resume(); // back from editing, the header still follows the profile
        ref("User/" + me).update("bio", "Edited");
        idle();
        assertEquals("Edited", text(v, R.id.biography));
    }

    @Test
    public void otherProfileShowsThemAndMessageOpensTheirChat() throws Exception {
        user("bob", "Bob Ray", "location", "Lagos");
        View v = open("bob", true);
        assertEquals("Bob Ray Lagos Follow Message", text(v, R.id.fullname) + " " + text(v, R.id.location) + " "
                + text(v, R.id.btn_follow) + " " + text(v, R.id.btn_message));
        v.findViewById(R.id.btn_message).performClick();
        Intent next = next(main, MessageActivity.class);
        assertEquals("bob", next.getStringExtra("userid"));
        // The chat is keyed by the relation id built from bob's id.
        assertEquals(MyTextUtils.getRelationId("bob"), next.getStringExtra("id"));
    }

    @Test
    public void postsListShowsTheirPostsAndRecordsMyView() throws Exception {
        user("bob", "Bob Ray");
        put("Posts/p1", post("p1", "bob", "First words"));
        put("Posts/p2", post("p2", "bob", "Second words"));
        // p3 is carl's, so bob's timeline has two rows.
        put("Posts/p3", post("p3", "carl", "Not his"));
        View v = open("bob", true);
        assertEquals(2, count(v.findViewById(R.id.timeline)));
        assertEquals("2", text(v, R.id.posts));
        assertTrue(shows(row(v.findViewById(R.id.timeline), 0), "words"));
        // Showing a post records my id in its views.
        assertEquals(list(me), field("Posts/p1", "views"));
    }

    @Test
    public void savedPostsOnOwnProfileShownAgainPageOnFromTheSaves() throws Exception {
        me = signUp("Ann Lee");
        user("bob", "Bob Ray");
        for (int i = 1; i <= 9; i++) {
            // Nine saves and nine shares of mine, timestamps 1 to 9 seconds, so s9 and h9 are
            // newest.
            put("Saves/s" + i, map("uid", me, "timestamp", new Timestamp(i, 0), "post", post("p" + i, "bob", "Kept post " + i)));
            put("Shares/h" + i, map("uid", me, "timestamp", new Timestamp(i, 0), "post", post("q" + i, "bob", "Shared item " + i)));
        }
        // s0 is bob's save and must never join my saved list.
        put("Saves/s0", map("uid", "bob", "timestamp", Timestamp.now(), "post", post("p0", "bob", "Other save")));
        put("Posts/m1", post("m1", me, "My own"));
        main = startMain();
        main.findViewById(R.id.re_profile).performClick();
        View v = shown(main).getView();
        RecyclerView list = v.findViewById(R.id.timeline);
        // Only my own post m1 shows before switching.
        waitFor(() -> count(list) == 1);
        menu(v, R.id.save);
        // Changing m1 while saves show must not bring the posts list back.
        ref("Posts/m1").update("description", "Changed"); // the posts list stays away while saves show
        idle();
        // The first page of saves holds seven rows.
        assertEquals(7, count(list));
        menu(v, R.id.share);
        // Switching to shares and back restarts the saves list, which must still page on from the
        // saves.
        menu(v, R.id.save);
        toEnd(list);
        // 9 is all of my saves, bob's s0 left out.
        waitFor(() -> count(list) == 9);
        // Newest first, so the oldest save, Kept post 1, is the last row.
        assertTrue(shows(row(list, 8), "Kept post 1"));
    }

    @Test
    public void sharedPostsOfAnotherUser() throws Exception {
        user("bob", "Bob Ray");
        put("Shares/s1", map("uid", "bob", "timestamp", Timestamp.now(), "post", post("p1", "bob", "Shared one")));
        View v = open("bob", true);
        menu(v, R.id.share);
        assertTrue(shows(row(v.findViewById(R.id.timeline), 0), "Shared one"));
    }

    @Test
    public void sharesPastTheFirstPageJoinTheSharesListAndPostsPageOnAfter() throws Exception {
        user("bob", "Bob Ray");
        for (int i = 1; i <= 9; i++) {
            put("Shares/s" + i, map("uid", "bob", "timestamp", new Timestamp(i, 0), "post", post("p" + i, "bob", "Shared " + i)));
            put("Posts/p" + i, post("p" + i, "bob", "Posted " + i));
        }
        View v = open("bob", true);
        menu(v, R.id.share);
        RecyclerView list = v.findViewById(R.id.timeline);
        // The first page of shares holds seven of the nine.
        waitFor(() -> count(list) == 7);
        // Opening the friends strip leaves the timeline on shares, so the scroll must page shares,
        // not posts.
        menu(v, R.id.users);
        toEnd(list);
        waitFor(() -> count(list) == 9);
        assertEquals(9, count(list));
        menu(v, R.id.post);
        // Posts start over from their own first page of seven, then page to all nine.
        waitFor(() -> count(list) == 7);
        toEnd(list);
        waitFor(() -> count(list) == 9);
        assertEquals(9, count(list));
    }

    @Test
    public void deletingTheLastPostShowsTheEmptyStateWithNoPosts() throws Exception {
        me = signUp("Ann Lee");
        put("Posts/p1", post("p1", me, "Only words"));
        main = startMain();
        main.findViewById(R.id.re_profile).performClick();
        View v = shown(main).getView();
        waitFor(() -> count(v.findViewById(R.id.timeline)) == 1);
        assertEquals("1", text(v, R.id.posts));
        // Deletes through the row's more menu and confirms the dialog.
        row(v.findViewById(R.id.timeline), 0).findViewById(R.id.more).performClick();
        pick(R.id.delete);
        yes();
        waitFor(() -> v.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertTrue(shows(v.findViewById(R.id.error_view), "No posts yet"));
        // The post count drops to zero along with the list.
        assertEquals("0", text(v, R.id.posts));
    }

    @Test
    public void videosGrid() throws Exception {
        user("bob", "Bob Ray");
        Map<String, Object> video = post("v1", "bob", "A clip");
        // Three viewers; the grid cell must show the count 3.
        video.put("views", list("a", "b", "c"));
        put("Videos/v1", video);
        View v = open("bob", true);
        menu(v, R.id.video);
        View grid = v.findViewById(R.id.gridView);
        assertEquals(1, count(grid));
        assertTrue(shows(row(grid, 0), "3"));
    }

    @Test
    public void friendsStripListsWhomTheyFollowButNotMeNorWhomIFollow() throws Exception {
        me = signUp("Ann Lee");
        user("bob", "Bob Ray", "followings", list("cy", "dee", me));
        user("cy", "Cy Dee", "followers", list("bob"));
        user("dee", "Dee Ko", "followers", list("bob", me));
        ref("User/" + me).update("followers", list("bob"), "followings", list("dee"));
        View v = open("bob", true);
        ExpandableLayout strip = v.findViewById(R.id.friends);
        // The strip stays collapsed until the users item is picked.
        assertFalse(strip.isExpanded());
        menu(v, R.id.users);
        assertTrue(strip.isExpanded());
        View friends = v.findViewById(R.id.recycler_list);
        assertTrue(((RecyclerView) friends).getAdapter() instanceof HorizontalAdapter);
        assertEquals(1, count(friends));
        assertTrue(shows(row(friends, 0), "Cy Dee"));
    }

    @Test
    public void followFromAProfileOpenedByIdOnly() throws Exception {
        user("bob", "Bob Ray");
        // Opened by id only, so following has to work without the user parcelable.
        View v = open("bob", false);
        v.findViewById(R.id.btn_follow).performClick();
        idle();
        Map<String, Object> rel = doc("Relationships/" + MyTextUtils.getRelationId("bob")).getData();
        assertEquals(false, rel.get("friends"));
        // actors lists the followed user first, then me.
        assertEquals(list("bob", me), rel.get("actors"));
        assertEquals(me, ((Map<?, ?>) rel.get("follower")).get("id"));
        assertEquals(list(me), field("User/bob", "followers"));
        assertEquals(list("bob"), field("User/" + me, "followings"));
        assertEquals("FOLLOWER started following you", notification("bob"));
        assertEquals("Following", text(v, R.id.btn_follow));
    }

    @Test
    public void unfollowAfterConfirming() throws Exception {
        me = signUp("Ann Lee");
        user("bob", "Bob Ray", "followers", list(me));
        ref("User/" + me).update("followings", list("bob"));
        String rel = "Relationships/" + MyTextUtils.getRelationId("bob");
        put(rel, map("friends", false));
        // An existing FOLLOWER notice from me to bob, which unfollowing must remove.
        put("Notifications/n1", map("id", "n1", "owner", "bob", "postid", "bob", "type", "FOLLOWER", "sender", map("id", me)));
        View v = open("bob", true);
        v.findViewById(R.id.btn_follow).performClick();
        // The confirmation dialog reads "Unfollow Bob Ray"; yes confirms it.
        assertEquals("Unfollow Bob Ray", yes());
        assertEquals(list(), field("User/bob", "followers"));
        assertEquals(list(), field("User/" + me, "followings"));
        // With neither side following, the relation document is deleted.
        assertFalse(doc(rel).exists());
        assertNull(notification("bob"));
    }

    @Test
    public void followBackMakesFriends() throws Exception {
        me = signUp("Ann Lee");
        user("bob", "Bob Ray", "followings", list(me));
        ref("User/" + me).update("followers", list("bob"));
        String rel = "Relationships/" + MyTextUtils.getRelationId("bob");
        put(rel, map("friends", false));
        View v = open("bob", true);
        // bob already follows me, so the button offers Follow Back.
        assertEquals("Follow Back", text(v, R.id.btn_follow));
        v.findViewById(R.id.btn_follow).performClick();
        idle();
        // Following back turns the relation into a friendship and stamps newtime.
        assertEquals(true, field(rel, "friends"));
        assertTrue(field(rel, "newtime") instanceof Timestamp);
        assertEquals(list(me), field("User/bob", "followers"));
        assertEquals("FRIEND followed you back, you became friends now", notification("bob"));
    }

    @Test
    public void buttonFollowsTheRelationAndUnfollowingAFriendKeepsTheirSide() throws Exception {
        user("bob", "Bob Ray");
        View v = open("bob", true);
        // Live changes to bob drive the button: me among his followers shows Following, and
        // following both ways shows Friends.
        ref("User/bob").update("followers", list(me));
        idle();
        assertEquals("Following", text(v, R.id.btn_follow));
        ref("User/bob").update("followings", list(me));
        idle();
        assertEquals("Friends", text(v, R.id.btn_follow));
        String rel = "Relationships/" + MyTextUtils.getRelationId("bob");
        // A friendship with me recorded as follower.
        put(rel, map("friends", true, "follower", map("id", me), "followed", map("id", "bob")));
        v.findViewById(R.id.btn_follow).performClick();
        yes();
        assertEquals(false, field(rel, "friends"));
        // bob still follows me, so the relation stays, now with bob as follower and friends false.
        assertEquals("bob", field(rel, "follower.id"));
        assertEquals("Follow Back", text(v, R.id.btn_follow));
    }

    @Test
    public void editProfileSavesTheFieldsAndCloses() {
        String me = signUp("Cy Dee");
        ref("User/" + me).update("bio", "", "location", "Lagos");
        ActivityController<ActivitySettings> c = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class).putExtra("title", "edit")).setup();
        idle();
        c.get().findViewById(R.id.edtgender).performClick();
        // Picks the third gender choice; a changed gender alone enables saving.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(c.get().findViewById(R.id.save).isEnabled()); // a new gender alone can be saved
        type(c.get(), R.id.about, "I paint");
        // Recreating the activity must keep the typed bio.
        Activity a = c.recreate().get(); // turning the phone keeps what was typed
        idle();
        assertEquals("Cy Dee", ((EditText) a.findViewById(R.id.fullname)).getText().toString());
        a.findViewById(R.id.photo_one).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        c.pause().stop();
        ref("User/" + me).update("location", "Accra");
        // The location changed while the photo screen was open and the pick was cancelled;
        // resuming must show Accra.
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
        c.restart().start().resume(); // back from the photo screen, later changes show
        idle();
        type(a, R.id.fullname, "Cy Dean");
        type(a, R.id.username, "cydean");
        a.findViewById(R.id.edtgender).performClick();
        // Item 1 stores the gender "Female".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        a.findViewById(R.id.save).performClick();
        idle();
        Map<String, Object> u = doc("User/" + me).getData();
        assertEquals("Cy Dean cydean I paint Accra Female", u.get("fullname") + " " + u.get("username") + " " + u.get("bio")
                + " " + u.get("location") + " " + u.get("gender"));
        // keywords must include both the new full name and the new username.
        assertTrue(((List<?>) u.get("keywords")).containsAll(list("Cy Dean", "cydean")));
        assertTrue(a.isFinishing());
    }

    @Test
    public void savingNeedsTheInternetAndAFreeUsername() {
        user("bob", "Bob Ray");
        user("al", "Al Bo", "username", "al.bo");
        String me = signUp("Cy Dee");
        Activity a = edit();
        type(a, R.id.username, "bobray");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: saving stops with a toast and writes nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.save).performClick();
        assertEquals("No internet Connection", ShadowToast.getTextOfLatestToast());
        // A connected network lets the username check run.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(null, 1, 0, true, true));
        a.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Username: bobray is already taken", ShadowToast.getTextOfLatestToast());
        // The taken name was refused, so my username is unchanged.
        assertEquals("cy.dee", field("User/" + me, "username"));
        // "al bo" is refused because al.bo exists; the spaced form matches the stored dotted
        // username.
        type(a, R.id.username, "al bo");
        a.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Username: al bo is already taken", ShadowToast.getTextOfLatestToast());
        // "cy dee" matches my own cy.dee, so it counts as free and the save goes through.
        type(a, R.id.username, "cy dee");
        type(a, R.id.fullname, "Cy Dean");
        type(a, R.id.about, "Mine is still mine");
        a.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Mine is still mine", field("User/" + me, "bio"));
        List<?> keywords = (List<?>) field("User/" + me, "keywords");
        assertTrue(keywords.contains("Cy Dean"));
        // keywords follow the saved names, and the refused bobray is not among them.
        assertFalse(keywords.contains("bobray"));
    }

    @Test
    public void editingAUserWithNoStoredProfileSaysWhySavingFailed() {
        String me = signUp("Cy Dee");
        // With no stored profile the update fails, and the toast carries the store's "No document
        // to update" message.
        ref("User/" + me).delete();
        Activity a = edit();
        type(a, R.id.fullname, "Cy Dean");
        a.findViewById(R.id.save).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No document to update"));
    }

    /** MediaStore with one photo in it. */
    public static class Media extends ContentProvider {
        /**
         * Path of the photo the query reports; it must be set before the provider is queried.
         */
        static String path;

        /**
         * Ignores the selection and returns one row in the requested columns; addRow needs exactly
         * as many values as columns, so the projection must name four columns, the third taking
         * the path.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{1, "Camera", path, 1});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void newAvatarFromTheGalleryIsUploadedAndSet() throws Exception {
        String me = signUp("Cy Dee");
        Activity a = edit();
        a.findViewById(R.id.avatar).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The avatar button asks the picker for an avatar.
        assertEquals("addphoto avatar", pick.getStringExtra("title") + " " + pick.getStringExtra("type"));
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 60 by 60 JPEG gives the upload real bytes.
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Media.path = photo.getPath();
        // Registers Media under the "media" authority so the gallery query reaches it.
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity gallery = Robolectric.buildActivity(ActivitySettings.class, pick).setup().get();
        idle();
        gallery.findViewById(R.id.choose).performClick();
        // The profile-photo post is written last, so its appearance means the upload and the user
        // update are done.
        waitFor(() -> !docs("Posts").isEmpty());
        String url = (String) field("User/" + me, "imageurl");
        assertTrue(url, url.endsWith("storage/Milky/Profile/" + me + "/avatar.jpg?alt=media"));
        // The url must point at a stored file with content.
        assertTrue(new File(Uri.parse(url).getPath()).length() > 0);
        assertTrue(((String) field("User/" + me, "thumbnail")).endsWith("thumb_avatar.jpg?alt=media"));
        DocumentSnapshot post = docs("Posts").get(0);
        assertEquals("Cy Dee, uploaded their profile photo", post.get("description"));
        assertEquals(url, post.get("postimage"));
        // After choosing, the picker closes itself.
        assertTrue(gallery.isFinishing());
    }
}
