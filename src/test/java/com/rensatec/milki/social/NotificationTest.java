/*
 * Drives the activity list, the notification records, push handling and the view and like markers
 * against the test data store. Each test signs up a user and keeps the id in me. note writes
 * notification documents owned by me, activityTab opens the list from the main screen, and pushes
 * reads what the shadowed NotificationManager has posted. receive feeds a data bundle into a new
 * MyFirebaseMessaging instance, the same service whose onNewToken keeps the stored token current.
 * me must be set before note is called, and main is filled by activityTab or startMain before
 * shown(main) is read.
 */
package com.rensatec.milki.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.rensatec.milki.model.Notification.Type.*;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.rensatec.milki.*;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.fragments.*;
import com.rensatec.milki.model.User;
import com.rensatec.milki.notifications.MyFirebaseMessaging;
import org.junit.Test;
import org.robolectric.*;
import java.util.*;

/** Activity tab (J116-J117), notification records (J118), push (J119-J122), views and likes (J125-J126). */
public class NotificationTest extends SocialTest {
    /**
     * Id returned by signUp; note stamps it as the owner, so it has to be set before any note
     * call.
     */
    String me;
    MainActivity main;

    /**
     * Writes a notification with seen false and ispost false only for FOLLOWER. ago is in seconds
     * before now, so 4 * 86400 makes a notice four days old. The trailing key/value pairs are
     * added after the defaults and replace them: "owner", "bob" moves the notice off my list.
     */
    private void note(String id, String type, String text, Map<String, Object> sender, long ago, Object... kv) {
        Map<String, Object> n = map("id", id, "owner", me, "type", type, "text", text, "sender", sender, "postid", "p1",
                "posturl", "http://127.0.0.1:1/p.jpg", "ispost", !type.equals("FOLLOWER"), "seen", false,
                "timestamp", new Timestamp(System.currentTimeMillis() / 1000 - ago, 0));
        n.putAll(map(kv));
        put("Notifications/" + id, n);
    }

    /**
     * Switches to the chat tab, taps the notification button of the fragment then shown, and
     * returns the list of the fragment that replaces it; main is set here for later shown(main)
     * calls.
     */
    private View activityTab() {
        main = startMain();
        main.findViewById(R.id.re_chat).performClick();
        // Runs the pending tab switch so the chat fragment's view holds the notification button.
        idle();
        shown(main).getView().findViewById(R.id.notification).performClick();
        return shown(main).getView().findViewById(R.id.recycler_view);
    }

    /**
     * Token this install hands out; putting it in a Tokens document aims pushes at this same
     * device, so they appear in pushes().
     */
    private String installToken() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    /**
     * Every notification posted through the app's NotificationManager so far, newest checks use
     * index 0.
     */
    private static List<Notification> pushes() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Joins title and text as "title / text" so one assertion checks both.
     */
    private static String shown(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * kv alternates keys and values and must have even length; each pair becomes one string in the
     * message data.
     */
    private static void receive(String... kv) {
        Bundle data = new Bundle();
        for (int i = 0; i < kv.length; i += 2) data.putString(kv[i], kv[i + 1]);
        Robolectric.setupService(MyFirebaseMessaging.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * First Notifications document whose owner matches, or null when none does; the order follows
     * docs.
     */
    private DocumentSnapshot noticeOf(String owner) {
        for (DocumentSnapshot d : docs("Notifications")) if (owner.equals(d.get("owner"))) return d;
        return null;
    }

    @Test
    public void activityListShowsMyNotificationsAndMarksThemSeen() {
        me = signUp("Ann Lee");
        // userNames lists three likers; the row must show them as "bobray, cy.dee and dee.fox
        // liked your post".
        note("n1", "LIKE", "liked your post", user("bob", "Bob Ray"), 60, "userNames", list("cy.dee", "bobray", "dee.fox"));
        note("n2", "FOLLOWER", "started following you", user("cy", "Cy Dee"), 120);
        note("n3", "STORY", "Added to their story", user("dee", "Dee Fox"), 4 * 86400);
        // n4 belongs to bob, so it must stay off my list and keep seen false.
        note("n4", "LIKE", "liked your post", user("eve", "Eve Ash"), 0, "owner", "bob");
        View rows = activityTab();
        assertTrue(shown(main) instanceof NotificationFragment);
        // Three notices are mine but only two rows show: row 0 is n1 and row 1 is n2, so the
        // four-day-old STORY notice n3 is left out.
        assertEquals(2, count(rows));
        assertEquals("bobray, cy.dee and dee.fox liked your post", text(row(rows, 0), R.id.fullname) + " " + text(row(rows, 0), R.id.username));
        assertEquals("cydee", text(row(rows, 1), R.id.fullname));
        // Showing the list marks my notice as seen in the store.
        assertEquals(true, field("Notifications/n1", "seen"));
        assertEquals(false, field("Notifications/n4", "seen"));
    }

    @Test
    public void anEmptyListShowsItsPromptAndNewNoticesGoOnTopAfterTheAppReturns() {
        me = signUp("Ann Lee");
        View rows = activityTab();
        // With no notices the list still holds one row, its prompt.
        assertEquals(1, count(rows));
        note("n1", "FOLLOWER", "started following you", user("bob", "Bob Ray"), 60);
        // n2 is written after leaving and coming back, so the list must pick it up live and put it
        // above the older n1.
        awayAndBack(main);
        note("n2", "FOLLOWER", "started following you", user("cy", "Cy Dee"), 0);
        assertEquals(2, count(rows));
        assertEquals("cydee bobray", text(row(rows, 0), R.id.fullname) + " " + text(row(rows, 1), R.id.fullname));
    }

    @Test
    public void pagingAfterANewNoticeRepeatsNoneAndRefreshKeepsNewestFirst() throws Exception {
        me = signUp("Ann Lee");
        // Fifteen FOLLOWER notices, n0 one minute old up to n14 fifteen minutes old.
        for (int i = 0; i < 15; i++) note("n" + i, "FOLLOWER", "started following you", user("u" + i, "U" + i), 60 * i + 60);
        View rows = activityTab();
        // nx arrives after the first page has loaded and is newer than all of them.
        note("nx", "FOLLOWER", "started following you", user("ux", "Ux"), 0);
        row(rows, 0);
        // Gives the list a real 1080 by 600 size so the scroll can reach its end and ask for the
        // next page.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 600);
        rows.scrollBy(0, 10);
        waitFor(() -> count(rows) > 14);
        // 16 is the fifteen older notices plus nx, each once: the page fetched after nx arrived
        // must not repeat a row.
        assertEquals(16, count(rows));
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(
                shown(main).getView().findViewById(R.id.refresh_list), "mListener")).onRefresh();
        // After the refresh, taken from the SwipeRefreshLayout listener, nx leads, then u0 and u1
        // in age order.
        assertEquals("ux u0 u1", text(row(rows, 0), R.id.fullname) + " " + text(row(rows, 1), R.id.fullname) + " " + text(row(rows, 2), R.id.fullname));
    }

    @Test
    public void tappingANotificationOpensItsTarget() {
        me = signUp("Ann Lee");
        note("n1", "FOLLOWER", "started following you", user("bob", "Bob Ray"), 0);
        note("n2", "LIKE", "liked your post", user("cy", "Cy Dee"), 10);
        note("n3", "LIKE", "liked your post", user("dee", "Dee Fox"), 20, "postid", "p3", "userids", list("a", "b", "c"));
        note("n4", "STORY", "Added to their story", user("eve", "Eve Ash"), 30);
        View rows = activityTab();
        // Rows run newest first: FOLLOWER opens the sender's profile, a LIKE without userids a
        // full-screen image, a LIKE with three userids a likes list for its post, and STORY starts
        // StoryActivity for the sender.
        row(rows, 0).performClick();
        assertEquals("bob", ((UserProfileFragment) shown(main)).getArguments().getString("id"));
        main.onBackPressed();
        row(rows, 1).performClick();
        assertTrue(shown(main) instanceof FullScreenImageFragment);
        main.onBackPressed();
        row(rows, 2).performClick();
        Bundle explore = ((ExploreFragment) shown(main)).getArguments();
        assertEquals("likes p3", explore.getString("title") + " " + explore.getString("id"));
        main.onBackPressed();
        row(rows, 3).performClick();
        Intent story = next(main, StoryActivity.class);
        assertEquals("eve", story.getStringExtra("userid"));
    }

    @Test
    public void notificationsAreRecordedGroupedAndUndone() {
        me = signUp("Ann Lee");
        WriteToFirebase w2f = WriteToFirebase.getInstance(RuntimeEnvironment.getApplication());
        // The text argument carries a "video" prefix before the url; the record keeps the bare url
        // as posturl and its text says "liked your video".
        w2f.addNotification("bob", "v1", "videohttp://x/v.jpg", LIKE, false);
        idle();
        DocumentSnapshot n = docs("Notifications").get(0);
        assertEquals("bob LIKE liked your video http://x/v.jpg false", n.get("owner") + " " + n.get("type") + " " + n.get("text")
                + " " + n.get("posturl") + " " + n.get("seen"));
        assertEquals(me, ((Map<?, ?>) n.get("sender")).get("id"));
        // The same owner, target and type again updates the one record instead of adding a second,
        // listing me once in userids and userNames.
        w2f.addNotification("bob", "v1", "videohttp://x/v.jpg", LIKE, false);
        idle();
        assertEquals(1, docs("Notifications").size());
        assertEquals(list(me), field("Notifications/" + n.get("id"), "userids"));
        assertEquals(list("ann.lee"), field("Notifications/" + n.get("id"), "userNames"));
        // true undoes my like, and with me the only liker the record is removed; the like
        // addressed to myself is not written at all.
        w2f.addNotification("bob", "v1", "", LIKE, true);
        w2f.addNotification(me, "v2", "x", LIKE, false);
        idle();
        assertTrue(docs("Notifications").isEmpty());
    }

    @Test
    public void followNoticesShowMyAvatarAndUndoOnlyTakesMeOut() {
        me = signUp("Ann Lee");
        ref("User/" + me).update("imageurl", "http://x/me.jpg");
        // n9 already lists me beside x, so undoing must take out only my id and name.
        put("Notifications/n9", map("id", "n9", "owner", "dee", "postid", "p9", "type", "LIKE", "sender", map("id", me),
                "userids", list("x", me), "userNames", list("x", "ann.lee")));
        idle();
        WriteToFirebase w2f = WriteToFirebase.getInstance(RuntimeEnvironment.getApplication());
        // A FOLLOWER notice is not about a post: ispost is false and posturl is absent.
        w2f.addNotification("bob", "bob", "started following you", FOLLOWER, false);
        // The FRIEND notice carries my avatar url as its posturl.
        w2f.addNotification("cy", "cy", "followed you back, you became friends now", FRIEND, false);
        w2f.addNotification("dee", "p9", "", LIKE, true);
        idle();
        assertEquals(false, noticeOf("bob").get("ispost"));
        assertNull(noticeOf("bob").get("posturl"));
        assertEquals("followed you back, you became friends now http://x/me.jpg", noticeOf("cy").get("text") + " " + noticeOf("cy").get("posturl"));
        assertEquals(list("x"), field("Notifications/n9", "userids"));
        assertEquals(list("x"), field("Notifications/n9", "userNames"));
    }

    @Test
    public void mainSavesThePushTokenAndTheServiceKeepsItFresh() {
        me = signUp("Ann Lee");
        // Removing the token first proves that starting main writes it again.
        ref("Tokens/" + me).delete();
        startMain();
        Map<String, Object> t = doc("Tokens/" + me).getData();
        assertEquals(installToken() + " " + me, t.get("token") + " " + t.get("uid"));
        assertEquals(me, ((Map<?, ?>) t.get("user")).get("id"));
        // A new token replaces the stored one for the signed-in user.
        Robolectric.setupService(MyFirebaseMessaging.class).onNewToken("fresh-token");
        idle();
        assertEquals("fresh-token", field("Tokens/" + me, "token"));
    }

    @Test
    public void aPushReachesTheUsersDevice() throws Exception {
        me = signUp("Ann Lee");
        // bob's stored token is this install's, so a push sent to bob lands in pushes().
        put("Tokens/bob", map("uid", "bob", "token", installToken(), "user", user("bob", "Bob Ray")));
        WriteToFirebase.getInstance(RuntimeEnvironment.getApplication())
                .sendFcmNotification(doc("User/" + me).toObject(User.class), "bob", "liked your post", "http://x/p.jpg");
        // Sending completes asynchronously; waitFor polls until a notification is posted.
        waitFor(() -> !pushes().isEmpty());
        assertEquals("Hi bobray! new Msg / ann.lee liked your post", shown(pushes().get(0)));
        assertEquals("com.rensatec.milky", pushes().get(0).getChannelId());
    }

    @Test
    public void aNewPostIsPushedToFollowers() throws Exception {
        me = signUp("Ann Lee");
        // bob follows me, so a post of mine should reach him as a push.
        put("Tokens/bob", map("uid", "bob", "token", installToken(), "user", user("bob", "Bob Ray", "followings", list(me))));
        main = startMain();
        main.findViewById(R.id.create).performClick();
        // Create is started for a result; the composer is built from that very intent.
        Activity composer = Robolectric.buildActivity(CreatepostActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        idle();
        ((TextView) composer.findViewById(R.id.edt_content)).setText("hello all");
        composer.findViewById(R.id.save).performClick();
        waitFor(() -> !pushes().isEmpty());
        assertEquals("Hi bobray! / Ann Lee just created a new post", shown(pushes().get(0)));
    }

    @Test
    public void anIncomingChatPushOpensThatChat() {
        me = signUp("Ann Lee");
        user("bob", "Bob Ray");
        // type chat makes the notification's tap intent open MessageActivity, which then loads the
        // sender's name.
        receive("sender", "bob", "icon", "" + R.mipmap.ic_launcher_foreground, "title", "New message", "body", "Bob: hi", "type", "chat");
        assertEquals("New message / Bob: hi", shown(pushes().get(0)));
        Intent tap = shadowOf(pushes().get(0).contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), tap.getComponent().getClassName());
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, tap).setup().get();
        idle();
        assertEquals("Bob Ray", text(chat.findViewById(android.R.id.content), R.id.username));
    }

    @Test
    public void otherPushesOpenMainAndOnesWithoutATypeAreDropped() {
        // type other posts under id 123 with a tap intent for MainActivity carrying the sender as
        // userid.
        receive("sender", "ab12c3", "icon", "" + R.mipmap.ic_launcher_foreground, "title", "Hi", "body", "liked", "type", "other");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(nm).getNotification(123).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName() + " ab12c3", tap.getComponent().getClassName() + " " + tap.getStringExtra("userid"));
        // A message without a type posts nothing, so the count stays at one.
        receive("sender", "x9", "icon", "" + R.mipmap.ic_launcher_foreground, "title", "Hi", "body", "no type");
        assertEquals(1, pushes().size());
        // type post posts under id 77, and its tap intent carries the sender value as postid.
        receive("sender", "p77", "icon", "" + R.mipmap.ic_launcher_foreground, "title", "Hi", "body", "new post", "type", "post");
        assertEquals("p77", shadowOf(shadowOf(nm).getNotification(77).contentIntent).getSavedIntent().getStringExtra("postid"));
    }

    @Test
    public void addViewAndAddLikeMarkTheDocument() {
        me = signUp("Ann Lee");
        put("Story/s1", map("storyid", "s1"));
        // addView and addLike append my id to the views and likes lists of the document; addLike
        // with true takes it back out, leaving an empty list.
        WriteToFirebase.addView("Story", "s1");
        WriteToFirebase.addLike("Story", "s1", false);
        idle();
        assertEquals(list(me), field("Story/s1", "views"));
        assertEquals(list(me), field("Story/s1", "likes"));
        WriteToFirebase.addLike("Story", "s1", true);
        idle();
        assertEquals(list(), field("Story/s1", "likes"));
    }
}
