/*
 * Checks MainActivity's bottom-tab navigation, its back history, and how it survives recreation.
 * It also covers the presence fields written on resume and pause, the unread notification badge,
 * and sign-out from settings. Each test signs a user up, starts MainActivity through the shared
 * helpers, and reads the visible fragment with shown().
 */
package com.rensatec.milki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.chat.ChatFragment;
import com.rensatec.milki.fragments.DiscoveryFragment;
import com.rensatec.milki.fragments.HomeFragment;
import com.rensatec.milki.fragments.TrendsFragment;
import com.rensatec.milki.fragments.UserProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public class MainActivityTest extends MilkiTest {

    /**
     * Home shows Trends until changeTab("Home") is called; after that the same tab shows
     * HomeFragment.
     */
    @Test
    public void opensOnTrendsAndTabsShowTheirScreens() {
        signUp("Ann Lee");
        MainActivity main = startMain();
        assertTrue(shown(main) instanceof TrendsFragment);
        main.findViewById(R.id.re_discover).performClick();
        assertTrue(shown(main) instanceof DiscoveryFragment);
        main.findViewById(R.id.re_chat).performClick();
        assertTrue(shown(main) instanceof ChatFragment);
        main.findViewById(R.id.re_profile).performClick();
        assertTrue(shown(main) instanceof UserProfileFragment);
        main.onBackPressed();
        assertTrue(shown(main) instanceof ChatFragment);
        main.findViewById(R.id.re_home).performClick();
        assertTrue(shown(main) instanceof TrendsFragment);
        main.changeTab("Home");
        main.findViewById(R.id.re_home).performClick();
        assertTrue(shown(main) instanceof HomeFragment);
    }

    /**
     * Visiting Discover a second time does not leave its earlier entry behind: back goes Chat,
     * then Trends, and the third back finishes the activity.
     */
    @Test
    public void backWalksTheVisitedScreensThenCloses() {
        signUp("Ann Lee");
        MainActivity main = startMain();
        main.findViewById(R.id.re_discover).performClick();
        main.findViewById(R.id.re_chat).performClick();
        main.findViewById(R.id.re_discover).performClick();
        main.onBackPressed();
        assertTrue(shown(main) instanceof ChatFragment);
        main.onBackPressed();
        assertTrue(shown(main) instanceof TrendsFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * After recreate, tapping Chat must reuse the restored fragment tagged Chat rather than add
     * another, and back still reaches Discovery.
     */
    @Test
    public void recreatedMainKeepsItsTabsAndBackOrder() {
        signUp("Ann Lee");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("start", true)).setup();
        c.get().findViewById(R.id.re_discover).performClick();
        c.get().findViewById(R.id.re_chat).performClick();
        MainActivity main = c.recreate().get();
        main.findViewById(R.id.re_chat).performClick();
        idle();
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> "Chat".equals(f.getTag())).count());
        main.onBackPressed();
        assertTrue(shown(main) instanceof DiscoveryFragment);
    }

    @Test
    public void presenceIsWrittenOnResumeAndPause() {
        String uid = signUp("Ann Lee");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("start", true)).setup();
        idle();
        assertEquals("online", doc("User/" + uid).get("status"));
        c.pause();
        DocumentSnapshot u = doc("User/" + uid);
        // On pause, status holds a positive number as a string instead of online, and lastSeen and
        // typingTo are set too.
        assertTrue(Long.parseLong((String) u.get("status")) > 0);
        assertNotNull(u.get("lastSeen"));
        assertEquals("none", u.get("typingTo"));
    }

    /**
     * Notifications document with an owner uid, a seen flag and a time in milliseconds.
     */
    private void notify(String id, String owner, boolean seen, long time) {
        Map<String, Object> n = new HashMap<>();
        n.put("owner", owner);
        n.put("seen", seen);
        n.put("time", time);
        put("Notifications/" + id, n);
    }

    @Test
    public void badgeCountsRecentUnseenNotifications() {
        String uid = signUp("Ann Lee");
        long now = System.currentTimeMillis();
        // Only a and b count: c is seen, d belongs to someone else, and e is five days old, so the
        // badge shows 2.
        notify("a", uid, false, now);
        notify("b", uid, false, now - 1000);
        notify("c", uid, true, now);
        notify("d", "someone", false, now);
        notify("e", uid, false, now - 5 * 86400000L);
        MainActivity main = startMain();
        TextView badge = main.findViewById(R.id.unread_msg_number);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        // Nine more unseen notifications make 11, which the badge caps as 9+.
        for (int i = 0; i < 9; i++) notify("n" + i, uid, false, now);
        idle();
        assertEquals("9+", badge.getText().toString());
        main.findViewById(R.id.re_chat).performClick();
        // Opening chat hides the main badge. One more notification makes 12, which the inbox
        // counter inside the chat screen shows as 10+.
        assertEquals(View.GONE, badge.getVisibility());
        notify("z", uid, false, now + 1);
        idle();
        assertEquals("10+", ((TextView) shown(main).getView().findViewById(R.id.unread_inbox_number)).getText().toString());
    }

    @Test
    public void signingOutInSettingsReturnsToStart() {
        signUp("Ann Lee");
        MainActivity main = startMain();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(main, ActivitySettings.class).putExtra("title", "settings")).setup().get();
        idle();
        settings.findViewById(R.id.logout).performClick();
        idle();
        assertTrue(settings.isFinishing());
        // Sign-out starts StartActivity from main with NEW_TASK and CLEAR_TASK, and both
        // activities finish.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(main.isFinishing());
    }
}
