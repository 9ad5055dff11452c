package com.rensatec.milki.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.MilkiTest;
import org.robolectric.shadows.*;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Helpers of the profile, chat and notification tests: seeded users, waits, rows, menus. */
abstract class SocialTest extends MilkiTest {

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static List<String> list(String... s) {
        return new ArrayList<>(Arrays.asList(s));
    }

    /** Seeds User/{id} with the fields sign-up writes (username: name without spaces); kv overrides them. */
    Map<String, Object> user(String id, String name, Object... kv) {
        String username = name.toLowerCase().replace(" ", "");
        Map<String, Object> u = map("id", id, "fullname", name, "username", username, "imageurl", "default",
                "followers", list(), "followings", list(), "keywords", list(username), "status", "online",
                "signature", Timestamp.now());
        u.putAll(map(kv));
        put("User/" + id, u);
        return u;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    /** The row view at position i, after laying the list out. */
    static View row(View list, int i) {
        RecyclerView rv = (RecyclerView) list;
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static int count(View list) {
        RecyclerView.Adapter<?> a = ((RecyclerView) list).getAdapter();
        return a == null ? 0 : a.getItemCount();
    }

    /** True if the view or one of its children shows text containing s. */
    static boolean shows(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks an entry of the popup menu just shown. */
    static void pick(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** Answers Yes to the dialog just shown; returns its title. */
    static String yes() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(d).getTitle().toString();
    }

    /** The activity a started, checked to be of class c. */
    static Intent next(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    List<DocumentSnapshot> docs(String collection) {
        return all(collection).getDocuments();
    }

    Object field(String path, String name) {
        return doc(path).get(name);
    }
}
