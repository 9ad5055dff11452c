// Stand-in for Firebase Auth (not served here): accounts kept in the process.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Accounts and the signed-in user live only in this process's memory, unlike Firebase Auth, which
 * keeps them on its servers and restores the user after a restart; every task returned here is
 * already complete.
 */
public class FirebaseAuth {
    private static final String BAD_EMAIL = "The email address is badly formatted.";
    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    @Nullable
    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) return Tasks.forException(new Exception(BAD_EMAIL));
        if (accounts.containsKey(key(email))) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        FirebaseUser user = new FirebaseUser(newUid(), email, password, null, null);
        accounts.put(key(email), user);
        return signIn(user, true);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) return Tasks.forException(new Exception(BAD_EMAIL));
        FirebaseUser user = accounts.get(key(email));
        if (user == null) return Tasks.forException(new Exception(NO_USER));
        if (user.password == null || !user.password.equals(password)) {
            return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        }
        return signIn(user, false);
    }

    // Firebase signs in with a Google credential only once Google vouches for its id token; there is no Google
    // here to vouch for one, so every credential is refused as Firebase refuses a token it cannot verify.
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new Exception("The supplied auth credential is malformed or has expired."));
    }

    /**
     * No email is sent; the task only succeeds when the account exists, whereas Firebase Auth
     * mails a reset link.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!isEmail(email)) return Tasks.forException(new Exception(BAD_EMAIL));
        if (!accounts.containsKey(key(email))) return Tasks.forException(new Exception(NO_USER));
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    boolean hasAccount(String email) {
        return email != null && accounts.containsKey(key(email));
    }

    private Task<AuthResult> signIn(FirebaseUser user, boolean isNew) {
        currentUser = user;
        notifyListeners();
        AuthResult result = () -> () -> isNew;
        return Tasks.forResult(result);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28) uid.append(chars.charAt(random.nextInt(chars.length())));
        return uid.toString();
    }
}
