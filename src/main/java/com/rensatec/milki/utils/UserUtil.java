package com.rensatec.milki.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.rensatec.milki.model.Friendship;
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
    private static ListenerRegistration registration;
    private static String listenedId;

    public static List<String> getFollowings() {
        return followings;
    }

    public static List<String> getFollowers() {
        return followers;
    }

    /**
     * Keeps one snapshot listener on the signed-in user's document, replaced when another user
     * signs in, and returns currentUser as it is now; the listener updates it later, so the value
     * can be null or out of date.
     */
    public static User getCurrentUser(Context context) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null){
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (registration != null && user.getUid().equals(listenedId)) return currentUser;
            if (registration != null) registration.remove();
            listenedId = user.getUid();
            registration = FirebaseFirestore.getInstance().collection("User").document(user.getUid()).addSnapshotListener(new EventListener<DocumentSnapshot>() {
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

    public static Task<List<User>> getMyFollowings(){
        // With no cached user this queries actors containing "".
        return FirebaseFirestore.getInstance().collection("Relationships").whereArrayContains("actors", getCurUserId()).get()
                .continueWith(task -> {
                    if (task.isSuccessful()) {
                        // The lists are made anew on each successful result
                        usersFollowed = new ArrayList<>();
                        List<String> followings = new ArrayList<>();
                        List<String> followers = new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            Friendship friendship = documentSnapshot.toObject(Friendship.class);
                            // Each relationship has one follower and one followed user; friends
                            // follow each other both ways.
                            boolean follows = getCurUserId().equals(friendship.getFollower().getId());
                            User user = follows ? friendship.getFollowed() : friendship.getFollower();
                            if (follows || friendship.isFriends()) {
                                usersFollowed.add(user);
                                followings.add(user.getId());
                            }
                            if (!follows || friendship.isFriends()) {
                                followers.add(user.getId());
                            }
                        }
                        UserUtil.followings = followings;

                        UserUtil.followers = followers;
                    }
                    // Completes once the query has: null until the first success, and otherwise
                    // the results of the latest success.
                    return usersFollowed;
                });
    }
}
