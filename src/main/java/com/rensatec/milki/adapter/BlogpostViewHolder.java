/*
 * Shows one timeline entry holding a Post as a feed row, and acts on the row's taps, gestures and
 * comment box. setData fills the header, text and image from the Post. It then starts up to two
 * Firestore snapshot listeners: one on the post document keeps the like, comment, share, save and
 * view widgets current, and one on the publisher's User document runs when the post carries no
 * embedded creator; each rebind removes the previous registrations first. The listener callbacks
 * write the view tags, flags and counters that onClick and the double-tap handler read later, such
 * as the like tag passed to likePost. onClick dispatches on view id to MainActivity navigation,
 * WriteToFirebase calls, or dialogs for sharing, editing, reporting, deleting and saving the
 * image. mContext is cast to Activity and MainActivity in many places, so the row is assumed to
 * live inside MainActivity.
 */
package com.rensatec.milki.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.MCallBack;
import com.rensatec.milki.utils.PostUtils;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Row holder for a single Post: the constructor looks up and wires the views once, and setData
 * rebinds them whenever the RecyclerView reuses the holder for another item.
 */
public class BlogpostViewHolder extends BaseViewHolder implements View.OnClickListener {
    private Context mContext;
    private RoundedImageView imgProfile;
    private TextView txtProfile, txtUserName, txtTime, txtFollow, txtReason, txtPost;
    private ImageView imgPost, imgLike, imgComment, imgShare, imgSave;
    private TextView txtLikes, txtComments, txtShare, txtSave;
    private ImageView btnMore;
    /**
     * Per-row state. isMore marks a description shortened to 120 characters, the like, share and
     * save flags mirror the post listener's last snapshot for the current user, and isFollowing
     * mirrors the author's follower list.
     */
    boolean isMore, isLiked, isShared, isSaved, isFollowing;
    ImageView imgBy, imgVerified, imgReload;
    /**
     * Tap area around the view count; the publisher tapping it gets the viewer list, anyone else
     * the full-screen image.
     */
    View viewSeen;
    private TextView txtViews;
    /**
     * Inline comment bar, which isFollowing shows only for authors the current user does not
     * follow.
     */
    LinearLayout bottomComment;
    TextInputEditText edtComment;
    private TextView btnPost;
    /**
     * Spinner that takes btnPost's place while addComment reports progress.
     */
    ProgressBar pbUploading;
    CircleImageView circleImageView;
    /**
     * The Post and its timeline entry from the latest setData. Click handlers and dialog buttons
     * read these fields when pressed, so they act on whatever item the holder is bound to at that
     * moment.
     */
    Post post;
    HomeTimeline timeline;
    /**
     * Counts copied from the latest post snapshot; likeCount falls back to 0 when a snapshot
     * cannot be read.
     */
    int commentCount, shareCount, likeCount;
    RecyclerView.Adapter adapter;
    /**
     * The LayoutParams object that imgPost itself holds, captured once. setData changes its
     * dimensionRatio, and onResourceReady sets it back on imgPost so the new ratio gets laid out.
     */
    private final ConstraintLayout.LayoutParams layoutParams;

    /**
     * Signed-in user, read once when the holder is built; setData and isLiked skip their per-user
     * work when it is null.
     */
    private FirebaseUser firebaseUser;
    /**
     * The live listeners of the post bound now, removed when the holder is bound again.
     */
    private ListenerRegistration postRegistration, publisherRegistration;
    /**
     * Glide manager used for the main image request and for the bitmap in savePostImage;
     * thumbnails and the small status icons go through Glide.with(mContext) instead.
     */
    RequestManager requestManager;
    /**
     * Overlay heart that the double-tap handler shows and then fades out.
     */
    ImageView imgDoubleTapped;
    protected View parentLayout;

    /**
     * Looks up every child view once. The adapter is kept so that edit, hide and delete can
     * refresh or remove this row. setListeners runs last, so every view it wires has already been
     * found.
     */
    public BlogpostViewHolder(@NonNull View itemView, RecyclerView.Adapter adapter, RequestManager requestManager) {
        super(itemView);
        this.adapter = adapter;
        this.requestManager = requestManager;
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        parentLayout = itemView.findViewById(R.id.parent_layout);
        mContext = itemView.getContext();
        imgProfile = itemView.findViewById(R.id.img_profile);
        txtUserName = itemView.findViewById(R.id.fullname);
        txtProfile = itemView.findViewById(R.id.username);
        txtTime = itemView.findViewById(R.id.timestamp);
        txtFollow = itemView.findViewById(R.id.txt_follow);
        txtReason = itemView.findViewById(R.id.reason);
        txtPost = itemView.findViewById(R.id.post);
        imgPost = itemView.findViewById(R.id.img_post);
        imgLike = itemView.findViewById(R.id.like);
        imgComment = itemView.findViewById(R.id.comment);
        imgShare = itemView.findViewById(R.id.share);
        imgSave = itemView.findViewById(R.id.save);
        txtLikes = itemView.findViewById(R.id.like_count);
        txtComments = itemView.findViewById(R.id.comments_count);
        txtShare = itemView.findViewById(R.id.shares);
        txtSave = itemView.findViewById(R.id.book);
        btnMore = itemView.findViewById(R.id.more);
        imgBy = itemView.findViewById(R.id.likedby);
        imgVerified = itemView.findViewById(R.id.verified);
        imgReload = itemView.findViewById(R.id.reload);
        viewSeen = itemView.findViewById(R.id.r_seen);
        txtViews = itemView.findViewById(R.id.seen_number);
        bottomComment = itemView.findViewById(R.id.bottom_comment);
        edtComment = itemView.findViewById(R.id.comment_field);
        btnPost = itemView.findViewById(R.id.post_btn);
        pbUploading = itemView.findViewById(R.id.pb_load_more);
        circleImageView = itemView.findViewById(R.id.cir_profile);
        imgDoubleTapped = itemView.findViewById(R.id.likd);
        // The cast assumes img_post sits directly in a ConstraintLayout; otherwise construction
        // throws a ClassCastException.
        layoutParams = (ConstraintLayout.LayoutParams) imgPost.getLayoutParams();
        setListeners();
    }

    /**
     * Points every tappable view at onClick, which tells them apart by view id; the method
     * references used for viewSeen and txtShare reach the same onClick as passing this.
     */
    public void setListeners() {
        imgProfile.setOnClickListener(this);
        txtProfile.setOnClickListener(this);
        txtUserName.setOnClickListener(this);

        txtFollow.setOnClickListener(this);

        txtPost.setOnClickListener(this);
        viewSeen.setOnClickListener(this::onClick);

        imgLike.setOnClickListener(this);
        imgComment.setOnClickListener(this);
        imgShare.setOnClickListener(this);
        imgSave.setOnClickListener(this);

        btnMore.setOnClickListener(this);
        txtLikes.setOnClickListener(this);
        txtComments.setOnClickListener(this);
        txtSave.setOnClickListener(this);
        txtShare.setOnClickListener(this::onClick);
        btnPost.setOnClickListener(this);
    }

    /**
     * Runs on each bind, including when a recycled holder gets a new item. For that reason the
     * image, reason and description checks set visibility on both outcomes instead of relying on
     * the layout's defaults.
     */
    @Override
    public void setData(HomeTimeline homeTimeline) {
        this.timeline = homeTimeline;
        // The cast assumes the entry's data is a Post; any other type makes setData throw before
        // anything is drawn.
        this.post = (Post) homeTimeline.getData();
        if (post != null) {
            // Fills the name, handle, verified badge and avatar, replacing the previous bind's
            // publisher listener.
            publisherInfo(post.getCreator());
            // An image URL counts only when it is non-null, non-empty and not the literal
            // "uploading".
            if (post.getPostimage() != null && !"uploading".equals(post.getPostimage()) && !"".equals(post.getPostimage())) {
                imgPost.setVisibility(View.VISIBLE);
                try {
                    // The post's share count picks the frame shape: 1 or 3 gives 4:5, 2 gives 3:2,
                    // and 0 or anything above 3 gives 1:1. The ratio is only stored here;
                    // onResourceReady puts layoutParams back on imgPost once the image arrives.
                    if (post.getShareCount() == 1) {
                        layoutParams.dimensionRatio = "4:5";
                    } else if (post.getShareCount() == 2) {
                        layoutParams.dimensionRatio = "3:2";
                    } else if (post.getShareCount() == 3) {
                        layoutParams.dimensionRatio = "4:5";
                    } else
                        layoutParams.dimensionRatio = "1:1";
                } catch (Exception ignored) {
                }
                // The progress animation stays in imgReload until setPostImage's listener hides it
                // on success or swaps in the reload icon on failure.
                imgReload.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(R.drawable.progress).into(imgReload);
                setPostImage(post.getPostimage(), post.getThumbnail(), false);

                // A long press offers to save the image; returning false reports the long press as
                // not consumed.
                imgPost.setOnLongClickListener(view -> {
                    savePostImage();
                    return false;
                });
            }
        } else {
            // Reached only for a null post: the image views are hidden and the method returns.
            imgPost.setVisibility(View.GONE);
            imgReload.setVisibility(View.GONE);
            // A null post has nothing more to show.
            if (post == null) return;
            if (post.getDescription().isEmpty() && !post.getPostimage().equals("uploading")) {
                deletePost(post.getPostid());
            }
        }
        try {
            // Covers a non-null post whose image is missing or still "uploading", which the branch
            // above skipped. Hiding both views here stops a recycled row from showing the previous
            // post's image. TextUtils.isEmpty treats null and "" alike.
            if (TextUtils.equals("uploading", post.getPostimage()) || TextUtils.isEmpty(post.getPostimage())) {
                imgPost.setVisibility(View.GONE);
                imgReload.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
        // A non-null reason always makes txtReason visible, but the tag formatting in
        // Utils.setTags runs only when the reason has text.
        if (post.getReason() != null) {
            if (!post.getReason().isEmpty()) {
                Utils.setTags(mContext, post, txtReason, false, post.getReason());
            }
            txtReason.setVisibility(View.VISIBLE);
        } else {
            txtReason.setVisibility(View.GONE);
        }
        try {
            if (post.getDescription() != null && !post.getDescription().isEmpty()) {
                txtPost.setVisibility(View.VISIBLE);
                String text = post.getDescription();
                // Descriptions over 120 characters are cut. A 300-character text shows its first
                // 120 characters plus "...See more", with isMore set and the "more" tag that
                // onClick uses to expand it. A text of exactly 120 characters is shown whole.
                if (text.length() > 120) {
                    String s = text.substring(0, 120) + "...See more";
                    Utils.setTags(mContext, post, txtPost, true, s);
                    isMore = true;
                    txtPost.setTag("more");
                } else {
                    Utils.setTags(mContext, post, txtPost, false, text);
                    // A recycled holder may still carry the tag of a long post.
                    txtPost.setTag(null);
                }

                if (imgPost.getVisibility() != View.GONE) {
                    imgPost.getVisibility();
                }
            } else {
                txtPost.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
            // Any exception while formatting the description hides it rather than leaving the row
            // half filled.
            txtPost.setVisibility(View.GONE);
        }
        try {
            // Firestore timestamps hold seconds, so multiplying by 1000 gives the milliseconds
            // passed to DatesUtils; a missing timestamp throws and leaves txtTime as it was.
            txtTime.setText(DatesUtils.getTimeAgo(post.getTimestamp().getSeconds() * 1000, mContext));
        } catch (Exception ignored) {
        }
        // Attaches the live post listener that sets the like, share and save tags and all the
        // counters.
        isLiked(post.getPostid());

        // The follow button is hidden on the user's own posts. For other posts, isFollowing works
        // from the embedded creator; when there is none it returns at once, and publisherInfo's
        // listener supplies the follow state instead.
        if (firebaseUser != null) {
            if (firebaseUser.getUid().equals(post.getPublisher())) {
                txtFollow.setVisibility(View.GONE);
            } else {
                isFollowing(post.getCreator());
            }
        }
        try {
            // The inline comment box shows the avatar of the profile UserUtil returns for the
            // current user; any failure only leaves the previous image.
            Glide.with(itemView.getContext())
                    .load(UserUtil.getCurrentUser(mContext).getImageurl()).into(circleImageView);
        } catch (Exception ignored) {
        }
        // setOnTouchListener replaces the previous bind's listener; every touch on the image goes
        // through this GestureDetector, whose result decides whether the touch is consumed.
        imgPost.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(mContext,
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            // The heart is made opaque, then fades to transparent over 1200 ms
                            // after a 500 ms pause. Cancelling first restarts the fade when taps
                            // come quickly. The heart stays VISIBLE afterwards, only at zero
                            // alpha.
                            if (imgDoubleTapped != null) {
                                imgDoubleTapped.setVisibility(View.VISIBLE);
                                imgDoubleTapped.bringToFront();
                                imgDoubleTapped.animate().cancel();
                                imgDoubleTapped.setAlpha(1f);
                                imgDoubleTapped.animate().alpha(0f).setDuration(1200).setStartDelay(500);
                            }
                            try {
                                // A double tap only ever likes: likePost is called when the tag is
                                // "like", so an already liked post is not unliked this way. Before
                                // the first snapshot the tag is null, toString throws, and the
                                // catch turns the gesture into no write.
                                if ("like".equalsIgnoreCase(imgLike.getTag().toString())) {
                                    WriteToFirebase.getInstance(mContext).likePost("Posts", post, imgLike.getTag().toString());
                                }
                            } catch (Exception ignored) {
                            }
                            return super.onDoubleTap(e);
                        }

                        @Override
                        public boolean onContextClick(MotionEvent e) {
                            return super.onContextClick(e);
                        }
                    });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // The Post button uses blue2 while the box has text and blue1 when it is empty. Typing
        // makes the button visible, but clearing the box does not hide it again.
        edtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    btnPost.setVisibility(View.VISIBLE);
                    btnPost.setTextColor(mContext.getResources().getColor(R.color.blue2));
                } else {
                    btnPost.setTextColor(mContext.getResources().getColor(R.color.blue1));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Loads the post image into imgPost or, with isprofile true, the avatar into imgProfile.
     * thumburl is requested as a Glide thumbnail, so it can show while the full image loads. A
     * null or empty imageUrl falls back to the post's own image URL.
     */
    private void setPostImage(String imageUrl, String thumburl, boolean isprofile) {
        try {
            if (imageUrl == null) {
                imageUrl = post.getPostimage();
            } else if (imageUrl.isEmpty()) {
                imageUrl = post.getPostimage();
            }
            // The lambda below needs an effectively final copy, since imageUrl may have been
            // reassigned above.
            String finalImageUrl = imageUrl;

            requestManager.load(imageUrl).centerInside().thumbnail(Glide.with(mContext).load(thumburl)).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Only a failed post image gets the reload icon. Its click handler retries the
                    // same URLs when Utils reports a connection; otherwise it shows a toast and
                    // leaves the icon in place for another try.
                    if (!isprofile) {
                        imgReload.setVisibility(View.VISIBLE);
                        Glide.with(mContext).load(R.drawable.reload).into(imgReload);
                        imgReload.setOnClickListener(view -> {
                            if (Utils.isInternetAvailable(mContext)) {
                                Glide.with(mContext).load(R.drawable.progress).into(imgReload);
                                setPostImage(finalImageUrl, thumburl, isprofile);
                            } else {
                                Toast.makeText(mContext, "Unstable internet connection", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Returning false lets Glide go on with its normal failure handling for the
                    // target.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    try {
                        // Putting the shared layoutParams back on imgPost is what makes the
                        // dimensionRatio chosen in setData take effect, since setLayoutParams
                        // requests a new layout.
                        imgPost.setLayoutParams(layoutParams);
                    } catch (Exception ignored) {
                    }
                    imgReload.setVisibility(View.GONE);
                    return false;
                }
            }).into(isprofile ? imgProfile : imgPost);
        } catch (Exception ignored) {
        }
    }

    /**
     * Attaches a live listener to the post document, in place of the previous bind's. Every
     * change refreshes the like, comment, share, save and view widgets. Passing the Activity
     * scopes the listener so Firestore detaches it when that Activity stops. mContext must
     * therefore be an Activity; if the cast fails, the outer catch only logs it.
     */
    private void isLiked(String postid) {
        try {
            // Removing the old registration first keeps a recycled holder from being updated by
            // the previous post's document.
            if (postRegistration != null) postRegistration.remove();
            // No listener is attached without a post id or a signed-in user, so the widgets keep
            // whatever they showed before.
            if (postid != null && firebaseUser != null) {
                postRegistration = FirebaseFirestore.getInstance().collection("Posts").document(postid).addSnapshotListener((Activity) mContext, (value, error) -> {
                    // Snapshot errors are ignored, and the widgets keep what the last snapshot
                    // set.
                    if (error == null) {
                        try {
                            // If the document no longer exists, toObject returns null, the first
                            // getter throws, and the catch at the end resets the like widget to
                            // its empty state.
                            Post livePost = value.toObject(Post.class);
                            // Counts above 1000 are shown in thousands with at most two decimals.
                            // For example, 1234 likers gives 1.234, which prints as "1.23k likes"
                            // in an English locale.
                            DecimalFormat decimalFormat = new DecimalFormat();
                            decimalFormat.setMaximumFractionDigits(2);
                            if (livePost.getLikers() != null) {
                                // The tag, "liked" or "like", records the current user's state;
                                // onClick and the double-tap handler pass it to likePost.
                                if (livePost.getLikers().contains(firebaseUser.getUid())) {
                                    imgLike.setTag("liked");
                                    imgLike.setImageResource(R.drawable.ic_like_red);
                                    isLiked = true;
                                } else {
                                    isLiked = false;
                                    imgLike.setTag("like");
                                    // The unliked icon follows the dark-mode preference:
                                    // white_heart in dark mode, activity otherwise.
                                    if (PreferencesUtility.getInstance(mContext).getDarkmodeEnabled()) {
                                        imgLike.setImageResource(R.drawable.white_heart);
                                    } else {
                                        imgLike.setImageResource(R.drawable.activity);
                                    }
                                }
                                int count = livePost.getLikers().size();
                                // The test is strictly greater than 1000: 1000 likers prints "1000
                                // likes", 1500 prints "1.5k likes", and 0 gets the "be the first"
                                // text.
                                if (count > 1000)
                                    txtLikes.setText(decimalFormat.format(count / 1000f) + "k likes");
                                else if (count > 1000000)
                                    txtLikes.setText(decimalFormat.format(count / 1000000f) + "M likes");
                                else {
                                    if (count == 0) {
                                        txtLikes.setText("0 likes, be the first");
                                    } else {
                                        txtLikes.setText(livePost.getLikers().size() + " likes");
                                    }
                                }
                                likeCount = count;
                            } else {
                                // An absent likers list is treated like an empty one, with the
                                // unliked icon and the zero text.
                                isLiked = false;
                                imgLike.setTag("like");
                                if (PreferencesUtility.getInstance(mContext).getDarkmodeEnabled()) {
                                    imgLike.setImageResource(R.drawable.white_heart);
                                } else {
                                    imgLike.setImageResource(R.drawable.activity);
                                }
                                txtLikes.setText("0 likes, be the first");
                            }
                            // Comment counts follow the same thousands rule: 2500 commenters
                            // prints "2.5k comments", while 1000 or fewer prints the plain size
                            // with "Comments".
                            if (livePost.getCommenters() != null) {
                                int count = livePost.getCommenters().size();
                                if (count > 1000)
                                    txtComments.setText(decimalFormat.format(count / 1000f) + "k comments");
                                else
                                    txtComments.setText(livePost.getCommenters().size() + " Comments");
                                commentCount = livePost.getCommenters().size();
                            } else {
                                txtComments.setText("0 Comments");
                            }

                            // The share tag, "shared" or "share", decides whether a tap in onClick
                            // offers the share dialog or the unshare dialog; both icons get the
                            // same black tint.
                            if (livePost.getShares() != null) {
                                try {
                                    if (livePost.getShares().contains(firebaseUser.getUid())) {
                                        imgShare.setTag("shared");
                                        imgShare.setImageResource(R.drawable.tk_share);
                                        imgShare.setColorFilter(mContext.getResources().getColor(R.color.colorBlack));
                                        isShared = true;
                                    } else {
                                        isShared = false;
                                        imgShare.setTag("share");
                                        imgShare.setImageResource(R.drawable.share_out);
                                        imgShare.setColorFilter(mContext.getResources().getColor(R.color.colorBlack));
                                    }

                                    shareCount = livePost.getShares().size();
                                } catch (Exception ignored) {
                                    // Any failure while reading the shares falls back to the
                                    // unshared state with a count of zero.
                                    isShared = false;
                                    imgShare.setTag("share");
                                    shareCount = 0;
                                    imgShare.setImageResource(R.drawable.share_out);
                                }
                            } else {
                                isShared = false;
                                imgShare.setTag("share");
                                shareCount = 0;
                                imgShare.setImageResource(R.drawable.share_out);
                            }

                            // Share counts use the same thousands rule as likes and comments.
                            if (livePost.getShares() != null) {
                                int count = livePost.getShares().size();
                                if (count > 1000)
                                    txtShare.setText(decimalFormat.format(count / 1000f) + "k shares");
                                else
                                    txtShare.setText(livePost.getShares().size() + " Shares");
                                shareCount = livePost.getShares().size();
                            }
                            // The save tag, "saved" or "save", is what onClick passes to
                            // bookmarkPost; a missing saves list means not saved.
                            if (livePost.getSaves() != null) {
                                try {
                                    if (livePost.getSaves().contains(firebaseUser.getUid())) {
                                        imgSave.setTag("saved");
                                        imgSave.setImageResource(R.drawable.saved);
                                        isSaved = true;
                                    } else {
                                        isSaved = false;
                                        imgSave.setTag("save");
                                        imgSave.setImageResource(R.drawable.save);
                                    }
                                } catch (Exception ignored) {
                                }
                            } else {
                                isSaved = false;
                                imgSave.setTag("save");
                                imgSave.setImageResource(R.drawable.save);
                            }
                            // Without a views list, the whole seen area, including its tap target,
                            // is hidden.
                            if (livePost.getViews() != null) {
                                int count = livePost.getViews().size();
                                if (count > 1000)
                                    txtViews.setText(decimalFormat.format(count / 1000f) + "k");
                                else if (count > 1000000)
                                    txtViews.setText(decimalFormat.format(count / 1000000f) + "M");

                                txtViews.setText("" + livePost.getViews().size());
                            } else {
                                viewSeen.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            // Any failure reading the snapshot resets only the like widget and
                            // likeCount; the other widgets keep their current content.
                            imgLike.setTag("like");
                            if (PreferencesUtility.getInstance(mContext).getDarkmodeEnabled()) {
                                imgLike.setImageResource(R.drawable.white_heart);
                            } else {
                                imgLike.setImageResource(R.drawable.activity);
                            }
                            txtLikes.setText("0 likes, be the first");
                            likeCount = 0;
                        }
                    }
                });
            }
        } catch (Exception e) {
            // A failed Activity cast, or any other exception while attaching, is only logged, and
            // no listener is attached.
            Log.d("Blog ", "isLiked: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shows the follow button and the inline comment bar only while the current user is not among
     * the author's followers; a follower sees neither. A null user or follower list returns early
     * and leaves both views as the previous bind left them.
     */
    private void isFollowing(User user) {
        if (user == null) return;
        if (user.getFollowers() == null) return;
        // Without a signed-in user, getUid throws, and the catch leaves both views unchanged.
        try {
            if (user.getFollowers().contains(firebaseUser.getUid())) {
                txtFollow.setTag("following");
                isFollowing = true;
                txtFollow.setVisibility(View.GONE);
                bottomComment.setVisibility(View.GONE);
            } else {
                txtFollow.setVisibility(View.VISIBLE);
                txtFollow.setTextColor(mContext.getResources().getColor(R.color.blue2));
                txtFollow.setTag("follow");
                bottomComment.setVisibility(View.VISIBLE);
                isFollowing = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The embedded creator is used when present. Otherwise the User document named by publisher is
     * fetched and listened to live, in place of the previous bind's listener. Only that fetched
     * path calls isFollowing; the embedded path relies on setData calling it.
     */
    private void publisherInfo(User user) {
        try {
            // Removing first matters even on the embedded path, so a recycled holder stops
            // following the previous post's publisher document.
            if (publisherRegistration != null) publisherRegistration.remove();
            // This tests post.getCreator(), which setData also passed in as user, so user is
            // non-null inside this branch.
            if (post.getCreator() != null) {
                if (user.isVerified()) {
                    imgVerified.setVisibility(View.VISIBLE);
                } else {
                    imgVerified.setVisibility(View.GONE);
                }
                txtUserName.setText(user.getFullname());
                txtProfile.setText("@" + user.getUsername());
                // With isprofile true, the avatar loads into imgProfile, and a failed load shows
                // no reload icon.
                setPostImage(user.getImageurl(), user.getThumbnail(), true);
            } else if (post.getPublisher() != null && !post.getPublisher().isEmpty()) {
                // The listener is scoped to the Activity, so Firestore detaches it when that
                // Activity stops; each later change to the User document refreshes the header and
                // the follow state.
                publisherRegistration = FirebaseFirestore.getInstance().collection("User").document(post.getPublisher()).addSnapshotListener((Activity) mContext, (value, error) -> {
                    try {
                        // A missing User document yields null here, and the catch leaves the
                        // header unchanged.
                        User publisher = value.toObject(User.class);
                        if (publisher.isVerified()) {
                            imgVerified.setVisibility(View.VISIBLE);
                        } else {
                            imgVerified.setVisibility(View.GONE);
                        }
                        txtUserName.setText(publisher.getFullname());
                        txtProfile.setText("@" + publisher.getUsername());
                        setPostImage(publisher.getImageurl(), publisher.getThumbnail(), true);
                        isFollowing(publisher);
                    } catch (Exception ignored) {
                    }
                });
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a dialog prefilled with the description and writes only the description field on
     * Update. Offline, the in-memory post fills the field; online, a snapshot listener fills it on
     * the first snapshot and again on each later change to the document.
     */
    private void editPost(String postid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Edit Post");

        final EditText editText = new EditText(mContext);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(editText);

        /*
        get data
         */
        if (!Utils.isInternetAvailable(mContext)) {
            if (post != null) {
                editText.setText("" + post.getDescription());
            }
        } else {
            FirebaseFirestore.getInstance().collection("Posts").document(postid).addSnapshotListener((Activity) mContext, new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                    if (error == null) {
                        Post post = value.toObject(Post.class);
                        editText.setText("" + post.getDescription());
                    } else if (BlogpostViewHolder.this.post != null) {
                        editText.setText("" + BlogpostViewHolder.this.post.getDescription());
                    }
                }
            });
        }

        // The dialog closes at once, without waiting for the write. Only on success is the
        // in-memory post changed and the row rebound, so setData redoes the 120-character split; a
        // failed write shows nothing.
        builder.setPositiveButton("Update", (dialog, which) -> {
            Map<String, Object> map = new HashMap<>();
            map.put("description", editText.getText().toString());
            FirebaseFirestore.getInstance().collection("Posts").document(postid).update(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    // Changing the in-memory post as well makes the rebind show the new text,
                    // since setData reads the held Post rather than the document.
                    post.setDescription(editText.getText().toString());
                    adapter.notifyItemChanged(getAdapterPosition());
                    Snackbar.make(itemView, "Post changed successfully", Snackbar.LENGTH_SHORT).show();
                }
            });
            dialog.dismiss();
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.cancel();
        });
        builder.show();

    }

    /**
     * Collects a free-text reason in a dialog and adds one document to Reports with the post id,
     * the reporter profile from UserUtil, the current time and the text.
     */
    private void reportSpam(String postid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Report any spam");
        final EditText editText = new EditText(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        editText.setHint("write any problem...");
        editText.setLayoutParams(layoutParams);
        builder.setView(editText);
        builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, Object> map = new HashMap<>();
                map.put("postid", postid);
                map.put("reporter", UserUtil.getCurrentUser(mContext));
                // Timestamp.now() takes the device clock, not a server time.
                map.put("timestamp", Timestamp.now());
                map.put("description", editText.getText().toString());
                // The add is not awaited, so the thank-you toast appears regardless of how the
                // write turns out.
                FirebaseFirestore.getInstance().collection("Reports").add(map);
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
     * Tells the wired views apart by id and runs one action per view; a view with no branch here
     * does nothing when tapped.
     */
    @Override
    public void onClick(View v) {
        // Tapping the author opens the user's own Profile tab when they published the post.
        // Otherwise it opens a profile page built from a bundle with the publisher id, the
        // embedded creator (null when absent) and the "Other" header.
        if (v.getId() == R.id.fullname || v.getId() == R.id.username || v.getId() == R.id.img_profile) {
            Bundle bundle = new Bundle();
            bundle.putString("id", post.getPublisher());
            bundle.putParcelable("user", post.getCreator());
            if (post.getPublisher().equals(firebaseUser.getUid())) {
                ((MainActivity) mContext).changeTab("Profile");
            } else {
                bundle.putString("header", "Other");
                ((MainActivity) mContext).goTo(bundle);
            }
        } else if (v.getId() == R.id.comment || v.getId() == R.id.comments_count) {
            ((MainActivity) mContext).showComments("Posts", post.getPostid(), post.getCommenters() != null ? post.getCommenters().size() : 0, post);
        } else if (v.getId() == R.id.share) {
            try {
                // A "share" tag offers sharing, which calls sendFcmNotification with the publisher
                // id and "shared your post", then sharePost(post, false). Any other tag, such as
                // "shared", offers removal with sharePost(post, true). Before the first snapshot
                // the tag is null, equals throws, and the tap is ignored.
                if (imgShare.getTag().equals("share")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("Share post");
                    builder.setMessage("This post will be shared and shown on your timeline");
                    builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WriteToFirebase.getInstance(mContext).sendFcmNotification(UserUtil.getCurrentUser(mContext), post
                                    .getPublisher(), "shared your post", post.getPostimage());
                            WriteToFirebase.getInstance(mContext).sharePost(post, false);
                        }
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.cancel();
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("UnShare post");
                    builder.setMessage("This post will be removed from your timeline too");
                    builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The snackbar appears before sharePost runs, so it does not reflect
                            // the result.
                            Snackbar.make(imgShare, "     Post Unshared.", Snackbar.LENGTH_SHORT).show();
                            WriteToFirebase.getInstance(mContext).sharePost(post, true);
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
            } catch (Exception ignored) {
            }
        } else if (v.getId() == R.id.txt_follow) {
            // The button is hidden immediately, before followPublisher's write has any result.
            txtFollow.setVisibility(View.GONE);
            WriteToFirebase.getInstance(mContext).followPublisher(post);
        } else if (v.getId() == R.id.more) {
            onMoreClicked(v);
        } else if (v.getId() == R.id.like) {
            // The like and save tags are null until the post's first snapshot arrives; a tap
            // before it does nothing.
            if (imgLike.getTag() != null)
                WriteToFirebase.getInstance(mContext).likePost("Posts", post, imgLike.getTag().toString());
        } else if (v.getId() == R.id.save) {
            if (imgSave.getTag() != null)
                WriteToFirebase.getInstance(mContext).bookmarkPost("Posts", post, imgSave.getTag().toString());
        } else if (v.getId() == R.id.like_count) {
            ((MainActivity) mContext).explore("likes", post.getPostid(), false);
        } else if (v.getId() == R.id.r_seen) {
            // The publisher gets the list of viewers. Anyone else opens the image full screen when
            // the post has a real image, and nothing happens for a text-only post.
            try {
                if (TextUtils.equals(firebaseUser.getUid(), post.getPublisher())) {
                    ((MainActivity) mContext).explore("viewers", post.getPostid(), false);
                } else {
                    if (post.getPostimage() != null && !TextUtils.isEmpty(post.getPostimage()) && !TextUtils.equals("uploading", post.getPostimage())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("source", post.getPostimage());
                        bundle.putString("thumb", post.getThumbnail());
                        bundle.putBoolean("isPost", true);
                        bundle.putString("postid", post.getPostid());
                        ((MainActivity) mContext).setFullScreenFragment(bundle);
                    }
                }
            } catch (Exception ignored) {
            }
        } else if (v.getId() == R.id.shares) {
            ((MainActivity) mContext).explore("shares", post.getPostid(), false);
        } else if (v.getId() == R.id.post_btn) {
            // Empty input only shows a toast. The callbacks swap the button and the spinner:
            // onProgress shows the spinner when online or an offline toast otherwise, onSuccess
            // restores the button, and onError restores it as "retry" and writes the error message
            // into the box.
            if (!TextUtils.isEmpty(edtComment.getText())) {
                btnPost.setText("post");
                WriteToFirebase.getInstance(mContext).addComment("Posts", edtComment.getText().toString(), post, new MCallBack() {
                    @Override
                    public void onSuccess(HashMap res) {
                        pbUploading.setVisibility(View.GONE);
                        btnPost.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(int code, String message) {
                        pbUploading.setVisibility(View.GONE);
                        btnPost.setVisibility(View.VISIBLE);
                        btnPost.setText("retry");
                        edtComment.setText("" + message);
                        Toast.makeText(mContext, "failed to comment", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onProgress(int current, String message) {
                        if (Utils.isInternetAvailable(mContext)) {
                            pbUploading.setVisibility(View.VISIBLE);
                            btnPost.setVisibility(View.GONE);
                        } else {
                            Toast.makeText(mContext, "your comment is added offline", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The box is cleared right after addComment is called, before any callback;
                // onError may later fill it with the error message.
                edtComment.setText("");
            } else Toast.makeText(mContext, "please write something", Toast.LENGTH_SHORT).show();
        } else if (v.getId() == R.id.post) {
            Bundle bundle = new Bundle();
            // toggle between the shortened and the full description, otherwise open the image
            if ("nomore".equals(txtPost.getTag())) {
                // A "nomore" tag means the full text is showing, so a tap cuts it back to 120
                // characters plus "...See more" at text size 25.
                txtPost.setTextSize(25);
                txtPost.setTag("more");
                String s = post.getDescription().substring(0, 120) + "...See more";
                Utils.setTags(mContext, post, txtPost, true, s);
            } else {
                if ("more".equals(txtPost.getTag())) {
                    // A "more" tag means the shortened text is showing; a tap replaces it with the
                    // full description, at size 18 when isMore is set.
                    txtPost.setTextSize(isMore ? 18 : 25);
                    txtPost.setTag("nomore");
                    Utils.setTags(mContext, post, txtPost, false, post.getDescription());
                } else {
                    // With no tag, which is the case for a description of 120 characters or fewer,
                    // a tap opens the image full screen when there is a real image.
                    if (post.getPostimage() != null && !TextUtils.isEmpty(post.getPostimage()) && !TextUtils.equals("uploading", post.getPostimage())) {
                        bundle = new Bundle();
                        bundle.putString("source", post.getPostimage());
                        bundle.putString("thumb", post.getThumbnail());
                        bundle.putBoolean("isPost", true);
                        bundle.putString("postid", post.getPostid());
                        ((MainActivity) mContext).setFullScreenFragment(bundle);
                    }
                }
            }
        }
    }

    /**
     * Builds the popup from post_menu. Edit and delete are hidden unless the current user
     * published the post, and copy is hidden when there is no description.
     */
    public void onMoreClicked(View view) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.delete:
                    deletePost(post.getPostid());
                    return true;

                case R.id.report:
                    reportSpam(post.getPostid());
                    return true;

                case R.id.copy:
                    ((MainActivity) mContext).copyPost(post.getDescription());
                    Snackbar.make(txtPost, "Text copied successfully", Snackbar.LENGTH_SHORT).show();
                    return true;
                case R.id.edit:
                    editPost(post.getPostid());
                    return true;

                // Hiding adds the current user's id to the post's hidden array with arrayUnion,
                // which adds it only when it is not already present. The row is then removed
                // locally, without waiting for the write.
                case R.id.hide:
                    FirebaseFirestore.getInstance().collection("Posts").document(post.getPostid())
                            .update("hidden", FieldValue.arrayUnion(firebaseUser.getUid()));
                    // The adapter is tried as HomeAdapter first; a ClassCastException falls
                    // through to BlogPostAdapter, whose removeItem takes only the position.
                    try {
                        ((HomeAdapter) adapter).removeItem(timeline, getAdapterPosition());
                    } catch (Exception e) {
                        ((BlogPostAdapter) adapter).removeItem(getAdapterPosition());
                    }
                    return true;
                default:
                    return false;
            }
        });
        popupMenu.inflate(R.menu.post_menu);

        if (!post.getPublisher().equals(firebaseUser.getUid())) {
            popupMenu.getMenu().findItem(R.id.edit).setVisible(false);
            popupMenu.getMenu().findItem(R.id.delete).setVisible(false);
        }
        if (post.getDescription() == null || post.getDescription().isEmpty()) {
            popupMenu.getMenu().findItem(R.id.copy).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.copy).setVisible(true);
        }
        popupMenu.show();
    }

    /**
     * Asks for confirmation, then deletes the post document, its stored image and its related
     * documents, and removes the row.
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

                try {
                    //get substring of name with no end params
                    int nameStart = post.getPostimage().indexOf(post.getPostid());
                    // The stored file name is cut from the image URL: it starts where the post id
                    // first appears and ends before the "?". For "x/PID_a.jpg?t=1" with id "PID",
                    // that gives "PID_a.jpg". If the id or the "?" is missing, or the URL is null,
                    // indexOf or substring throws, and the catch deletes the document without
                    // touching storage.
                    int nameEnd = post.getPostimage().indexOf("?");
                    String fileName = post.getPostimage().substring(nameStart, nameEnd);
                    // The storage and notification cleanup run only after the document delete
                    // succeeds; a failed delete is ignored.
                    FirebaseFirestore.getInstance().collection("Posts").document(postid).delete().addOnSuccessListener(unused -> {
                        deletePostFromStorage(fileName);
                        deletePostNotifications(postid);
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });
                } catch (Exception e) {
                    FirebaseFirestore.getInstance().collection("Posts").document(postid).delete().addOnSuccessListener(unused -> {
                        deletePostNotifications(postid);
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });
                }

                // The row is removed right away, whatever the delete's outcome, using the same
                // HomeAdapter-then-BlogPostAdapter fallback as hide.
                try {
                    ((HomeAdapter) adapter).removeItem(timeline, getAdapterPosition());
                } catch (Exception e) {
                    ((BlogPostAdapter) adapter).removeItem(getAdapterPosition());
                }

            }
        });
        builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * The file is looked up under Milky/Post/Photos/<current user id>/<fileName>. From the menu,
     * delete is offered only to the publisher, so the current user's id names the publisher's
     * folder. The outcome is only logged.
     */
    private void deletePostFromStorage(String fileName) {
        StorageReference reference = FirebaseStorage.getInstance().getReference("Milky")
                .child("Post").child("Photos").child(firebaseUser.getUid()).child(fileName);
        Log.d("PostViewholder", "deleteAttachmentFromStorage: removing from storage: " + reference);
        reference.delete()
                .addOnSuccessListener(unused -> Log.d("PostViewholder", "onSuccess: SUCCESSFULLY deleted file: " + fileName))
                .addOnFailureListener(e -> Log.d("PostViewholder", "onSuccess: FAILED to delete file: " + fileName));
    }

    /**
     * Shows a progress dialog and finds the notifications whose postid matches. When there are
     * any, it collects them, then the post's Likes and Comments subcollection documents, into one
     * WriteBatch committed at the end.
     */
    private void deletePostNotifications(String postid) {
        WriteBatch writeBatch = FirebaseFirestore.getInstance().batch();
        ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setTitle("Deleting post..");
        progressDialog.show();

        FirebaseFirestore.getInstance().collection("Notifications")
                .whereEqualTo("postid", postid)
                .get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (!task.getResult().isEmpty()) {
                            for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                                writeBatch.delete(documentSnapshot.getReference());
                            }
                            FirebaseFirestore.getInstance().collection("Posts").document(postid)
                                    .collection("Likes").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                            // Each nested fetch adds to the same batch, so nothing
                                            // is deleted until the single commit below, which
                                            // applies all collected deletes together.
                                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                                writeBatch.delete(documentSnapshot.getReference());
                                            }
                                            FirebaseFirestore.getInstance().collection("Posts").document(postid)
                                                    .collection("Comments").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                                                writeBatch.delete(documentSnapshot.getReference());
                                                            }
                                                            writeBatch.commit();
                                                            progressDialog.dismiss();
                                                        }
                                                    });
                                        }
                                    });
                        }
                        // Runs once the notification query succeeds, whether or not it matched
                        // anything, without waiting for the nested fetches.
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Confirms with the user, then loads the post image as a Bitmap through requestManager and
     * passes it to PostUtils with the creator's full name, cancelling the dialog after handing it
     * over.
     */
    private void savePostImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Save image to gallery");
        builder.setIcon(R.drawable.ic_file_download);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestManager.asBitmap().load(post.getPostimage()).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        PostUtils.getInstance(mContext).saveImageToStorage(resource, post
                                .getCreator()
                                .getFullname());
                        dialog.cancel();
                    }
                });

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
