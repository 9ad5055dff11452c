/*
 * Shows a horizontal row of suggested users taken from one HomeTimeline entry and lets the
 * signed-in user follow, follow back or unfollow each of them through Firestore. Every user is
 * wrapped in a fresh HomeTimeline and bound to a SuggViewHolder, which fills the row, opens the
 * profile on tap and keeps a snapshot listener on the Relationships document for that user. The
 * listener writes a tag onto the follow button, and the button's click handler reads that tag to
 * choose between creating the relationship, confirming an unfollow, or turning it into a
 * friendship. A clicked row is removed from the adapter before any Firestore write starts.
 */
package com.rensatec.milki.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.model.Friendship;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.UserUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.SuggViewHolder> {

    private List<User> mData;
    private Context mContext;
    private HomeTimeline item;
    private int STORIES_VT = 0;
    private int SUGGESTIONS_VT = 1;
    private int RECENT_STORIES_VT = 2;
    private int vtype;

    public HorizontalAdapter(Context context, HomeTimeline item) {
        this.mContext = context;
        this.item = item;
        // The entry must carry a List of User; the cast is unchecked, so an element of another
        // type only fails later, with a ClassCastException when bind casts it.
        this.mData =(List<User>) this.item.getData();
    }


    @Override
    public SuggViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout whatever the viewType.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.friends_suggestions_item, parent, false);
        return new SuggViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(SuggViewHolder holder, int position) {
        // Each user is wrapped in a new HomeTimeline with view type 0, which setData and bind
        // unwrap again through getData.
        holder.setData(new HomeTimeline<>(mData.get(position), 0));
        // Holders are never recycled, and a holder bound again drops, in isFollowing, the
        // relationship listener of the user it showed before.
        holder.setIsRecyclable(false);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
    }

    public void removeItem(HomeTimeline item, final int position) {
        mData.remove(item);
        mData.remove(position);
        notifyDataSetChanged();
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        // There is no null guard here as in HomeAdapter, so the list from the constructor's entry
        // must be non-null.
        return mData.size();
    }


    /**
     * One suggested-user row. The bound user, the button's tag and the relationship listener are
     * the state that bind, isFollowing and the follow click handler share.
     */
    public class SuggViewHolder extends RecyclerView.ViewHolder  {

        private TextView txtFullname;
        public HorizontalAdapter adapter;
        private TextView txtInfo;
        private TextView txtUsername;
        Context context;
        /**
         * The user of the latest bind, read later by the follow handler and the item click
         * handler.
         */
        User user;
        private ImageView imgVer;
        private Button btnFollow;
        private ImageView imgPost;
        private ImageView btnClose;
        // The relationship listener of the user bound now, removed when the row is bound again.
        private ListenerRegistration registration;


        private CircleImageView imgProfile;

        public SuggViewHolder(final View view, HorizontalAdapter adapter) {
            super(view);
            this.adapter = adapter;
            // The view's context is used for resources, the confirmation dialog, the notification
            // writes and the MainActivity cast in bind.
            context = view.getContext();
            txtFullname = view.findViewById(R.id.sugg_fullname);
            txtInfo = view.findViewById(R.id.sugg_reason);
            imgProfile = view.findViewById(R.id.sugg_photo);
            imgVer = view.findViewById(R.id.verified);
            btnClose = view.findViewById(R.id.close);
            btnFollow = view.findViewById(R.id.btn_follow);
            try {
                txtUsername = view.findViewById(R.id.sugg_username);
                imgPost = view.findViewById(R.id.lastpost);
                // The tag starts as "follow", and the relationship listener later overwrites it
                // with "follow", "friends", "followed" or "following"; the click handler branches
                // on that value.
                btnFollow.setTag("follow");
                imgPost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            } catch (Exception e) {

            }


        }

        public void setData(final HomeTimeline item) {

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // bind must run first, because it sets this.user, which the follow listener below
            // reads.
            bind(item);
            Log.d("Suggestion", "FriendSuggViewHolder: setData Started");
            // A new listener replaces the previous one on each bind and captures this bind's item
            // to pass to removeItem.
            btnFollow.setOnClickListener(v -> {
                Log.d("Suggestion", "FriendSuggViewHolder: Clicked");
                // A row already taken out of the list has no position left to remove.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // isActivated keeps the button state from before the click, and the block at the
                // end of this handler styles the button from it.
                boolean isActivated = btnFollow.isActivated();
                btnFollow.setActivated(!isActivated);
                // The row leaves the list before any Firestore write. The user is still held in
                // this.user for the writes that follow.
                adapter.removeItem(item, getAdapterPosition());
                Log.d("Suggestion", "FriendSuggViewHolder: Followed" + user.getId());


                // The tag was last written by the snapshot listener in isFollowing; "follow" means
                // no relationship document existed for this pair when the listener last fired.
                if (btnFollow.getTag().equals("follow")) {
                    // The document id comes from MyTextUtils.getRelationId with the other user's
                    // id, the same call the unfollow path and isFollowing use, so all three
                    // address one document.
                    DocumentReference relationshipRef =
                            FirebaseFirestore.getInstance()
                                    .collection("Relationships")
                                    .document(MyTextUtils.getRelationId(user.getId()));
                    Map<String, Object> relationship = new HashMap<>();
                    relationship.put("followed", user);
                    relationship.put("follower", UserUtil.getCurrentUser(context));
                    // actors holds both ids, the suggested user's first and the signed-in user's
                    // second.
                    relationship.put("actors", Arrays.asList(user.getId(), FirebaseAuth.getInstance().getCurrentUser().getUid()));
                    // Both a Firestore server timestamp and the device clock in milliseconds are
                    // stored.
                    relationship.put("timestamp", FieldValue.serverTimestamp());
                    relationship.put("time", System.currentTimeMillis());
                    relationship.put("friends", false);

                    // The array updates and the notification run once the set completes, whatever
                    // its outcome, because a completion listener is called on failure as well as
                    // on success.
                    relationshipRef.set(relationship).addOnCompleteListener(task -> {

                        // arrayUnion adds each id only if it is absent, so a repeated follow
                        // leaves no duplicate in followers or followings.
                        FirebaseFirestore.getInstance().collection("User").document(user.getId()).update("followers", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()));
                        FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("followings", FieldValue.arrayUnion(user.getId()));
                        WriteToFirebase.getInstance(context).addNotification(user.getId(), user.getId(), "started following you",Notification.Type.FOLLOWER, false);

                        // This runs after the end-of-click block below has already styled the
                        // button, so the activated black style is the last one set here unless the
                        // snapshot listener changes it.
                        btnFollow.setActivated(true);
                        btnFollow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                    });

                } else {

                    // Both "friends" and "following" lead to the unfollow confirmation; the
                    // "followed" tag falls through to the follow-back branch below.
                    if (btnFollow.getTag().equals("friends") || btnFollow.getTag().equals("following")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Unfollow " + user.getFullname());

                        // The unfollow writes run only when Yes is pressed, while the row has
                        // already left the list whatever the answer.
                        builder.setPositiveButton("Yes", (dialog, which) -> {

                            // Both array entries are removed first, then the relationship is read.
                            // If the users were not friends, the document is deleted. If they were
                            // friends, the document stays with friends set to false and the other
                            // side as the follower, so the other side's follow remains. A
                            // relationship already gone leaves nothing to change.
                            FirebaseFirestore.getInstance().collection("User").document(user.getId()).update("followers", FieldValue.arrayRemove(FirebaseAuth.getInstance().getCurrentUser().getUid()));
                            FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("followings", FieldValue.arrayRemove(user.getId()));
                            FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils.getRelationId(user.getId())).get().addOnCompleteListener(task -> {
                                if (task.isSuccessful() && task.getResult().exists()) {
                                    Friendship friendship = task.getResult().toObject(Friendship.class);
                                    if (!friendship.isFriends()) {
                                        task.getResult().getReference().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    WriteToFirebase.getInstance(context).addNotification(user.getId(), user.getId(), "started following you",Notification.Type.FOLLOWER, true);
                                                }

                                            }
                                        });

                                    } else {
                                        task.getResult().getReference().update("friends", false, "follower", user, "followed", UserUtil.getCurrentUser(context));

                                    }
                                }
                            });

                        });

                        // No only closes the dialog and writes nothing.
                        builder.setNegativeButton("No", (dialog, which) -> {
                            dialog.cancel();
                        });

                        builder.show();
                    } else {
                        // This branch is reached with the "followed" tag, where the other user
                        // already follows: each side's array gains the other's id, and the
                        // existing relationship document is marked as a friendship with a fresh
                        // newtime timestamp. The friend notification is sent and the button hidden
                        // once the update completes.
                        DocumentReference relationshipRef =
                                FirebaseFirestore.getInstance()
                                        .collection("Relationships")
                                        .document(MyTextUtils.getRelationId(user.getId()));
                        FirebaseFirestore.getInstance().collection("User").document(user.getId()).update("followers", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()));
                        FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("followings", FieldValue.arrayUnion(user.getId()));

                        relationshipRef.update("friends", true, "newtime", Timestamp.now())
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        WriteToFirebase.getInstance(context).addNotification(user.getId(), user.getId(), "followed you back, you became friends now",Notification.Type.FRIEND, false);
                                        btnFollow.setVisibility(View.GONE);
                                        btnFollow.setVisibility(View.GONE);
                                    }

                                });
                    }


                }
                Log.d("Suggestion", "FriendSuggViewHolder: Followed" + user.getId());
                // Example: a button that was activated before the click ends activated, with black
                // text reading Following, and one that was not ends with white text reading
                // Follow; a later snapshot may restyle it again.
                if (isActivated) {
                    btnFollow.setActivated(true);
                    btnFollow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                    btnFollow.setText("Following");


                } else {
                    btnFollow.setTextColor(context.getResources().getColor(R.color.white));
                    btnFollow.setText("Follow");
                    btnFollow.setActivated(false);
                }
            });
        }


        private void bind(final HomeTimeline item) {

            // The local user and this.user are the same object; the local one feeds the view
            // fields below.
            final User user = (User) item.getData();

            this.user = (User) item.getData();
            // A snapshot listener is attached on every bind, in place of the previous bind's. It
            // keeps updating this button on each change to the relationship document.
            isFollowing(this.user.getId());

            // The listener reads this.user at click time, so it opens whichever user was bound
            // last. The signed-in user's own row switches to the Profile tab, and any other user
            // is opened with header "Other". The context must be a MainActivity for the casts.
            itemView.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString("id", this.user.getId());
                bundle.putParcelable("user", this.user);
                if (this.user.getId().equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                    ((MainActivity) context).changeTab("Profile");
                } else {
                    bundle.putString("header", "Other");
                    ((MainActivity) context).goTo(bundle);
                }

            });
            // Both branches set the visibility, so a row bound again never keeps the previous
            // user's badge.
            if (user.isVerified()) {
                imgVer.setVisibility(View.VISIBLE);
            } else {
                imgVer.setVisibility(View.GONE);

            }
            txtFullname.setText(user.getFullname());

            // The image loads through Glide.with on the row's context, not through a
            // RequestManager handed in.
            Glide.with(itemView.getContext()).load(user.getImageurl()).into(imgProfile);

            try {
                txtUsername.setText(user.getUsername());
                FirebaseFirestore.getInstance().collection("Posts").whereEqualTo("publisher", user.getId()).orderBy("timestamp", Query.Direction.DESCENDING).limitToLast(1).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        task.isSuccessful();
                    }
                });
            }catch (Exception e)
            {

            }

        }

        /**
         * Worked example for user X: a document with friends false and follower.id equal to X
         * means X already follows the signed-in user, so the button reads Follow Back with tag
         * "followed". If followed.id is X instead, it reads Following with tag "following". If
         * neither id matches X, the button keeps its previous state.
         */
        private void isFollowing(String id) {
            // The old registration is removed before the new one is added, so a holder has at most
            // one listener at a time.
            if (registration != null) registration.remove();
            registration = FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils.getRelationId(id)).addSnapshotListener((documentSnapshot, e) -> {
                if (e == null) {
                    // A missing document means no relationship in either direction, so the button
                    // is reset to the plain follow state and shown.
                    if (!documentSnapshot.exists()) {
                        btnFollow.setVisibility(View.VISIBLE);
                        btnFollow.setActivated(false);
                        btnFollow.setText("Follow");
                        btnFollow.setTextColor(context.getResources().getColor(R.color.white));
                        btnFollow.setTag("follow");
                    } else {
                        Friendship friendship = documentSnapshot.toObject(Friendship.class);
                        // friends true takes precedence over who is stored as follower or
                        // followed.
                        if (friendship.isFriends()) {
                            btnFollow.setActivated(true);
                            btnFollow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                            btnFollow.setText("Friends");
                            btnFollow.setTag("friends");
                        } else {
                            // When friends is false, getFollower and getFollowed must both be
                            // non-null, since their ids are read directly.
                            if (friendship.getFollower().getId().equals(id)) {
                                btnFollow.setActivated(false);
                                btnFollow.setTextColor(context.getResources().getColor(R.color.white));
                                btnFollow.setText("Follow Back");
                                btnFollow.setTag("followed");
                            } else {
                                if (friendship.getFollowed().getId().equals(id)) {
                                    btnFollow.setActivated(true);
                                    btnFollow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                                    btnFollow.setText("Following");
                                    btnFollow.setTag("following");
                                }
                            }

                        }
                    }
                } else {

                    // On a listener error fall back to the plain follow state
                    btnFollow.setVisibility(View.VISIBLE);
                    btnFollow.setPressed(false);
                    btnFollow.setText("Follow");
                    btnFollow.setTextColor(context.getResources().getColor(R.color.white));
                    btnFollow.setTag("follow");

                }
            });
        }
    }
}
