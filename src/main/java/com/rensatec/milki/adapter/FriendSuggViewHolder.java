/*
 * Binds one suggested-user row from a HomeTimeline whose payload is a User: it shows the name,
 * photo and verified badge, and a tap opens that user's profile through MainActivity.goTo. A
 * Firestore snapshot listener on the pair's Relationships document sets the follow button's label,
 * activation and tag (follow, followed, following or friends), and the follow click handler reads
 * that tag to decide what to write. A follow creates the Relationships document, then adds ids to
 * both users' followers and followings arrays and sends a FOLLOWER notification. A follow back
 * updates the arrays, marks the document as friends and sends a FRIEND notification. setData must
 * run before any tap, since both handlers read the user it stores.
 */
package com.rensatec.milki.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.model.Friendship;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.UserUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FriendSuggViewHolder extends BaseViewHolder {
    private TextView txtFullname, txtInfo;
    private Button btnFollow;
    private RoundedImageView imgProfile;
    private ImageView btnClose;
    Context context ;
    public HomeAdapter adapter;
    RequestManager manager;
    private User user ;
    private ImageView imgVer;
    // The relationship listener of the user bound now, removed when the row is bound again.
    private ListenerRegistration registration;

    //Extra Uses only
    private TextView txtUsername;
    private ImageView imgPost;



    public FriendSuggViewHolder(View itemView, HomeAdapter adapter, RequestManager requestManager) {
        super(itemView);
        this.adapter = adapter;
        this.manager = requestManager;
        // The context comes from the item view and is cast to MainActivity on taps, so the row
        // must be inflated within that activity.
        this.context = itemView.getContext();
        txtFullname = itemView.findViewById(R.id.sugg_fullname);
        txtInfo = itemView.findViewById(R.id.sugg_reason);
        imgProfile = itemView.findViewById(R.id.sugg_photo);
        btnClose = itemView.findViewById(R.id.close);
        imgVer = itemView.findViewById(R.id.verified);
        btnFollow = itemView.findViewById(R.id.btn_follow);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("header", "Other");
                // user is set by bind. A tap before the first setData reads null and throws.
                bundle.putString("id", user.getId());
                bundle.putString("name", user.getFullname());
                bundle.putParcelable("user", user);
                ((MainActivity) context).goTo(bundle);
            }
        });

        // The button tag starts as follow, so a tap before the first snapshot takes the create
        // branch. When the layout lacks these ids, findViewById returns null, setOnClickListener
        // on the null imgPost throws, and the catch absorbs it after the tag has already been set.
        try {
            txtUsername = itemView.findViewById(R.id.sugg_username);
            imgPost = itemView.findViewById(R.id.lastpost);
            btnFollow.setTag("follow");
            imgPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } catch (Exception e){

        }

    }

    @Override
    public void setData(HomeTimeline data) {
        bind(data);
        Log.d("Suggestion" , "FriendSuggViewHolder: setData Started");
        // The listener is re-created on each bind, so this.user always refers to the user
        // currently shown.
        btnFollow.setOnClickListener((view)->{
            Log.d("Suggestion" , "FriendSuggViewHolder: Clicked");
            // This row offers no unfollow, so a tap on Following changes nothing.
            if ("following".equals(btnFollow.getTag())) return;
            // activated is read before the toggle and decides the label written at the end of this
            // handler.
            boolean activated = btnFollow.isActivated();
            btnFollow.setActivated(! activated);
            Log.d("Suggestion" , "FriendSuggViewHolder: Followed"+this.user.getId());
            // Only the "follow" tag creates the Relationships document. The "followed" and
            // "friends" tags take the other branch, which updates the document and marks the pair
            // as friends.
            if (btnFollow.getTag().equals("follow")) {
                // The document id comes from MyTextUtils.getRelationId on the other user's id, the
                // same id isFollowing listens to, so this write reaches the button through that
                // listener.
                DocumentReference reference = FirebaseFirestore.getInstance().collection("Relationships")
                        .document(MyTextUtils.getRelationId(this.user.getId()));

                Map<String, Object> userMap = new HashMap<>();
                userMap.put("followed", this.user);
                userMap.put("follower", UserUtil.getCurrentUser(context));

                // actors lists both ids, the suggested user first and then the signed-in user.
                userMap.put("actors", Arrays.asList(this.user.getId(),
                        FirebaseAuth.getInstance().getCurrentUser().getUid()));
                userMap.put("timestamp", Timestamp.now());
                userMap.put("friends", false);

                // The array updates and the notification run on completion, whether the set
                // succeeded or failed. arrayUnion adds an id only if it is absent, so a repeated
                // follow adds no duplicates.
                reference.set(userMap).addOnCompleteListener((task)-> {
                    btnFollow.setActivated(true);
                    FirebaseFirestore.getInstance().collection("User").document(this.user.getId())
                            .update("followers", FieldValue.arrayUnion(FirebaseAuth.getInstance()
                                    .getCurrentUser().getUid()));
                    FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance()
                            .getCurrentUser().getUid())
                            .update("followings", FieldValue.arrayUnion(this.user.getId()));
                    WriteToFirebase.getInstance(context).addNotification(this.user.getId(), this.user.getId(),
                            "started following you", Notification.Type.FOLLOWER, false);
                    Log.d("Suggestion" , "FriendSuggViewHolder: Followed"+this.user.getId());
                });
            } else {
                Map<String, Object> userMap = new HashMap<>();
                userMap.put("newtime", System.currentTimeMillis());
                userMap.put("friends", true);

                // In this branch the arrays are updated at once, without waiting for the
                // Relationships update.
                FirebaseFirestore.getInstance().collection("User").document(this.user.getId())
                        .update("followers", FieldValue.arrayUnion(FirebaseAuth.getInstance()
                                .getCurrentUser().getUid()));
                FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance()
                        .getCurrentUser().getUid())
                        .update("followings", FieldValue.arrayUnion(this.user.getId()));

                // update needs the document to exist. It only sets friends to true and stamps
                // newtime, keeping the existing followed, follower and actors fields.
                FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils
                        .getRelationId(this.user.getId())).update(userMap)
                        .addOnCompleteListener((task)-> {
                            btnFollow.setPressed(true);
                            WriteToFirebase.getInstance(context).addNotification(this.user.getId(), this.user.getId(),
                                    "followed you back, you became friends now", Notification.Type.FRIEND, false);
                        });

            }

            Log.d("Suggestion" , "FriendSuggViewHolder: Followed"+this.user.getId());
            // The label follows the state read before the toggle: true gives Following in black,
            // false gives Follow in white. The snapshot listener rewrites the button again once
            // Firestore reports the changed document.
            if (activated) {
                btnFollow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                btnFollow.setText("Following");
                btnFollow.setPressed(true);
            } else {
                btnFollow.setTextColor(context.getResources().getColor(R.color.white));
                btnFollow.setPressed(false);
                btnFollow.setText("Follow");
            }
        });

    }

    /**
     * Every bind starts a snapshot listener through isFollowing, in place of the previous one.
     */
    private void bind (HomeTimeline data) {
        // The payload must be a User; the cast throws ClassCastException otherwise.
        User user = (User) data.getData();
        this.user = (User) data.getData();
        // The listener switches to the new user before the views are filled, so a late snapshot
        // for the previous user cannot repaint this row.
        isFollowing(this.user.getId());
        txtFullname.setText(user.getFullname());
        manager.load(user.getImageurl()).into(imgProfile);
        if (user.isVerified()) {
            imgVer.setVisibility(View.VISIBLE);
        } else {
            imgVer.setVisibility(View.GONE);
        }

        //Only For Extra Use
        try {
            // The username and the second profile photo exist only in some layouts. A missing view
            // or a null photo map throws, and the catch leaves those two views as they were.
            txtUsername.setText(user.getUsername());
            manager.load(user.getProfilePhotos().get("secondphoto")).into(imgPost);
        } catch (Exception e){
        }
    }


    /**
     * Rewrites the button on every snapshot, first when the listener attaches and again on each
     * change to the pair's document.
     */
    private void isFollowing(String userId){
        DocumentReference documentReference = FirebaseFirestore.getInstance().collection("Relationships")
                .document(MyTextUtils.getRelationId(userId));
        // Removing the previous registration keeps the earlier user's relationship from repainting
        // this recycled button.
        if (registration != null) registration.remove();
        registration = documentReference.addSnapshotListener((snapshot, error) -> {
            if (error == null){
                if (snapshot.exists()){
                    Friendship friendship = snapshot.toObject(Friendship.class);
                    if (friendship.isFriends()) {
                        btnFollow.setActivated(true);
                        btnFollow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                        btnFollow.setText("Friends");
                        btnFollow.setTag("friends");
                    } else {
                        // A follower id equal to the suggested user means they follow the
                        // signed-in user, so the button offers Follow Back. A followed id equal to
                        // them means the signed-in user already follows them. If neither id
                        // matches, the button keeps its previous state.
                        if (friendship.getFollower().getId().equals(userId)) {
                            btnFollow.setActivated(false);
                            btnFollow.setTextColor(context.getResources().getColor(R.color.white));
                            btnFollow.setText("Follow Back");
                            btnFollow.setTag("followed");
                        } else if (friendship.getFollowed().getId().equals(userId)) {
                            btnFollow.setActivated(true);
                            btnFollow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                            btnFollow.setText("Following");
                            btnFollow.setTag("following");
                        }
                    }
                } else {
                    // A missing document means no relationship yet, so the button resets to a
                    // visible Follow with tag follow; the error branch below does the same.
                    btnFollow.setVisibility(View.VISIBLE);
                    btnFollow.setActivated(false);
                    btnFollow.setText("Follow");
                    btnFollow.setTextColor(context.getResources().getColor(R.color.white));
                    btnFollow.setTag("follow");
                }
            } else {
                btnFollow.setVisibility(View.VISIBLE);
                btnFollow.setActivated(false);
                btnFollow.setText("Follow");
                btnFollow.setTextColor(context.getResources().getColor(R.color.white));
                btnFollow.setTag("follow");
            }
        });
    }

}
