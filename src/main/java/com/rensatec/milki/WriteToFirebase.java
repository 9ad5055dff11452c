/*
 * Writes the app's social actions to Cloud Firestore and Firebase Storage: likes, views, shares,
 * saves, follows, comments and post deletion. Most instance methods first change an array field on
 * the post or user document with arrayUnion or arrayRemove, then write or delete a companion
 * document in a top-level collection, and on success call addNotification. addNotification either
 * merges the current user into an existing grouped notification or creates a new one, and calls
 * sendFcmNotification, which looks up the recipient's token and posts an FCM message through the
 * Retrofit APIService. The instance methods share the static firebaseUser and the Context held by
 * the singleton, so getInstance must have been called with a non-null Context after sign-in before
 * they are used. All writes are asynchronous, and most failures are only logged or swallowed.
 */
package com.rensatec.milki;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;
import com.rensatec.milki.notifications.APIService;
import com.rensatec.milki.notifications.Client;
import com.rensatec.milki.notifications.Cloudmessage;
import com.rensatec.milki.notifications.Data;
import com.rensatec.milki.notifications.MyResponse;
import com.rensatec.milki.notifications.Token;
import com.rensatec.milki.utils.MCallBack;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.UserUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WriteToFirebase {
    private static WriteToFirebase instance;
    private double progress;
     /**
      * Static and shared by the instance methods. It is set from the current auth user on every
      * getInstance call and is null if nobody was signed in then.
      */
     static FirebaseUser firebaseUser;
    /**
     * Used for toasts, the progress dialog, resource strings and UserUtil.getCurrentUser; every
     * non-null Context passed to getInstance replaces it, so dialogs show on whichever Context
     * came last.
     */
    private Context mContext;
    /**
     * Retrofit service for FCM sends, built from the fcm_base_url string resource;
     * sendFcmNotification builds it again if it is null.
     */
    private APIService apiService;


    /**
     * Lazy singleton with no locking. The latest non-null Context passed is kept for toasts,
     * dialogs and UserUtil lookups, and the signed-in user is read again on each call.
     */
    public static WriteToFirebase getInstance(Context context) {
        if (instance == null) {
            instance = new WriteToFirebase(context);
        }
        if (context != null) instance.mContext = context;
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        return instance;
    }

    /**
     * Needs a non-null Context on the first getInstance call, because the base url is read through
     * context.getString; a null there throws before the singleton is stored, so instance stays
     * null.
     */
    private WriteToFirebase(Context context) {
        this.mContext = context;
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (apiService == null) {
            apiService = Client.getClient(context.getString(R.string.fcm_base_url)).create(APIService.class);
        }
    }

    /**
     * isLiked is the state before the tap: true removes the current uid from likes, false adds it,
     * so each user appears at most once. With no signed-in user getCurrentUser returns null, the
     * exception is swallowed and nothing is written. Unlike likePost this writes the likes field
     * and sends no notification.
     */
    public static void addLike(String collection, String postid, boolean isLiked) {
        try {
            if (isLiked) {
                FirebaseFirestore.getInstance().collection(collection).document(postid)
                        .update("likes", FieldValue.arrayRemove(FirebaseAuth.getInstance().getCurrentUser().getUid()));
            } else {
                Log.d("Constraints", "addLike: WriteToFirebase called");
                FirebaseFirestore.getInstance().collection(collection).document(postid)
                        .update("likes", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * arrayUnion keeps views as a set of uids, so repeated views by one user count once; errors,
     * including having no signed-in user, are swallowed.
     */
    public static void addView(String collection, String postid) {
        //add view
        try {
            FirebaseFirestore.getInstance().collection(collection).document(postid)
                    .update("views", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()));
        } catch (Exception ignore) {
        }
    }


    /**
     * Any action other than "like" removes the uid from likers. For a like, the notification url
     * gets a "video" prefix unless collection is "Posts"; addNotification uses that prefix to pick
     * the video wording and strips it again. Both branches read the static firebaseUser, so a null
     * user throws here.
     */
    public void likePost(String collection, Post post, String action) {
        if (action.equals("like")) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", firebaseUser.getUid());
            map.put("postid", post.getPostid());
            map.put("user", UserUtil.getCurrentUser(mContext));
            map.put("timestamp", FieldValue.serverTimestamp());
            map.put("time", System.currentTimeMillis());
            FirebaseFirestore.getInstance().collection(collection)
                    .document(post.getPostid()).update("likers", FieldValue.arrayUnion(firebaseUser.getUid()));

            //add notification
            addNotification(post.getPublisher(), post.getPostid(), collection.equals("Posts") ? post.getPostimage() : "video" + post.getPostimage(), Notification.Type.LIKE, false);
        } else {
            FirebaseFirestore.getInstance().collection(collection)
                    .document(post.getPostid()).update("likers", FieldValue.arrayRemove(firebaseUser.getUid()));

        }
    }

    /**
     * With undo false a share is recorded in three places: the uid in the post's shares array, a
     * new Shares document holding a copy of the post, and a notification once that document is
     * written. With undo true the first two are reversed, and the notification is retracted only
     * when at least one Shares document matched. Both branches act on the Posts collection only.
     */
    public void sharePost(Post post, boolean undo) {
        if (undo) {
            FirebaseFirestore.getInstance().collection("Posts")
                    .document(post.getPostid()).update("shares", FieldValue.arrayRemove(firebaseUser.getUid()));

            // Matching on uid and postid deletes every share this user made of the post, including
            // duplicates from repeated shares; for two such documents both are deleted and a
            // single retraction through addNotification follows.
            FirebaseFirestore.getInstance().collection("Shares").whereEqualTo("uid", firebaseUser.getUid()).whereEqualTo("postid", post.getPostid())
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            documentSnapshot.getReference().delete();
                        }
                        if (!task.getResult().getDocuments().isEmpty()) {
                            addNotification(post.getPublisher(), post.getPostid(), post.getPostimage(), Notification.Type.SHARE, true);
                        }
                    }
                }
            });


        } else {
            // document() with no path creates a fresh id on the device, so the id can be stored
            // inside the map before the write.
            DocumentReference reference = FirebaseFirestore.getInstance().collection("Shares").document();
            FirebaseFirestore.getInstance().collection("Posts")
                    .document(post.getPostid()).update("shares", FieldValue.arrayUnion(firebaseUser.getUid()));

            HashMap<String, Object> map = new HashMap<>();
            map.put("uid", firebaseUser.getUid());
            map.put("user", UserUtil.getCurrentUser(mContext));
            map.put("postid", post.getPostid());
            // Timestamp.now() uses the device clock, unlike the server timestamps written by
            // likePost and addComment.
            map.put("timestamp", Timestamp.now());
            map.put("time", System.currentTimeMillis());
            map.put("post", post);
            map.put("id", reference.getId());

            // The notification waits for the Shares write to succeed; the log line runs on failure
            // as well.
            reference.set(map).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    addNotification(post.getPublisher(), post.getPostid(), post.getPostimage(), Notification.Type.SHARE, false);
                }
                Log.d("Share", "onComplete: post shared successfully");
            });

        }

    }

    /**
     * Overwrites the relationship document for the publisher with set, so repeated follows leave
     * one document. Only after that write succeeds are both user documents updated, the
     * publisher's followers and the current user's followings, followed by a FOLLOWER notification
     * whose posturl argument carries the text, as addNotification expects for that type.
     */
    public void followPublisher(Post post) {
        DocumentReference reference = FirebaseFirestore.getInstance()
                .collection("Relationships").document(MyTextUtils.getRelationId(post.getPublisher()));
        HashMap<String, Object> map = new HashMap<>();
        map.put("followed", post.getCreator());
        map.put("follower", UserUtil.getCurrentUser(mContext));
        map.put("timestamp", FieldValue.serverTimestamp());
        // actors holds both uids, the followed publisher first and the follower second.
        map.put("actors", Arrays.asList(post.getPublisher(), firebaseUser.getUid()));
        map.put("time", System.currentTimeMillis());
        map.put("friends", false);

        reference.set(map).addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                try {
                    FirebaseFirestore.getInstance().collection("User").document(post.getPublisher()).update("followers", FieldValue.arrayUnion(firebaseUser.getUid()));
                    FirebaseFirestore.getInstance().collection("User").document(firebaseUser.getUid()).update("followings", FieldValue.arrayUnion(post.getPublisher()));
                    // postid is the publisher's own id here, which is why follow notifications
                    // group per followed user.
                    addNotification(post.getPublisher(), post.getPublisher(), "started following you", Notification.Type.FOLLOWER, false);
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * Mirrors sharePost without notifications: "save" adds the uid to the post's saves and writes
     * a Saves document with its own id stored inside; any other action removes the uid and deletes
     * every Saves document for this user and post.
     */
    public void bookmarkPost(String collection, Post post, String action) {

        DocumentReference reference = FirebaseFirestore.getInstance().collection("Saves").document();

        if (action.equals("save")) {

            FirebaseFirestore.getInstance().collection(collection)
                    .document(post.getPostid()).update("saves", FieldValue.arrayUnion(firebaseUser.getUid()));

            HashMap<String, Object> map = new HashMap<>();
            map.put("uid", firebaseUser.getUid());
            map.put("user", UserUtil.getCurrentUser(mContext));
            map.put("postid", post.getPostid());
            map.put("timestamp", Timestamp.now());
            map.put("time", System.currentTimeMillis());
            map.put("post", post);
            map.put("id", reference.getId());
            // Written without a listener, so a failed write is not reported.
            reference.set(map);
        } else {
            FirebaseFirestore.getInstance().collection(collection)
                    .document(post.getPostid()).update("saves", FieldValue.arrayRemove(firebaseUser.getUid()));
            FirebaseFirestore.getInstance().collection("Saves").whereEqualTo("uid", firebaseUser.getUid()).whereEqualTo("postid", post.getPostid())
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            documentSnapshot.getReference().delete();
                        }
                    }
                }
            });
        }

    }


    /**
     * Starts the storage delete and the Firestore cleanup side by side; neither waits for the
     * other, and a storage failure is only logged. name is the file name under the current user's
     * photo folder.
     */
    public void deletePost(String type, String postid, String name) {

        deletePostFromStorage(name);
        deletePostNotifications(type, postid);

    }

    /**
     * Builds one batch with the post's notifications and its Likes and Comments subcollection
     * documents. The batch is committed, and only then is the post document itself deleted.
     * Subcollections are not removed with their parent, so they are collected explicitly; a
     * subcollection whose query fails is left out of the batch.
     */
    private void deletePostNotifications(String path, String postid) {

        // ProgressDialog needs mContext to be an Activity context for show() to work.
        ProgressDialog pd = new ProgressDialog(mContext);

        pd.setTitle("Deleting post..");
        pd.show();
        // One batch shared by all three nested callbacks; deletes are only queued on it, and
        // nothing is removed until the commit in the innermost step.
        WriteBatch batch = FirebaseFirestore.getInstance().batch();


        FirebaseFirestore.getInstance().collection("Notifications").whereEqualTo("postid", postid)
                .get().addOnCompleteListener(task -> {
            // If the Notifications query fails, none of the later steps run, so the post document
            // stays and the dialog stays shown.
            if (task.isSuccessful()) {
                if (!task.getResult().isEmpty()) {
                    for (DocumentSnapshot snapshot : task.getResult()) {
                        batch.delete(snapshot.getReference());
                    }
                }

                //delete Likes
                FirebaseFirestore.getInstance().collection(path).document(postid).collection("Likes")
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot snapshot : task.getResult()) {
                                if (!task.getResult().getDocuments().isEmpty()) {
                                    batch.delete(snapshot.getReference());
                                }
                            }
                        }

                        //delete comments
                        FirebaseFirestore.getInstance().collection(path).document(postid).collection("Comments")
                                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {

                                if (task.isSuccessful()) {
                                    for (DocumentSnapshot snapshot : task.getResult()) {
                                        if (!task.getResult().getDocuments().isEmpty()) {
                                            batch.delete(snapshot.getReference());
                                        }
                                    }
                                }

                                //commit Batch Operations
                                batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    // This listener runs whether or not the commit succeeded, so
                                    // the post document is deleted in either case.
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        Log.d("DeletePost", "onBatch: operation Successful");
                                        FirebaseFirestore.getInstance().collection(path)
                                                .document(postid).delete()
                                                .addOnSuccessListener(unused -> {
                                                    pd.dismiss();
                                                    Log.d("DeletePost", "onComplete: operation Successful");

                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        Log.d("DeletePost", "onFailure: operation failed" + e.getMessage());
                                                        pd.cancel();
                                                    }
                                                });

                                    }
                                });

                            }
                        });

                    }
                });


                // This dismiss runs right after the Likes query is started, without waiting for
                // the nested steps or the final delete.
                pd.dismiss();
            }
        });


    }

    /**
     * Builds Milky/Post/Photos/<uid>/<filename> from the signed-in user's uid, so it only targets
     * files in that user's folder. A missing file or a denied delete reaches the failure listener
     * and is only logged.
     */
    private void deletePostFromStorage(String filename) {
        StorageReference filepath = FirebaseStorage.getInstance().getReference("Milky").child("Post").child("Photos")
                .child(firebaseUser.getUid() + File.separator + filename);
        Log.d("PostViewholder", "deleteAttachmentFromStorage: removing from storage: " + filepath);
        filepath.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d("PostViewholder", "onSuccess: SUCCESSFULLY deleted file: " + filename);

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("PostViewholder", "onSuccess: FAILED to delete file: " + filename);

            }
        });
    }


    /**
     * Writes a comment document under the post's Comments subcollection, with its generated id
     * stored as commentid and an empty replies list. mCallBack may be null; when given it gets
     * onProgress before any write, then onSuccess, or onError with the comment text.
     */
    public void addComment(String path, String comment, Post post, MCallBack mCallBack) {
        DocumentReference reference = FirebaseFirestore.getInstance().collection(path)
                .document(post.getPostid())
                .collection("Comments").document();


        HashMap<String, Object> map = new HashMap<>();
        map.put("comment", comment);
        map.put("publisher", firebaseUser.getUid());
        map.put("user", UserUtil.getCurrentUser(mContext));
        map.put("commentid", reference.getId());
        map.put("postid", post.getPostid());
        map.put("posturl", post.getPostimage());
        map.put("timestamp", FieldValue.serverTimestamp());
        map.put("time", System.currentTimeMillis());
        map.put("replies", new ArrayList<>());


        if (mCallBack != null) {
            mCallBack.onProgress(4, "uploading");
        }

        // The post's commenters list is checked first to skip the update when the uid is already
        // there; a null list means the field is written.
        if (post.getCommenters() != null) {
            if (!post.getCommenters().contains(firebaseUser.getUid())) {
                FirebaseFirestore.getInstance().collection(path)
                        .document(post.getPostid()).update("commenters", FieldValue.arrayUnion(firebaseUser.getUid()));
            }
        } else {
            FirebaseFirestore.getInstance().collection(path)
                    .document(post.getPostid()).update("commenters", FieldValue.arrayUnion(firebaseUser.getUid()));
        }


        // Both the else branch here and the failure listener call onError, so a failed write can
        // reach the callback twice.
        reference.set(map).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Toast.makeText(mContext, "Reply added successfully", Toast.LENGTH_SHORT).show();
                if (mCallBack != null) {
                    mCallBack.onSuccess(null);
                }

                // Commenting on one's own post sends no notification. For path "Videos" the url
                // gets the "video" prefix, so the text reads "commented on your video".
                if (!firebaseUser.getUid().equals(post.getPublisher())) {
                    //counter notification
                    try {
                        Toast.makeText(mContext, "Reply added successfully", Toast.LENGTH_SHORT).show();
                        addNotification(post.getPublisher(), post.getPostid(),
                                path.equals("Videos") ? "video" + post.getPostimage() : post.getPostimage(),
                                Notification.Type.COMMENT, false);
                    } catch (Exception ignore) {
                    }
                }
            } else {
                if (mCallBack != null) {
                    mCallBack.onError(0, comment);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (mCallBack != null) {
                    mCallBack.onError(0, comment);
                }
            }
        });
    }


    /**
     * Entry point for every notification. unfollow true retracts the current user's part of an
     * existing notification; otherwise a text is chosen from type, an FCM message is sent, and the
     * record is created or merged. Any exception, such as a null user after the refresh below or a
     * null type, is swallowed.
     */
    public void addNotification(String otherId, String postid, String posturl, Notification.Type type, boolean unfollow) {
        try {

            // firebaseUser is static and may have been null when getInstance ran, so it is read
            // again here.
            if (firebaseUser == null) {
                firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            }


            // This if has no braces, so it guards the whole if/else below: when otherId equals the
            // current uid, neither retraction nor creation runs. For example, liking one's own
            // post stores the like but no notification.
            if (!otherId.equals(firebaseUser.getUid()))

            //for undone actions, remove from notifications list

                if (unfollow){
                    // The undo query matches "sender.id", which holds only the most recent actor.
                    // Notifications whose last sender is someone else are not found here. Only
                    // notifications of the undone type for this postid are affected.
                    FirebaseFirestore.getInstance().collection("Notifications").whereEqualTo("postid",postid).whereEqualTo("type",type).whereEqualTo("sender.id",firebaseUser.getUid()).get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(Task<QuerySnapshot> task) {
                                    if (task.isSuccessful() && task.getResult().getDocuments()!=null){
                                        for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                                            Notification notification = documentSnapshot.toObject(Notification.class);
                                            // A record with zero or one user id is deleted; with
                                            // several, only this user's uid and username are
                                            // removed. For example, userids [a, b] undone by b
                                            // becomes [a].
                                            if (notification.getUserids() == null) {
                                                documentSnapshot.getReference().delete();
                                            } else if (notification.getUserids().isEmpty()) {
                                                documentSnapshot.getReference().delete();
                                            } else if (notification.getUserids().size() == 1) {
                                                documentSnapshot.getReference().delete();
                                            } else {
                                                documentSnapshot.getReference().update("userids", FieldValue.arrayRemove(firebaseUser.getUid())
                                                        , "userNames", FieldValue.arrayRemove(UserUtil.getCurrentUser(mContext).getUsername()));
                                            }

                                        }
                                    }
                                }
                            });
                }else {
                    // Only FOLLOWER counts as not a post, so FRIEND records still get ispost true
                    // and a posturl.
                    boolean ispost = !type.equals(Notification.Type.FOLLOWER);

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("owner", otherId);
                    map.put("sender", UserUtil.getCurrentUser(mContext));
                    // A new record starts with its first actor, so every actor of a group counts.
                    map.put("userids", Arrays.asList(firebaseUser.getUid()));
                    map.put("userNames", Arrays.asList(UserUtil.getCurrentUser(mContext).getUsername()));
                    map.put("ispost", ispost);
                    map.put("postid", postid);
                    map.put("timestamp", FieldValue.serverTimestamp());
                    map.put("seen", false);
                    map.put("type", type);
                    map.put("time", System.currentTimeMillis());

                    String actionstr;
                    // Text posts carry no image, so their posturl comes in null.
                    if (posturl == null) posturl = "";
                    // For FOLLOWER and FRIEND the posturl argument carries the text itself, and
                    // the url is replaced by the sender's profile image. For example,
                    // followPublisher passes "started following you", which becomes the text.
                    switch (type) {
                        case LIKE:
                            // The "video" prefix only changes the wording here; it is stripped
                            // below before storage and FCM.
                            actionstr = posturl.startsWith("video") ? "liked your video" : "liked your post";
                            break;
                        case SHARE:
                            actionstr = posturl.startsWith("video") ? "shared your video" : "shared your post";
                            break;

                        case FOLLOWER:
                            actionstr = posturl;
                            posturl = UserUtil.getCurrentUser(mContext).getImageurl();
                            break;
                        case FRIEND:
                            actionstr = posturl;
                            posturl = UserUtil.getCurrentUser(mContext).getImageurl();
                            break;
                        case COMMENT:
                            actionstr = posturl.startsWith("video") ?
                                    "commented on your video" : "commented on your post";
                            break;

                        case COMMENTSTORY:
                            actionstr = "replied to your story";
                            break;
                        case LIKESTORY:
                            actionstr = "liked your story";
                            break;
                        case STORY:
                            actionstr = "Added to their story";
                            break;
                        default:
                            actionstr = "new notification";
                            break;
                    }
                    map.put("text", actionstr);
                    // strip the "video" marker prefix from the url
                    if (posturl.startsWith("video")) {
                        // substring(5) drops exactly the five characters of "video"; for example
                        // "videoabc" becomes "abc".
                        posturl = posturl.substring(5, posturl.length());
                    }

                    // FOLLOWER records have no posturl field, though the FCM message still gets
                    // the profile image url.
                    if (ispost) {
                        map.put("posturl", posturl);
                    }

                    //send Fcm
                    sendFcmNotification(UserUtil.getCurrentUser(mContext), otherId, actionstr, posturl);

                    // Notifications are grouped per postid, type, text and owner. Only the last
                    // matching document is kept from the loop. If one exists, the current user is merged
                    // into its userids and userNames instead of adding a new document. Follow
                    // notifications use the followed user's id as postid, so all followers of one
                    // user share one document per text.
                    FirebaseFirestore.getInstance().collection("Notifications").whereEqualTo("postid",postid).whereEqualTo("type",type)
                            .whereEqualTo("owner",otherId).whereEqualTo("text",actionstr).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            // The FCM message was already queued before this query, so it goes out
                            // whether the record is new or merged, and even if the query fails.
                            if (task.isSuccessful()) {
                                Notification notification = null;
                                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                    notification = documentSnapshot.toObject(Notification.class);
                                }
                                // No match gives a new document whose id field equals its document
                                // id. A match refreshes sender and timestamp and merges the user
                                // with arrayUnion, so repeated actions by one user add no
                                // duplicate entries.
                                if (notification == null) {
                                    DocumentReference reference = FirebaseFirestore.getInstance().collection("Notifications").document();
                                    map.put("id", reference.getId());
                                    reference.set(map);
                                } else {
                                    FirebaseFirestore.getInstance()
                                            .collection("Notifications").document(notification.getId()).update("timestamp", FieldValue.serverTimestamp()
                                                            , "sender", UserUtil.getCurrentUser(mContext)
                                                            , "userids", FieldValue.arrayUnion(firebaseUser.getUid())
                                                            , "userNames", FieldValue.arrayUnion(UserUtil.getCurrentUser(mContext).getUsername()));
                                }
                            }
                        }
                    });

                }

        } catch (Exception ignore) {

        }

    }


    /**
     * Reads the recipient's Tokens document keyed by the uid in to, then posts a Cloudmessage
     * through apiService. The body shown is the sender's username, a space and body, so "liked
     * your post" reads as the username followed by " liked your post". Only a success listener is
     * attached, so a failed read is silent.
     */
    public void sendFcmNotification( User sender,String to, String body, String posturl) {

        try {
            Log.d("Righteous", "sendFcmNotification: called in");

            if (firebaseUser == null) {
                firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            }

            FirebaseFirestore.getInstance().collection("Tokens").document(to).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            try {
                                //get message details and token
                                Token token = documentSnapshot.toObject(Token.class);
                                // A missing token document makes token null; the exception is
                                // caught by the inner try and nothing is sent.
                                Data data = new Data(firebaseUser.getUid(), to, sender.getUsername()+" "+body,
                                        "Hi " + token.getUser().getUsername() + "! new Msg", posturl, "other",
                                        R.mipmap.ic_launcher_foreground);

                                Cloudmessage cloudmessage = new Cloudmessage(data, token.getToken());
                                // Built again lazily with the same base url as the constructor.
                                if (apiService == null) {
                                    apiService = Client.getClient(mContext.getString(R.string.fcm_base_url)).create(APIService.class);
                                }
                                apiService.sendNotification(cloudmessage)
                                        .enqueue(new Callback<MyResponse>() {
                                            @Override
                                            public void onResponse(Call<MyResponse> call,
                                                                   Response<MyResponse> response) {
                                                //check if response is successful
                                                if (response.code() == 200) {
                                                    // Only HTTP 200 is inspected; then success equal to
                                                    // 1 is logged as sent and any other value as failed.
                                                    // Other status codes are not logged.
                                                    if (response.body().success != 1) {
                                                        Log.d("Righteous", "sendFcmNotification: failed to send");
                                                    } else {
                                                        Log.d("Righteous", "sendFcmNotification: successfully sent");
                                                    }

                                                }

                                            }

                                            @Override
                                            public void onFailure(Call<MyResponse> call,
                                                                  Throwable t) {
                                                //if failed to send due to errors
                                                Log.d("Constraints", "onFailure: " + t.getLocalizedMessage());
                                            }
                                        });
                            } catch (Exception ignore) {

                            }
                        }
                    });

        } catch (Exception ignore) {

        }
    }


}
