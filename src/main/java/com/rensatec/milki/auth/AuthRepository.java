/*
 * Wraps Firebase Auth and Firestore for sign-up, sign-in and password reset as a singleton held
 * for the whole process. Both sign-up paths create or sign in the auth account first. Only after
 * that succeeds do they write a profile document keyed by the user's uid into the "User"
 * collection and, separately, store the device's instance ID token under the same uid in "Tokens".
 * Callers learn the result through MCallBack: onError code 1 for an auth failure, code 0 for a
 * failed profile write, and onSuccess(null) otherwise. Email login and reset requests return the
 * Firebase task for the caller to observe.
 */
package com.rensatec.milki.auth;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MCallBack;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.UserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthRepository {
    /**
     * This is replaced on every getInstance call, and the token listeners read it later, so they
     * see whichever context was passed most recently.
     */
    static Context context;
    private FirebaseAuth auth;
    /**
     * Only signupViaGoogle writes through this reference. The email path looks up the "User"
     * collection again, so setUserRef has no effect on it.
     */
    private CollectionReference userRef;
    private static AuthRepository instance;
    private List<String> temps = new ArrayList<>();
    private List<User> userList = new ArrayList<>();
    private MutableLiveData<List<User>> usersData = new MutableLiveData<>();

    public AuthRepository(FirebaseAuth auth){
        this.auth = auth;
        this.userRef = FirebaseFirestore.getInstance().collection("User");
    }

    /**
     * The first call creates the instance with the default FirebaseAuth. Later calls return that
     * same instance and only update the context.
     */
    public static AuthRepository getInstance(Context context){
        AuthRepository.context = context;
        if (instance == null){
            instance = new AuthRepository(FirebaseAuth.getInstance());
        }
        return instance;
    }

    /**
     * This changes the collection used for Google sign-up profile writes.
     */
    public void setUserRef(CollectionReference userRef) {
        this.userRef = userRef;
    }

    //-----------------------------------------------------------------------------------------------------
    // Signup a User.
    public void signupNewUser(String fullname, String email, String birthdate, String password, MCallBack callback) {
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The verification send starts here. The boolean it returns only reports whether
                // that task had already completed successfully when it was checked, and the value
                // is ignored here.
                sendVerification(email);
                FirebaseUser firebaseUser = auth.getCurrentUser();
                if (firebaseUser != null) {

                    //-----------------------------------------------------------------------------------------------
                    // Store the instance ID token
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                            new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                    HashMap<String, Object> tokenMap = new HashMap<String, Object>();

                                    tokenMap.put("uid", firebaseUser.getUid());
                                    tokenMap.put("token", instanceIdResult.getToken());
                                    tokenMap.put("user", UserUtil.getCurrentUser(context));

                                    // set() without merge replaces the whole token document, so
                                    // each uid keeps only the most recently stored token.
                                    FirebaseFirestore.getInstance().collection("Tokens").document(firebaseUser.getUid()).set(tokenMap);
                                }
                            }
                    );
                    boolean isNewUser = task.getResult().getAdditionalUserInfo().isNewUser();
                    String id = auth.getCurrentUser().getUid();
                    // The username comes from the lowercased full name, while the full name itself
                    // is stored as typed.
                    String username = MyTextUtils.condenseUsername(fullname.toLowerCase());
                    // Four empty photo slots are created, so every new profile starts with the
                    // same keys.
                    Map<String, String> profilePhotos = new HashMap<>();
                    profilePhotos.put("firstphoto", "");
                    profilePhotos.put("secondphoto", "");
                    profilePhotos.put("thirdphoto", "");
                    profilePhotos.put("fourthphoto", "");
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("id", id);
                    map.put("username", username);
                    map.put("fullname", fullname);
                    map.put("imageurl", "default");
                    map.put("email", email);
                    map.put("birthdate", birthdate);
                    map.put("gender", "");
                    map.put("profilePhotos", profilePhotos);
                    // The signature is set by the server, while time and status use the device
                    // clock. The two currentTimeMillis calls can differ by a few milliseconds.
                    map.put("signature", FieldValue.serverTimestamp());
                    map.put("time", System.currentTimeMillis());
                    map.put("verified", false);
                    map.put("popular", false);
                    map.put("followers", new ArrayList<String>());
                    map.put("followings", new ArrayList<String>());
                    map.put("keywords", MyTextUtils.generateSearchKeywords(fullname));
                    map.put("status", "" + System.currentTimeMillis());

                    // set() replaces any document that already exists under this uid.
                    FirebaseFirestore.getInstance().collection("User").document(id)
                            .set(map)
                            .addOnCompleteListener(task1 -> {
                                if (task1.isSuccessful()) {
                                    User user = new User(id, username, fullname, "default", "");
                                    if (callback != null)
                                        callback.onSuccess(null);

                                } else {
                                    if (callback != null)
                                        callback.onError(0, task1.getException().getLocalizedMessage());
                                }
                            });
                }
            } else {
                // Code 1 marks a failure of the auth step, such as an email already in use or a
                // rejected password.
                if (callback != null)
                    callback.onError(1, task.getException().getLocalizedMessage());
            }
        });
    }

    public void signupViaGoogle(AuthCredential credential, MCallBack callback) {
        auth.signInWithCredential(credential).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Only first-time Google accounts get a profile and a token document. A returning
                // account goes straight to onSuccess below, without any write.
                boolean isNewUser = task.getResult().getAdditionalUserInfo().isNewUser();
                if (isNewUser) {
                    FirebaseUser firebaseUser = auth.getCurrentUser();
                    HashMap<String, Object> map = new HashMap<>();
                    if (firebaseUser != null) {

                        //-----------------------------------------------------------------------------------------------
                        // Store the instance ID token
                        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                                new OnSuccessListener<InstanceIdResult>() {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult) {
                                        HashMap<String, Object> tokenMap = new HashMap<String, Object>();

                                        tokenMap.put("uid", firebaseUser.getUid());
                                        tokenMap.put("token", instanceIdResult.getToken());
                                        tokenMap.put("user", UserUtil.getCurrentUser(context));

                                        FirebaseFirestore.getInstance().collection("Tokens").document(firebaseUser.getUid()).set(tokenMap);
                                    }
                                }
                        );

                        String id = firebaseUser.getUid();
                        // The account must have a display name, or these calls throw before
                        // anything is written. An account without a photo gets "default".
                        String username = MyTextUtils.condenseUsername(firebaseUser.getDisplayName().toLowerCase());
                        String fullName = firebaseUser.getDisplayName();
                        // For example, an account with no photo URL is stored with imageurl
                        // "default", the same value the email path uses.
                        String imageurl = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : "default";
                        map.put("id", id);
                        map.put("username", username);
                        map.put("fullname", fullName);
                        Map<String, String> profilePhotos = new HashMap<>();
                        profilePhotos.put("firstphoto", "");
                        profilePhotos.put("secondphoto", "");
                        profilePhotos.put("thirdphoto", "");
                        profilePhotos.put("fourthphoto", "");
                        map.put("imageurl", imageurl);
                        if (firebaseUser != null)
                            map.put("email", firebaseUser.getEmail());
                        // Google sign-up stores an empty birthdate, while the email path stores
                        // the date the user entered.
                        map.put("birthdate", "");
                        map.put("gender", "");
                        map.put("profilePhotos", profilePhotos);
                        map.put("signature", FieldValue.serverTimestamp());
                        map.put("time", System.currentTimeMillis());
                        map.put("verified", false);
                        map.put("popular", false);
                        map.put("followers", new ArrayList<String>());
                        map.put("followings", new ArrayList<String>());
                        map.put("keywords", MyTextUtils.generateSearchKeywords(fullName));
                        map.put("status", "" + System.currentTimeMillis());

                        // This write goes through userRef, so it follows any collection set with
                        // setUserRef.
                        userRef.document(id)
                                .set(map)
                                .addOnCompleteListener(task1 -> {
                                    if (task1.isSuccessful()) {
                                        // Only this path fills UserUtil.currentUser after a
                                        // successful write; the email path leaves it unchanged.
                                        UserUtil.currentUser = new User(id, username, fullName, imageurl, "");
                                        if (callback != null)
                                            callback.onSuccess(null);
                                    } else {
                                        if (callback != null)
                                            callback.onError(0, task1.getException().getLocalizedMessage());
                                    }
                                });
                    }
                } else {
                    // Returning Google users are reported as a success with no Firestore write.
                    if (callback != null)
                        callback.onSuccess(null);
                }
            }
            else {
                if (callback != null)
                    callback.onError(1, task.getException().getLocalizedMessage());
            }
        });
    }
    //-----------------------------------------------------------------------------------------------------
    // Login existing user with credentials
    public Task<AuthResult> loginWithEmail(String email, String password) {
        // No listener is attached here; the caller handles success and failure on the returned
        // task.
        return auth.signInWithEmailAndPassword(email, password);
    }

    //--------------------------------------------------------------------------------------------------------------
    // Send a link to the USER's E-Mail to reset password
    public Task<Void> sendForgotPasswordLink(String email) {
        // The returned task reports whether Firebase accepted the reset request for this address.
        return auth.sendPasswordResetEmail(email);
    }

    public boolean sendVerification(String email) {
        // A signed-in user is required here, because a null current user throws
        // NullPointerException.
        return auth.getCurrentUser().sendEmailVerification().isSuccessful();
    }
}
