/*
 * Robolectric tests cover the chat inbox of MainActivity and MessageActivity, writing
 * Conversations and their Messages straight into the document store and asserting on bound rows,
 * stored fields and toasts. users() must run first: it signs up Ann as the current user and fills
 * me, ann, bob and conv, which conv(), msg() and open() all read. inbox() starts MainActivity and
 * stores it in main, while open(Intent) builds MessageActivity and stores chat and list, so row
 * and message checks follow the matching helper.
 */
package com.rensatec.milki.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.os.Environment;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.rensatec.milki.*;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.fragments.*;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.io.*;
import java.util.Map;

/** The inbox (J99-J107) and the conversation screen (J104, J108-J115). */
public class ChatTest extends SocialTest {
    String me, conv;
    Map<String, Object> ann, bob;
    MainActivity main;
    MessageActivity chat;
    RecyclerView list;

    private void users() {
        // Ann's map is read back from her stored user document, so messages embed the same fields
        // the app saved for her.
        me = signUp("Ann Lee");
        ann = doc("User/" + me).getData();
        bob = user("bob", "Bob Ray");
        // conv is the relation id the app derives for Ann and bob; msg() writes under it and
        // open() passes it, so seeded messages land in the chat that opens.
        conv = MyTextUtils.getRelationId("bob");
    }

    /** Conversations/{id} as MessageActivity writes it, with from's text as its last message. */
    private void conv(String id, Map<String, Object> from, Map<String, Object> to, String text, String status, long secs) {
        // The last message keeps the full sender map but only the receiver's id; time goes in
        // twice, secs 100 giving Timestamp(100, 0) and msgtime 100000 milliseconds.
        Map<String, Object> last = map("convId", id, "sender", from, "receiver", to.get("id"), "message", text,
                "status", status, "type", "TXT", "timestamp", new Timestamp(secs, 0), "msgtime", secs * 1000);
        // actors holds both ids and keywords both usernames; tests drop ids from actors to take a
        // chat off a member's inbox and search on the usernames.
        put("Conversations/" + id, map("id", id, "sender", from, "receiver", to, "lastMessage", last,
                "actors", list((String) from.get("id"), (String) to.get("id")), "keywords", list((String) from.get("username"), (String) to.get("username"))));
    }

    /** Conversations/{conv}/Messages/{id}; bob sends unless mine. */
    private void msg(String id, boolean mine, String type, String text, String status, long secs, Object body) {
        // When mine, Ann sends to bob; otherwise bob sends to me. Text messages pass a null body.
        put("Conversations/" + conv + "/Messages/" + id, map("convId", conv, "sender", mine ? ann : bob,
                "receiver", mine ? "bob" : me, "message", text, "type", type, "status", status,
                "timestamp", new Timestamp(secs, 0), "msgtime", secs * 1000, "body", body));
    }

    private View inbox() {
        main = startMain();
        main.findViewById(R.id.re_chat).performClick();
        idle();
        return shown(main).getView();
    }

    /** The typeface style of the first inbox row's last message. */
    private int firstRowStyle() {
        return ((TextView) row(inbox().findViewById(R.id.chat_list), 0).findViewById(R.id.last_message)).getTypeface().getStyle();
    }

    /** Opens the chat as an inbox row does: {id, userid, user}. */
    private void open() {
        open(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra("id", conv).putExtra("userid", "bob").putExtra("user", doc("User/bob").toObject(User.class)));
    }

    private void open(Intent intent) {
        // setup() runs the activity to resumed, and idle() lets queued work run before the list is
        // read.
        chat = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        idle();
        list = chat.findViewById(R.id.recycler_view);
    }

    private Map<String, Object> message(String id) {
        return doc("Conversations/" + conv + "/Messages/" + id).getData();
    }

    private File file(String path) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A real 20 by 20 JPEG is written, after mkdirs creates its folders, so image loading,
            // saving and deleting have an actual file.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void inboxListsConversationsNewestFirst() {
        users();
        conv("c1", ann, user("cy", "Cy Dee"), "See you", "seen", 100);
        // c2 is newer, 200 against 100, so it must head the list, and its bold text marks bob's
        // unread sent message.
        conv("c2", bob, ann, "Hi Ann", "sent", 200);
        View rows = inbox().findViewById(R.id.chat_list);
        assertEquals(2, count(rows));
        View first = row(rows, 0), second = row(rows, 1);
        assertEquals("Bob Ray: Hi Ann", text(first, R.id.username) + ": " + text(first, R.id.last_message));
        assertEquals(Typeface.BOLD, ((TextView) first.findViewById(R.id.last_message)).getTypeface().getStyle());
        // Ann's own last message is shown with a You: prefix.
        assertEquals("Cy Dee: You: See you", text(second, R.id.username) + ": " + text(second, R.id.last_message));
        first.findViewById(R.id.user_image).performClick();
        assertEquals("bob", ((UserProfileFragment) shown(main)).getArguments().getString("id"));
        String dan = MyTextUtils.getRelationId("dan");
        // Dan's chat is older than c2 and c1 but newer than c4, 50 against 40, so it is row 2 and
        // c4 row 3.
        conv(dan, user("dan", "Dan Fox"), ann, "Yo", "seen", 50);
        ref("Conversations/" + dan).update("sender", null); // the other member is not on the chat
        conv("c4", user("eve", "Eve Ash"), ann, "", "seen", 40);
        // An image last message with empty text is shown as [Photo] plus the file name from its
        // body.
        ref("Conversations/c4").update("lastMessage.type", "IMAGE", "lastMessage.body", map("fileName", "50%.jpg"));
        row(rows, 2); // binds the row; the name comes from its listener
        assertEquals("Dan Fox", text(row(rows, 2), R.id.username));
        assertEquals("[Photo] 50%.jpg", text(row(rows, 3), R.id.last_message));
    }

    @Test
    public void aReadChatIsNoLongerBold() {
        users();
        conv(conv, bob, ann, "Hi Ann", "sent", 100);
        msg("m1", false, "TXT", "Hi Ann", "sent", 100, null);
        row(inbox().findViewById(R.id.chat_list), 0).performClick();
        open(shadowOf(main).getNextStartedActivity());
        assertEquals(Typeface.NORMAL, firstRowStyle());
        // Bob's next text is stored and read in the open chat; his conversation write lands after.
        msg("m2", false, "TXT", "Still there?", "sent", 200, null);
        // Binding the second row displays bob's new text while Ann has the chat open.
        row(list, 1);
        conv(conv, bob, ann, "Still there?", "sent", 200);
        row(inbox().findViewById(R.id.chat_list), 0).performClick();
        open(shadowOf(main).getNextStartedActivity());
        // Though lastMessage is rewritten with status sent, the row must stay normal once the chat
        // has been read.
        assertEquals(Typeface.NORMAL, firstRowStyle());
    }

    @Test
    public void aChatDeletedByOneStaysWithTheOther() {
        users();
        // Cy is signed up so the chat has a real sender, then Ann signs back in to delete it from
        // her side.
        conv("c1", doc("User/" + signUp("Cy Dee")).getData(), ann, "Hi", "seen", 100);
        signIn("Ann Lee");
        row(inbox().findViewById(R.id.chat_list), 0).performLongClick();
        pick(R.id.delete);
        yes();
        signIn("Cy Dee");
        View rows = inbox().findViewById(R.id.chat_list);
        assertEquals(1, count(rows));
        // Cy still sees the one chat, naming Ann, after Ann's deletion.
        assertEquals("Ann Lee", text(row(rows, 0), R.id.username));
    }

    @Test
    public void onlineFriendsHeaderOpensAChat() {
        users();
        // Being in bob's followers puts him in the online friends header, which takes row 0 above
        // the chats.
        ref("User/bob").update("followers", list(me));
        conv("c1", bob, ann, "Hi", "seen", 100);
        View rows = inbox().findViewById(R.id.chat_list), header = row(rows, 0);
        assertEquals("Online", text(header, R.id.item_title));
        View friend = row(header.findViewById(R.id.recycler_list), 0);
        assertEquals("Bob Ray", text(friend, R.id.username));
        friend.performClick();
        Intent next = next(main, MessageActivity.class);
        assertEquals("bob", next.getStringExtra("userid"));
        assertEquals("Bob Ray", ((User) next.getParcelableExtra("user")).getFullname());
        // A new follower written while the inbox is open must show up in the header without
        // reopening it.
        user("cy", "Cy Dee", "followers", list(me)); // a second friend comes online
        assertEquals(2, count(((RecyclerView) row(rows, 0).findViewById(R.id.recycler_list))));
        assertEquals("Hi", text(row(rows, 1), R.id.last_message));
    }

    @Test
    public void searchFindsChatsByKeyword() {
        users();
        conv("c1", bob, ann, "Hi", "seen", 100);
        conv("c2", user("cy", "Cy Dee"), ann, "Yo", "seen", 200);
        // Hidden by Ann, c2 must not be found by its keyword.
        ref("Conversations/c2").update("hidden", me);
        View v = inbox(), rows = v.findViewById(R.id.chat_list);
        EditText search = v.findViewById(R.id.search_field);
        search.setText("cydee");
        idle();
        assertEquals("No chats found.", text(v.findViewById(R.id.error_view), R.id.title));
        search.setText("bobray");
        idle();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(1, count(rows));
        assertEquals("Bob Ray", text(row(rows, 0), R.id.username));
        // Ann is the sender in c3, and it is still found by the other member's username.
        conv("c3", ann, user("dan", "Dan Fox"), "Hey", "seen", 300);
        search.setText("danfox");
        idle();
        assertEquals("Dan Fox", text(row(rows, 0), R.id.username));
        // With Ann taken out of actors, c3 is no longer hers and the search shows the error view.
        ref("Conversations/c3").update("actors", list("dan"));
        search.setText("danfox");
        idle();
        assertEquals(View.VISIBLE, v.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void newChatPicksSomeoneFromSuggestions() {
        users();
        inbox().findViewById(R.id.add_chat).performClick();
        ExploreFragment explore = (ExploreFragment) shown(main);
        assertTrue(explore.getArguments().getBoolean("chat"));
        View rows = explore.getView().findViewById(R.id.recycler_view), bobRow = null;
        for (int i = 0; i < count(rows); i++)
            if (shows(row(rows, i), "Bob Ray")) bobRow = row(rows, i);
        assertEquals("Message", text(bobRow, R.id.btn_follow));
        bobRow.findViewById(R.id.btn_follow).performClick();
        Intent next = next(main, MessageActivity.class);
        assertEquals("bob", next.getStringExtra("userid"));
    }

    @Test
    public void extraPageOfChatsBringsTwoAds() {
        users();
        // Sixteen chats are seeded: c0 to c14 at msgtime 100 to 114, plus c15, older at 50 and
        // hidden; c0 keeps only Ann in actors.
        for (int i = 0; i < 15; i++) conv("c" + i, user("u" + i, "User " + i), ann, "Hi " + i, "seen", 100 + i);
        ref("Conversations/c0").update("actors", list(me));
        conv("c15", user("u15", "User 15"), ann, "Hi", "seen", 50);
        ref("Conversations/c15").update("hidden", me);
        View v = inbox();
        RecyclerView rows = v.findViewById(R.id.chat_list);
        // Of the 15 visible chats the first page shows 14, leaving c0, the oldest, for the next
        // page.
        assertEquals(14, count(rows));
        ((EditText) v.findViewById(R.id.search_field)).setText("u");
        // A 300-pixel-high layout makes the list scrollable; the loop scrolls until the row count
        // changes, at most 20 times.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 300);
        for (int i = 0; i < 20 && count(rows) == 14; i++) {
            rows.scrollBy(0, 100);
            idle();
        }
        int ads = 0;
        // View type 5 is the ad row; with c0 added, the second page gives 15 chats and 2 ads, 17
        // rows.
        for (int i = 0; i < count(rows); i++) if (rows.getAdapter().getItemViewType(i) == 5) ads++;
        assertEquals(2, ads);
        assertEquals(17, count(rows));
        assertEquals(View.VISIBLE, row(rows, 8).findViewById(R.id.fullname).getVisibility()); // an ad's headline
        // Row 15 is c0, the oldest chat; deleting it leaves 16 rows.
        assertEquals("User 0", text(row(rows, 15), R.id.username));
        row(rows, 15).performLongClick();
        pick(R.id.delete);
        yes();
        assertEquals(16, count(rows));
        conv("c16", user("u16", "User 16"), ann, "Hi", "seen", 60);
        conv("c5", user("u5", "User 5"), ann, "New", "seen", 500); // a new message lifts a listed chat
        // c16 arriving and c5 moving up reload the list to a first page of 14, so scrolling must
        // again reach 17: 15 chats and 2 ads.
        assertEquals(14, count(rows));
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 300);
        for (int i = 0; i < 20 && count(rows) == 14; i++) {
            rows.scrollBy(0, 100);
            idle();
        }
        assertEquals(17, count(rows));
    }

    @Test
    public void deleteMuteAndHideFromTheRowMenu() {
        users();
        conv("c1", bob, ann, "Hi", "seen", 100);
        conv("c2", user("cy", "Cy Dee"), ann, "Yo", "seen", 200);
        View rows = inbox().findViewById(R.id.chat_list);
        row(rows, 1).performLongClick();
        pick(R.id.delete);
        assertEquals("Delete chat", yes());
        // Row 1 is c1, the older chat; deleting removes only Ann from its actors and leaves bob.
        assertEquals(list("bob"), field("Conversations/c1", "actors"));
        assertEquals("Successfully deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(rows));
        row(rows, 0).performLongClick();
        pick(R.id.mute);
        // Mute and hide store Ann's id in the mute and hidden fields; a hidden chat leaves the
        // list at once and stays out when the inbox reopens.
        assertEquals(me, field("Conversations/c2", "mute"));
        assertEquals("Chat muted!", ShadowToast.getTextOfLatestToast());
        row(rows, 0).performLongClick();
        pick(R.id.hide);
        assertEquals(me, field("Conversations/c2", "hidden"));
        assertEquals("Chat hidden!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(rows));
        View v = inbox();
        assertEquals(0, count(v.findViewById(R.id.chat_list)));
        assertEquals("No messages yet, chat empty", text(v.findViewById(R.id.error_view), R.id.title));
    }

    @Test
    public void inboxRowOpensTheChatWhereATextIsSent() {
        users();
        conv(conv, bob, ann, "Hi", "seen", 100);
        msg("m0", false, "TXT", "Hey", "seen", 50, null);
        msg("m1", false, "TXT", "Hi", "seen", 100, null);
        row(inbox().findViewById(R.id.chat_list), 0).performClick();
        open(shadowOf(main).getNextStartedActivity());
        assertEquals("Bob Ray", text(chat.findViewById(android.R.id.content), R.id.username));
        ((EditText) chat.findViewById(R.id.text_send)).setText("Hello Bob");
        chat.findViewById(R.id.btn_send).performClick();
        ref("Conversations/" + conv + "/Messages/m0").delete(); // Bob deletes an old text while Ann's reply is on its way.
        idle();
        // Ann's sent message is found by its receiver, bob, since the test does not know the id it
        // was stored under.
        Map<String, Object> sent = docs("Conversations/" + conv + "/Messages").stream().filter(d -> "bob".equals(d.get("receiver"))).findFirst().get().getData();
        assertEquals("Hello Bob bob sent TXT", sent.get("message") + " " + sent.get("receiver") + " " + sent.get("status") + " " + sent.get("type"));
        Map<?, ?> last = (Map<?, ?>) field("Conversations/" + conv, "lastMessage");
        assertEquals("Hello Bob sent", last.get("message") + " " + last.get("status"));
        // Sending writes Ann and bob into actors, in that order, and the list holds m1 and the new
        // text, m0 having been deleted.
        assertEquals(list(me, "bob"), field("Conversations/" + conv, "actors"));
        assertEquals(2, count(list));
    }

    @Test
    public void messagesGetARowByTypeAndSide() {
        users();
        msg("m0", false, "TXT", "Welcome to Chat with Bob", "seen", 100, null);
        msg("m1", false, "TXT", "How are you", "seen", 200, null);
        msg("m2", true, "TXT", "Fine", "seen", 300, null);
        msg("m3", false, "IMAGE", "http://127.0.0.1:1/p.jpg", "seen", 400, null);
        msg("m4", true, "VOICE", "voice", "sent", 500, map("localUrl", "/none"));
        msg("m5", false, "VIDEO", "A video", "seen", 600, null);
        open();
        // Expected view types: 50 for the first message, shown as the Say hello header, 0 and 1
        // for bob's and Ann's texts, 5 for bob's image, 6 for Ann's voice and 9 for bob's video.
        int[] types = {50, 0, 1, 5, 6, 9};
        for (int i = 0; i < types.length; i++) assertEquals(types[i], list.getAdapter().getItemViewType(i));
        assertEquals("Say hello", text(row(list, 0), R.id.timestamp));
        assertEquals("How are you", text(row(list, 1), R.id.tv_content));
        assertEquals("Fine seen", text(row(list, 2), R.id.tv_content) + " " + text(row(list, 2), R.id.tv_ack));
        assertEquals("A video", text(row(list, 5), R.id.tv_content));
    }

    @Test
    public void copyATextMessage() {
        users();
        msg("m1", false, "TXT", "Copy me", "seen", 100, null);
        open();
        row(list, 0).findViewById(R.id.tv_content).performLongClick();
        pick(R.id.copy);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteATextAndAPhotoMessage() throws Exception {
        users();
        File photo = file("storage/Milky/Chat/Photos/" + conv + "/m2.jpg");
        msg("m1", true, "TXT", "Oops", "sent", 100, null);
        // The photo's URL names the file written above, with ?alt=media after it, while localUrl
        // points nowhere, so the row must load from the URL.
        msg("m2", true, "IMAGE", "file://" + photo.getParent() + "/m2.jpg?alt=media", "sent", 9000, map("localUrl", "/none"));
        open();
        ImageView photo2 = row(list, 1).findViewById(R.id.iv_content); // Ann's, sent from another device
        // waitFor polls because the image arrives later than the row binds.
        waitFor(() -> photo2.getDrawable() instanceof RoundedDrawable && ((RoundedDrawable) photo2.getDrawable()).getSourceBitmap().getWidth() != 48);
        assertNotEquals(48, ((RoundedDrawable) photo2.getDrawable()).getSourceBitmap().getWidth()); // the photo, not the 48dp placeholder
        row(list, 0).findViewById(R.id.tv_content).performLongClick();
        pick(R.id.delete);
        assertEquals("Delete message", yes());
        // Deleting keeps the document but replaces its text with deleted message.
        assertEquals("deleted message", message("m1").get("message"));
        row(list, 1).findViewById(R.id.iv_content).performLongClick();
        pick(R.id.delete);
        yes();
        assertEquals("deleted message TXT", message("m2").get("message") + " " + message("m2").get("type"));
        // Deleting a photo also turns its type into TXT and removes the file its URL names.
        assertFalse(photo.exists());
    }

    @Test
    public void forwardIsNotReadyYet() {
        users();
        msg("m1", false, "TXT", "Pass it on", "seen", 100, null);
        open();
        row(list, 0).findViewById(R.id.tv_content).performLongClick();
        pick(R.id.forward);
        assertEquals("Not applicable yet, will start working soon!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingMessagesAreMarkedSeen() {
        users();
        msg("m1", false, "TXT", "Hi", "sent", 100, null);
        msg("m2", false, "IMAGE", "http://127.0.0.1:1/p.jpg", "delivered", 9000, null);
        msg("m3", true, "TXT", "Mine", "sent", 20000, null);
        open();
        // Binding through row 2 reaches every message: bob's sent and delivered ones turn seen
        // while Ann's own stays sent.
        row(list, 2);
        assertEquals("seen seen sent", message("m1").get("status") + " " + message("m2").get("status") + " " + message("m3").get("status"));
    }

    @Test
    public void tappingAPhotoShowsItFullSize() {
        users();
        msg("m1", false, "IMAGE", "http://127.0.0.1:1/p.jpg", "seen", 100, null);
        open();
        row(list, 0).findViewById(R.id.iv_content).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        // The full-size view is a dialog whose content holds an ImageView.
        assertTrue(((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void savingAPhotoWritesItToPictures() throws Exception {
        users();
        // The message text is the path of a real JPEG in the app's files folder.
        msg("m1", false, "IMAGE", file("p.jpg").getPath(), "seen", 100, null);
        open();
        row(list, 0).findViewById(R.id.iv_content).performLongClick();
        pick(R.id.save);
        assertEquals("Save image to gallery", yes());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Milky");
        // Saving writes a .jpg into Pictures/Milky, shows a toast and broadcasts a media scanner
        // intent.
        waitFor(() -> dir.list() != null && dir.list().length > 0);
        assertTrue(dir.list()[0].endsWith(".jpg"));
        assertEquals("Image successfullly saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void voiceMessagesShowTheirDuration() throws Exception {
        users();
        msg("m1", false, "VOICE", "voice", "seen", 100, map("localUrl", "/none", "duration", 65000L));
        msg("m2", true, "VOICE", "voice", "sent", 9000, map("localUrl", file("v.3gp").getPath(), "duration", 12000L));
        open();
        // Durations are milliseconds shown as minutes and seconds: 65000 gives 1:05 and 12000
        // gives 0:12.
        assertEquals("1:05 0:12", text(row(list, 0), R.id.tv_length) + " " + text(row(list, 1), R.id.tv_length));
    }

    @Test
    public void playAndPauseAVoiceMessage() {
        users();
        String url = "http://127.0.0.1:1/v.mp3";
        // Registering media info for the URL, 65000 ms long, lets the shadow MediaPlayer prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(65000, 0));
        msg("m1", false, "VOICE", "voice", "seen", 100, map("localUrl", "/none", "remoteUrl", url));
        open();
        View voice = row(list, 0);
        voice.findViewById(R.id.img_down).performClick();
        idle();
        assertTrue(MessageActivity.isPlaying);
        assertEquals("1:05", text(voice, R.id.tv_length));
        // A second tap on the same button pauses, clearing the static isPlaying flag.
        voice.findViewById(R.id.img_down).performClick();
        assertFalse(MessageActivity.isPlaying);
    }
}
