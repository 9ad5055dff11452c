/*
 * Binds one video post to a feed row and handles the actions on it. onBind fills the row from the
 * Post and loads the publisher, either from the creator embedded in the post or from a Firestore
 * "User" document. It then attaches a snapshot listener on the post's "Videos" document, which
 * keeps the like, comment, share and view counts and icons current. Tap, long-press and double-tap
 * handlers read the tags those updates leave on the views ("like"/"liked", "share"/"shared",
 * "more"/"nomore") to decide what to write back through WriteToFirebase or Firestore. The bound
 * Post and the listener registration are shared state, so onBind has to run before any handler
 * touches post.
 */
package com.rensatec.milki.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

/**
 * The holder is its own click listener: setListeners points the profile, username, follow,
 * description, like, comment, share and count views here, and onClick tells them apart by view id.
 */
public class VideoPlayerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    /**
     * Stored on each bind, although the image loads in onBind go through Glide.with(mContext).
     */
    public RequestManager requestManager;

    public View parent;
    private Context mContext;
    public FrameLayout media_container;
    public ImageView thumbnail, playBtn;
    private ImageView imgDoubleTapped;
    public TextView txtUsername, txtTime, txtDescription;
    public CircleImageView imgProfile;
    public ImageView imgVerified, btnFollow;
    public ImageView imgLike, imgComment, imgShare;
    public TextView txtLikes, txtComments, txtShares;
    /**
     * The post from the last onBind, null before the first bind; the tap, long-press and
     * double-tap handlers all dereference it.
     */
    Post post;
    /**
     * Read once when the holder is built, so this holder doesn't see a later sign-in or sign-out.
     * When it is null, onBind attaches no like listener and skips the follow check.
     */
    private FirebaseUser firebaseUser;
    /**
     * Mirrors of the last snapshot and description state; the handlers in this class decide from
     * the view tags, not from these flags.
     */
    private boolean isLiked, isMore, isShared, isFollowing;
    /**
     * The live listener of the post bound now, removed when the holder is bound again.
     */
    private ListenerRegistration postRegistration;
    public View viewSeen;
    public TextView txtViews;
    public ProgressBar progressBar;
    public ImageView volumeControl;
    /**
     * Looks up the row's child views once and wires their listeners, so a recycled holder only
     * needs onBind to show new data.
     */
    public VideoPlayerViewHolder(@NonNull View itemView) {
        super(itemView);
        parent = itemView;
        mContext = this.parent.getContext();
        media_container = itemView.findViewById(R.id.media_container);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        thumbnail = itemView.findViewById(R.id.thumbnail);
        playBtn = itemView.findViewById(R.id.ic_play_button);
        imgDoubleTapped = itemView.findViewById(R.id.likd);
        txtUsername = itemView.findViewById(R.id.usernameTV);
        txtTime = itemView.findViewById(R.id.timestamp);
        txtDescription = itemView.findViewById(R.id.postTV);
        imgProfile = itemView.findViewById(R.id.profilePicIV);
        imgVerified = itemView.findViewById(R.id.verified);
        btnFollow = itemView.findViewById(R.id.btn_follow);
        imgLike = itemView.findViewById(R.id.likeIconIV);
        imgComment = itemView.findViewById(R.id.commentIV);
        imgShare = itemView.findViewById(R.id.shareIconIV);
        txtLikes = itemView.findViewById(R.id.likeCountTV);
        txtComments = itemView.findViewById(R.id.commentCountTV);
        txtShares = itemView.findViewById(R.id.shareCountTV);
        viewSeen = itemView.findViewById(R.id.r_seen);
        txtViews = itemView.findViewById(R.id.seen_number);
        progressBar = itemView.findViewById(R.id.progressBar);
        volumeControl = itemView.findViewById(R.id.volume_control);
        // Has to run after the lookups above, because it registers listeners on those view fields.
        setListeners();

        // Double tap shows the heart animation and likes the video if it isn't liked yet
        itemView.setOnTouchListener(new View.OnTouchListener() {
            // The detector is created once per holder and keeps tap state across events, which is
            // what lets two separate taps count as a double tap.
            private GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (imgDoubleTapped != null) {
                        imgDoubleTapped.setVisibility(View.VISIBLE);
                        imgDoubleTapped.bringToFront();
                        imgDoubleTapped.animate().cancel();
                        imgDoubleTapped.setAlpha(1.0f);
                        // Shows the heart at full opacity, holds it for 500 ms, then fades it to
                        // transparent over 1200 ms. Cancelling first restarts the fade cleanly
                        // when the user double-taps again in the middle of one.
                        imgDoubleTapped.animate().alpha(0f).setDuration(1200).setStartDelay(500);
                    }

                    // The "like" tag means the user has not liked this post yet, so a double tap
                    // only likes and never unlikes. Before the first snapshot there is no tag.
                    if (imgLike.getTag() != null && imgLike.getTag().toString().equalsIgnoreCase("like")) {
                        WriteToFirebase.getInstance(mContext).likePost("Videos", post, imgLike.getTag().toString());
                    }

                    return super.onDoubleTap(e);
                }
            });

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch on the row goes to the detector, and its return value decides
                // whether the row consumes the event.
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * Each step sits in its own guard, so a failed image load or header doesn't stop the
     * description, the time or the like listener from being set. Exceptions are swallowed without
     * a log.
     */
    public void onBind(Post post, RequestManager requestManager) {
        this.requestManager = requestManager;
        this.post = post;
        // Tagging the item view with this holder lets code that only has the view reach the
        // holder.
        parent.setTag(this);
        try {
            if (this.post != null) {
                // Uses the embedded creator when present; otherwise it falls back to fetching the
                // publisher's User document.
                publisherInfo(this.post.getCreator());
            }
            // RGB_565 decodes at 2 bytes per pixel instead of 4 for ARGB_8888, which halves each
            // frame bitmap's memory. Any alpha channel is lost.
            RequestOptions requestOptions = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565).centerInside();
            // The post's media URL goes into the thumbnail view, and the separate thumbnail URL is
            // shown as a preview until the main image is ready.
            Glide.with(mContext)
                    .setDefaultRequestOptions(requestOptions)
                    .load(this.post.getPostimage())
                    .thumbnail(Glide.with(mContext).load(post.getThumbnail()))
                    .into(thumbnail);

        } catch (Exception e) {
        }
        try {
            if (this.post.getDescription() != null && !this.post.getDescription().isEmpty()) {
                txtDescription.setVisibility(View.VISIBLE);

                String description = this.post.getDescription();


                // A description longer than 120 characters shows only characters 0–119 plus
                // "...See more" and is tagged "more". For a 300-character text, 180 characters
                // stay hidden until a tap on the description swaps in the full text.
                if (description.length() > 120) {
                    Utils.setTags(mContext, this.post, txtDescription, true, "video"+description.substring(0, 120) + "...See more");
                    isMore = true;
                    txtDescription.setTag("more");
                } else {
                    Utils.setTags(mContext, this.post, txtDescription, false, "video"+description);
                    // A recycled holder may still carry the tag of a long description.
                    txtDescription.setTag(null);

                }
            } else {
                txtDescription.setVisibility(View.GONE);
            }
            // Converts Firestore seconds to the milliseconds getTimeAgo takes, e.g. 3,600 s
            // becomes 3,600,000 ms. A post without a timestamp throws here, and the time is left
            // unchanged.
            txtTime.setText(DatesUtils.getTimeAgo(this.post.getTimestamp().getSeconds()*1000, mContext));

        } catch (Exception e) {
        }
        // The live counts are attached only for a non-null post; a null post is just logged.
        if (this.post != null)
            isLiked(this.post.getPostid());
        else
            Log.d("Videos", "onBind: post " + post);


        // The follow button is hidden on the current user's own posts. For anyone else, its
        // visibility comes from the creator's followers list.
        if (firebaseUser != null) {
            if (firebaseUser.getUid().equals(this.post.getPublisher())) {
                btnFollow.setVisibility(View.GONE);
            } else {
                isFollowing(this.post.getCreator());
            }
        }
    }

    /**
     * Fills the verified badge, the "@"-prefixed username and the avatar. The embedded-creator
     * path leaves the follow check to onBind. The fetch path calls isFollowing itself once the
     * document arrives, because onBind's own call gets a null creator in that case.
     */
    private void publisherInfo(User user) {
        try {
            if (post.getCreator() != null) {

                if (user.isVerified())
                    imgVerified.setVisibility(View.VISIBLE);
                else
                    imgVerified.setVisibility(View.GONE);


                txtUsername.setText("@" + user.getUsername());
                Glide.with(mContext)
                        .load(user.getImageurl())
                        .into(imgProfile);
            } else if (post.getPublisher() != null && !post.getPublisher().isEmpty()) {
                final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                // The publisher id is used directly as the document id in the "User" collection.
                firestore.collection("User").document(post.getPublisher())
                        .get()
                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentSnapshot) {
                                try {
                                    // A missing document maps to null, and the next line then
                                    // throws inside the guard, leaving the header as it was.
                                    User user = documentSnapshot.toObject(User.class);

                                    if (user.isVerified())
                                        imgVerified.setVisibility(View.VISIBLE);
                                    else
                                        imgVerified.setVisibility(View.GONE);


                                    txtUsername.setText("@" + user.getUsername());
                                    Glide.with(mContext)
                                            .load(user.getImageurl())
                                            .into(imgProfile);

                                    isFollowing(user);
                                } catch (Exception ignored) {
                                }
                            }
                        });
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Keeps one live Firestore listener per holder on the bound post's "Videos" document. Each
     * snapshot rewrites the like icon and tag, the like, comment and share counts, and the views
     * label.
     */
    private void isLiked(String postID) {
        try {
            // Removing the previous registration first stops a recycled holder from receiving its
            // old post's updates. A null postID or no signed-in user leaves no listener at all.
            if (postRegistration != null) postRegistration.remove();
            if (postID != null && firebaseUser != null) {
                // The listener stays attached until the next bind and fires on every change to the
                // post document, so counts and icons refresh without a rebind.
                postRegistration = FirebaseFirestore.getInstance().collection("Videos").document(postID).addSnapshotListener((value, error) -> {
                    if (error == null) {
                        try {
                            // Each snapshot is mapped to a fresh Post, separate from the bound
                            // post field, so the counts shown here never change that field.
                            Post post = value.toObject(Post.class);

                            if (post.getLikers() != null) {
                                if (post.getLikers().contains(firebaseUser.getUid())) {
                                    // The "liked"/"like" tag is what the like button and the
                                    // double tap pass to likePost, so it must match the icon set
                                    // beside it.
                                    imgLike.setTag("liked");
                                    imgLike.setImageResource(R.drawable.tk_like_red);
                                    isLiked = true;
                                } else {
                                    isLiked = false;
                                    imgLike.setTag("like");
                                    imgLike.setImageResource(R.drawable.tk_like);
                                }
                                int count = post.getLikers().size();

                                // Counts are scaled as floats: 2,500,000 shows "2.5M", 1,500 shows
                                // "1.5k" and 999 shows "999".
                                if (count > 1000000) {
                                    txtLikes.setText(count / 1000000f + "M");
                                } else if (count > 1000) {
                                    txtLikes.setText(count / 1000f + "k");
                                } else if (count == 0) {
                                    txtLikes.setText("0");
                                } else {
                                    txtLikes.setText("" + post.getLikers().size());
                                }

                            } else {
                                isLiked = false;
                                imgLike.setTag("like");
                                imgLike.setImageResource(R.drawable.tk_like);
                                txtLikes.setText("0");
                            }
                            // Comments only get a "k" form: 1,200 commenters shows "1.2k", and a
                            // missing list shows "0".
                            if (post.getCommenters() != null) {
                                int count = post.getCommenters().size();
                                if (count > 1000)
                                    txtComments.setText(count / 1000f + "k");
                                else
                                    txtComments.setText("" + post.getCommenters().size());
                            } else {
                                txtComments.setText("0");
                            }

                            if (post.getShares() != null) {
                                try {
                                    // The tag set here decides which dialog the share icon opens:
                                    // "share" offers sharing, "shared" offers removal.
                                    if (post.getShares().contains(firebaseUser.getUid())) {
                                        imgShare.setTag("shared");
                                        imgShare.setImageResource(R.drawable.tk_share);

                                        isShared = true;
                                    } else {
                                        isShared = false;
                                        imgShare.setTag("share");
                                    }
                                    int count = post.getShares().size();
                                    if (count > 1000)
                                        txtShares.setText(count / 1000f + "k");
                                    else
                                        txtShares.setText("" + post.getShares().size());
                                } catch (Exception e) {
                                    isShared = false;
                                    imgShare.setTag("share");
                                }
                                // This second write runs last, so the label ends with the "
                                // shares" suffix, e.g. 40 sharers shows "40 shares" and 1,500
                                // shows "1.5k shares".
                                int count = post.getShares().size();
                                if (count > 1000) {
                                    txtShares.setText(count / 1000f + "k shares");
                                } else {
                                    txtShares.setText(count + " shares");
                                }
                            } else {
                                isShared = false;
                                imgShare.setTag("share");
                            }

                            try {
                                // A post with no views list hides the seen indicator. Otherwise
                                // the label ends showing the plain number of viewers.
                                if (post.getViews() != null) {
                                    int size = post.getViews().size();
                                    if (size > 1000) txtViews.setText(size / 1000f + "k");
                                    else if (size > 1000000) txtViews.setText(size / 1000000f + "M");

                                    txtViews.setText(post.getViews().size() + "");
                                } else {
                                    viewSeen.setVisibility(View.GONE);
                                }
                            } catch (Exception ignored) {
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Only failures while registering reach this log; errors inside a snapshot are dropped
            // silently.
            Log.d("Blog ", "isLiked: " + e.getLocalizedMessage());
            e.printStackTrace();

        }
    }

    /**
     * Shows the follow button with tag "follow" unless the current user's uid is in the
     * publisher's followers. If it is there, the tag becomes "following" and the button is hidden.
     * A user with no followers list leaves the button exactly as the previous bind set it.
     */
    private void isFollowing(User user) {
        if (user == null)
            return;
        if (user.getFollowers() != null) try {
            if (user.getFollowers().contains(firebaseUser.getUid())) {

                btnFollow.setTag("following");
                isFollowing = true;

                btnFollow.setVisibility(View.GONE);
            } else {
                btnFollow.setVisibility(View.VISIBLE);
                btnFollow.setTag("follow");
                isFollowing = false;
            }
        } catch (Exception e) {
        }
    }


    public void setListeners() {
        imgProfile.setOnClickListener(this);
        txtUsername.setOnClickListener(this);
        btnFollow.setOnClickListener(this);


        txtDescription.setOnClickListener(this);
        imgLike.setOnClickListener(this);
        imgComment.setOnClickListener(this);
        imgShare.setOnClickListener(this);
        btnFollow.setOnClickListener(this);
        txtLikes.setOnClickListener(this);
        txtComments.setOnClickListener(this);
        // The method reference reaches the same onClick as the plain registrations above.
        txtShares.setOnClickListener(this::onClick);


        // A long press opens MainActivity's options for the bound post under the "Posts" key. This
        // requires the context to be a MainActivity, and returning false leaves the event
        // unconsumed.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((MainActivity) mContext).showMoreOptions("Posts", post.getPostid(), post);

                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Profile taps are handled before the switch, which has no case for them. Own posts switch
        // to the Profile tab; other publishers open a profile screen with the id, the creator and
        // header "Other".
        if (view.getId() == R.id.usernameTV || view.getId() == R.id.profilePicIV) {
            Bundle bundle = new Bundle();
            bundle.putString("id", post.getPublisher());
            bundle.putParcelable("user", post.getCreator());
            if (post.getPublisher().equals(firebaseUser.getUid())) {
                ((MainActivity) mContext).changeTab("Profile");
            } else {
                bundle.putString("header","Other");
                ((MainActivity) mContext).goTo(bundle);
            }
        }
        switch (view.getId()) {
            case R.id.btn_follow:
                // Hides the button right away without waiting for the write; it only reappears
                // through isFollowing on a later bind.
                btnFollow.setVisibility(View.GONE);
                WriteToFirebase.getInstance(mContext).followPublisher(post);
                break;
            case R.id.postTV:
                // "more" means the cut text is showing, so a tap shows the full text and sets
                // "nomore"; the next tap cuts it back. A short description has a null tag, so taps
                // on it do nothing.
                if ("nomore".equals(txtDescription.getTag())) {
                    txtDescription.setTag("more");
                    Utils.setTags(mContext, post, txtDescription, true, "video"+post.getDescription().substring(0, 120) + "...See more");
                } else if ("more".equals(txtDescription.getTag())) {
                    txtDescription.setTag("nomore");
                    Utils.setTags(mContext, post, txtDescription, false, "video"+post.getDescription());
                }
                break;
            case R.id.likeIconIV:
                // The current tag is passed along, so the call sees whether the post is liked.
                // Before the first snapshot there is no tag, and a tap does nothing.
                if (imgLike.getTag() != null)
                    WriteToFirebase.getInstance(mContext).likePost("Videos", post, imgLike.getTag().toString());
                break;
            case R.id.likeCountTV:
                ((MainActivity) mContext).explore("likes", post.getPostid(), false);
                break;

            // The comment sheet gets 0 as the count when the post has no commenters list.
            case R.id.commentIV:
                ((MainActivity) mContext).showComments("Videos", post.getPostid(), post.getCommenters() == null ? 0 : post.getCommenters().size(), post);
                break;
            case R.id.commentCountTV:
                ((MainActivity) mContext).explore("comments", post.getPostid(), false);
                break;
            case R.id.shareCountTV:
                ((MainActivity) mContext).explore("shares", post.getPostid(), false);
                break;
            case R.id.shareIconIV:
                try {
                    // A null tag, which happens before the first snapshot, throws into the empty
                    // catch, so the tap does nothing.
                    if (imgShare.getTag().equals("share")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Share video");
                        builder.setMessage("This video will be shared and shown on your timeline");
                        builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FirebaseFirestore.getInstance().collection("Shares").document();
                                // The confirmation appears as soon as Share is pressed, before the
                                // update has finished.
                                Snackbar.make(parent, "Video shared successfully.", Snackbar.LENGTH_SHORT).show();
                                // arrayUnion adds the uid only if it is absent, so sharing twice
                                // leaves one entry. The share notification, with the media URL
                                // prefixed by "video", is sent only after the update succeeds.
                                FirebaseFirestore.getInstance().collection("Videos").document(post.getPostid())
                                        .update("shares", FieldValue.arrayUnion(firebaseUser.getUid()))
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    WriteToFirebase.getInstance(mContext)
                                                            .addNotification(post.getPublisher(), post.getPostid(), "video"+post.getPostimage(), Notification.Type.SHARE, false);
                                                }
                                                Log.d("Share", "onComplete: post shared successfully");
                                            }
                                        });
                            }
                        }).setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("UnShare post");
                        builder.setMessage("This post will be removed from your timeline too");
                        builder.setPositiveButton("Remove", (dialog, which) -> {
                            Snackbar.make(imgShare, "     Post Unshared.", Snackbar.LENGTH_SHORT).show();
                            // arrayRemove deletes every copy of the uid. The removal notification
                            // (last argument true) is sent without waiting for the update.
                            FirebaseFirestore.getInstance().collection("Videos").document(post.getPostid())
                                    .update("shares", FieldValue.arrayRemove(firebaseUser.getUid()));
                            WriteToFirebase.getInstance(mContext)
                                    .addNotification(post.getPublisher(), post.getPostid(), post.getPostimage(), Notification.Type.SHARE, true);
                        });
                        builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());

                        builder.show();
                    }
                } catch (Exception ignored) {
                }


                break;
        }
    }

    /**
     * Shows the post menu anchored at the given view. Edit and delete appear only for the
     * publisher, and copy only when there is a description.
     */
    public void onMoreClicked(View view) {

        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.copy:
                    ((MainActivity) mContext).copyPost(post.getDescription());
                    Snackbar.make(imgComment, "Text copied successfully", Snackbar.LENGTH_SHORT).show();
                    break;
                case R.id.edit:
                    editPost(post.getPostid());
                    break;
                case R.id.hide:
                    FirebaseFirestore firestore = FirebaseFirestore.getInstance();

                    // Hiding adds the current user's uid to the post's "hidden" array; arrayUnion
                    // keeps that to a single entry.
                    firestore.collection("Videos").document(this.post.getPostid())
                            .update("hidden", FieldValue.arrayUnion(firebaseUser.getUid()));
                    break;
                case R.id.report:
                    reportSpam(post.getPostid());
                    break;

                case R.id.delete:
                    deletePost(post.getPostid());
                    break;

                default:
                    return false;
            }

            return true;
        });
        popupMenu.inflate(R.menu.post_menu);

        if (!post.getPublisher().equals(firebaseUser.getUid())) {

            popupMenu.getMenu().findItem(R.id.edit).setVisible(false);
            popupMenu.getMenu().findItem(R.id.delete).setVisible(false);
        }
        if (post.getDescription() != null && !post.getDescription().isEmpty()) {
            popupMenu.getMenu().findItem(R.id.copy).setVisible(true);
        } else {
            popupMenu.getMenu().findItem(R.id.copy).setVisible(false);
        }


        popupMenu.show();
    }

    /**
     * Opens an edit dialog whose field starts empty and is filled once a fresh read of the
     * "Videos" document completes. A failed read leaves the field empty.
     */
    private void editPost(final String postid) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Edit video description");


        final EditText edit = new EditText(mContext);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);


        edit.setLayoutParams(lp);
        builder.setView(edit);


        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.collection("Videos").document(postid).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Post post = task.getResult().toObject(Post.class);
                edit.setText(post.getDescription());
            }
        });


        builder.setPositiveButton("Update", (dialog, which) -> {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("description", edit.getText().toString());
            // Only the "description" field is written. On success, the bound post's description is
            // updated too, so copy and the description toggle use the new text.
            FirebaseFirestore.getInstance().collection("Videos").document(postid).update(hashMap)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            post.setDescription(edit.getText().toString());

                            Snackbar.make(txtLikes, "Post changed successfully", Snackbar.LENGTH_SHORT).show();
                        }


                    });
            dialog.dismiss();
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void reportSpam(final String postid) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Report any spam");


        final EditText edit = new EditText(mContext);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        edit.setHint("write any problem...");
        edit.setLayoutParams(lp);
        builder.setView(edit);


        builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("postid", postid);
                hashMap.put("reporter", UserUtil.getCurrentUser(mContext));
                hashMap.put("timestamp", Timestamp.now());
                hashMap.put("description", edit.getText().toString());


                FirebaseFirestore.getInstance().collection("Reports").add(hashMap);
                Toast.makeText(mContext, "Thank you for reporting, we will reply to you soon", Toast.LENGTH_LONG).show();
                dialog.dismiss();

            }


        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Asks for confirmation and then passes the post id and a token cut from the media URL to
     * WriteToFirebase.deletePost. Nothing is written directly here.
     */
    private void deletePost(final String postid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Delete post");
        builder.setMessage("are you sure, the post will be removed permanently");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("BlogPostAdapter", "onClick: " + post.getPostimage());
                Log.d("BlogPostAdapter", "onClick: " + postid);
                // Posts whose media is still "uploading", or that have no media URL, are skipped,
                // and the dialog simply closes.
                if (!("uploading".equals(post.getPostimage())) && post.getPostimage() != null) {
                    String deletedtoken = "";
                    try {
                        // The token runs from the first occurrence of the post id up to the first
                        // "?". For a URL ending in "abc123.mp4?x" with post id "abc123", that
                        // gives "abc123.mp4". If either marker is missing, or "?" comes before the
                        // id, substring throws and nothing is deleted.
                        int startToken = post.getPostimage().indexOf((post.getPostid()));
                        int endToken = post.getPostimage().indexOf("?");
                        deletedtoken = post.getPostimage().substring(startToken, endToken);
                        WriteToFirebase.getInstance(mContext).deletePost("Videos", postid, deletedtoken);

                        Log.d("BlogPostAdapter", "onClick: " + deletedtoken);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }


}
