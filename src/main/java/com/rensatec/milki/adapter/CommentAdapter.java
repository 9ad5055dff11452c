/*
 * Shows the comments of one post, story or video in a RecyclerView and lets the signed-in user
 * like, edit and delete them and open their replies through Firestore. The adapter holds the
 * shared comment list, the post id, the collection name and the current user. Each ImageViewHolder
 * reads these values in bind, which wires the row's click handlers and starts a snapshot listener
 * on the comment document to keep its like state live. A placeholder comment at position 0 that
 * carries a marker text is drawn with the welcome header layout instead of as a comment row.
 * Liking, unliking and deleting also write or prune documents in the Notifications collection
 * through the holder's addNotification.
 */
package com.rensatec.milki.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.model.Comment;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ImageViewHolder> {

    private Context mContext;
    /**
     * Both constructors replace this with the caller's list, so the adapter and the caller share a
     * single list.
     */
    private List<Comment> mComment=new ArrayList<>();

    private String postid;
    private FirebaseUser firebaseUser;
    private List<User> mUsers =new ArrayList<>();
    /**
     * Glide request manager shared by every holder for avatars and the placeholder image.
     */
    RequestManager requestManager;

    /**
     * Inserts before the current last entry, not at the end. With three comments, the new one goes
     * to index 2 and the old last moves to index 3. On an empty list the index is -1, so add
     * throws and the catch drops the comment without a trace.
     */
    public void addItem(Comment comment) {
        try{
            int position=mComment.size()-1;
            mComment.add(position,comment);
            notifyItemInserted(position);}catch (Exception e){

        }
    }

    /**
     * collection names where the comments live (Story, Posts or Videos) for likes, deletes and edits.
     */
    String collection;
    /**
     * story holds the first constructor's flag, from which collection was set to Story or Posts.
     */
    boolean story,isEmpty;



    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent,int viewType) {

        // View type 0 gets the welcome header layout. Both layouts go into ImageViewHolder, whose
        // constructor looks up the comment row's view ids in either one.
        View view;
        if(viewType==0){
            view = LayoutInflater.from(mContext).inflate(R.layout.chat_welcome_header, parent, false);
        }else{
        view = LayoutInflater.from(mContext).inflate(R.layout.ncomment_item, parent, false);
        }
        return new ImageViewHolder(view,this);
    }

    @Override
    public int getItemViewType(int position){
        // Type 0 needs both the marker text and position 0. The same marker text at any other
        // position is drawn as an ordinary comment.
        if("EmptyBethefirsttocomment".equals(mComment.get(position).getComment()) && position==0){
            return 0;
        }else return 1;
    }


    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {

             // A non-recyclable holder is never handed to a different comment. This matters
             // because bind hides views, such as a reply's like icon, and never shows them again.
             holder.setIsRecyclable(false);
        // Placeholder row: fixed texts and the comment drawable stand in for user data, and no
        // listeners are set on it.
        if("EmptyBethefirsttocomment".equals(mComment.get(position).getComment())&&position==0){
            holder.txtComment.setVisibility(View.VISIBLE);
            holder.txtUsername.setVisibility(View.VISIBLE);
            holder.txtComment.setText("Be the first, to comment");
            holder.txtUsername.setText("No comments yet, be the first to Comment");
            requestManager.load(R.drawable.comment).into(holder.imgProfile);
            Log.d(TAG, "onBindViewHolder: emptyComments");
        }else{


            holder.setIsRecyclable(false);
            final Comment comment = mComment.get(position);
            holder.bind(comment, requestManager);
            Log.d(TAG, "onBindViewHolder: " + comment.getComment());
        }

    }


    @Override
    public int getItemCount() {
        return mComment.size();
    }

    /**
     * A holder kept out of recycling is not used again once its row leaves the list, so its like
     * listener is removed then.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull ImageViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder.likeRegistration != null) holder.likeRegistration.remove();
    }

    /**
     * Row holder for both layouts. It keeps the bound comment for later callbacks, and it keeps
     * the like listener registration so that the listener can be replaced or removed.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView imgProfile;
        public TextView txtComment,time;
        public TextView txtUsername,txtCountLike;
        CircleImageView reply_one,reply_two,reply_three;
        ImageView imgLike;
        TextView txtViewReplies,txtReply;
        /**
         * Read after asynchronous work finishes: editComment's success updates its text, and
         * addNotification copies its posturl.
         */
        Comment boundComment;
        CommentAdapter adapter;
        ListenerRegistration likeRegistration;
        public ImageViewHolder(View itemView,CommentAdapter adapter) {
            super(itemView);

            imgProfile = itemView.findViewById(R.id.iv_userhead);
            txtComment = itemView.findViewById(R.id.tv_content);
            txtUsername= itemView.findViewById(R.id.username);
            time=itemView.findViewById(R.id.tv_time);
            imgLike=itemView.findViewById(R.id.like);
            txtCountLike=itemView.findViewById(R.id.likes);
            reply_one=itemView.findViewById(R.id.iv_one);
            reply_two=itemView.findViewById(R.id.iv_two);
            reply_three=itemView.findViewById(R.id.iv_three);
            txtReply=itemView.findViewById(R.id.reply);
            txtViewReplies=itemView.findViewById(R.id.view_replies);
            this.adapter=adapter;
        }

        /**
         * Fills the row from one comment and wires its listeners. It reads the adapter's
         * collection, postid and firebaseUser, and starts the live like listener through isLiked.
         */
        void bind(Comment comment, RequestManager requestManager){
            boundComment=comment;

            Utils.setTags(mContext,null,txtComment,false,comment.getComment());

            // Replies have no like views, and these stay hidden because nothing in bind sets them
            // visible again.
            if(comment.isReply()){
                imgLike.setVisibility(View.GONE);
                txtCountLike.setVisibility(View.GONE);

            }
            time.setText(DatesUtils.getTimeAgo(comment.getTime(),mContext));
            txtReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // replyListener is set only by the second constructor. The position is read
                    // when the click happens, so it reflects where the row sits at that moment.
                    replyListener.writeReply(getAdapterPosition(),comment);
                }
            });
            // A null replies list throws at size() and lands in the outer catch, which hides the
            // whole replies area.
            try{
                // With no replies, every preview is hidden. Otherwise the first avatar and the
                // link are shown, and the link opens the replies screen with the comment, its id,
                // the adapter's collection and the reply count.
                if(comment.getReplies().size()<1){
                    txtViewReplies.setVisibility(View.GONE);
                    reply_one.setVisibility(View.GONE);
                    reply_two.setVisibility(View.GONE);
                    reply_three.setVisibility(View.GONE);
                }else{
                    txtViewReplies.setVisibility(View.VISIBLE);
                    reply_one.setVisibility(View.VISIBLE);
                    txtViewReplies.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("header", "Comment_replies");
                            bundle.putString("title","replies");
                            bundle.putParcelable("comment",comment);
                            bundle.putString("id",comment.getCommentid());
                            bundle.putString("collection",collection);
                            bundle.putInt("number",comment.getReplies().size());
                            ((MainActivity)mContext).goTo(bundle);
                        }
                    });
                }
             // Failures while filling in the reply previews leave the views visible
             if(comment.getReplies().size()>=3){
                // Three or more replies show the avatars of replies 0, 1 and 2 and a count text;
                // with five replies it reads View all 5 replies.
                reply_three.setVisibility(View.VISIBLE);
                reply_two.setVisibility(View.VISIBLE);
                try{
                txtViewReplies.setText("View all "+comment.getReplies().size()+" replies");
                requestManager.load(comment.getReplies().get(0).getUser().getImageurl()).into(reply_one);
                requestManager.load(comment.getReplies().get(2).getUser().getImageurl()).into(reply_three);
                requestManager.load(comment.getReplies().get(1).getUser().getImageurl()).into(reply_two);
                }catch (Exception e){
                }
            }else if(comment.getReplies().size()==2){
                // Exactly two replies show two avatars and a fixed count text.
                reply_two.setVisibility(View.VISIBLE);
                try{
                txtViewReplies.setText("View 2 replies");

                requestManager.load(comment.getReplies().get(0).getUser().getImageurl()).into(reply_one);
                requestManager.load(comment.getReplies().get(1).getUser().getImageurl()).into(reply_two);
                }catch (Exception e){
                }
            }else if(comment.getReplies().size()>0){
                try{
                // A single reply puts that reply's own text in the link instead of a count, next
                // to one avatar.
                Utils.setTags(mContext,null,txtViewReplies,false,comment.getReplies().get(0).getComment());


                requestManager.load(comment.getReplies().get(0).getUser().getImageurl()).into(reply_one);
                reply_three.setVisibility(View.GONE);
                reply_two.setVisibility(View.GONE);
                }catch (Exception e){
                }
             }}catch (Exception e){
                txtViewReplies.setVisibility(View.GONE);
                 reply_three.setVisibility(View.GONE);
                 reply_two.setVisibility(View.GONE);
                 reply_one.setVisibility(View.GONE);
                }
            try{
            // A comment that carries its user is drawn directly. If getUser() is null or the load
            // throws, the publisher's profile is fetched from the User collection instead.
            User user=comment.getUser();
            requestManager.load(user.getImageurl()).into(imgProfile);
            txtUsername.setText(user.getUsername());
        }catch(Exception e){
            getUserInfo(imgProfile, txtUsername, comment.getPublisher());
        }

            imgProfile.setOnClickListener(view->{
                // Tapping your own avatar switches to the Profile tab; any other avatar opens that
                // user's profile by id.
                if (firebaseUser.getUid().equals(comment.getPublisher())){
                    ((MainActivity) mContext).changeTab("Profile");
                } else{
                    Bundle bundle = new Bundle();
                    bundle.putString("header", "Other");
                    bundle.putString("id",comment.getPublisher());
                    ((MainActivity) mContext).goTo(bundle);
                }

            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only the publisher gets the delete dialog, yet the long press is consumed
                    // for every user.
                    if(comment.getPublisher().equals(  firebaseUser.getUid())){
                        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                        alertDialog.setTitle("Do you want to delete?");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The row is removed locally without waiting for the
                                        // delete. On success, the user leaves the post's comment
                                        // notification.
                                        FirebaseFirestore.getInstance().collection(collection).document(postid)
                                                .collection("Comments").document(comment.getCommentid())
                                                .delete().addOnCompleteListener((task)->{
                                            if(task.isSuccessful()){
                                                addNotification(comment.getPublisher(),postid,true);
                                                Toast.makeText(mContext, "Deleted successfully!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // getAdapterPosition still returns the row's old position
                                        // here, because RecyclerView learns of the removal only
                                        // through this notify call.
                                        mComment.remove(comment);
                                        notifyItemRemoved(getAdapterPosition());
                                        dialog.dismiss();

                                    }
                                });
                        alertDialog.show();


                    }

                    return true;
                }
            });

        txtComment.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the publisher can edit. The comment's own postid is passed, and editComment
                // uses it in place of the adapter's postid. Returning false leaves the long press
                // unconsumed.
                if(comment.getPublisher().equals(  firebaseUser.getUid())){
                    editComment(comment.getPostid(), comment.getCommentid());
                }

                return false;
            }
        });
        // The like count passes commentlikes plus the comment id, and the comment's postid, to
        // MainActivity.explore.
        txtCountLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    ((MainActivity)mContext).explore("commentlikes "+comment.getCommentid(),comment.getPostid(),false);
            }
        });
            // Like state is watched under the adapter's postid, in the adapter's collection.
            isLiked(collection,postid,comment.getCommentid());

        imgLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Likes write under the adapter's collection and the comment's own postid.
                DocumentReference commentRef = FirebaseFirestore.getInstance().collection(collection).document(comment.getPostid()).collection("Comments").document(comment.getCommentid());

                // The tag is written only by the snapshot listener in isLiked. like means this
                // user has not liked the comment yet, and liked means they have. The check relies
                // on that listener having fired at least once.
                if(imgLike.getTag().equals("like")){
                    HashMap<String,Object> likesMap=new HashMap<>();


                    // arrayUnion adds the uid only if it is absent, and arrayRemove removes every
                    // copy. Repeated taps therefore never duplicate a like. The notification follows
                    // a stored like only.
                    commentRef.update("likes", FieldValue.arrayUnion(firebaseUser.getUid())).addOnCompleteListener(task->{
                        if (task.isSuccessful() && !firebaseUser.getUid().equals(comment.getPublisher())) {
                            addNotification(comment.getPublisher(), postid, false);
                        }
                    });
                }else{
                    // Unliking deletes the like's notification. Likes on your own
                    // comment skip notifications in both directions.
                    commentRef.update("likes", FieldValue.arrayRemove(firebaseUser.getUid())).addOnCompleteListener(task->{
                        if (!firebaseUser.getUid().equals(comment.getPublisher())) {
                            addNotification(comment.getPublisher(), postid, true);
                        }
                    });
                }
            }
        });
        }
        /**
         * Opens an edit dialog whose field is filled asynchronously from the stored comment, so
         * the dialog can appear empty and fill in a moment later. The postid parameter hides the
         * adapter field of the same name.
         */
        private void editComment(String postid, String commentid) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle("Edit Comment");

            final EditText input = new EditText(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            alertDialog.setView(input);

            FirebaseFirestore.getInstance().collection(collection).document(postid).collection("Comments").document(commentid)
                    .get().addOnCompleteListener((task)->{
                        // A reply lives in its parent's replies array, so no document is found for it.
                        if(task.isSuccessful() && task.getResult().exists()){
                            input.setText(task.getResult().toObject(Comment.class).getComment());
                        }
            });

            alertDialog.setPositiveButton("Update",
                    (dialog, which) -> {
                        // Update writes only the comment field. The dialog closes at once, and the
                        // row's text changes only after the write succeeds, through boundComment
                        // and notifyItemChanged.
                        Map<String,Object> commentMap=new HashMap<>();
                        commentMap.put("comment", input.getText().toString());
                        FirebaseFirestore.getInstance().collection(collection).document(postid).collection("Comments").document(commentid)
                               .update(commentMap).addOnSuccessListener(new OnSuccessListener<Void>() {
                           @Override
                           public void onSuccess(Void aVoid) {
                               boundComment.setComment(input.getText().toString());
                               // The position is read when the write completes, so a row that
                               // moved in the meantime is still refreshed at its new place.
                               adapter.notifyItemChanged(getAdapterPosition());

                               Snackbar.make(((MainActivity) mContext).findViewById(android.R.id.content), "Comment changed successfully", Snackbar.LENGTH_SHORT).show();
                           }
                       });
                       dialog.dismiss();
                    });

            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alertDialog.show();
        }

        /**
         * With del true, takes the current user out of their notification of the action undone on
         * this post: on an unlike the like notification to userid, on deleting their own comment
         * (userid is then the current user) the post's one comment notification, which other
         * commenters may share. Their id and username leave a grouped notification; one that holds
         * them alone is deleted. Otherwise it writes a like notification to userid unless that is
         * the current user.
         */
        private void addNotification(String userid, String postid,boolean del) {
            // The text filter picks the notification to prune. An unlike matches liked your
            // Comment, and a deleted comment matches the video or post wording, chosen by
            // collection. For example, userids [me, u2] becomes [u2] with my username removed,
            // while [me] or a missing userids list deletes the document.
            if(del){
                boolean unlike = !userid.equals(firebaseUser.getUid());
                FirebaseFirestore.getInstance().collection("Notifications").whereEqualTo("postid",postid)
                        .whereEqualTo("sender.id",firebaseUser.getUid())
                        .whereEqualTo("text", unlike ? "liked your Comment" : collection.equals("Videos") ? "commented on your video" : "commented on your post").get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if(task.isSuccessful()){
                                    if(!task.getResult().isEmpty()){
                                        for (DocumentSnapshot snapshot : task.getResult()){
                                            List<?> ids = (List<?>) snapshot.get("userids");
                                            // For an unlike, documents owned by anyone other than
                                            // userid are skipped. After a comment delete, every
                                            // match is handled.
                                            if(unlike && !userid.equals(snapshot.get("owner"))) continue;
                                            if(ids != null && ids.size() > 1) snapshot.getReference().update("userids", FieldValue.arrayRemove(firebaseUser.getUid())
                                                    , "userNames", FieldValue.arrayRemove(UserUtil.getCurrentUser(mContext).getUsername()));
                                            else snapshot.getReference().delete();
                                        }
                                    }
                                }
                            }
                        });

            }
           else if(! userid.equals(firebaseUser.getUid())){
                // document() creates a new random id first, so the same id can also be stored in
                // the id field.
                DocumentReference notiRef = FirebaseFirestore.getInstance().collection("Notifications").document();
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("id",notiRef.getId());
                hashMap.put("owner", userid);
                hashMap.put("sender", UserUtil.getCurrentUser(mContext));
                hashMap.put("text", "liked your Comment");
                // timestamp is filled by the server, while time is this device's clock in
                // milliseconds.
                hashMap.put("timestamp", FieldValue.serverTimestamp());
                hashMap.put("seen", false);
                hashMap.put("time",System.currentTimeMillis());
                hashMap.put("postid", postid);
                hashMap.put("type",  Notification.Type.COMMENT);
                // posturl comes from boundComment, which is the comment last bound to this holder.
                hashMap.put("posturl",boundComment.getPosturl());
                hashMap.put("ispost", true);
                notiRef.set(hashMap);
            }

        }

        /**
         * Each call replaces this holder's listener with one that refreshes its like icon and
         * count on every change to the comment document.
         */
        private void isLiked(String type,String postid, String commentid) {
                // type is the collection name, so the listener watches the comment under the
                // adapter's collection and the postid passed in.
                DocumentReference commentRef = FirebaseFirestore.getInstance().collection(type).document(postid).collection("Comments").document(commentid);
                    if (likeRegistration != null) likeRegistration.remove();
                    likeRegistration = commentRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
                            if(e==null){
                                // A missing document makes toObject return null, and a comment
                                // with no likes list fails at getLikes(). Both cases fall to the
                                // catch, which shows the unliked icon and a dash for the count.
                                Comment comm=documentSnapshot.toObject(Comment.class);
                                try{
                                if (comm.getLikes().contains(firebaseUser.getUid())){
                                    imgLike.setTag("liked");
                                    imgLike.setImageResource(R.drawable.ic_like_red);
                                }else{
                                    imgLike.setTag("like");
                                    // The unliked icon follows the dark mode preference: a white
                                    // heart in dark mode, the activity drawable otherwise.
                                    if (PreferencesUtility.getInstance(mContext).getDarkmodeEnabled()) {
                                        imgLike.setImageResource(R.drawable.white_heart);
                                        imgLike.setTag("like");
                                    }else{
                                        imgLike.setTag("like");
                                        imgLike.setImageResource(R.drawable.activity);
                                    }
                                }
                                // The count is the number of uids in likes; for example, [a, b]
                                // shows 2.
                                txtCountLike.setText(""+comm.getLikes().size());
                                }catch (Exception ex){
                                    imgLike.setTag("like");
                                    if (PreferencesUtility.getInstance(mContext).getDarkmodeEnabled()) {
                                        imgLike.setImageResource(R.drawable.white_heart);
                                    }else{
                                        imgLike.setImageResource(R.drawable.activity);
                                    }
                                    txtCountLike.setText("-");
                                }
                            }else Log.d(TAG, "onEvent: "+e.getLocalizedMessage());
                        }
                    });

        }

    }

    /**
     * Fallback loader for a comment without an embedded user. It reads User/{id} and fills the
     * given views only when the read succeeds, so a failed read leaves them unchanged.
     */
    private void getUserInfo(ImageView imageView,TextView usernameView,String id){

        FirebaseFirestore.getInstance().collection("User").document(id).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if(task.isSuccessful()){
                            User user=task.getResult().toObject(User.class);
                            requestManager.load(user.getImageurl()).into(imageView);
                            usernameView.setText(user.getUsername());
                        }
                    }
                });
    }

    /**
     * collection comes from story: true gives Story, false gives Posts. replyListener stays unset
     * here, so the reply button needs the second constructor.
     */
    public CommentAdapter(Context mContext, String postid, List<Comment> list,RequestManager requestManager,boolean story){
        this.mContext = mContext;
        this.requestManager=requestManager;
        this.postid = postid;
        this.story=story;
        this.collection = story ? "Story" : "Posts";
        mComment = list;


        // The current user is read once, and every uid comparison in the holders uses it, so a
        // user must be signed in when the adapter is built.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

    }


    /**
     * Same as the constructor above, but names the comments' collection and also sets the
     * listener that the reply button calls.
     */
    public CommentAdapter(Context mContext, String postid, List<Comment> list,RequestManager requestManager,String collection, ReplyListener replyListener){
        this.mContext = mContext;
        this.requestManager=requestManager;
        this.postid = postid;
        this.collection=collection;
        this.replyListener=replyListener;
        mComment = list;


        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

    }
    /**
     * Swaps only the list reference; the caller must notify the adapter for the rows to change.
     */
    public void setComments(List comments){
        mComment=comments;
    }

    ReplyListener replyListener;
    /**
     * Callback for the reply button. It receives the row's adapter position and the comment being
     * replied to.
     */
    public interface ReplyListener{
        void writeReply(int position, Comment comment);

    }

    private static final String TAG = "CommentAdapter";
}
