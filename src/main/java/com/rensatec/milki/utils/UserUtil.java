package com.rensatec.milki.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.rensatec.milki.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Static cache of the signed-in user and of their follow relationships.
 */
public class UserUtil {
    private static List<User> usersFollowed;
    public static List<String> followings, followers;
    public static User currentUser;
    public static String curUserId;

    public static List<String> getFollowings() {
        return followings;
    }

    public static List<String> getFollowers() {
        return followers;
    }

    /**
     * Each call adds a new snapshot listener and returns currentUser as it is now; the listener
     * updates it later, so the value can be null or out of date.
     */
    public static User getCurrentUser(Context mContext) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null){
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            FirebaseFirestore.getInstance().collection("User").document(user.getUid()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException error) {
                   if (error == null){
                      try {
                          currentUser = documentSnapshot.toObject(User.class);
                      } catch (Exception e){

                      }

                   }
                }
            });
        }
        return  currentUser;

    }

    /**
     * Returns "" when no user is cached, since the null dereference is caught.
     */
    public static String getCurUserId() {
        try {
            curUserId = currentUser.getId();
        } catch (Exception e){
            return "";
        }

        return  curUserId;
    }

    public static List<User> getMyFollowings(){
        // With no cached user this queries follower == "".
        FirebaseFirestore.getInstance().collection("Relationships").whereEqualTo("follower", getCurUserId()).get()
                .addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()) {
                        // The list is created on the first successful result
                        if (usersFollowed == null) {
                            usersFollowed = new ArrayList<>();
                        }
                        List<String> followings = new ArrayList<>();
                        List<String> followers = new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot : task1.getResult()) {
                            User user = documentSnapshot.toObject(User.class);
                            // usersFollowed is appended to on every successful query, while
                            // followings and followers are replaced wholesale.
                            usersFollowed.add(user);
                            followings.add(((String) documentSnapshot.get("followed")));
                            // The query filters on follower, so every entry here equals the
                            // current user's id.
                            followers.add(((String) documentSnapshot.get("follower")));
                        }
                        UserUtil.followings = followings;

                        UserUtil.followers = followers;
                    }
                });
        // Returns before the query completes: null until the first success, and otherwise the
        // results of earlier calls.
        return usersFollowed;
    }
}
