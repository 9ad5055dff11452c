/*
 * Lists users in rows with a follow or message button, and keeps that button in step with the
 * Firestore relationship between the signed-in user and each shown user. onBindViewHolder wraps
 * the User in a HomeTimeline and passes it to ImageViewHolder.setData. setData fills the row,
 * drops the previous snapshot listener and attaches a new one through isFollowing. isFollowing
 * writes a state tag on the button, and the click handler reads that tag to follow, confirm an
 * unfollow or follow back. Each of these updates the Relationships document and the two users'
 * followers and followings arrays.
 */
package com.rensatec.milki.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.model.Friendship;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.UserUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    public Context mContext;
    private List<User> mUsers;

    /**
     * In chat mode every row's button becomes a Message button, and both the row and the button
     * open MessageActivity.
     */
    private boolean isChat;
    RequestManager requestManager;

    public UserAdapter(Context mContext, List<User> mUser, boolean isChat, RequestManager requestManager) {
        this.mContext = mContext;
        this.mUsers = mUser;
        this.isChat = isChat;
        this.requestManager = requestManager;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.user_item, parent, false);
        // Always returns an ImageViewHolder, which onBindViewHolder relies on when it casts.
        return new ImageViewHolder(view, isChat, requestManager);
    }

    /**
     * Also used by SearchRecyclerAdapter for user results, so setData takes a HomeTimeline rather
     * than a User.
     */
    public static class ImageViewHolder extends BaseViewHolder {
        ImageView imgVer;
        public ConstraintLayout container;
        public TextView username, fullname;
        public RoundedImageView image_profile;
        public Button btn_follow;

        Context context;
        RequestManager manager;
        boolean isChat;
        // The relationship listener of the user bound now, removed when the row is bound again.
        ListenerRegistration registration;

        /**
         * The context is taken from the view, so clicks start activities from whatever context
         * inflated the row.
         */
        public ImageViewHolder(View view, boolean isChat, RequestManager requestManager) {

            super(view);
            this.context = view.getContext();
            this.isChat = isChat;
            this.manager = requestManager;
            container = view.findViewById(R.id.container);
            username = view.findViewById(R.id.username);
            fullname = view.findViewById(R.id.fullname);
            image_profile = view.findViewById(R.id.img_profile);
            imgVer = view.findViewById(R.id.verified);
            btn_follow = view.findViewById(R.id.btn_follow);

            // The type label in user_item is hidden for every row this holder shows.
            view.findViewById(R.id.type).setVisibility(View.GONE);
        }

        @Override
        public void setData(HomeTimeline homeTimeline) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            User user = (User) homeTimeline.getData();
            // Made visible first because an earlier bind of this recycled row may have hidden it.
            btn_follow.setVisibility(View.VISIBLE);
            // Removing it before anything else keeps an older user's listener from rewriting this
            // button after rebinding.
            if (registration != null) registration.remove();
            // Any exception while filling the texts, such as no signed-in user, is swallowed, and
            // the image load below still runs.
            try {

                // The signed-in user's own row has no button.
                if (firebaseUser.getUid().equals(user.getId())) {
                    btn_follow.setVisibility(View.GONE);
                } else if (isChat) {
                    btn_follow.setVisibility(View.VISIBLE);
                    btn_follow.setActivated(false);

                    btn_follow.setTag("chat");
                    btn_follow.setText("Message");
                    btn_follow.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    Log.d("UserAdapter", "setDataNow: " + user.getFullname());
                    if (user.getId() != null && !user.getId().isEmpty()) {
                        // Only users with a non-empty id get a relationship listener, and the
                        // button's state then arrives asynchronously with the first snapshot.
                        registration = isFollowing(user.getId(), btn_follow);
                    }

                }

                // The username is shown with a leading @, so "jo" becomes "@jo".
                username.setText("@" + user.getUsername());
                fullname.setText(user.getFullname());


                // Unverified users keep the badge's space with INVISIBLE, so the row layout does
                // not shift.
                if (user.isVerified()) {
                    imgVer.setVisibility(View.VISIBLE);
                } else {
                    imgVer.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
            }

            try {
                // A failed image load is swallowed without affecting the listeners set below.
                manager.load(user.getImageurl()).into(image_profile);
            } catch (Exception e) {
            }

            // The listeners are set on each bind so they capture this bind's user.
            itemView.setOnClickListener(view -> {
                // Outside chat, tapping your own row switches MainActivity to its Profile tab. Any
                // other user is opened through goTo with the header "Other", the id and the User
                // itself. The cast needs a MainActivity context.
                if (!isChat) {
                    Bundle bundle = new Bundle();
                    bundle.putString("header", "Other");
                    bundle.putString("id", user.getId());
                    bundle.putParcelable("user", user);

                    if (user.getId().equals(firebaseUser.getUid()))
                        ((MainActivity) context).changeTab("Profile");
                    else
                        ((MainActivity) context).goTo(bundle);
                } else {
                    Intent intent = new Intent(context, MessageActivity.class);
                    intent.putExtra("user", user);
                    intent.putExtra("userid", user.getId());
                    context.startActivity(intent);
                }
            });

            btn_follow.setOnClickListener(view -> {

                if (!isChat) {
                    // No tag yet: isFollowing has not heard from the relationship, or the user
                    // has no id. Such a tap does nothing.
                    if (btn_follow.getTag() == null) return;
                    // "follow" means no relationship document exists.
                    if (btn_follow.getTag().equals("follow")) {
                        btn_follow.setPressed(true);
                        btn_follow.setTextColor(context.getResources().getColor(R.color.colorBlack));

                        // The document id comes from getRelationId with the other user's id, the
                        // same key isFollowing listens on. The write below therefore fires that
                        // listener, which turns the button to "Following".
                        DocumentReference documentReference = FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils.getRelationId(user.getId()));
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("followed", user);
                        hashMap.put("follower", UserUtil.getCurrentUser(context));
                        // actors holds both ids, the other user first. timestamp is set by the
                        // server, while time is the device clock in milliseconds.
                        hashMap.put("actors", Arrays.asList(user.getId(), FirebaseAuth.getInstance().getCurrentUser().getUid()));
                        hashMap.put("timestamp", FieldValue.serverTimestamp());
                        hashMap.put("time", System.currentTimeMillis());
                        hashMap.put("friends", false);

                        // The follower arrays and the notification are written once the set
                        // completes, whether or not it succeeded. arrayUnion leaves an id that is
                        // already present unchanged.
                        documentReference.set(hashMap).addOnCompleteListener(task -> {
                            FirebaseFirestore.getInstance().collection("User")
                                    .document(user.getId()).update(
                                    "followers", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()));

                            FirebaseFirestore.getInstance().collection("User")
                                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update(
                                    "followings", FieldValue.arrayUnion(user.getId()));

                            WriteToFirebase.getInstance(context).addNotification(user.getId(), user.getId(), "started following you", Notification.Type.FOLLOWER, false);


                            btn_follow.setPressed(true);
                            btn_follow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                        });

                    } else if (btn_follow.getTag().equals("friend") || btn_follow.getTag().equals("following")) {
                        // Both "friend" and "following" lead to a confirmation dialog before
                        // anything is removed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Unfollow " + user.getFullname());

                        // Yes removes each user from the other's followers and followings, then
                        // reads the relationship to decide between deleting and rewriting it.
                        builder.setPositiveButton("Yes", (dialogInterface,which)->{
                            FirebaseFirestore.getInstance().collection("User")
                                    .document(user.getId()).update(
                                    "followers", FieldValue.arrayRemove(FirebaseAuth.getInstance().getCurrentUser().getUid()));

                            FirebaseFirestore.getInstance().collection("User")
                                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update(
                                    "followings", FieldValue.arrayRemove(user.getId()));

                            FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils.getRelationId(user.getId())).get()
                                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                            // A relationship already gone leaves nothing to change.
                                            if (task.isSuccessful() && task.getResult().exists()) {
                                                // A one-way follow is deleted outright. A friendship
                                                // keeps its document, with friends set back to
                                                // false and the other user as the follower.
                                                if (!task.getResult().toObject(Friendship.class).isFriends()) {
                                                    // Deleting the document makes the listener see no
                                                    // document, so the button returns to Follow.
                                                    task.getResult().getReference().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Void> task) {
                                                            if (task.isSuccessful())
                                                                WriteToFirebase.getInstance(context).addNotification(user.getId(), user.getId(), "followed you back, you became friends now", Notification.Type.FOLLOWER, true);
                                                        }
                                                    });
                                                } else {
                                                    // For example, if A and B are friends and A
                                                    // unfollows, the document then says B follows A, so
                                                    // isFollowing shows A a "Follow Back" button.
                                                    task.getResult().getReference().update("friends", false, "follower", user, "followed", UserUtil.getCurrentUser(context));
                                                }
                                            }
                                        }
                                    });
                        });
                        // No just closes the dialog without any writes.
                        builder.setNegativeButton("No", (dialogInterface, which) -> {
                            dialogInterface.cancel();
                        });

                        builder.show();

                    } else {
                        // The only other tag isFollowing sets is "followed", meaning the other
                        // user follows the signed-in user, so this branch follows back.
                        DocumentReference documentReference = FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils.getRelationId(user.getId()));
                        FirebaseFirestore.getInstance().collection("User")
                                .document(user.getId()).update(
                                "followers", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()));

                        FirebaseFirestore.getInstance().collection("User")
                                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update(
                                "followings", FieldValue.arrayUnion(user.getId()));
                        // Marks the existing document as a friendship and stamps newtime with the
                        // client clock.
                        documentReference.update("friends", true, "newtime", Timestamp.now()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                WriteToFirebase.getInstance(context).addNotification(user.getId(), user.getId(), "followed you back, you became friends now", Notification.Type.FOLLOWER, false);
                                // Hidden once the update completes. The listener's friends branch
                                // does not touch visibility, so the button stays hidden until the
                                // row is bound again.
                                btn_follow.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // In chat mode the button does the same as tapping the row.
                    Intent intent = new Intent(context, MessageActivity.class);
                    intent.putExtra("user", user);
                    intent.putExtra("userid", user.getId());
                    context.startActivity(intent);
                }

            });
        }
    }


    /**
     * Each call attaches a new snapshot listener and returns its registration, which the row keeps.
     * The button is rewritten on every change to the relationship document.
     */
    public static ListenerRegistration isFollowing(final String userid, Button button) {
        return FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils.getRelationId(userid))
                .addSnapshotListener((value, error) -> {
                    // error is checked first because value is null when the listener reports an
                    // error. An error and a missing document both show the plain Follow state.
                    if (error == null) {
                        // A missing document means neither user follows the other. The tag
                        // "follow" makes the next tap create a new relationship.
                        if (!value.exists()) {
                            button.setVisibility(View.VISIBLE);
                            button.setActivated(false);
                            button.setText("Follow");
                            button.setTextColor(button.getContext().getResources().getColor(R.color.white));
                            button.setTag("follow");

                        } else {
                            // Friends takes priority over direction. Otherwise the follower field
                            // decides: the other user as follower gives Follow Back, and as
                            // followed gives Following. A document naming neither leaves the
                            // button as it was.
                            Friendship relationship = value.toObject(Friendship.class);
                            if (relationship.isFriends()) {
                                button.setActivated(true);
                                button.setTextColor(button.getContext().getResources().getColor(R.color.colorBlack));
                                button.setText("Friends");
                                button.setTag("friend");
                            } else if (relationship.getFollower().getId().equals(userid)) {

                                button.setActivated(false);
                                button.setTextColor(button.getContext().getResources().getColor(R.color.white));
                                button.setText("Follow Back");
                                button.setTag("followed");
                            } else if (relationship.getFollowed().getId().equals(userid)) {

                                button.setActivated(true);
                                button.setTextColor(button.getContext().getResources().getColor(R.color.colorBlack));
                                button.setText("Following");
                                button.setTag("following");
                            }

                        }
                    } else {

                        button.setVisibility(View.VISIBLE);
                        button.setActivated(false);
                        button.setText("Follow");
                        button.setTextColor(button.getContext().getResources().getColor(R.color.white));
                        button.setTag("follow");
                    }
                });

}

@Override
public void onBindViewHolder(@NonNull final BaseViewHolder holder, final int position) {
    // Each User is wrapped in a fresh HomeTimeline so the shared holder code used by search
    // results can read it.
    final User user = mUsers.get(position);

    HomeTimeline homeTimeline = new HomeTimeline<User>();
    homeTimeline.setData(user);

    // Clears the item view and re-adds the holder's container as its only child before setData
    // fills it. The casts rely on onCreateViewHolder returning an ImageViewHolder.
    ViewGroup container = (ViewGroup) holder.itemView;
    if (container.getChildCount() > 0) {
        container.removeAllViews();
    }
    if (container.getParent() != null) {
        ((ViewGroup) container.getParent()).removeView(((ImageViewHolder) holder).container);
    }
    container.addView(((ImageViewHolder) holder).container);
    holder.setData(homeTimeline);

}


@Override
public int getItemCount() {
        // Reads the caller's list directly, so changes to that list need a notify call on this
        // adapter.
        return mUsers.size();
        }
        }
