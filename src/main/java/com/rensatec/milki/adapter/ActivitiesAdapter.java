/*
 * Shows a list of Notification objects in a RecyclerView, one row per item, with an empty-state
 * row when position 0 holds the sentinel text. ImageViewHolder.setData fills each row from its
 * notification: the sender image and actor line, the relative time, a type icon, a post thumbnail,
 * and a follow button. A Firestore snapshot listener on the sender's Relationships document keeps
 * that button's state current. Row taps go to actionNotification, which opens an explore list, a
 * post, a video, a story or a profile. Follow-button taps write Relationships and User documents.
 * Navigation casts the context to MainActivity, so the adapter expects to live in that activity.
 */
package com.rensatec.milki.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.StoryActivity;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.model.Friendship;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both view types share ImageViewHolder, which looks up every row view by id in whichever layout
 * was inflated for it.
 */
public class ActivitiesAdapter extends RecyclerView.Adapter<ActivitiesAdapter.ImageViewHolder> {
    /**
     * Cast to MainActivity for navigation and to Activity for listener scoping, so those paths run
     * only when it is a MainActivity.
     */
    private Context mContext;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up only once
     * the adapter is notified.
     */
    private List<Notification> mNotifications;
    /**
     * Read once in the constructor; if no user was signed in then it is null and every later
     * getUid call on it throws.
     */
    FirebaseUser firebaseUser;
    /**
     * Loads profile images and the empty-state icon; post thumbnails go through
     * Glide.with(mContext) instead.
     */
    RequestManager requestManager;

    public ActivitiesAdapter(Context mContext, List<Notification> mNotifications, RequestManager requestManager) {
        this.mContext = mContext;
        this.requestManager = requestManager;
        this.mNotifications = mNotifications;
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Inserts before the current last item, not at the end: with 3 items the new one takes index 2
     * and the old last item moves to 3. On an empty list the index is -1, add throws
     * IndexOutOfBoundsException, the catch swallows it and nothing is inserted.
     */
    public void addItem(Notification notification) {
        try {
            int position = mNotifications.size() - 1;
            mNotifications.add(position, notification);
            notifyItemInserted(position);
        } catch (Exception e) {

        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 is the empty-state header and anything else is a notification row, as
        // decided by getItemViewType.
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.chat_welcome_header,
                    parent,
                    false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.user_item, parent, false);

        }

        return new ImageViewHolder(view);
    }

    /**
     * The header branch repeats getItemViewType's test, so a holder inflated from
     * chat_welcome_header for that position is bound here and never reaches setData.
     */
    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        if ("EmptyBethefirsttocomment".equals(mNotifications.get(position).getText()) && position == 0) {
            holder.txtUsername.setVisibility(View.VISIBLE);
            holder.txtInfo.setVisibility(View.VISIBLE);
            holder.txtUsername.setText("New notifications");
            holder.txtInfo.setText("When someone new follows you or react to your post, you'll see it here");
            // requestManager takes a drawable resource id here the same way it takes an image URL
            // elsewhere.
            requestManager.load(R.drawable.noticomment).into(holder.imgProfile);

        } else {
            final Notification notification = mNotifications.get(position);
            ViewGroup viewRef = (ViewGroup) holder.itemView;
            // Empties the item view and puts container back as its only child, so the row holds
            // just that layout when setData runs.
            if (viewRef.getChildCount() > 0) {
                viewRef.removeAllViews(); // Remove children if any
            }
            if (viewRef.getParent() != null) {
                ((ViewGroup) viewRef.getParent()).removeView(holder.container); // Detach the container from the item view's parent
            }
            viewRef.addView(holder.container); // Add the container to the item view
            // setData swallows its own exceptions, so a malformed notification leaves the row
            // partly filled instead of crashing the list.
            holder.setData(notification, requestManager);
        }
    }

    /**
     * Returns 0 only when position 0 holds the sentinel text; the same text at any other position
     * gets type 1 and is bound as an ordinary row.
     */
    @Override
    public int getItemViewType(int position) {
        if ("EmptyBethefirsttocomment".equals(mNotifications.get(position).getText()) && position == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Swaps the list reference without any notify call, so the RecyclerView keeps showing the old
     * rows until one of the notify methods is called.
     */
    public void setNotifications(List<Notification> notifications) {
        mNotifications = notifications;
    }

    @Override
    public int getItemCount() {
        // Both branches give the list size; an empty list gives 0 either way.
        return mNotifications.isEmpty() ? 0 : mNotifications.size();
    }

    /**
     * Holds the views of one row. setData rebinds them each time the holder is reused, so any view
     * state a branch sets stays until a later bind changes it.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RoundedImageView imgProfile;
        private ImageView imgVer;
        private ImageView imgPost;
        ConstraintLayout container;
        private TextView txtHeader;
        private TextView txtUsername;
        private TextView txtInfo;
        private TextView time;
        private Button btnFollow;
        /**
         * Written by setData for each non-header row and read by onClick, which therefore acts on
         * the notification bound last.
         */
        private Notification mNotification;
        private ImageView imgType;
        // The relationship listener of the sender bound now, removed when the row is bound again.
        private ListenerRegistration registration;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            imgProfile = itemView.findViewById(R.id.img_profile);
            imgType = itemView.findViewById(R.id.type);
            imgVer = itemView.findViewById(R.id.verified);
            imgPost = itemView.findViewById(R.id.img_post);
            txtHeader = itemView.findViewById(R.id.title);
            txtUsername = itemView.findViewById(R.id.fullname);
            txtInfo = itemView.findViewById(R.id.username);
            time = itemView.findViewById(R.id.tv_time);
            btnFollow = itemView.findViewById(R.id.btn_follow);

            // A view missing from the inflated layout makes findViewById return null and
            // setOnClickListener throw; the catch then leaves the remaining listeners unset.
            // setData later replaces the txtUsername listener, so after a bind, taps on the name
            // go to actionNotification instead of onClick.
            try {
                txtUsername.setOnClickListener(this::onClick);
                imgProfile.setOnClickListener(this::onClick);
                btnFollow.setOnClickListener(this::onClick);
            } catch (Exception e) {

            }
        }

        /**
         * Removes the old listener first, so a reused holder stops receiving the previous sender's
         * relationship updates. Header rows then return early. Other rows get their text, time,
         * icon and click targets, and finally the thumbnail or follow button. Any exception stops
         * the bind silently at the step that threw.
         */
        private void setData(Notification notification, RequestManager requestManager) {
            try {
                if (registration != null) registration.remove();
                // Header rows show only txtHeader and return before mNotification, the click
                // listeners or the follow button are touched.
                if (notification.getText().equals("header")) {
                    container.setVisibility(View.GONE);
                    txtHeader.setVisibility(View.VISIBLE);
                    return;
                } else {
                    imgType.setVisibility(View.VISIBLE);
                    container.setVisibility(View.VISIBLE);
                    txtHeader.setVisibility(View.GONE);
                }
                this.mNotification = notification;
                User sender = notification.getSender();
                if (sender.getId().equals(firebaseUser.getUid())) {
                    btnFollow.setVisibility(View.GONE);
                }
                requestManager.load(sender.getImageurl()).into(imgProfile);


                // Builds the actor line: the sender first, then the other actors of userNames
                // (every actor, oldest first), each once. With sender "cy": ["cy"] gives "cy";
                // ["bob","cy"] gives "cy and bob"; ["bob","cy","dee"] gives "cy, bob and dee";
                // ["bob","cy","dee","eve"] gives "cy, bob and 2 others".
                String fullName = sender.getUsername();
                if (notification.getUserNames() != null) {
                    if (!notification.getUserNames().isEmpty()) {
                        List<String> others = new ArrayList<>(notification.getUserNames());
                        // List.remove(Object) drops only the first entry equal to the sender's
                        // username, so a repeated name would still appear among the others.
                        others.remove(sender.getUsername());
                        if (others.size() == 1) {
                            fullName = sender.getUsername() + " and " + others.get(0);
                        } else if (others.size() == 2) {
                            fullName = sender.getUsername() + ", " + others.get(0) + " and " + others.get(1);
                        } else if (others.size() > 2) {
                            fullName = sender.getUsername() + ", " + others.get(0) + " and " + (others.size() - 1) + " others";
                        }
                        txtUsername.setText(fullName);
                    }
                } else {
                    txtUsername.setText(sender.getUsername());
                }
                txtInfo.setText(notification.getText());


                // Firestore Timestamp seconds become epoch milliseconds for getTimeAgo; 90 seconds
                // become 90000 ms, and the nanosecond part is dropped.
                time.setText(DatesUtils.getTimeAgo((notification.getTimestamp().getSeconds() * 1000L), mContext));

                if (sender.isVerified()) {
                    imgVer.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space in the layout for
                    // unverified senders.
                    imgVer.setVisibility(View.INVISIBLE);
                }

                // Stays in effect for ordinal 0, for the default branch and for any case that sets
                // no action name, such as ordinal 7.
                String actionName = "likes";

                // Icon and explore action chosen by the notification type's ordinal
                try {
                    // Ordinals with no case, such as 4 and 8, keep the icon left from the holder's
                    // previous bind and the "likes" action. A null type throws inside this try,
                    // and the catch sets the generic icon while keeping "likes".
                    switch (notification.getType().ordinal()) {
                        case 0:
                            imgType.setImageResource(R.drawable.notilike);
                            break;
                        case 1:
                            imgType.setImageResource(R.drawable.noticomment);
                            actionName = "comments";
                            break;
                        case 2:
                            imgType.setImageResource(R.drawable.notishare);
                            actionName = "shares";
                            break;
                        case 3:
                            imgType.setImageResource(R.drawable.notifollow);
                            actionName = "freshfollowers";
                            break;
                        case 5:
                            imgType.setImageResource(R.drawable.notilike);
                            actionName = "storylikes";
                            break;
                        case 6:
                            imgType.setImageResource(R.drawable.noticomment);
                            actionName = "comments";
                            break;
                        case 7:
                            imgType.setImageResource(R.drawable.custom);
                            break;
                        case 9:
                            imgType.setImageResource(R.drawable.custom);
                            actionName = "followbacks";
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    imgType.setImageResource(R.drawable.custom);
                }
                // The lambdas below need an effectively final copy, since actionName is reassigned
                // in the switch.
                String finalActionName = actionName;
                // The whole row and both text views send taps to actionNotification with the same
                // action name.
                itemView.setOnClickListener(view -> {
                    actionNotification(notification, finalActionName);
                });
                txtUsername.setOnClickListener(view -> {
                    actionNotification(notification, finalActionName);

                });
                txtInfo.setOnClickListener(view -> {
                    actionNotification(notification, finalActionName);

                });
                // Post notifications show the thumbnail and never the follow button.
                if (notification.isIspost()) {
                    imgPost.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(notification.getPosturl()).into(imgPost);
                    Log.d("Activities ", "posturl: " + notification.getPosturl());
                    btnFollow.setVisibility(View.GONE);
                    imgPost.setOnClickListener(view -> {
                        // Text ending in "video" opens the video explorer with the post id. Other
                        // posts open full screen only when posturl is not null, not empty and not
                        // "uploading". These are the same rules actionNotification applies to
                        // single-actor post rows.
                        if (notification.getText().endsWith("video")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("header", "explore_videos");
                            bundle.putString("userid", firebaseUser.getUid());
                            bundle.putString("video", notification.getPostid());
                            bundle.putParcelable("post", null);
                            ((MainActivity) mContext).goTo(bundle);
                        } else {
                            if (notification.getPosturl() != null && !TextUtils.isEmpty(notification.getPosturl()) && !TextUtils.equals("uploading", notification.getPosturl())) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isPost", true);
                                bundle.putString("postid", notification.getPostid());
                                bundle.putString("source", notification.getPosturl());
                                ((MainActivity) mContext).setFullScreenFragment(bundle);
                            }
                        }
                    });
                } else {
                    // Story notifications show their thumbnail without a follow button; taps on
                    // the row reach StoryActivity through actionNotification.
                    if ((notification.getType() == Notification.Type.COMMENTSTORY || notification.getType() == Notification.Type.LIKESTORY
                            || notification.getType() == Notification.Type.STORY)) {
                        Glide.with(mContext).load(notification.getPosturl()).into(imgPost);
                        btnFollow.setVisibility(View.GONE);
                        imgPost.setVisibility(View.VISIBLE);
                    } else {

                        // One actor shows the button and starts the relationship listener; two or
                        // more actors make a grouped row, and the button stays hidden.
                        if (notification.getUserids() != null) {
                            if (notification.getUserids().size() < 2) {
                                isFollowing(notification.getSender().getId());
                                btnFollow.setVisibility(View.VISIBLE);
                            } else {
                                btnFollow.setVisibility(View.GONE);
                            }
                        } else {
                            // With null userids the listener still runs, but the button starts
                            // hidden. Only the listener's no-document and error cases make it
                            // visible.
                            isFollowing(notification.getSender().getId());
                            btnFollow.setVisibility(View.GONE);
                        }
                        imgPost.setVisibility(View.GONE);
                        btnFollow.setOnClickListener(view -> {

                        });
                    }
                }

            } catch (Exception ignored) {

            }
        }

        @Override
        public void onClick(View v) {

            // R.id.username is the txtInfo view, whose listener setData replaces, so after a bind
            // this branch is reached by profile-image taps. The bundle is always built but used
            // only when the sender is another user; the signed-in user's own entry switches to the
            // Profile tab.
            if (v.getId() == R.id.username || v.getId() == R.id.img_profile) {
                Bundle bundle = new Bundle();
                bundle.putString("header", "Other");
                bundle.putString("id", mNotification.getSender().getId());
                bundle.putParcelable("user", mNotification.getSender());
                if (mNotification.getSender().getId().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                    ((MainActivity) mContext).changeTab("Profile");
                } else {
                    ((MainActivity) mContext).goTo(bundle);
                }
            } else if (v.getId() == R.id.btn_follow) {
                // The tag is written only by isFollowing's listener and the branches below. If
                // neither has run, getTag() is null and this call throws, with no catch around it.
                if (btnFollow.getTag().equals("follow")) {
                    // The document id comes from MyTextUtils.getRelationId with the sender's id.
                    // isFollowing listens on the same id, so its listener sees every write made
                    // here.
                    DocumentReference relationshipRef = FirebaseFirestore.getInstance()
                            .collection("Relationships")
                            .document(MyTextUtils.getRelationId(mNotification.getSender().getId()));
                    Map<String, Object> map = new HashMap<>();
                    map.put("followed", mNotification.getSender());
                    map.put("follower", UserUtil.getCurrentUser(mContext));
                    map.put("actors", Arrays.asList(mNotification.getSender().getId(), FirebaseAuth.getInstance().getCurrentUser().getUid()));
                    map.put("timestamp", FieldValue.serverTimestamp());
                    map.put("time", System.currentTimeMillis());
                    map.put("friends", false);
                    // set replaces the whole document, dropping any earlier fields.
                    // addOnCompleteListener runs on failure as well as success, so the user arrays
                    // and the button change even when the write failed. arrayUnion adds an id only
                    // when it is absent, so repeated taps leave one copy.
                    relationshipRef.set(map).addOnCompleteListener(task -> {
                        FirebaseFirestore.getInstance().collection("User")
                                .document(mNotification.getSender().getId())
                                .update("followers", FieldValue.arrayUnion(FirebaseAuth.getInstance()
                                        .getCurrentUser().getUid()));

                        FirebaseFirestore.getInstance()
                                .collection("User")
                                .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .update("followings", FieldValue.arrayUnion(mNotification.getSender().getId()));

                        // The button changes at once here. The listener then reads the new
                        // document, finds followed equal to the sender, and sets the same
                        // Following state with tag following.
                        btnFollow.setText("Following");
                        btnFollow.setTag("following");
                        btnFollow.setPressed(true);
                        btnFollow.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                        WriteToFirebase.getInstance(mContext).addNotification(mNotification.getSender().getId(), mNotification.getSender().getId(), "started following you", Notification.Type.FOLLOWER, false);
                    });

                } else if (btnFollow.getTag().equals("friend")) {
                    // "friend" asks for confirmation first. The relationship document is turned
                    // into the sender's one-way follow of the user, and the user arrays are
                    // changed only after that succeeds.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Unfollow " + mNotification.getSender().getFullname());
                    // After the flip the listener finds follower equal to the sender and shows
                    // Follow back with tag followed.
                    builder.setPositiveButton("Yes", (dialog, which) -> FirebaseFirestore.getInstance()
                            .collection("Relationships")
                            .document(MyTextUtils.getRelationId(mNotification.getSender().getId()))
                            .update("friends", false, "follower", mNotification.getSender(), "followed", UserUtil.getCurrentUser(mContext)).addOnCompleteListener(task -> {
                                // Only a successful relationship update changes the user arrays.
                                // arrayRemove deletes every copy of the id, and a failed update
                                // leaves the arrays as they were.
                                if (task.isSuccessful()) {
                                    FirebaseFirestore.getInstance().collection("User")
                                            .document(mNotification.getSender().getId())
                                            .update("followers", FieldValue.arrayRemove(FirebaseAuth.getInstance()
                                                    .getCurrentUser().getUid()));

                                    FirebaseFirestore.getInstance()
                                            .collection("User")
                                            .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                            .update("followings", FieldValue.arrayRemove(mNotification.getSender().getId()));

                                    FirebaseFirestore.getInstance()
                                            .collection("Relationships")
                                            .document(MyTextUtils.getRelationId(mNotification.getSender().getId()))
                                            .update("friends", false);

                                    WriteToFirebase.getInstance(mContext).addNotification(mNotification.getSender().getId(), mNotification.getSender().getId(), "started following you", Notification.Type.FOLLOWER, true);


                                }
                            }));
                    builder.setNegativeButton("No", (dialog, which) -> {
                        dialog.cancel();
                    });
                    builder.show();

                } else {
                    // Tags other than "follow" and "friend" reach here, including "followed",
                    // which the listener sets when the sender already follows the user; this
                    // branch turns the relationship into a friendship.
                    btnFollow.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                    btnFollow.setPressed(true);
                    btnFollow.setTag("friend");
                    // Only newtime and friends change; follower, followed and actors stay as
                    // written before. The listener then sees friends true and shows Friends with
                    // tag friend.
                    Map<String, Object> map = new HashMap<>();
                    map.put("newtime", FieldValue.serverTimestamp());
                    map.put("friends", true);
                    FirebaseFirestore.getInstance().collection("User")
                            .document(mNotification.getSender().getId())
                            .update("followers", FieldValue.arrayUnion(FirebaseAuth.getInstance()
                                    .getCurrentUser().getUid()));

                    FirebaseFirestore.getInstance()
                            .collection("User")
                            .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                            .update("followings", FieldValue.arrayUnion(mNotification.getSender().getId()));

                    // update needs the document to exist. The notification is written even when
                    // the update fails, because the complete listener runs either way.
                    FirebaseFirestore.getInstance()
                            .collection("Relationships")
                            .document(MyTextUtils.getRelationId(mNotification.getSender().getId()))
                            .update(map).addOnCompleteListener(task -> WriteToFirebase.getInstance(mContext).addNotification(mNotification.getSender().getId(), mNotification.getSender().getId(), "followed you back, you became friends now", Notification.Type.FRIEND, false));
                }
            }
        }

        /**
         * Starts the relationship listener for userid and returns at once. The button is updated
         * later, on the main thread, each time the document changes.
         */
        private void isFollowing(final String userid) {
            try {
                if (userid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                    btnFollow.setVisibility(View.GONE);
                    return;
                }
                // Passing the Activity scopes the snapshot listener to it, so it is removed when
                // the Activity stops; a later bind also removes it. A context that is not an
                // Activity throws ClassCastException here, the catch swallows it and the button is
                // left as it was.
                registration = FirebaseFirestore.getInstance()
                        .collection("Relationships")
                        .document(MyTextUtils.getRelationId(userid))
                        .addSnapshotListener(((Activity) mContext), (snapshot, error) -> {
                            if (error == null) {
                                // No document means neither user follows the other. The button
                                // shows plain Follow with tag follow, which onClick turns into a
                                // new relationship document.
                                if (!snapshot.exists()) {
                                    btnFollow.setVisibility(View.VISIBLE);
                                    btnFollow.setActivated(false);
                                    btnFollow.setText("Follow");
                                    btnFollow.setTextColor(btnFollow.getContext().getResources().getColor(R.color.white));
                                    btnFollow.setTag("follow");
                                } else {
                                    Friendship friendship = snapshot.toObject(Friendship.class);
                                    // friends true takes precedence over the follower and followed
                                    // fields.
                                    if (friendship.isFriends()) {
                                        btnFollow.setActivated(true);
                                        btnFollow.setTextColor(btnFollow.getContext().getResources().getColor(R.color.colorBlack));
                                        btnFollow.setText("Friends");
                                        btnFollow.setTag("friend");
                                    } else {
                                        // Direction is read from the follower field: the sender
                                        // following the user gives Follow back, and the user
                                        // following the sender gives Following. If neither id
                                        // matches, the button keeps its previous text and tag, and
                                        // visibility is left as setData set it.
                                        if (friendship.getFollower().getId().equals(userid)) {
                                            btnFollow.setActivated(false);
                                            btnFollow.setTextColor(btnFollow.getContext().getResources().getColor(R.color.white));
                                            btnFollow.setText("Follow back");
                                            btnFollow.setTag("followed");
                                        } else if (friendship.getFollowed().getId().equals(userid)) {
                                            btnFollow.setActivated(true);
                                            btnFollow.setTextColor(btnFollow.getContext().getResources().getColor(R.color.colorBlack));
                                            btnFollow.setText("Following");
                                            btnFollow.setTag("following");
                                        }
                                    }
                                }
                            } else {
                                // On a listener error the text says Follow back but the tag is
                                // follow, so a tap takes the branch that creates a new
                                // relationship document.
                                btnFollow.setVisibility(View.VISIBLE);
                                btnFollow.setActivated(false);
                                btnFollow.setText("Follow back");
                                btnFollow.setTextColor(mContext.getResources().getColor(R.color.white));
                                btnFollow.setTag("follow");
                            }

                        });
            } catch (Exception e) {

            }
        }

    }

    /**
     * Chooses where a row tap goes. Notifications with more than two actors open an explore list
     * by actionName; the rest open a story, a video, a full-screen post or the sender's profile.
     * setData hides the follow button from two actors up, so a two-actor row has no button yet
     * still navigates like a single-actor one.
     */
    private void actionNotification(Notification notification, String actionName) {
        if (notification.getUserids() != null) {
            // The isEmpty test is already implied by size > 2.
            if (!notification.getUserids().isEmpty()
                    && notification.getUserids().size() > 2) {
                // Liked-comment groups split the post id at its last underscore. For "p1_c9"
                // lastIndexOf gives 2, so the first argument becomes "commentlikes _c9", keeping
                // the underscore, and the second becomes "p1". A post id with no underscore gives
                // -1, and substring throws StringIndexOutOfBoundsException, which nothing here
                // catches.
                if (actionName.equals("comments") && notification.getText().startsWith("liked")) {
                    ((MainActivity) mContext).explore("commentlikes " + notification.getPostid().substring(notification.getPostid().lastIndexOf("_", notification.getPostid().length()))
                            , notification.getPostid().substring(0, notification.getPostid().lastIndexOf("_")), false);
                } else {
                    // Grouped non-post notifications explore by the owner id; grouped post
                    // notifications explore by the post id.
                    if (!notification.isIspost()) {
                        ((MainActivity) mContext).explore(actionName, notification.getOwner(), false);
                    } else {
                        ((MainActivity) mContext).explore(actionName, notification.getPostid(), false);
                    }
                }
            } else {
                // STORY notifications open the sender's stories; story likes and comments open the
                // signed-in user's own stories.
                if ((notification.getType() == Notification.Type.COMMENTSTORY || notification.getType() == Notification.Type.LIKESTORY
                        || notification.getType() == Notification.Type.STORY)) {
                    Intent intent = new Intent(mContext, StoryActivity.class);
                    intent.putExtra("userid", notification.getType() == Notification.Type.STORY ?
                            notification.getSender().getId() : firebaseUser.getUid());
                    mContext.startActivity(intent);
                } else {
                    // Uses the same video and full-screen rules as the imgPost listener in
                    // setData.
                    if (notification.isIspost()) {
                        if (notification.getText().endsWith("video")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("header", "explore_videos");
                            bundle.putString("userid", firebaseUser.getUid());
                            bundle.putString("video", notification.getPostid());
                            bundle.putParcelable("post", null);
                            ((MainActivity) mContext).goTo(bundle);
                        } else {
                            if (notification.getPosturl() != null && !TextUtils.isEmpty(notification.getPosturl()) && !TextUtils.equals("uploading", notification.getPosturl())) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isPost", true);
                                bundle.putString("postid", notification.getPostid());
                                bundle.putString("source", notification.getPosturl());
                                ((MainActivity) mContext).setFullScreenFragment(bundle);
                            }
                        }

                    } else {
                        // Opens the sender's profile through goTo even when the sender is the
                        // signed-in user, whereas onClick sends that case to the Profile tab.
                        String id = notification.getSender().getId();
                        Bundle bundle = new Bundle();
                        bundle.putString("header", "Other");
                        bundle.putString("id", id);
                        bundle.putParcelable("user", notification.getSender());
                        ((MainActivity) mContext).goTo(bundle);
                    }
                }
            }
        } else {

            // Null userids take the same story, post and profile routes as the single-actor branch
            // above.
            if ((notification.getType() == Notification.Type.COMMENTSTORY || notification.getType() == Notification.Type.LIKESTORY
                    || notification.getType() == Notification.Type.STORY)) {
                Intent intent = new Intent(mContext, StoryActivity.class);
                intent.putExtra("userid", notification.getType() == Notification.Type.STORY ?
                        notification.getSender().getId() : firebaseUser.getUid());
                mContext.startActivity(intent);

            } else {
                if (notification.isIspost()) {
                    if (notification.getText().endsWith("video")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("header", "explore_videos");
                        bundle.putString("userid", firebaseUser.getUid());
                        bundle.putString("video", notification.getPostid());
                        bundle.putParcelable("post", null);
                        ((MainActivity) mContext).goTo(bundle);
                    } else {
                        if (notification.getPosturl() != null && !TextUtils.isEmpty(notification.getPosturl()) && !TextUtils.equals("uploading", notification.getPosturl())) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isPost", true);
                            bundle.putString("postid", notification.getPostid());
                            bundle.putString("source", notification.getPosturl());
                            ((MainActivity) mContext).setFullScreenFragment(bundle);
                        }
                    }

                } else {
                    String id = notification.getSender().getId();
                    Bundle bundle = new Bundle();
                    bundle.putString("header", "Other");
                    bundle.putString("id", id);
                    bundle.putParcelable("user", notification.getSender());
                    ((MainActivity) mContext).goTo(bundle);
                }
            }
        }
    }
}
