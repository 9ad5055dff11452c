/*
 * Shows the comments of one video from Firestore in a list anchored to the bottom, with the newest
 * comment at the bottom. It also lets the user post a comment or reply to one, and colours
 * @mentions and #hashtags in the input field. onCreate reads the arguments, and onViewCreated
 * wires the views, the adapter, scroll paging, the text watcher and the post button. When a
 * comment id was passed, onActivityCreated starts loadFirstPageComments. That registers a live
 * listener which merges results by id, falls back to the top-level Comments collection and shows a
 * placeholder when nothing is found. Scrolling calls loadMoreComments with the saved cursor, and
 * onPause removes the listener so that onResume can rebuild it.
 */
package com.rensatec.milki.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentChange;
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
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.TextSpan;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Passed to every CommentAdapter it builds as the ReplyListener, so a row's reply action lands in
 * writeReply, which borrows the post button for one reply.
 */
public class VideoCommentsFragment extends Fragment implements CommentAdapter.ReplyListener {

    TextInputEditText edtComment, edtSearch;
    private ImageButton btnPost;
    /**
     * Kept in a field so writeReply can put the normal posting listener back on the button after
     * its single reply is sent.
     */
    private View.OnClickListener postComment;
    private ProgressBar startProgress;
    CircleImageView imgProfile;
    View backBtn,errorView, bottomLoading;
    private TextView txtTitle;
    RecyclerView recyclerView;
    CommentAdapter adapter;
    private ProgressBar loadingMore;
    FirebaseUser firebaseUser;
    RequestManager requestManager;
    User user;
    private final int POSTS_PER_PAGE = 7;
    boolean isLastpage;
    int intCount, commentSize;
    String title;
    Post video;
    /**
     * Cursor for the next page of older comments, taken from the oldest document of the last full
     * page; while it is null the scroll listener requests nothing.
     */
    private DocumentSnapshot lastDocument;
    /**
     * The cursor most recently passed to loadMoreComments; the scroll listener compares against it
     * so the same page is not requested twice for an unchanged cursor.
     */
    private DocumentSnapshot tempSnap;
    private boolean isLastPage;
    Query query;
   /**
    * Non-null while the first-page listener is live; onResume uses null here as its sign to
    * register again.
    */
   ListenerRegistration commentListenerRegistration;




    /**
     * Stays the empty string when no arguments were given, in which case onActivityCreated and
     * onResume load nothing.
     */
    String commentId = "";
    /**
     * Page size for the first page and every further page; a page that returns fewer comments than
     * this marks the end of the list.
     */
    private static final int COMMENTS_PER_PAGE = 10;
    /**
     * Counts completed page loads, both first-page events and further pages; the fallback load
     * uses it to decide between inserting at the top or appending.
     */
    int comPage;

    List<User> userList = new ArrayList<>();
    List<HomeTimeline> postList = new ArrayList<>();
    List<Comment> commentList = new ArrayList<>();
    /**
     * Ids of every comment already put into commentList, used to skip duplicates when the live
     * listener delivers its whole result again.
     */
    List<String> listedIds = new ArrayList<>();
    /**
     * Initialised from the still empty list, so it starts at 0; it records listedIds' size at the
     * last time an adapter was attached.
     */
    int listedIdsSize = listedIds.size();

    /**
     * Character ranges of every @ or # word found so far; ranges add up across edits and are
     * dropped only when one no longer fits the text.
     */
    List<TextSpan> textSpanList = new ArrayList<>();

    /**
     * The text last run through checkHashnMentions, so an unchanged string is not scanned again.
     */
    String previousString = "";
    /**
     * Length of the text last scanned; onTextChanged returns early when the length is unchanged,
     * which also stops the re-entry caused by changeTextColor's own setText.
     */
    int initialStringLength = 0;


    public VideoCommentsFragment() {
        // Required empty public constructor
    }

    /**
     * Opens the keyboard on the comment field and swaps the post button's listener so that the
     * next press sends a reply to the given comment instead of a new comment.
     */
    @Override
    public void writeReply(int position, Comment comment) {
        ((MainActivity) getContext()).showSoftKeyboard(edtComment);
        edtComment.requestFocus();
        //post button now sends one reply, then posts comments again
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The normal listener is restored first, so only this one press becomes a reply
                // even if the write fails.
                btnPost.setOnClickListener(postComment);

                //Document of the comment being replied to
                DocumentReference documentReference = FirebaseFirestore.getInstance()
                        .collection("Videos").document(comment.getPostid())
                        .collection("Comments")
                        .document(comment.getCommentid());

                //The reply is a new comment object, with postid holding the parent comment's id

                Comment reply = new Comment(edtComment.getText().toString(), firebaseUser.getUid(), comment.getCommentid());
                reply.setReply(true);
                reply.setPostid(comment.getCommentid());
                reply.setUser(UserUtil.getCurrentUser(getContext()));
                reply.setTime(System.currentTimeMillis());

                //A reply starts with no replies of its own
                reply.setReplies(new ArrayList<>());

                // arrayUnion appends the reply to the parent comment's replies array and adds
                // nothing if an equal element is already present; the field is cleared and the
                // toast shown only on success, so a failed write leaves the text in place.
                documentReference.update("replies", FieldValue.arrayUnion(reply)).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        edtComment.setText("");
                        ((MainActivity) getActivity()).hideSoftKeyboard();

                        Toast.makeText(getContext(), "Reply added succesfully", Toast.LENGTH_SHORT).show();

                    }
                });



            }
        });
    }


    private void setErrorView(int code, String errorTitle) {

        recyclerView.setVisibility(View.GONE);
        startProgress.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        TextView textViewTitle, textViewMessage, textViewRefresh;
        ImageView imageViewError;
        textViewTitle = errorView.findViewById(R.id.title);
        textViewMessage = errorView.findViewById(R.id.message);
        textViewRefresh = errorView.findViewById(R.id.refresh);
        imageViewError = errorView.findViewById(R.id.error);

        switch (code) {
            case 1:
                textViewTitle.setText("This list is empty");

                textViewRefresh.setText("Refresh");
                imageViewError.setImageResource(R.drawable.custom);

                textViewRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                break;


            default:
                textViewTitle.setText(errorTitle);
                textViewMessage.setText("try to refresh again");
                textViewRefresh.setText("Retry");
                imageViewError.setImageResource(R.drawable.nointernet);
        }
    }


    /**
     * Reads the title, the parcelled video and the comment id from the arguments; the video's post
     * id is later used as the Firestore document under Videos.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        requestManager = Utils.initGlide(getContext());

        Bundle bundle = getArguments();

        if (bundle !=null){

            title = bundle.getString("title");
            video = bundle.getParcelable("video");
            commentId = bundle.getString("id");

        }

    }

    /**
     * Runs after onViewCreated, so the views loadFirstPageComments touches already exist; because
     * it sets commentListenerRegistration, the onResume that follows sees it non-null and does not
     * register a second listener.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!commentId.isEmpty()){

            loadFirstPageComments(video.getPostid());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comment_list, container, false);

    }

    /**
     * Binds the views, creates the first adapter over commentList and installs the scroll, text
     * and click listeners; the list stays invisible behind the progress bar until the first
     * snapshot event shows it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        errorView = view.findViewById(R.id.error_view);
        startProgress = view.findViewById(R.id.progressBar);
        loadingMore = view.findViewById(R.id.pb_load_more);
        backBtn = view.findViewById(R.id.back_btn);
        txtTitle = view.findViewById(R.id.title);
        edtComment = view.findViewById(R.id.comment_field);
        btnPost = view.findViewById(R.id.post_btn);
        imgProfile = view.findViewById(R.id.cir_profile);


        txtTitle.setText("Comments");

        view.findViewById(R.id.search_field).setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recycler_view);
        bottomLoading = view.findViewById(R.id.loading);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        ((MainActivity) getContext()).showSoftKeyboard(edtComment);
        edtComment.requestFocus();

        final SwipeRefreshLayout layout = view.findViewById(R.id.refresh_list);
        // A pull to refresh loads nothing; it only clears the refresh indicator after 500 ms if it
        // is still showing.
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (layout.isRefreshing())
                            layout.setRefreshing(false);
                    }
                }, 500);
            }
        });

        user = UserUtil.getCurrentUser(getContext());

        if (user != null) {
            Glide.with(getContext()).load(user.getImageurl()).into(imgProfile);
        }

        adapter = new CommentAdapter(getContext(),commentId,commentList,requestManager,"Videos",this);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short list pressed to the bottom, next to the input field,
        // where the newest comment is placed.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Triggers paging when the list cannot scroll further down, that is, when
        // canScrollVertically(1) is false.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                boolean reachedBottom = !recyclerView.canScrollVertically(1);

                // Loads only with a cursor present and only when that cursor differs from the one
                // last requested, so repeated scroll callbacks at the same spot ask for one page.
                if (lastDocument != null && reachedBottom && !isLastpage && !lastDocument.equals(tempSnap)) {
                    loadingMore.setVisibility(View.VISIBLE);
                    loadMoreComments(lastDocument);
                }
            }
        });

        edtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Recolours the post button on every change, then scans for mentions and hashtags only
            // when the text really changed.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                String currentString = edtComment.getText().toString();
                // Blue with the button not pressed means there is text to send; an empty field
                // shows the button pressed and in the shimmer colour.
                if (s.length() > 0) {
                    btnPost.setVisibility(View.VISIBLE);
                    btnPost.setPressed(false);
                    btnPost.setColorFilter(getResources().getColor(R.color.blue2));
                } else {
                    btnPost.setPressed(true);
                    btnPost.setColorFilter(getResources().getColor(R.color.shimmer_color));
                }

                // Skips the scan when the length equals the last scanned length, the text is empty
                // or unchanged, or the last character is a space; for example, typing "hi @bo"
                // after "hi @b" goes on, while "hi @bo " stops here.
                if (currentString.length() == initialStringLength || currentString.isEmpty() ||
                        currentString.equals(previousString) || currentString.substring(currentString.length() - 1).equals(" "))
                    return;

                // Set before the scan, because changeTextColor calls setText, which fires this
                // method again with the same length and so returns at once.
                initialStringLength = currentString.length();

                checkHashnMentions(currentString);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The normal send: hands the text and the video to WriteToFirebase under "Videos", then
        // clears the field, greys the button and closes the keyboard.
        btnPost.setOnClickListener(postComment = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                  WriteToFirebase.getInstance(getContext()).addComment("Videos",edtComment.getText().toString(),video,null);
                edtComment.setText("");
                edtComment.clearFocus();
                btnPost.setPressed(true);
                btnPost.setColorFilter(getResources().getColor(R.color.shimmer_color));
                adapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).hideSoftKeyboard();
                Utils.closeKeyboard(getActivity());
            }
        });

        // Hidden rather than gone until the first listener event switches the progress bar off and
        // the list on.
        recyclerView.setVisibility(View.INVISIBLE);
        startProgress.setVisibility(View.VISIBLE);

    }



    /**
     * Registers a live listener on Videos/{postId}/Comments, newest first and limited to one page,
     * and rebuilds the shown list on each event. The listener runs later, so the value returned is
     * whatever lastDocument held when the call was made.
     */
    private DocumentSnapshot loadFirstPageComments(String postId) {

        // Created once per call and captured by the listener, so it counts every comment this
        // listener has added across all its events, not just those of the current event.
        List<Comment> temp = new ArrayList<>();
        commentList = new ArrayList<>();


       // The returned registration is stored so onPause can remove this listener.
       commentListenerRegistration = FirebaseFirestore.getInstance().collection("Videos").document(postId)
               .collection("Comments")
               .orderBy("timestamp", Query.Direction.DESCENDING).limit(COMMENTS_PER_PAGE).addSnapshotListener(new EventListener<QuerySnapshot>() {
           @Override
           public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {


               if (e == null) {
                   int insertAt = commentList.size();
                   for (DocumentSnapshot d : querySnapshot) {

                       Log.d("Comments",d.getData().toString());

                       Comment comment = d.toObject(Comment.class);

                       // The snapshot listener delivers the whole result again on every change.
                       // listedIds holds every comment id already shown, so earlier comments are not
                       // added twice.
                       if (!listedIds.contains(comment.getCommentid())){
                           // Results arrive newest first. Inserting each one at the list's size
                           // before this event (0 on the first) leaves the list oldest first, so
                           // the newest comment sits at the bottom of the list, which stacks from
                           // the end. Unknown ones after a shown one are older and go to the top.
                           commentList.add(insertAt,comment);
                           temp.add(comment);
                           listedIds.add(comment.getCommentid());
                       } else insertAt = 0;

                   }

                   // The placeholder leaves once a real comment is listed beside it.
                   if (commentList.size() > 1 && "EmptyBethefirsttocomment".equals(commentList.get(0).getComment()))
                       commentList.remove(0);

                   //try pulling comments from the top-level Comments collection
                   if (temp.isEmpty() && commentList.isEmpty()) {
                       // Runs only when neither this listener nor anything earlier produced a
                       // comment. It queries the top-level Comments collection by postid and
                       // finishes after the placeholder below has been added.
                       FirebaseFirestore.getInstance().collection("Comments").whereEqualTo("postid",postId)
                               .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                           @Override
                           public void onSuccess(QuerySnapshot snapshots) {
                               for (DocumentSnapshot d : snapshots) {

                                   Log.d("Comments",d.getData().toString());

                                   Comment comment = d.toObject(Comment.class);
                                   if (!listedIds.contains(comment.getCommentid())){
                                       // comPage has already been raised by the event that started
                                       // this query, so on the first event it is 1 and each
                                       // fallback comment goes to index 0, which reverses the
                                       // order of the query's results.
                                       if (comPage > 1 )
                                           commentList.add(comment);
                                       else
                                           commentList.add(0,comment);

                                       temp.add(comment);
                                       listedIds.add(comment.getCommentid());
                                   }
                               }

                               // These arrive after the placeholder was added; it leaves once they
                               // are listed, and the list is shown with what it now holds.
                               for (Comment comment : new ArrayList<>(commentList))
                                   if (commentList.size() > 1 && "EmptyBethefirsttocomment".equals(comment.getComment())) commentList.remove(comment);
                               // Re-attaching the adapter makes the list show the comments this
                               // query added.
                               recyclerView.setAdapter(adapter);
                               listedIdsSize = listedIds.size();
                           }
                       });
                   }

                   // Ten fetched comments would leave temp non-empty, so the placeholder only
                   // appears when the listener has never added anything and the list is empty.
                   if (temp.isEmpty() && commentList.isEmpty()) {
                       //adding placeholder comment for an empty list
                       Comment comment = new Comment("EmptyBethefirsttocomment",firebaseUser.getUid(),firebaseUser.getUid());
                       commentList.add(0,comment);
                   }

                    startProgress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                   // A new adapter is built on every event, but it is attached only when listedIds has
                   // grown since the last attach. listedIdsSize holds the count at that time and
                   // starts at 0.
                   adapter = new CommentAdapter(getActivity(),postId,commentList,requestManager,"Videos",VideoCommentsFragment.this::writeReply);

                   if (listedIdsSize < listedIds.size()) {
                       recyclerView.setAdapter(adapter);
                       recyclerView.scrollToPosition(0);
                       listedIdsSize = listedIds.size();
                   }

                    recyclerView.scrollToPosition(0);

                   // Results are newest first, so this index points at the oldest comment in the
                   // snapshot, the cursor for the next older page.
                   int last =  querySnapshot.getDocuments().size() - 1;

                   // Example: a first event with 10 comments fills temp to 10 and saves the tenth,
                   // oldest one as the cursor; a first event with 4 marks the last page and leaves
                   // the cursor unchanged.
                   if (temp.size() < COMMENTS_PER_PAGE) {
                       Log.d("Chat", "loadFirstPagemessages: " + isLastPage);
                       isLastPage = true;
                   } else {
                       lastDocument = querySnapshot.getDocuments().get(last);
                   }

                   // Raised on every event, not just the first.
                   comPage++;

               }
           }
       });

        return lastDocument;
    }


    /**
     * Fetches the page of comments just older than the given cursor in a single read and places it
     * above the listed ones. It also moves the cursor forward, or clears it at the end.
     */
    private DocumentSnapshot loadMoreComments(DocumentSnapshot snapshot) {

        // Remembered so the scroll listener does not request this cursor again while it is still
        // current.
        tempSnap = snapshot;
        final List<Comment> temp = new ArrayList<>();

        // Same ordering and page size as the first page, also restricted to comments whose postid
        // equals commentId, and starting just after the cursor document.
        Query query = FirebaseFirestore.getInstance().collection("Videos").document(video.getPostid())
                .collection("Comments").whereEqualTo("postid",commentId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .startAfter(snapshot)
                .limit(COMMENTS_PER_PAGE);

        // Index of the last listed comment before the insert, used below for the scroll position.
        final int postart = commentList.size() - 1;

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {

            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                if (!task.isSuccessful()) {
                    Log.e("ChatFragment", "onEvent: Listen failed.", task.getException().getCause());
                    isLastPage = true;

                    return;
                }
                for (QueryDocumentSnapshot d : task.getResult()) {


                   Comment comment = d.toObject(Comment.class);
                    Log.d("ChatFragment", "messaMore " + comment.getComment());
                    temp.add(comment);
                }
                Log.d("ChatFragment", "load More called " + temp);

                loadingMore.setVisibility(View.GONE);

                // These are older than every listed comment, so they go on top, oldest first.
                Collections.reverse(temp);
                commentList.addAll(0, temp);

                // Only the inserted range is announced, so existing rows keep their state and
                // shift down by the page size.
                recyclerView.getAdapter().notifyItemRangeInserted(0, temp.size());

                // Example: a full page of 10 makes the tenth, oldest document the next cursor; a
                // page of 3 sets the last-page flag and clears the cursor, which stops further
                // scroll loads.
                int last = task.getResult().getDocuments().size() - 1;
               //set last document with the current document
                if (temp.size() < COMMENTS_PER_PAGE) {
                    isLastPage = true;
                    lastDocument = null;
                } else {
                    lastDocument = task.getResult().getDocuments().get(last);
                }

                comPage ++;

                // comPage was just raised and the first page has raised it at least once, so this
                // check passes after every page loaded here.
                if (comPage > 1) {

                    // Example: with 10 comments listed before the load, postart is 9 and the list
                    // scrolls to position 8.
                    recyclerView.scrollToPosition(postart - 1);
                    recyclerView.getLayoutManager().removeAllViews();

                }

            }
        });
        // The query completes later, so this returns the cursor as it stood before this page
        // arrived.
        return lastDocument;

    }

    private void getNewComment() {

        final List<Comment> temp = new ArrayList<>();
        final List<Comment> subList = new ArrayList<>();
        commentList = new ArrayList<>();
        final List<DocumentSnapshot> docSnap = new ArrayList<>();

        Query messageQuery = FirebaseFirestore.getInstance().collection("Comments")
                .whereEqualTo("postid", commentId)
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .startAt(Timestamp.now());


        final int positionStart = commentList.size();

        adapter = new CommentAdapter(getActivity(),commentId,commentList,requestManager,"Videos",this::writeReply);

        messageQuery.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {

                if (e != null) {
                    Log.e("ChatFragment", "onEvent: Listen failed.", e.getCause());
                    isLastPage = true;
                    return;
                }
                Log.d("ChatFragment", "newComment onEvent");

                temp.clear();
                for (DocumentChange change : querySnapshot.getDocumentChanges()) {

                    if (change.getType().equals(DocumentChange.Type.ADDED)) {

                        Comment comment = change.getDocument().toObject(Comment.class);

                        Log.d("ChatFragment", "new message " + comment.getComment());


                        recyclerView.scrollToPosition(commentList.size());
                        temp.clear();

                        try {
                            if (!(commentList.isEmpty() || commentList.get(commentList.size() - 1).getCommentid().equals(comment.getCommentid()))) {
                                temp.add(comment);
                            } else {
                                continue;
                            }
                        } catch (Exception pe) {
                            temp.add(comment);
                        }

                    } else if (change.getType().equals(DocumentChange.Type.MODIFIED)) {

                        Comment comment = change.getDocument().toObject(Comment.class);

                        Log.d("ChatFragment", "new message " + comment.getComment());


                        recyclerView.scrollToPosition(commentList.size());
                        temp.clear();

                        if (!(commentList.isEmpty() || commentList.get(commentList.size() - 1).getCommentid().equals(comment.getCommentid()))) {
                            temp.add(comment);
                        } else {
                            continue;
                        }


                    }
                }
                final int start = commentList.size();
                boolean modified = false;

                //remove the placeholder comment when a new comment arrives
                if (commentList.size() == 1) {
                    //check if the comment is the placeholder and not a real one
                    if (commentList.get(0).getComment().equals("EmptyBethefirsttocomment")) {
                        commentList.remove(0);
                    }
                }

                Collections.reverse(temp);
                if (!temp.isEmpty()) {
                    commentList.addAll(temp);
                    adapter.notifyItemRangeInserted(start, temp.size());
                }
                for (DocumentChange change : querySnapshot.getDocumentChanges()) {
                    if (change.getType().equals(DocumentChange.Type.MODIFIED)) {
                        modified = true;
                    }
                }

                if (modified) {
                    commentList.removeAll(temp);
                    adapter.notifyItemRangeRemoved(start, temp.size());
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // onResume registers the listener again.
        if (commentListenerRegistration != null){
            commentListenerRegistration.remove();
            commentListenerRegistration = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the listener is added again and the list rebuilt from the first page.
        if (commentListenerRegistration == null && !commentId.isEmpty()) {
            listedIds.clear();
            listedIdsSize = 0;
            tempSnap = null;
            loadFirstPageComments(video.getPostid());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // onPause has already removed the listener and cleared the field, so this finds null.
        if (commentListenerRegistration != null){
            commentListenerRegistration.remove();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Taking the adapter away detaches the rows still shown, which removes their like listeners.
        recyclerView.setAdapter(null);
    }

    //Check Mentions and Hashtags
    private void checkHashnMentions(String currentString) {

        // Recorded before scanning so the same string is not scanned again on the next change.
        previousString = currentString;

        // Splits on single spaces; two spaces in a row give an empty word, which the length check
        // below skips.
        String[] words = currentString.split(" ");
        boolean mentionnedOrHasHash = false;

        for (String word : words) {

            if (word.length() > 0) {

                // The flag is reset by each plain word, so after the loop it reflects only the
                // last non-empty word.
                if (word.charAt(0) != '@' && word.charAt(0) != '#') {
                    mentionnedOrHasHash = false;
                } else {
                    // lastIndexOf maps a repeated word to its last occurrence; for "hi @bo" the
                    // word "@bo" gets start 3 and end 6.
                    int start = currentString.lastIndexOf(word);

                    int end = start + word.length();

                    TextSpan textSpan = new TextSpan(start, end);

                    textSpanList.add(textSpan);

                    mentionnedOrHasHash = true;
                }
            }
        }

        //only recolour when the last word is a mention or hashtag
        if (mentionnedOrHasHash){
            // The builder is made from the plain text, so every colour comes from the spans in
            // textSpanList.
            SpannableStringBuilder ssb = new SpannableStringBuilder(currentString);
            changeTextColor(currentString,ssb);
        }

    }

    /**
     * Applies the blue colour to every recorded range, then puts the styled text into the field
     * and keeps the cursor where it was.
     */
    private void changeTextColor(String currentString, SpannableStringBuilder ssb) {


        if (textSpanList.size() > 0) {
            for (TextSpan span : textSpanList) {

                // A range recorded for earlier, longer text can run past the current text; setSpan
                // then throws, for example with a range ending at 6 on a 5-character string.
                try {
                    ssb.setSpan(new ForegroundColorSpan(getResources()
                                    .getColor(R.color.blue2)), span.getStart(), span.getEnd(),
                            0);

                } catch (Exception e) {

                    // On failure the stored ranges and the last scanned text are reset and the
                    // field is left unchanged, so the next edit scans from scratch.
                    textSpanList.clear();

                    previousString = "";

                    return;
                }
            }

        }

        // Read before setText, because replacing the text moves the cursor; restoring it lets
        // typing go on in place.
        int cursorPosition = edtComment.getSelectionEnd();
        edtComment.setText(ssb);
        edtComment.setSelection(cursorPosition);
    }
}
