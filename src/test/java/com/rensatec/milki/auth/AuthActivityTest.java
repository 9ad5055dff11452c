/*
 * Covers the sign-in screen: the start fragment and permission request shown on entry, email
 * sign-up and the User and Tokens documents it writes, login, the refusals for bad or empty input,
 * a cancelled Google picker and password reset. Each test reaches AuthActivity the way the app
 * does, by launching StartActivity signed out and opening the Intent it starts. Helpers type into
 * fields and press buttons, returning whatever activity the press started. assertMain judges
 * success: MainActivity started with start=true and the auth screen finishing.
 */
package com.rensatec.milki.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.MilkiTest;
import com.rensatec.milki.R;
import com.rensatec.milki.StartActivity;
import com.rensatec.milki.auth.fragment.StartFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

public class AuthActivityTest extends MilkiTest {

    private AuthActivity auth() {
        // Building StartActivity while signed out yields its Intent to AuthActivity. Clearing the
        // started-activity queue afterwards means later checks see only what a button press
        // opened.
        Intent i = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class, i).setup().get();
        idle();
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    private static void type(AuthActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Intent click(AuthActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
        // null means the press started no activity; the refusal tests assert exactly that.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertMain(AuthActivity a, Intent next) {
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void authOpensOnStartScreen() {
        AuthActivity a = auth();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("Startup");
        assertTrue(f instanceof StartFragment && f.isVisible());
        assertEquals(Collections.singletonList("Startup"), a.getFragmentTags());
        // The first screen requests two permissions in one call.
        assertTrue(shadowOf(a).getLastRequestedPermission().requestedPermissions.length == 2);
        // Back on the start screen closes the activity instead of popping a fragment.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Recreating the activity must not stack a second copy of the restored fragment: the
        // fragment manager and the activity's own list must each hold one.
        a = Robolectric.buildActivity(AuthActivity.class, a.getIntent()).setup().recreate().get();
        idle();
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        assertEquals(1, a.getFragments().size());
    }

    @Test
    public void newUserSignsUp() {
        AuthActivity a = auth();
        type(a, R.id.fullname, "Ann Lee");
        type(a, R.id.birthdate, "02/03/1999");
        type(a, R.id.email, "ann@milki.test");
        type(a, R.id.password, "secret1");
        assertMain(a, click(a, R.id.signup));
        String uid = FirebaseAuth.getInstance().getUid();
        DocumentSnapshot u = doc("User/" + uid);
        assertEquals(uid, u.get("id"));
        // For the full name given here, the stored username is "ann.lee" and the keywords include
        // the lower-cased first name.
        assertEquals("ann.lee", u.get("username"));
        assertEquals("Ann Lee", u.get("fullname"));
        assertEquals("default", u.get("imageurl"));
        assertEquals("ann@milki.test", u.get("email"));
        assertEquals("02/03/1999", u.get("birthdate"));
        assertTrue(((List<?>) u.get("keywords")).contains("ann"));
        assertEquals(uid, doc("Tokens/" + uid).get("uid"));
    }

    @Test
    public void googleSignInWithoutAccountShowsError() {
        AuthActivity a = auth();
        a.findViewById(R.id.google).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // Google sign-in is started for a result with request code 99. Answering it with
        // RESULT_CANCELED must show an error toast and leave the screen open.
        assertEquals(99, picker.requestCode);
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Google sign-in failed, try again or use your email", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void returningUserLogsIn() {
        String uid = signUp("Bo Kim");
        FirebaseAuth.getInstance().signOut();
        AuthActivity a = auth();
        type(a, R.id.email, "bokim@milki.test");
        type(a, R.id.password, "secret1");
        assertMain(a, click(a, R.id.login));
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void wrongPasswordEmptyFieldAndTakenEmailAreRefused() {
        signUp("Bo Kim");
        FirebaseAuth.getInstance().signOut();
        AuthActivity a = auth();
        type(a, R.id.email, "bokim@milki.test");
        type(a, R.id.password, "wrong11");
        // With a wrong password nothing is started, the toast shows the auth error text as it is,
        // and nobody is signed in.
        assertNull(click(a, R.id.login));
        assertEquals("The password is invalid or the user does not have a password.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A single space counts as empty: the field gets a "Required" error and no request is
        // made, so no toast appears. reset clears the earlier toast so that this can be checked.
        type(a, R.id.password, " ");
        ShadowToast.reset();
        assertNull(click(a, R.id.login));
        assertEquals("Required", ((EditText) a.findViewById(R.id.password)).getError());
        assertNull(ShadowToast.getLatestToast());
        type(a, R.id.password, "secret1");
        type(a, R.id.fullname, "Bo Kim");
        type(a, R.id.birthdate, "01/01/2000");
        // Signing up with the email of the existing account is refused, and no second User
        // document is written.
        assertNull(click(a, R.id.signup));
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, all("User").getDocuments().size());
        assertFalse(a.isFinishing());
    }

    @Test
    public void forgotPasswordSendsOnlyToKnownEmail() {
        signUp("Bo Kim");
        FirebaseAuth.getInstance().signOut();
        AuthActivity a = auth();
        type(a, R.id.email, "bokim@milki.test");
        // A reset link is reported as sent for the registered address; for an unknown address the
        // toast carries the auth error instead.
        click(a, R.id.forgot);
        assertEquals("A reset link was sent to your email", ShadowToast.getTextOfLatestToast());
        type(a, R.id.email, "nobody@milki.test");
        click(a, R.id.forgot);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is no user record"));
    }
}
