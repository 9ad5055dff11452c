/*
 * Shared fixture for the post tests. It seeds users and a single post into Firestore through the
 * MilkiTest helpers, starts MainActivity and keeps the first row of the Trends list in card so
 * subclasses can click and read its views. The other helpers force RecyclerView layout, work the
 * latest AlertDialog and read array fields from documents. open, or setting main and calling bind,
 * must run before click or text, because both read card.
 */
package com.rensatec.milki;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Ann signed in, Bob's (or her own) post p1 on the Trends tab, helpers for rows and dialogs. */
public abstract class PostTest extends MilkiTest {
    /**
     * The id returned by signUp for the signed-in account.
     */
    protected String me;
    protected MainActivity main;
    /**
     * The view holder at adapter position 0 after the last bind; it is null if the list had no
     * rows, and click or text then throw.
     */
    protected RecyclerView.ViewHolder card;

    /**
     * Builds a User map whose username equals its id and whose follower lists start empty. The
     * varargs are read as key, value pairs: user("x", "X Y", "bio", "hi") adds bio=hi. An odd
     * count throws at more[i + 1].
     */
    protected static Map<String, Object> user(String id, String name, Object... more) {
        Map<String, Object> u = new HashMap<>();
        u.put("id", id);
        u.put("username", id);
        u.put("fullname", name);
        u.put("imageurl", "default");
        u.put("followers", new ArrayList<>());
        u.put("followings", new ArrayList<>());
        for (int i = 0; i < more.length; i += 2) u.put((String) more[i], more[i + 1]);
        return u;
    }

    /** Signs Ann up, seeds Bob and post p1 of publisher ("bob", or Ann for null), starts the app. */
    protected void open(String publisher, String text, Object... more) {
        me = signUp("Ann Lee");
        put("User/bob", user("bob", "Bob Ray"));
        Map<String, Object> p = new HashMap<>();
        p.put("postid", "p1");
        p.put("description", text);
        p.put("publisher", publisher == null ? me : publisher);
        p.put("postimage", "file:///none/p1.jpg?alt=media");
        p.put("time", System.currentTimeMillis());
        p.put("shareCount", 1);
        p.put("timestamp", Timestamp.now());
        // For an own post the creator is the signed-up account's stored document data; for someone
        // else's post it is a fresh map for the seeded second user.
        p.put("creator", publisher == null ? doc("User/" + me).getData() : user("bob", "Bob Ray"));
        // The array fields start empty so the like, save and share tests can assert their exact
        // contents.
        for (String f : new String[]{"likers", "commenters", "shares", "saves", "views"}) p.put(f, new ArrayList<>());
        // Extra pairs are applied last, so they can override any default above.
        for (int i = 0; i < more.length; i += 2) p.put((String) more[i], more[i + 1]);
        put("Posts/p1", p);
        main = startMain();
        bind();
    }

    protected RecyclerView bind() {
        RecyclerView rv = main.findViewById(R.id.trends_recycler);
        card = row(rv, 0);
        return rv;
    }

    protected static RecyclerView.ViewHolder row(View list, int i) {
        RecyclerView rv = (RecyclerView) list;
        // idle comes first so that pending Firestore results reach the adapter. The exact
        // 1080x5000 measure and layout then make the RecyclerView create view holders; without
        // them findViewHolderForAdapterPosition returns null.
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv.findViewHolderForAdapterPosition(i);
    }

    /** The texts of view id in every bound row of the list. */
    protected static List<String> texts(View list, int id) {
        RecyclerView rv = (RecyclerView) list;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            out.add(((TextView) row(rv, i).itemView.findViewById(id)).getText().toString());
        return out;
    }

    protected void click(int id) {
        card.itemView.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) card.itemView.findViewById(id)).getText().toString();
    }

    protected static void confirm(String typed) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With null, OK is pressed without touching the dialog; otherwise the dialog's custom view
        // must be an EditText, or the cast throws.
        if (typed != null) ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static String typed() {
        return ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    protected List<?> field(String path, String f) {
        // The cast is unchecked; a missing field gives null.
        return (List<?>) doc(path).get(f);
    }

    protected static List<String> ids(String... ids) {
        return Arrays.asList(ids);
    }
}
