/*
 * Drives HelpActivity, the screen reached from settings entries for donating and restoring
 * purchases, and checks what it writes to the Supports collection. One test uses the default
 * billing client and stops at a single processing record. Another swaps in PaidBillingClient after
 * onCreate, so the flow carries on to a purchased record.
 */
package com.rensatec.milki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PaidBillingClient;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class HelpActivityTest extends MilkiTest {

    /**
     * Builds the activity from the intent SettingsTest.follow makes for that entry, then drains
     * the looper so billing and store callbacks finish.
     */
    private static HelpActivity open(int entry) {
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, SettingsTest.follow(entry)).setup().get();
        idle();
        return h;
    }

    /**
     * Measuring and laying the recycler out at 1080x1920 creates its view holders. Without that,
     * findViewHolderForAdapterPosition returns null and the .itemView access throws.
     */
    private static View row(HelpActivity h, int position) {
        RecyclerView rv = h.findViewById(R.id.recycler_list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void donationScreenListsAskedProductsAndStaysUnpaid() {
        signUp("Ann Lee");
        HelpActivity h = open(R.id.donate);
        assertEquals("Support development", h.getSupportActionBar().getTitle().toString());
        assertEquals("Success connecting to billing Client", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, h.findViewById(R.id.progressBar).getVisibility());
        // Five product rows in the list.
        assertEquals(5, ((RecyclerView) h.findViewById(R.id.recycler_list)).getAdapter().getItemCount());
        View row = row(h, 1);
        assertEquals("rensatec.milky.donate_200: ", ((TextView) row.findViewById(R.id.post)).getText().toString());
        // Starting a purchase writes one Supports document with processing true and no purchased
        // field.
        row.findViewById(R.id.btn_follow).performClick();
        idle();
        List<DocumentSnapshot> supports = all("Supports").getDocuments();
        assertEquals(1, supports.size());
        assertEquals(true, supports.get(0).get("processing"));
        assertNull(supports.get(0).get("purchased"));
    }

    @Test
    public void restoreOnlyTellsItIsRestoring() {
        signUp("Ann Lee");
        HelpActivity h = open(R.id.restore);
        assertEquals("Restoring purchases..", ((TextView) h.findViewById(R.id.donation_status)).getText().toString());
    }

    @Test
    public void paidDonationIsRecordedAndAcknowledged() {
        signUp("Ann Lee");
        ActivityController<HelpActivity> c = Robolectric.buildActivity(HelpActivity.class).create();
        HelpActivity h = c.get();
        // Set between create and start, so the activity uses this client from start() onward.
        h.billingClient = new PaidBillingClient(h);
        c.start().resume().visible();
        idle();
        View row = row(h, 1);
        assertEquals("Lunch: A meal", ((TextView) row.findViewById(R.id.post)).getText().toString());
        assertEquals("$10", ((TextView) row.findViewById(R.id.price)).getText().toString());
        row.findViewById(R.id.btn_follow).performClick();
        idle();
        List<DocumentSnapshot> supports = all("Supports").getDocuments();
        // Query order is not relied on, so the started record is the one that carries a purchase
        // map. The finished record lacks it and has purchased true, processing false, and a result
        // and timestamp.
        DocumentSnapshot started = supports.get(0).get("purchase") != null ? supports.get(0) : supports.get(1);
        assertEquals(true, started.get("processing"));
        assertEquals("Lunch", ((Map<?, ?>) started.get("purchase")).get("title"));
        assertEquals("Ann Lee", ((Map<?, ?>) started.get("user")).get("fullname"));
        assertEquals(2, supports.size());
        DocumentSnapshot done = supports.get(0).get("purchase") == null ? supports.get(0) : supports.get(1);
        assertEquals(true, done.get("purchased"));
        assertEquals(false, done.get("processing"));
        assertTrue(done.get("result") != null && done.get("timestamp") != null);
    }
}
