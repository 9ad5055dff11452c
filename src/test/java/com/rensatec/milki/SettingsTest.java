/*
 * Exercises the settings activity: reaching it from the profile, toggling stored preferences, the
 * static info pages, sending feedback and the paged feedback list. Most tests call follow, which
 * opens settings, taps an entry and captures the Intent that entry starts. They then open that
 * Intent as a second ActivitySettings and inspect the fragment placed in fragment_container.
 * Feedback is stored as documents in Reports, which the list tests also seed directly through
 * report.
 */
package com.rensatec.milki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.create.CreatePostTest;
import com.rensatec.milki.fragments.SendFeedbackFragment;
import com.rensatec.milki.fragments.SettingsFragment;
import com.rensatec.milki.fragments.ShowDataFragment;
import com.rensatec.milki.fragments.ShowFeedbacksFragment;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.videos.VideoFeedsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsTest extends MilkiTest {

    static ActivitySettings open(Intent intent) {
        // setup() runs the activity through create, start and resume; idle then delivers pending
        // async callbacks before the caller looks at views.
        ActivitySettings a = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        idle();
        return a;
    }

    /** Opens the settings screen and follows the entry with the given id. */
    static Intent follow(int id) {
        ActivitySettings s = open(new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class).putExtra("title", "settings"));
        s.findViewById(id).performClick();
        // Returns the Intent the entry started, or null if it started none; the settings activity
        // that produced it stays open.
        return shadowOf(s).getNextStartedActivity();
    }

    private static Fragment content(ActivitySettings a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View row(ActivitySettings a, int i) {
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        // measure(0, 0) is UNSPECIFIED in both directions; the 20000px tall layout lets rows far
        // down the list, such as position 8 on the FAQ page, get view holders.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void profileOpensSettingsThatKeepPreferences() {
        signUp("Ann Lee");
        MainActivity main = startMain();
        main.findViewById(R.id.re_profile).performClick();
        shown(main).getView().findViewById(R.id.settings).performClick();
        ActivitySettings s = open(shadowOf(main).getNextStartedActivity());
        assertTrue(content(s) instanceof SettingsFragment);
        PreferencesUtility prefs = PreferencesUtility.getInstance(s);
        // Each control is clicked once from its default state; the asserts give the stored values
        // expected after that one click.
        s.findViewById(R.id.data_saver).performClick();
        s.findViewById(R.id.last_seen).performClick();
        s.findViewById(R.id.discoverable).performClick();
        assertTrue(prefs.getDatasaverOn());
        assertEquals("Nobody", prefs.getLastSeen());
        assertEquals("Public", prefs.getPrivacy());
    }

    @Test
    public void infoPagesListTheirEntries() {
        // Three parallel arrays, indexed together by i: the entry to follow, the expected row
        // count and the expected title of the first row.
        int[] ids = {R.id.licences, R.id.faq, R.id.policy};
        int[] counts = {10, 9, 3};
        String[] first = {"Android-ImageCropView", "Forgot password?", "Account privacy"};
        for (int i = 0; i < 3; i++) {
            ActivitySettings page = open(follow(ids[i]));
            assertTrue(content(page) instanceof ShowDataFragment);
            assertEquals(counts[i], ((RecyclerView) page.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
            assertEquals(first[i], ((TextView) row(page, 0).findViewById(R.id.title)).getText().toString());
            if (ids[i] == R.id.faq) {
                assertEquals("Filter posts", ((TextView) row(page, 8).findViewById(R.id.title)).getText().toString());
                String answer = ((TextView) row(page, 8).findViewById(R.id.message)).getText().toString();
                // The last FAQ answer must mention search and filter but not like.
                assertTrue(answer.contains("search") && answer.contains("filter") && !answer.contains("like"));
            }
        }
    }

    @Test
    public void feedbackIsSentToReports() {
        String uid = signUp("Ann Lee");
        ActivitySettings page = open(follow(R.id.feedback));
        assertTrue(content(page) instanceof SendFeedbackFragment);
        ((EditText) page.findViewById(R.id.description)).setText(" Love it ");
        // The description was typed with leading and trailing spaces; the stored report must hold
        // it trimmed.
        page.findViewById(R.id.send).performClick();
        idle();
        List<DocumentSnapshot> reports = all("Reports").getDocuments();
        assertEquals(1, reports.size());
        DocumentSnapshot r = reports.get(0);
        assertEquals("Love it", r.get("description"));
        assertEquals(uid, r.get("publisher"));
        // Feedback uses the Reports shape: postid holds the document's own id, and postimage is
        // empty when no image was attached.
        assertEquals(r.getReference().getId(), r.get("postid"));
        assertEquals("", r.get("postimage"));
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void emptyFeedbackIsRefusedAndPickedImageIsUploaded() throws Exception {
        signUp("Ann Lee");
        ActivitySettings page = open(follow(R.id.feedback));
        // Sending with an empty field puts an error on the field and writes nothing.
        page.findViewById(R.id.send).performClick();
        idle();
        assertEquals("Write your feedback first", ((EditText) page.findViewById(R.id.description)).getError());
        assertTrue(all("Reports").isEmpty());
        // Seeds a one-photo gallery through CreatePostTest so that the image button has something
        // to choose.
        CreatePostTest.seedGallery();
        ((EditText) page.findViewById(R.id.description)).setText("See this");
        page.findViewById(R.id.image).performClick();
        idle();
        assertTrue(content(page) instanceof GalleryFragment);
        page.findViewById(R.id.choose).performClick();
        // The pick finishes asynchronously; until waits for the feedback form to be back in the
        // container before sending.
        VideoFeedsTest.until(() -> content(page) instanceof SendFeedbackFragment);
        page.findViewById(R.id.send).performClick();
        idle();
        DocumentSnapshot r = all("Reports").getDocuments().get(0);
        assertEquals("See this", r.get("description"));
        assertTrue(((String) r.get("postimage")).length() > 0);
        assertTrue(page.isFinishing());
    }

    /**
     * Writes a Reports document whose id is also its postid, with a timestamp of the given seconds
     * so tests control the order. On a newest-first list, a report at 2000 comes before one at
     * 1000.
     */
    private void report(String id, String text, long seconds, String uid) {
        Map<String, Object> m = new HashMap<>();
        m.put("postid", id);
        m.put("publisher", uid);
        m.put("description", text);
        m.put("postimage", "");
        m.put("timestamp", new Timestamp(seconds, 0));
        put("Reports/" + id, m);
    }

    @Test
    public void feedbackListShowsReportsNewestFirst() {
        String uid = signUp("Ann Lee");
        report("r1", "Old note", 1000, uid);
        report("r2", "New note", 2000, uid);
        ActivitySettings page = open(follow(R.id.show_feedbacks));
        assertTrue(content(page) instanceof ShowFeedbacksFragment);
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("New note", ((TextView) row(page, 0).findViewById(R.id.post)).getText().toString());
    }

    @Test
    public void feedbackListPagesAndShowsEmptyState() {
        String uid = signUp("Ann Lee");
        ActivitySettings empty = open(follow(R.id.show_feedbacks));
        assertEquals("This list is empty", ((TextView) empty.findViewById(R.id.error_view).findViewById(R.id.title)).getText().toString());
        // Eight reports with timestamps 1000 to 1007 are added after the empty list has loaded;
        // refresh must reload the list and hide the empty state.
        for (int i = 0; i < 8; i++) report("r" + i, "Note " + i, 1000 + i, uid);
        empty.findViewById(R.id.error_view).findViewById(R.id.refresh).performClick();
        idle();
        assertEquals(View.GONE, empty.findViewById(R.id.error_view).getVisibility());
        ActivitySettings page = open(follow(R.id.show_feedbacks));
        RecyclerView rv = page.findViewById(R.id.recycler_view);
        // The first page of a freshly opened list holds 7 of the 8 reports.
        assertEquals(7, rv.getAdapter().getItemCount());
        row(page, 0);
        // Scrolling to the last loaded row and then far past it asks for the next page; the toast
        // reports that nothing more is left.
        rv.scrollToPosition(6);
        rv.scrollBy(0, 100000);
        idle();
        assertEquals("No more data", ShadowToast.getTextOfLatestToast());
        assertEquals(10, rv.getAdapter().getItemCount());
        // Seven more reports bring the total to 15. A new list is opened and scrolled to its end
        // twice so that two further page loads are triggered.
        for (int i = 8; i < 15; i++) report("r" + i, "Note " + i, 1000 + i, uid);
        ActivitySettings more = open(follow(R.id.show_feedbacks));
        RecyclerView list = more.findViewById(R.id.recycler_view);
        for (int i = 0; i < 2; i++) {
            row(more, 0);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            list.scrollBy(0, 100000);
            idle();
        }
        assertEquals(19, list.getAdapter().getItemCount());
    }
}
