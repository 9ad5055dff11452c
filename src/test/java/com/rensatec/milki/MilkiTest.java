/*
 * Base for the Robolectric app tests. Before each test it signs out and clears Firestore
 * persistence, clears the auth instance's accounts map, and nulls the cached singletons and
 * current user so no state leaks between tests. Subclasses then create users through
 * AuthRepository and start MainActivity with the start extra. They read and write Firestore
 * synchronously through helpers that drain the main looper before taking a task's result.
 */
package com.rensatec.milki;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.auth.AuthRepository;
import com.rensatec.milki.services.VideoPreLoadingService;
import com.rensatec.milki.utils.PostUtils;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.utils.UserUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** Base of the job tests: a clean store, users made through the app's own sign-up, the app started as users start it. */
@RunWith(RobolectricTestRunner.class)
public abstract class MilkiTest {
    protected final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void resetApp() throws Exception {
        FirebaseAuth.getInstance().signOut();
        ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(FirebaseAuth.getInstance(), "accounts")).clear();
        db.clearPersistence();
        // Nulls each static field whose type is its own class, so the next getInstance builds a
        // fresh instance. Static fields of other types are left alone.
        for (Class<?> c : new Class<?>[]{WriteToFirebase.class, PostUtils.class, PreferencesUtility.class, AuthRepository.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        UserUtil.currentUser = null;
        // The system hands bound clients the service's binder; Robolectric hands null unless told.
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, VideoPreLoadingService.class),
                Robolectric.setupService(VideoPreLoadingService.class).onBind(null));
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        db.clearPersistence();
    }

    /** Signs a new user up through AuthRepository and leaves them signed in; returns the uid. */
    protected String signUp(String fullname) {
        String email = fullname.toLowerCase().replace(" ", "") + "@milki.test";
        AuthRepository.getInstance(RuntimeEnvironment.getApplication())
                .signupNewUser(fullname, email, "01/01/2000", "secret1", null);
        // The sign-up callbacks run on the main looper. If it were not drained first,
        // getCurrentUser could still be null here.
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected void signIn(String fullname) {
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(fullname.toLowerCase().replace(" ", "") + "@milki.test", "secret1");
        idle();
    }

    /** Starts MainActivity as StartActivity does for a signed-in user. */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("start", true)).setup().get();
        idle();
        return main;
    }

    protected Fragment shown(MainActivity main) {
        idle();
        // Returns the first visible fragment in fragment_container, or null when none is visible.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f.isVisible() && f.getId() == R.id.fragment_container) return f;
        return null;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected DocumentReference ref(String path) {
        // Segments alternate between collection and document, so "a/b/c/d" is document d in
        // subcollection c of a/b. An odd segment count fails on p[i + 1].
        String[] p = path.split("/");
        DocumentReference r = db.collection(p[0]).document(p[1]);
        for (int i = 2; i < p.length; i += 2) r = r.collection(p[i]).document(p[i + 1]);
        return r;
    }

    protected DocumentSnapshot doc(String path) {
        idle(); // writes still queued on the main looper land before the read
        return await(ref(path).get());
    }

    protected QuerySnapshot all(String collection) {
        idle();
        return await(db.collection(collection).get());
    }

    protected void put(String path, Map<String, Object> data) {
        // Uses set without merge, so any existing document at the path is replaced whole.
        await(ref(path).set(data));
    }

    protected static <T> T await(com.google.android.gms.tasks.Task<T> task) {
        idle();
        // getResult throws if the task is still incomplete after draining, or if it failed.
        return task.getResult();
    }

    /** The app goes to the background and comes back to the activity. */
    protected static void awayAndBack(android.app.Activity a) {
        // Runs pause, stop, start and resume through Instrumentation. The protected onPostResume
        // is then called by reflection, and the looper is drained.
        android.app.Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnStart(a);
        i.callActivityOnResume(a);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(a, "onPostResume");
        idle();
    }
}
