/*
 * Checks where the launch activity sends the user. With nobody signed in it opens AuthActivity;
 * with an account signed in it opens MainActivity with the "start" extra set to true. It finishes
 * itself in both cases. It runs on plain Robolectric without the MilkiTest base, so tearDown signs
 * out and clears Firestore persistence itself, keeping state from one test out of the next.
 */
package com.rensatec.milki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.rensatec.milki.auth.AuthActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.getInstance().clearPersistence();
    }

    @Test
    public void nobodySignedInOpensAuth() {
        // Signs out explicitly so that the result does not depend on the order the tests run in.
        FirebaseAuth.getInstance().signOut();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        System.out.println("StartActivity opened " + next.getComponent().getClassName());
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void signedInUserOpensMain() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("start@milki.test", "secret1");
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        System.out.println("StartActivity opened " + next.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start", false));
        assertTrue(start.get().isFinishing());
    }
}
