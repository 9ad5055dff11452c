/*
 * Shows one image full screen in a zoomable view, loaded through Glide at display size, with a
 * progress bar until it arrives and a reload button if it fails. The image and an optional
 * thumbnail are stored by setImageResource, and onCreateView loads whatever is stored at that
 * moment. When the arguments mark the image as a post, a Firestore snapshot listener on that post
 * document keeps the description, view count, like state and share state current. The listener
 * stores the latest snapshot in the shared post field and tags on the like and share icons, and
 * the like, share, comment and download actions read both. The listener is removed in onDestroy.
 */
package com.rensatec.milki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.rensatec.milki.custom.ScalingImageView;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.utils.PostUtils;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.utils.Utils;

import java.util.UUID;

public class FullScreenImageFragment extends Fragment {

    private static final String TAG = "FullScreenImageFragment";

    private ScalingImageView mImageView;
    /**
     * Any model Glide's load accepts. setImage reads it when the view is created, and
     * savePostImage reads it again for the download.
     */
    public Object mImageResource;
    /**
     * Optional preview. When it is non-null, it is loaded as a Glide thumbnail request and shown
     * until the full image arrives.
     */
    public Object thumbnail;
    private ProgressBar progressBar;
    private ImageView back, imgDownload, imgReload, imgLike, imgShare;
    private LinearLayout ll_like,  ll_comment, ll_share, viewSeen;
    /**
     * Only set in onCreate when arguments exist, so it can be null; that is why the handlers fall
     * back to getContext().
     */
    Context context;
    TextView txtPost, txtViews, txtLike, txtShare;
    /**
     * False when arguments are missing, which turns the screen into a plain image viewer with no
     * Firestore listener.
     */
    boolean isPost;
    String postId;
    /**
     * Latest snapshot of the post document. It stays null until the first snapshot arrives or when
     * the document does not exist.
     */
    Post post;
    /**
     * Kept so a later loadPost call and onDestroy can detach the snapshot listener.
     */
    private ListenerRegistration postListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the keys "isPost" and "postid". Without a bundle the fields keep their defaults:
        // false and null.
        if (getArguments() != null) {
            Bundle bundleData = getArguments();
            isPost = bundleData.getBoolean("isPost");
            postId = bundleData.getString("postid");
            context = getContext();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_full_image, container, false);
        mImageView =  view.findViewById(R.id.img);
        progressBar = view.findViewById(R.id.progressBar);
        back = view.findViewById(R.id.back_btn);
        txtPost = view.findViewById(R.id.post);
        imgDownload = view.findViewById(R.id.download);
        imgReload = view.findViewById(R.id.reload);
        imgLike = view.findViewById(R.id.like);
        imgShare = view.findViewById(R.id.share);
        ll_like = view.findViewById(R.id.like_file);
        ll_comment = view.findViewById(R.id.comment);
        ll_share = view.findViewById(R.id.share_file);
        viewSeen = view.findViewById(R.id.r_seen);
        txtViews = view.findViewById(R.id.seen_number);
        txtLike = view.findViewById(R.id.likes);
        txtShare = view.findViewById(R.id.shares);

        // Hidden here, though its click listener is still attached below.
        back.setVisibility(View.GONE);
        back.setOnClickListener(v -> {
            try {
                // getActivity() returns null once the fragment is detached, and the resulting
                // exception is only logged.
                getActivity().onBackPressed();
            }catch (Exception e){
                Log.d(TAG, "onCreateView: " + e);
            }
        });

        // The image stays INVISIBLE rather than GONE so it keeps its layout space; onResourceReady
        // reveals it.
        progressBar.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.INVISIBLE);

        imgDownload.setOnClickListener(v -> savePostImage());

        // For plain images the post actions are hidden and no document is loaded.
        if (isPost == false){
            ll_like.setVisibility(View.GONE);
            ll_comment.setVisibility(View.GONE);
            ll_share.setVisibility(View.GONE);
        }else{
            loadPost(postId);
        }

        // The icon tag written by isLiked ("like" or "liked") is passed on so the write knows the
        // current state.
        ll_like.setOnClickListener(v -> {
            WriteToFirebase.getInstance(context == null ? getContext() : context).likePost("Posts", post, imgLike.getTag().toString());
        });

        ll_share.setOnClickListener(v -> {
            // A "share" tag means the user has not shared the post yet. Any other tag leads to the
            // unshare dialog. sharePost gets false when sharing and true when removing.
            if (imgShare.getTag().equals("share")){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Share post");
                builder.setMessage("This post will be shared and shown on your timeline");
                builder.setPositiveButton("Share", (dialog, id) -> {
                    WriteToFirebase.getInstance(context == null ? getContext() : context).sharePost(post, false);

                }).setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
                builder.show();
            } else{
                AlertDialog.Builder builder = new AlertDialog.Builder(context == null ? getContext() : context);
                builder.setTitle("UnShare post");
                builder.setMessage("This post will be removed from your timeline too");
                builder.setPositiveButton("Remove", (dialog, id) -> {
                    Snackbar.make(imgShare, "     Post Unshared.", Snackbar.LENGTH_SHORT).show();
                    WriteToFirebase.getInstance(context == null ? getContext() : context).sharePost(post, true);
                });
                builder.setNegativeButton("No", (dialog, id) -> dialog.dismiss());

                builder.show();
            }
        });

        // The cast means the host activity must be MainActivity.
        ll_comment.setOnClickListener(v -> ((MainActivity) getActivity()).showComments(
                "Posts",
                postId,
                0,
                post));

        // Loads whatever setImageResource stored before this point. A later call to
        // setImageResource does not reload the view.
        setImage(mImageResource);

        return view;
    }

    /**
     * This method sets an image to a zoomable ImageView using GLide.
     *
     */
    private void setImage(Object image) {
        // Clears any previous drawable so a retry does not show a stale image behind the progress
        // bar.
        mImageView.setImageResource(0);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // The override caps the decoded size at the screen's pixels, and RGB_565 uses 2 bytes per
        // pixel instead of 4. For example, a 1080x2340 screen needs at most 1080*2340*2 =
        // 5,054,400 bytes. centerInside fits the image without cropping.
        RequestOptions requestOptions = new RequestOptions()
                .override(width, height)
                .format(DecodeFormat.PREFER_RGB_565)
                .centerInside();

        RequestListener requestListener = new RequestListener(){

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                imgReload.setVisibility(View.VISIBLE);
                // Retry reuses the captured image model. It only restarts the load when a
                // connection is available; otherwise it just shows a toast.
                imgReload.setOnClickListener(view -> {
                    if (Utils.isInternetAvailable(context)) {
                        progressBar.setVisibility(View.VISIBLE);
                        imgReload.setVisibility(View.GONE);
                        setImage(image);
                    } else{
                        Toast.makeText(context, "No internet connection available", Toast.LENGTH_SHORT).show();
                    }
                });
                // Returning false lets Glide continue its own failure handling on the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                imgReload.setVisibility(View.GONE);
                mImageView.setVisibility(View.VISIBLE);
                // Returning false lets Glide put the resource into mImageView itself.
                return false;
            }
        };

        // With a thumbnail, the smaller preview request runs alongside the main one and is
        // replaced when the full image is ready.
        if (thumbnail != null) {
            Glide.with(this)
                    .setDefaultRequestOptions(requestOptions)
                    .load(image)
                    .thumbnail(Glide.with(getContext()).load(thumbnail))
                    .listener(requestListener)
                    .into(mImageView);
        }else {
            Glide.with(this)
                    .setDefaultRequestOptions(requestOptions)
                    .load(image)
                    .listener(requestListener)
                    .into(mImageView);
        }
    }

    /**
     * This method sets the image resource to be shown
     * @param resource is the image to show
     * @param thumb is an optional thumbnail shown while the image loads
     */
    public void setImageResource(Object resource, Object thumb){
        // Only stores the values and does not start a load; setImage picks them up in
        // onCreateView.
        mImageResource = resource;
        thumbnail = thumb;
    }

    private void loadPost(String postid) {
        // The local TAG shadows the class constant, so these logs appear under "Blog ".
        final String TAG = "Blog ";

        try {
            // Requires a signed-in user. Otherwise no snapshot arrives, post stays null and the
            // icon tags stay unset.
            if (postid != null && FirebaseAuth.getInstance().getCurrentUser() != null) {

                // The registration is kept so onDestroy can detach it; it keeps firing and
                // refreshing the UI on every change to the post document. A recreated view
                // detaches the one that served the old views first.
                if (postListener != null) postListener.remove();
                postListener = FirebaseFirestore.getInstance()
                        .collection("Posts")
                        .document(postid)
                        .addSnapshotListener((documentSnapshot, e) -> {
                            // Snapshot errors are ignored, so the views keep their last state.
                            if (e == null) {
                                post = documentSnapshot.toObject(Post.class);

                                if (post != null && !TextUtils.isEmpty(post.getDescription()))
                                    txtPost.setText(post.getDescription());
                                if (post != null) {
                                    if (post.getViews() != null) {
                                        // The count is the size of the viewers list. For example,
                                        // 1500 gives 1500/1000f = 1.5, shown as "1.5k", and
                                        // 2,500,000 gives "2.5M". Exactly 1000 is not above 1000,
                                        // so it shows "1000". The float is not rounded, so 1234
                                        // shows "1.234k".
                                        int count = post.getViews().size();
                                        if (count > 1000000){
                                            txtViews.setText(count/1000000f + "M");
                                        } else if (count > 1000){
                                            txtViews.setText((count/1000f) + "k");
                                        } else {
                                            txtViews.setText(count + "");
                                        }
                                    } else {
                                        // The views badge is hidden when there is no viewers list
                                        // or no post.
                                        viewSeen.setVisibility(View.GONE);
                                    }
                                } else {
                                    viewSeen.setVisibility(View.GONE);
                                }
                                // Called even when post is null; then the first getLikers() call
                                // throws, and the catch in isLiked falls back to the default like
                                // icon.
                                isLiked(post);
                            }
                        });
            }
        } catch (Exception e) {
            Log.d(TAG, "isLiked: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Turns the snapshot into icon tags and images: "liked" or "like" when the current user's uid
     * is or is not in the likers list, and "shared" or "share" for the shares list. The click
     * handlers depend on these tags.
     */
    private void isLiked(Post post) {
        try {
            if (post.getLikers() != null){
                // Throws when no user is signed in; the outer catch then handles it.
                if (post.getLikers().contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                    imgLike.setTag("liked");
                    imgLike.setImageResource(R.drawable.ic_like_red);
                    txtLike.setText("Liked");
                } else {
                    imgLike.setTag("like");
                    txtLike.setText("Like");
                    imgLike.setImageResource(R.drawable.white_heart);
                }
            } else{
                imgLike.setTag("like");
                txtLike.setText("Like");
                imgLike.setImageResource(R.drawable.white_heart);
            }

            if (post.getShares() != null){
                try {
                    // This inner catch keeps a share-lookup failure from skipping the like state
                    // that has already been set.
                    if (post.getShares().contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                        imgShare.setTag("shared");
                        imgShare.setImageResource(R.drawable.tk_share);
                        txtShare.setText("Shared");
                    } else{
                        imgShare.setTag("share");
                        imgShare.setImageResource(R.drawable.share_out);
                    }
                } catch (Exception e){
                    imgShare.setTag("share");
                    imgShare.setImageResource(R.drawable.share_out);
                }
            } else{
                imgShare.setTag("share");
                imgShare.setImageResource(R.drawable.share_out);
            }

        } catch (Exception e){
            imgLike.setTag("like");
            if (PreferencesUtility.getInstance(getActivity()).getDarkmodeEnabled()) {
                imgLike.setImageResource(R.drawable.white_heart);
            } else {
                imgLike.setImageResource(R.drawable.activity);
            }
        }
    }

    /**
     * Asks for confirmation, then loads mImageResource again as a Bitmap without the screen-size
     * override and saves it. The file is named after the post creator's full name when known,
     * otherwise after a random UUID.
     */
    private void savePostImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Save image");
        builder.setIcon(R.drawable.ic_file_download);
        builder.setMessage("Download image to gallery");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {

                Glide.with(getContext())
                        .asBitmap()
                        .load(mImageResource)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (post != null){
                                    if (post.getCreator() != null){
                                        PostUtils.getInstance(getContext())
                                                .saveImageToStorage(resource, post.getCreator().getFullname());
                                    } else {
                                        PostUtils.getInstance(getContext())
                                                .saveImageToStorage(resource, UUID.randomUUID().toString());
                                    }
                                } else{
                                    PostUtils.getInstance(getContext())
                                            .saveImageToStorage(resource, UUID.randomUUID().toString());
                                }
                                dialog.cancel();
                            }
                        });
            }
        });
        builder.setNegativeButton("No", (dialog, id) -> dialog.dismiss());
        builder.show();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        // Detaching stops snapshots from writing into views that no longer exist.
        if (postListener != null)
        postListener.remove();
        super.onDestroy();
    }
}
