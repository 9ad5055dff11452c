/*
 * Shows a post's comments in a bottom sheet, newest first and five at a time, and lets the user
 * post a comment or reply to one. newInstance packs the arguments, onCreate reads them back, and
 * onCreateView builds the widgets through setWidgets and init. onActivityCreated, and onResume
 * after a pause, add a live listener on the first page; the "see more" button then fetches older
 * pages once each, starting after a saved cursor. The scroll listener, the load-more button and
 * both loaders share lastDocument, tempSnap and the last-page flags. A text watcher colours words
 * that start with @ or #.
 */
package com.rensatec.milki.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.adapter.CommentAdapter;
import com.rensatec.milki.model.Comment;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.TextSpan;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's ReplyListener, so a row's reply action calls writeReply here.
 */
public class CommentsFragment extends BottomSheetDialogFragment implements CommentAdapter.ReplyListener {

    /**
     * Live registration for the first page. Null means nothing is listening, which is how onResume
     * decides to register again.
     */
    private ListenerRegistration commentsListener;
    private TextView txtTitle ;
    private  TextView btnLoadMore;
    /**
     * Used both as the query limit and as the test for the end of the list: a page with fewer
     * results than this is treated as the last.
     */
    private final static int COMMENTS_PER_PAGE = 5;
    Query query;
    /**
     * lastDocument is the final snapshot of the newest page loaded and the startAfter cursor for
     * the next one. tempSnap is the cursor last handed to loadMoreComments; comparing the two
     * stops the same page being requested twice.
     */
    private DocumentSnapshot tempSnap,lastDocument;
    private ImageButton btnPost;
    /**
     * Kept in a field so that writeReply can put the normal posting action back after its one-time
     * reply tap.
     */
    private View.OnClickListener postComment;
    private View bottomSheet;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private ProgressBar loadingMore;
    /**
     * Set to true by both loaders when a page comes back short.
     */
    private boolean isLastPage;
    /**
     * Read by the scroll listener and the load-more button, and cleared by the first-page load
     * when a full page arrives.
     */
    boolean isLastpage;
    int commentSize;
    private LinearLayoutManager layoutManager;
    /**
     * Counts completed page loads from either loader; loadMoreComments only scrolls once it is
     * above one.
     */
    private int comPage;
    private ShimmerFrameLayout mShimmerViewContainer;
    View backBtn;
    String title,postid;
    View errorView;
    int intCount;
    ListenerRegistration commentListenerRegistration;
    CommentAdapter adapter;
    RecyclerView recyclerView;
    CircleImageView imgProfile;
    User user;
    TextInputEditText edtComment;
    Post post;
    FirebaseUser firebaseUser;
    RequestManager requestManager;

    String postId = "";
    List<Comment> commentList = new ArrayList<>();

    List<String> listedIds = new ArrayList<>();

    int listedIdsSize = listedIds.size();


    /**
     * The framework re-creates fragments through this constructor and restores their arguments, so
     * all inputs travel in the Bundle.
     */
    public CommentsFragment(){
        // Required empty public constructor
    }

    /**
     * The keys put here are the ones onCreate reads back. The post goes in as a Parcelable so it
     * survives re-creation.
     */
    public static CommentsFragment newInstance(String title, String postId, int commentCount, Post post) {

        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("postid",postId);
        bundle.putInt("count",commentCount);
        bundle.putParcelable("post",post);
        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void writeReply(int position, Comment comment)
    {
        ((MainActivity)getContext()).showSoftKeyboard(edtComment);
        edtComment.setText("@" + comment.getUser().getUsername() + " ");
        edtComment.setSelection(edtComment.getText().length());
        edtComment.requestFocus();

        // This replaces the listener set in init for one tap, which sends a reply to this comment
        // and puts the add-comment listener back.
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restored first, so the next tap posts a normal comment even if this update never
                // completes.
                btnPost.setOnClickListener(postComment);
                // Path to the parent comment: collection named by title, then the comment's post
                // id, then Comments, then the comment's id.
                DocumentReference commentReference = FirebaseFirestore.getInstance().collection(title)
                        .document(comment.getPostid()).collection("Comments")
                        .document(comment.getCommentid());
                // The reply is a new Comment, so the tapped one is left as it is; the reply's
                // postid holds the parent comment's id.
                Comment reply = new Comment(edtComment.getText().toString(), firebaseUser.getUid(), comment.getCommentid());
                reply.setReply(true);
                reply.setPostid(comment.getCommentid());
                reply.setUser(UserUtil.getCurrentUser(getContext()));
                reply.setTime(System.currentTimeMillis());
                reply.setReplies(new ArrayList<>());
                // FieldValue.arrayUnion appends the reply object to the parent's replies array in
                // a single server-side update, instead of reading and rewriting the array.
                commentReference.update("replies", FieldValue.arrayUnion(reply)).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Runs only on success: the text is cleared and the list is scrolled back
                        // to the top.
                        edtComment.setText("");
                        recyclerView.smoothScrollToPosition(0);
                        ((MainActivity)getContext()).hideSoftKeyboard();
                        Utils.closeKeyboard(((MainActivity)getContext()));
                        Toast.makeText(getContext(),"Reply added succesfully",Toast.LENGTH_SHORT).show();

                    }
                });
            }


        });

    }
    /**
     * Reads the arguments once. firebaseUser is captured here and its uid is used later for
     * replies and the empty-list marker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // This Glide manager is passed to every adapter built later.
        requestManager = Utils.initGlide(getContext());

        if(bundle!=null){
            title = bundle.getString("title");
            post = bundle.getParcelable("post");
            postId = bundle.getString("postid");
            commentSize = bundle.getInt("count");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tk_comment_sheet, container, false);
        setWidgets(view);
        return view;
    }

    /**
     * Looks up every view before init runs, because init wires listeners onto these fields.
     */
    private void setWidgets(View view){

        bottomSheet = view.findViewById(R.id.comment_sheet);
        txtTitle = view.findViewById(R.id.header);
        btnLoadMore = view.findViewById(R.id.see_more);
        loadingMore = view.findViewById(R.id.pb_load_more);
        edtComment = view.findViewById(R.id.comment_field);
        btnPost = view.findViewById(R.id.post_btn);
        imgProfile = view.findViewById(R.id.cir_profile);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        recyclerView = view.findViewById(R.id.comments_list);
        errorView = view.findViewById(R.id.error_view);
        recyclerView.setVisibility(View.VISIBLE);
        backBtn = view.findViewById(R.id.close);
        // The close control just dismisses the sheet; listener cleanup happens in the lifecycle
        // callbacks below.
        backBtn.setOnClickListener(close -> dismiss());

        init();
    }


    /**
     * The first page is requested here, after the views exist, because its callback touches the
     * list and the shimmer.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadFirstPageComments(postId);
    }

    private void init(){
        // The header uses the count passed in, so 12 shows "12 Comments". Snapshots do not update
        // it.
        txtTitle.setText(commentSize+" Comments");
        edtComment.requestFocus();
        bottomSheet.setVisibility(View.VISIBLE);


        ((MainActivity)getContext()).hideBottomNavigation();
        user = UserUtil.getCurrentUser(getContext());
        if (user != null) {
            Glide.with(getContext()).load(user.getImageurl()).into(imgProfile);
        }
        // This adapter wraps the list as it stands now and is not attached to the RecyclerView.
        // The first snapshot builds the adapter that is actually shown.
        adapter = new CommentAdapter(getContext(),postId,commentList,requestManager, title,this::writeReply);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) returns false when the list cannot move further down,
                // meaning the last row is in view.
                boolean isAtBottom = !recyclerView.canScrollVertically(1);

                // Scrolling up (dy < 0) hides the load-more button again.
                if (btnLoadMore.getVisibility()== View.VISIBLE && dy < 0 ) {
                    btnLoadMore.setVisibility(View.GONE);
                }

                // At the bottom, with a cursor and no last-page flag, the button is offered.
                if (isAtBottom && lastDocument != null && !isLastpage) {
                    btnLoadMore.setVisibility(View.VISIBLE);
                }
                // Same test, but it also requires that this cursor has not already been requested,
                // that no load is in progress, and that the user is scrolling down.
                if (lastDocument != null )
                    if (isAtBottom && !isLastpage && !lastDocument.equals(tempSnap))
                        if (loadingMore.getVisibility() != View.VISIBLE) {
                            if (dy > 0) {
                                btnLoadMore.setVisibility(View.VISIBLE);
                            }
                        }
            }
        });
                //Add textwatchers to comment field
        edtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed slice s, because the mention scan
                // works on the full text.
                String currentString = edtComment.getText().toString();

                // The post button only exists while there is text; typing restores the blue tint
                // that posting greys out.
                if (s.length() > 0) {
                    btnPost.setVisibility(View.VISIBLE);
                    btnPost.setPressed(false);
                    btnPost.setColorFilter(getContext().getResources().getColor(R.color.blue2));
                } else btnPost.setVisibility(View.GONE);

                // These guards stop re-entry: changeTextColor calls setText with the same text and
                // length, which fires this watcher again. They also skip empty text and text
                // ending in a space, so a scan runs once per changed word.
                if (currentString.length() == initialStringLength || currentString.isEmpty()) return;
                if (currentString.equals(previousString)) return;
                if (currentString.substring(currentString.length() - 1).equals(" ")) return;
                // Recorded before the scan so the setText inside it returns early at the first
                // guard.
                initialStringLength = currentString.length();
                checkHashnMentions(currentString);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

                //add comment
        btnPost.setOnClickListener(postComment = v->{
            // The write itself is handled by WriteToFirebase, keyed by the collection title and
            // the post. Passing null marks this as a top-level comment rather than a reply.
            WriteToFirebase.getInstance(getContext()).addComment(title,edtComment.getText().toString(),post,null);
            edtComment.setText("");
            edtComment.clearFocus();
            // Left pressed with a grey tint until the next keystroke recolours it.
            btnPost.setPressed(true);
            btnPost.setColorFilter(getContext().getResources().getColor(R.color.shimmer_color));
            adapter.notifyDataSetChanged();
            ((MainActivity)getContext()).hideSoftKeyboard();
            Utils.closeKeyboard((MainActivity) getContext());
        });

        // The button is hidden and the spinner shown straight away. A load only starts with a
        // cursor, no last-page flag, and a cursor that differs from the one last requested.
        btnLoadMore.setOnClickListener(click->{
            btnLoadMore.setVisibility(View.GONE);
            loadingMore.setVisibility(View.VISIBLE);
            if (lastDocument!= null)
                if (!isLastpage && !lastDocument.equals(tempSnap))
                loadMoreComments(lastDocument);
        });
        // The list stays hidden behind the shimmer until the first snapshot arrives.
        recyclerView.setVisibility(View.INVISIBLE);
        mShimmerViewContainer.startShimmer();
        mShimmerViewContainer.setVisibility(View.VISIBLE);


    }


    /**
     * Restarts the shimmer, and registers the listener again only if onPause removed it.
     */
    @Override
    public void onResume() {
        if (mShimmerViewContainer != null) {
            mShimmerViewContainer.startShimmer();
        }
        super.onResume();
        // After a pause the listener is added again and the list rebuilt from the first page.
        if (commentsListener == null) {
            // Clearing the saved cursor lets the first page's cursor be requested again after the
            // rebuild.
            tempSnap = null;
            loadFirstPageComments(postId);
        }
    }

    /**
     * Adds a live query for the five newest comments by timestamp; each event rebuilds the list
     * and a new adapter. The listener runs later, so the value returned is whatever lastDocument
     * held before this call.
     */
    private DocumentSnapshot loadFirstPageComments(String postId){
        // A fresh list per registration; the adapter built in init keeps the old one.
        commentList = new ArrayList<>();
        commentsListener = FirebaseFirestore.getInstance().collection(title).document(postId).
              collection("Comments").orderBy("timestamp", Query.Direction.DESCENDING).
              limit(COMMENTS_PER_PAGE)
               .addSnapshotListener(new EventListener<QuerySnapshot>() {
                  @Override
                  public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                      if (e == null) {

                          // Each snapshot replaces the contents, so older pages added by
                          // loadMoreComments drop out whenever the first page changes.
                          commentList.clear();
                          for (DocumentSnapshot snapshot : queryDocumentSnapshots) {
                              Log.d("Comments", snapshot.getData().toString());
                              Comment comment = snapshot.toObject(Comment.class);
                              commentList.add(comment);
                          }

                          if(commentList.isEmpty()){
                              // With no comments, one marker entry is added, carrying fixed text
                              // and the current user's uid in both id arguments.
                              Comment placeholder = new Comment("EmptyBethefirsttocomment",firebaseUser.getUid(),firebaseUser.getUid());
                              commentList.add(0,placeholder);
                          }
                          // Drops the marker when it sits first alongside real comments.
                          if (commentList.size() > 1 && TextUtils.equals(commentList.get(0).getComment(),"EmptyBethefirsttocomment"))
                                      commentList.remove(0);

                          mShimmerViewContainer.stopShimmer();
                          mShimmerViewContainer.setVisibility(View.GONE);
                          // Rebuilt on each event around the current commentList, so later appends
                          // to that list reach this adapter.
                          adapter = new CommentAdapter(getActivity(),postId,commentList,requestManager, title,CommentsFragment.this::writeReply);

                          recyclerView.setAdapter(adapter);
                          recyclerView.setVisibility(View.VISIBLE);


                          int totalDocs = queryDocumentSnapshots.getDocuments().size();
                          // Index of the last returned document; for a full page of 5 this is 4.
                          int lastDocPos = totalDocs - 1;


                          // The count includes the marker, so 0 documents gives size 1 and counts
                          // as the last page. Three comments also end the list, while five set the
                          // cursor to the document at index 4.
                          if (commentList.size() < COMMENTS_PER_PAGE) {
                              Log.d("Chat", "loadFirstPagemessages: " + isLastPage);
                              isLastPage = true;

                          } else {
                              isLastpage = false;
                              lastDocument = queryDocumentSnapshots.getDocuments().get(lastDocPos);
                          }
                          // Counts snapshot events, not distinct pages, because every live update
                          // increments it.
                          comPage++;
                      }
                  }
              });

        return lastDocument;
    }


    /**
     * Code 1 shows the empty-list layout; any other code shows the given message with a Retry
     * label. loadMoreComments passes 0 with the exception message.
     */
    private void setErrorView(int code, String message){
        recyclerView.setVisibility(View.GONE);
        mShimmerViewContainer.stopShimmer();
        mShimmerViewContainer.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        TextView title = errorView.findViewById(R.id.title);
        TextView messageView = errorView.findViewById(R.id.message);
        TextView refresh = errorView.findViewById(R.id.refresh);
        ImageView errorImage = errorView.findViewById(R.id.error);
        if (code == 1){
            title.setText("This list is empty");
            refresh.setText("Refresh");
            errorImage.setImageResource(R.drawable.custom);
            refresh.setOnClickListener(view -> {
            });
        } else {
            title.setText(message);
            messageView.setText("try to refresh again");
            refresh.setText("Retry");
            errorImage.setImageResource(R.drawable.nointernet);
        }
    }

    /**
     * Fetches the next five comments once, ordered like the first page and starting after lastDoc.
     * As above, the returned value is read before the fetch finishes.
     */
    private DocumentSnapshot loadMoreComments(DocumentSnapshot lastDoc) {

        tempSnap = lastDoc; // used in check to prevent duplicate loading
        List<Comment> temp = new ArrayList<>();
        Query query = FirebaseFirestore.getInstance().collection(title).document(postId).
                collection("Comments").orderBy("timestamp", Query.Direction.DESCENDING).
                startAfter(lastDoc).limit(
                COMMENTS_PER_PAGE);
        // Index of the last row already shown: with 5 rows this is 4, so new rows start at 5.
        int postart = commentList.size() - 1;

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // On failure, the error view replaces the list and paging is marked finished.
                if (!task.isSuccessful()) {
                    Log.e("ChatFragment", "onEvent: Listen failed.", task.getException().getCause());
                    setErrorView(0, task.getException().getMessage());

                    isLastPage = true;
                    return;
                }

                if(!temp.isEmpty()) commentList.removeAll(temp);
                temp.clear();
                for (QueryDocumentSnapshot doc : task.getResult()) {
                    Comment comment = doc.toObject(Comment.class);
                    temp.add(comment);
                }
                Log.d("ChatFragment", "load More called " + temp);
                loadingMore.setVisibility(View.GONE);
                // Appends to the same list object that the current adapter wraps, then tells it
                // about the new rows.
                commentList.addAll(temp);
                adapter.notifyDataSetChanged();
                adapter.notifyItemRangeInserted(postart + 1, temp.size());

                int totalDocs = task.getResult().getDocuments().size();
                int lastDocPos = totalDocs - 1;

                // A short page ends paging. Clearing the cursor makes the scroll listener and the
                // button stop offering more loads; otherwise the last document becomes the new
                // cursor.
                if (temp.size() < COMMENTS_PER_PAGE ) {
                    // no more pages to load
                    isLastPage = true;
                    lastDocument = null;
                } else {lastDocument = task.getResult().getDocuments().get(lastDocPos);}

                comPage++;
                // From the second completed load on, the list jumps to the old last row so the
                // user keeps their place.
                if (comPage > 1){
                    recyclerView.scrollToPosition(postart);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });

        return lastDocument;
    }

    @Override
    public void onPause() {
        // The registration is made in onActivityCreated and again in onResume after a pause;
        // onPause removes it and clears the field, so onStop's null check then skips it.
        super.onPause();
       if (commentsListener != null)
           commentsListener.remove();
       commentsListener = null;
    }

    @Override
    public void onStop() {
        // Undoes the hide done in init.
        super.onStop();
        ((MainActivity)getContext()).showBottomNavigation();
        if (commentsListener != null)
            commentsListener.remove();
    }

    @Override
    public void onDestroyView() {
        // Runs before the view is dropped, so detaching the adapter happens while the RecyclerView
        // still exists.
        super.onDestroyView();
        // Taking the adapter away detaches the rows still shown, which removes their like listeners.
        recyclerView.setAdapter(null);
    }

    /**
     * The last text that was scanned; the watcher compares against it to skip repeats.
     */
    String previousString = "";
    /**
     * Ranges to colour. It grows with each scan and is only emptied when a span fails to apply.
     */
    List<TextSpan> textSpanList = new ArrayList<>();
    /**
     * Length of the text at the last scan; used by the watcher's first guard.
     */
    int initialStringLength = 0;

    private void checkHashnMentions(String currentString){

        previousString = currentString;

        String[] words = currentString.split(" ");

        boolean allowSpan = false;

        for (String word: words) {
            if (word.length() > 0)
                if ((word.charAt(0) == '@') || (word.charAt(0) == '#')) {
                    allowSpan = true;
                    int start = currentString.lastIndexOf(word);
                    int end = start + word.length();
                    TextSpan textSpan = new TextSpan(start,end);
                    textSpanList.add(textSpan);
                } else {
                    allowSpan = false;
                }
        }

        if (allowSpan) {
            SpannableStringBuilder str = new SpannableStringBuilder(currentString);
            changeTextColor(currentString,str);
        }

    }

    /**
     * Applies a blue span for each stored range. A range beyond the current text throws, which
     * resets the list and previousString and leaves the text as it is. Otherwise the spanned text
     * is written back.
     */
    private void changeTextColor(String currentString, SpannableStringBuilder str) {

        if (textSpanList.size()>0){
            for (TextSpan textSpan: textSpanList){
                try {
                    str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.blue2)),textSpan.getStart(),textSpan.getEnd(),0);
                }
                catch (Exception e){
                    //when user delete the highlightedd text pafter setting span, it will crash so here, we catch exception and reset previousString
                    textSpanList.clear();
                    previousString = "";
                    return;
                }
            }
        }

        // setText moves the cursor, so the end of the selection is saved first and restored
        // afterwards.
        int selectedPosition = edtComment.getSelectionEnd();
        //now update editext
        edtComment.setText(str);
        edtComment.setSelection(selectedPosition);
    }





}
