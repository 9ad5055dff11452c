/*
 * Feeds a discovery list of HomeTimeline rows: a row whose view type is 0 gets a user suggestion
 * holder, and every other row gets a tag section holder. Each tag section shows its title, a View
 * all link and a horizontal nested RecyclerView, which a fresh HashTagRecyclerAdapter fills with
 * mini post cards. Each card keeps a Firestore snapshot listener on the signed-in user's Likes
 * document for its post. That listener writes the like icon's tag, and the card's click handler
 * later reads the tag to choose between writing and deleting the like. Taps navigate by handing a
 * Bundle to MainActivity.goTo or changeTab, so the context must be that activity, and the
 * signed-in user read once in the constructor is shared by every card.
 */
package com.rensatec.milki.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.TagPost;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryRecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private Activity activity;
    private List<HomeTimeline> data;
    private Context context;
    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_TAG = 1;
    RequestManager requestManager ;
    /**
     * Read once at construction and never refreshed; every card calls getUid on it, so a user must
     * be signed in when the adapter is built.
     */
    FirebaseUser firebaseUser ;

    public DiscoveryRecyclerAdapter(Context context, List<HomeTimeline> data, RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
        // The cast needs an Activity as the context; any other Context throws ClassCastException
        // here.
        this.activity =(Activity)context;
        this.data = data;
        this.firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Swaps the list reference without notifying, so call refresh afterwards to redraw. The
     * adapter keeps the caller's list itself, so the caller's later edits appear on the next
     * redraw.
     */
    public void setData(List<HomeTimeline> data) {
        this.data = data;
    }
    /**
     * Appends to the held list, which therefore must be mutable, and redraws every row rather than
     * only the new one.
     */
    public void addData(HomeTimeline homeTimeline) {
        this.data.add(homeTimeline);
        this.notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        BaseViewHolder baseViewHolder = null;
        View view;
        // Any view type other than VIEW_TYPE_USER gets a tag section. The last branch repeats the
        // tag branch, so an unexpected type still gets a holder instead of null.
        if (viewType == VIEW_TYPE_USER) {
            view = layoutInflater.inflate(R.layout.user_suggestions_item, parent, false);
            baseViewHolder = new UserSuggestionViewholder(view);
        } else if (viewType == VIEW_TYPE_TAG){
            view = layoutInflater.inflate(R.layout.stories_page, parent, false);
            baseViewHolder = new TagPostsViewholder(view , requestManager);
        }
        else{
            view = layoutInflater.inflate(R.layout.stories_page, parent, false);
            baseViewHolder = new TagPostsViewholder(view , requestManager);
        }
        return baseViewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int i) {
        // Each holder casts the row's payload itself, so a row's getData must match the holder its
        // view type selects.
        baseViewHolder.setData(data.get(i));
    }

    @Override
    public int getItemViewType(int position) {
        // Only view type 0 maps to a user row; any other value, for example 5, is shown as a tag
        // section.
        if (data.get(position).getViewType() == VIEW_TYPE_USER) {
            return VIEW_TYPE_USER;
        }
        else {
            return VIEW_TYPE_TAG;
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0, and otherwise the list's size; the list must not be null.
        return data.isEmpty() ? 0 : data.size();
    }


    public class UserSuggestionViewholder extends BaseViewHolder {

        TextView txtUsername,txtFullname, txtInfo;
        CircleImageView imgProfile;
        ImageView imgClose, imgPost ;
        Button btnFollow ;
        public UserSuggestionViewholder(View itemView) {
            super(itemView);
            txtUsername = itemView.findViewById(R.id.sugg_username);
            txtFullname = itemView.findViewById(R.id.sugg_fullname);
            txtInfo = itemView.findViewById(R.id.sugg_username);
            imgProfile = itemView.findViewById(R.id.sugg_photo);
            imgPost = itemView.findViewById(R.id.lastpost);
            imgClose = itemView.findViewById(R.id.close);
            btnFollow = itemView.findViewById(R.id.btn_follow);

        }

        @Override
        public void setData(HomeTimeline data) {

        }
    }



    public class TagPostsViewholder extends BaseViewHolder {
        RequestManager requestManager;
        private TextView title;
        private TextView info;
        private RecyclerView mRecycler;
        public TagPostsViewholder(View itemView, RequestManager requestManager) {
            super(itemView);
            this.requestManager = requestManager;
            title = itemView.findViewById(R.id.item_title);
            info = itemView.findViewById(R.id.see_more);
            mRecycler = itemView.findViewById(R.id.recycler_list);
        }

        @Override
        public void setData(HomeTimeline data) {
            // The payload must be a TagPost; any other type throws ClassCastException here.
            TagPost tagPost = (TagPost) data.getData();
            List<Post> posts = tagPost.getPostList() ;
            String tag = tagPost.getTitle() ;

            title.setText(tag);

            info.setText("View all");
            // The listener captures this bind's tag and post list, so a recycled holder opens the
            // section it currently shows.
            info.setOnClickListener((view)->{
                Bundle bundle = new Bundle();
                bundle.putString("header", "Similar");
                bundle.putString("id", tag);
                bundle.putString("title", "tags");
                // A tag with no posts opens the tag with no post pinned at the top.
                bundle.putParcelable("post", posts.isEmpty() ? null : posts.get(0));
                ((MainActivity) context).goTo(bundle);
            });

            // A new nested adapter and layout manager are built on every bind, so nothing from a
            // previous section's strip survives recycling.
            HashTagRecyclerAdapter recyclerAdapter = new HashTagRecyclerAdapter(context,requestManager);
            mRecycler.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            mRecycler.setLayoutManager(layoutManager);
            mRecycler.setAdapter(recyclerAdapter);
            // With nested scrolling off, the strip does not pass its scroll events up to a
            // nested-scrolling parent.
            mRecycler.setNestedScrollingEnabled(false);


            // The list and tag are set after setAdapter, and setPostList does not notify, so the
            // explicit notifyDataSetChanged below is what makes the strip show the posts.
            recyclerAdapter.setPostList(posts);
            recyclerAdapter.setTag(tag);
            recyclerAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Turns one tag's posts into mini cards. Each card's click handler reads the tag field at tap
     * time, so setTag must run before any tap.
     */
    public class HashTagRecyclerAdapter extends RecyclerView.Adapter<HashTagRecyclerAdapter.MiniPostViewHolder> {
        Context context ;
        List<Post> postList;
        RequestManager manager;
        String tag ;

        public void setTag(String tag) {
            this.tag = tag;
        }

        public HashTagRecyclerAdapter(Context context, RequestManager requestManager) {
            this.context = context ;
            this.manager = requestManager ;
            // postList is always null at this point, so each adapter starts with an empty list and
            // reports 0 items until setPostList runs.
            if (postList == null){
                postList = new ArrayList<>();
            }
        }

        @NonNull
        @Override
        public MiniPostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.scn_card,parent,false);

            return new MiniPostViewHolder(view,manager);
        }

        @Override
        public void onBindViewHolder(@NonNull MiniPostViewHolder holder, int position) {
            // A null entry is skipped, so that holder keeps the views and the post of whatever it
            // showed before.
            if (postList.get(position) != null){
                holder.bind(postList.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return postList.size();
        }

        public void setPostList(List<Post> postList){
            // Replaces the reference without notifying; the caller must call notifyDataSetChanged
            // afterwards.
            this.postList = postList;
        }

        public class MiniPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView txtUsername, txtTime, txtPost;
            CircleImageView imgProfile;
            ImageView imgPost, imgVer, imgLike;
            RequestManager requestManager;
            // The like listener of the post bound now, removed when the holder is bound again.
            ListenerRegistration likeRegistration;

            //Post
            Post post;

            public MiniPostViewHolder(View itemView, RequestManager requestManager) {
                super(itemView);
                this.requestManager = requestManager;

                txtUsername = itemView.findViewById(R.id.fullname);
                txtPost = itemView.findViewById(R.id.post);
                txtTime = itemView.findViewById(R.id.timestamp);
                imgPost = itemView.findViewById(R.id.img_post);
                imgVer = itemView.findViewById(R.id.verified);
                imgProfile = itemView.findViewById(R.id.img_profile);
                imgLike = itemView.findViewById(R.id.like);
                // Every clickable child and the card itself send their taps to onClick, which
                // tells them apart by view id.
                imgLike.setOnClickListener(this::onClick);
                imgPost.setOnClickListener(this::onClick);
                txtPost.setOnClickListener(this::onClick);
                txtUsername.setOnClickListener(this::onClick);
                imgProfile.setOnClickListener(this::onClick);
                itemView.setOnClickListener(this::onClick);
            }

            /**
             * post is set first, so onClick has the new post even if a later step throws. isLiked
             * runs before the text and images, so the like listener is switched even then. Any
             * exception, such as one from a null creator, is dropped, and the remaining views keep
             * showing the previous post.
             */
            private void bind(Post post){
                try {
                    this.post = post;
                    isLiked(post.getPostid());
                    Utils.setTags(context, post, txtPost, false, post.getDescription());
                    txtTime.setText(DatesUtils.getTimeAgo(post.getTime(), itemView.getContext()));
                    txtUsername.setText(post.getCreator().getFullname());
                    requestManager.load(post.getCreator().getImageurl()).into(imgProfile);
                    requestManager.load(post.getPostimage()).into(imgPost);
                    if (post.getCreator().isVerified()){
                        imgVer.setVisibility(View.VISIBLE);
                    } else {
                        imgVer.setVisibility(View.GONE);
                    }
                } catch (Exception e){

                }
            }

            /**
             * The icon tag set here ("liked" or "like") is the state that onClick reads. Until the
             * first snapshot arrives, the tag is empty or left over from a recycled post. The
             * listener replaces the one of the post bound before.
             */
            private void isLiked(String postid){
                // Removing the old listener stops the previous post's like state from repainting
                // this recycled icon.
                if (likeRegistration != null) likeRegistration.remove();
                likeRegistration = FirebaseFirestore.getInstance().collection("Posts").document(postid)
                        .collection("Likes")
                        .document(firebaseUser.getUid())
                        .addSnapshotListener((snapshot, error) -> {
                            // On an error the tag and icon keep their last values.
                            if (error == null) {
                                if (snapshot.exists()) {
                                    imgLike.setTag("liked");
                                    imgLike.setImageResource(R.drawable.ic_like_red);
                                } else {
                                    imgLike.setTag("like");
                                    // The unliked icon depends on the dark mode setting, which is
                                    // read again on each snapshot.
                                    if (PreferencesUtility.getInstance(context).getDarkmodeEnabled()){
                                        imgLike.setImageResource(R.drawable.white_heart);
                                    } else {
                                        imgLike.setImageResource(R.drawable.activity);
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onClick(View view) {
                // A profile tap puts the publisher's id and creator in the bundle. For the
                // signed-in user's own post the app switches to the Profile tab instead of opening
                // another user's screen.
                if (view.getId() == R.id.img_profile || view.getId() == R.id.username) {
                    //Go to profile of user
                    Bundle bundle = new Bundle();
                    bundle.putString("id", post.getPublisher());
                    bundle.putParcelable("user", post.getCreator());
                    if (post.getPublisher().equals(firebaseUser.getUid())) {
                        ((MainActivity) context).changeTab("Profile");
                    } else {
                        bundle.putString("header", "Other");
                        ((MainActivity) context).goTo(bundle);
                    }
                } else if (view.getId() == R.id.img_post || view.getId() == R.id.post) {
                    //Show similar posts for this tag
                    Bundle bundle = new Bundle();
                    // Same bundle as the section's View all link, but it pins the tapped post and
                    // uses the adapter's current tag.
                    bundle.putString("header", "Similar");
                    bundle.putString("id", tag);
                    bundle.putString("title", "tags");
                    bundle.putParcelable("post", post);
                    ((MainActivity) context).goTo(bundle);
                } else if (view.getId() == R.id.like){
                    DocumentReference documentReference = FirebaseFirestore.getInstance().collection("Posts").document(post.getPostid())
                            .collection("Likes").document(firebaseUser.getUid());
                    try {
                        // Only the "like" tag writes the Likes document, and its notification is
                        // sent once the write completes, whether it succeeded or not. Any other
                        // tag deletes the Likes document and takes the LIKE notification back.
                        if ("like".equals(imgLike.getTag())) {
                            Map<String, Object> likesMap = new HashMap<>();
                            likesMap.put("user", UserUtil.getCurrentUser(context));
                            likesMap.put("timestamp", FieldValue.serverTimestamp());
                            // Stores both a server timestamp and the device clock in milliseconds,
                            // along with the whole post and its id.
                            likesMap.put("time", System.currentTimeMillis());
                            likesMap.put("post", post);
                            likesMap.put("id", post.getPostid());
                            documentReference.set(likesMap).addOnCompleteListener(task -> {
                                WriteToFirebase.getInstance(context).addNotification(post.getPublisher(), post.getPostid(),
                                        post.getPostimage(), Notification.Type.LIKE, false);
                            });
                        } else {
                            // The delete is not awaited; the removal notification is sent straight
                            // away.
                            documentReference.delete();
                            WriteToFirebase.getInstance(context).addNotification(post.getPublisher(), post.getPostid(),
                                    post.getPostimage(), Notification.Type.LIKE, true);
                        }
                    } catch (Exception e){

                    }
                }
            }
        }

    }
}
