package com.rensatec.milki.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.fragments.ExploreFragment;
import com.rensatec.milki.fragments.UserProfileFragment;
import com.rensatec.milki.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ChatTest extends SocialTest {
    String me;
    MainActivity main;

    /** Conversations/{id} as MessageActivity writes it, with from's text as its last message. */
    private void conv(String id, Map<String, Object> from, Map<String, Object> to, String text, String status, long secs) {
        Map<String, Object> last = map("convId", id, "sender", from, "receiver", to.get("id"), "message", text,
                "status", status, "type", "TXT", "timestamp", new Timestamp(secs, 0), "msgtime", secs * 1000);
        put("Conversations/" + id, map("id", id, "sender", from, "receiver", to, "lastMessage", last,
                "actors", list((String) from.get("id"), (String) to.get("id")), "keywords", list((String) from.get("username"), (String) to.get("username"))));
    }

    private Map<String, Object> meAnd(String name) {
        me = signUp("Ann Lee");
        return doc("User/" + me).getData();
    }

    private View inbox() {
        main = startMain();
        main.findViewById(R.id.re_chat).performClick();
        View v = shown(main).getView();
        idle();
        return v;
    }

    private void longPressMenu(View row, int item) {
        row.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void inboxListsConversationsNewestFirst() {
        Map<String, Object> ann = meAnd("Ann Lee"), bob = user("bob", "Bob Ray"), cy = user("cy", "Cy Dee");
        conv("c1", ann, cy, "See you", "seen", 100);
        conv("c2", bob, ann, "Hi Ann", "sent", 200);
        View v = inbox();
        View list = v.findViewById(R.id.chat_list);
        assertEquals(2, count(list));
        View first = row(list, 0), second = row(list, 1);
        assertEquals("Bob Ray", text(first, R.id.username));
        assertEquals("Hi Ann", text(first, R.id.last_message));
        assertTrue(((TextView) first.findViewById(R.id.last_message)).getTypeface().getStyle() == Typeface.BOLD);
        assertEquals("Cy Dee", text(second, R.id.username));
        assertEquals("You: See you", text(second, R.id.last_message));
        first.findViewById(R.id.user_image).performClick();
        UserProfileFragment profile = (UserProfileFragment) shown(main);
        assertEquals("bob", profile.getArguments().getString("id"));
    }

    @Test
    public void onlineFriendsHeaderOpensAChat() {
        Map<String, Object> ann = meAnd("Ann Lee"), bob = user("bob", "Bob Ray", "followers", list("x"));
        ref("User/bob").update("followers", list(me));
        conv("c1", bob, ann, "Hi", "seen", 100);
        View list = inbox().findViewById(R.id.chat_list);
        View header = row(list, 0);
        assertEquals("Online", text(header, R.id.item_title));
        View friend = row(header.findViewById(R.id.recycler_list), 0);
        assertEquals("Bob Ray", text(friend, R.id.username));
        friend.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bob", next.getStringExtra("userid"));
        assertEquals("Bob Ray", ((User) next.getParcelableExtra("user")).getFullname());
    }

    @Test
    public void searchFindsChatsByKeyword() {
        Map<String, Object> ann = meAnd("Ann Lee"), bob = user("bob", "Bob Ray"), cy = user("cy", "Cy Dee");
        conv("c1", bob, ann, "Hi", "seen", 100);
        conv("c2", cy, ann, "Yo", "seen", 200);
        View v = inbox();
        ((EditText) v.findViewById(R.id.search_field)).setText("bobray");
        idle();
        View list = v.findViewById(R.id.chat_list);
        assertEquals(1, count(list));
        assertEquals("Bob Ray", text(row(list, 0), R.id.username));
        ((EditText) v.findViewById(R.id.search_field)).setText("zed");
        idle();
        assertEquals("No chats found.", text(v.findViewById(R.id.error_view), R.id.title));
    }

    @Test
    public void newChatPicksSomeoneFromSuggestions() {
        meAnd("Ann Lee");
        user("bob", "Bob Ray");
        View v = inbox();
        v.findViewById(R.id.add_chat).performClick();
        ExploreFragment explore = (ExploreFragment) shown(main);
        assertTrue(explore.getArguments().getBoolean("chat"));
        View list = explore.getView().findViewById(R.id.recycler_view);
        View bobRow = null;
        for (int i = 0; i < count(list); i++)
            if (shows(row(list, i), "Bob Ray")) bobRow = row(list, i);
        assertEquals("Message", text(bobRow, R.id.btn_follow));
        bobRow.findViewById(R.id.btn_follow).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bob", next.getStringExtra("userid"));
    }

    @Test
    public void extraPageOfChatsBringsTwoAds() {
        Map<String, Object> ann = meAnd("Ann Lee");
        for (int i = 0; i < 15; i++) conv("c" + i, user("u" + i, "User " + i), ann, "Hi " + i, "seen", 100 + i);
        RecyclerView list = inbox().findViewById(R.id.chat_list);
        assertEquals(14, count(list));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        for (int i = 0; i < 20 && count(list) == 14; i++) {
            list.scrollBy(0, 100);
            idle();
        }
        int ads = 0;
        for (int i = 0; i < count(list); i++) if (list.getAdapter().getItemViewType(i) == 5) ads++;
        assertEquals(2, ads);
        assertEquals(17, count(list));
        assertNotNull(row(list, 8));
    }

    @Test
    public void deleteMuteAndHideFromTheRowMenu() {
        Map<String, Object> ann = meAnd("Ann Lee");
        conv("c1", user("bob", "Bob Ray"), ann, "Hi", "seen", 100);
        conv("c2", user("cy", "Cy Dee"), ann, "Yo", "seen", 200);
        View list = inbox().findViewById(R.id.chat_list);
        longPressMenu(row(list, 1), R.id.delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete chat", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(list("bob"), doc("Conversations/c1").get("actors"));
        assertEquals("Successfully deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(list));
        longPressMenu(row(list, 0), R.id.mute);
        assertEquals(me, doc("Conversations/c2").get("mute"));
        assertEquals("Chat muted!", ShadowToast.getTextOfLatestToast());
        longPressMenu(row(list, 0), R.id.hide);
        assertEquals(me, doc("Conversations/c2").get("hidden"));
        assertEquals("Chat hidden!", ShadowToast.getTextOfLatestToast());
    }
}
