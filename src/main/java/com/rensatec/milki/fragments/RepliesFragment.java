/*
 * Shows the replies stored inside one comment and lets the signed-in user add a reply to it.
 * onCreate reads the comment and its Firestore location from the fragment arguments. onViewCreated
 * builds the list from that comment's replies and wires the post button, which appends the new
 * reply to the comment document's "replies" array. The comment field's text watcher colours words
 * that start with '@' or '#'. onCreate must run before the post button is used, because the click
 * handler reads the comment, collection and user set there.
 */
package com.rensatec.milki.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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

import com.bumptech.glide.RequestManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.CommentAdapter;
import com.rensatec.milki.model.Comment;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.TextSpan;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RepliesFragment extends Fragment implements CommentAdapter.ReplyListener {

    View backBtn;
    View errorView;
    View bottomLoading;
    private ProgressBar startProgress;
    private ProgressBar loadingMore;
    private final int POSTS_PER_PAGE = 7;
    RecyclerView recyclerView;
    CommentAdapter adapter;
    private DocumentSnapshot tempSnap;
   private ImageButton btnPost;
   private TextView txtTitle;
   TextInputEditText edtComment, edtSearch;
   int intCount, commentSize;
   Query query;
   boolean isLastpage;
   private DocumentSnapshot lastDocument;
   Comment comment;
   String title, commentId = "", collection;
   RequestManager requestManager;
   FirebaseUser firebaseUser;
   List<User> userList = new ArrayList<>();
   List<HomeTimeline> postList = new ArrayList<>();
   List<Comment> commentList = new ArrayList<>();
   List<TextSpan> textSpanList = new ArrayList<>();
   /**
    * previousString and initialStringLength record the last text that was scanned for tags. They
    * stop the watcher from rescanning text that changeTextColor has only recoloured.
    */
   String previousString = "";
   int initialStringLength = 0;

    public RepliesFragment() {
        // Required empty public constructor
    }

    @Override
    public void writeReply(int position, Comment comment) {
        ((MainActivity) getContext()).showSoftKeyboard(edtComment);
        edtComment.setText("@"+comment.getUser().getUsername()+" ");
                // setText puts the cursor at the start, so it is moved to the end here.
                edtComment.setSelection(edtComment.getText().length());
        edtComment.requestFocus();
                // The post button set in onViewCreated already replies to this screen's comment.
    }

    private void setErrorView(int num, String message){
        recyclerView.setVisibility(View.GONE);
        startProgress.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        TextView title = errorView.findViewById(R.id.title);
        TextView messageView = errorView.findViewById(R.id.message);
        TextView retry = errorView.findViewById(R.id.refresh);
        ImageView image = errorView.findViewById(R.id.error);

        if(num == 1){

            title.setText("This list is empty");
            retry.setText("Refresh");
            image.setImageResource(R.drawable.custom);

            retry.setOnClickListener(v -> {
            });

        }else {

            title.setText(message);
            messageView.setText("try to refresh again");
            retry.setText("Retry");

            image.setImageResource(R.drawable.nointernet);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per fragment creation. The post handler later uses this user's uid as the
        // reply author.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        requestManager = Utils.initGlide(getContext());

        Bundle bundle = getArguments();

        if (bundle != null) {
            title = bundle.getString("title");
            commentSize = bundle.getInt("number");
            // Keys read here are "title", "number", "comment", "id" and "collection". The
            // parcelled comment supplies the Firestore ids that the post button needs.
            comment = bundle.getParcelable("comment");
            commentId = bundle.getString("id");
            collection = bundle.getString("collection");

            if(comment != null){
                // The list shown is the parcelled comment's own replies. If no comment is passed,
                // commentList stays the empty list created at its declaration.
                commentList = comment.getReplies();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorView = view.findViewById(R.id.error_view);
        startProgress = view.findViewById(R.id.progressBar);
        loadingMore = view.findViewById(R.id.pb_load_more);
        backBtn = view.findViewById(R.id.back_btn);
        txtTitle = view.findViewById(R.id.title);
        edtComment = view.findViewById(R.id.comment_field);
        btnPost = view.findViewById(R.id.post_btn);
        view.findViewById(R.id.search_field).setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recycler_view);
        bottomLoading = view.findViewById(R.id.loading);

        backBtn.setOnClickListener(v -> ((MainActivity)getActivity()).onBackPressed());


        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh_list);

        // Pull-to-refresh reloads nothing. It only stops the spinner after 500 ms, and only if it
        // is still showing.
        refreshLayout.setOnRefreshListener(() -> {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(refreshLayout.isRefreshing()){
                        refreshLayout.setRefreshing(false);
                    }
                }
            }, 500);
        });

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target document path is <collection>/<postid>/Comments/<commentid>. The
                // collection name comes from the arguments, so it must be set before a tap.
                DocumentReference documentReference = FirebaseFirestore.getInstance().collection(collection)
                        .document(comment.getPostid())
                        .collection("Comments").document(comment.getCommentid());

                // The parent comment's id is passed to the constructor and also stored as the
                // reply's postid, which ties the reply to this comment rather than to the post.
                Comment reply = new Comment(edtComment.getText().toString(), firebaseUser.getUid(), comment.getCommentid());
                reply.setReply(true);
                reply.setPostid(comment.getCommentid());
                reply.setUser(UserUtil.getCurrentUser(getContext()));
                reply.setTime(System.currentTimeMillis());
                reply.setReplies(new ArrayList<>());

                // The field is cleared before the write finishes, so the typed text lives only in
                // the reply object from here on.
                edtComment.setText("");
                ((MainActivity) getActivity()).hideSoftKeyboard();

                // arrayUnion adds the reply to the stored array only if an equal element is not
                // already there. The local list and the adapter change only in the success
                // callback, so a failed write leaves the screen unchanged and shows no message.
                documentReference.update("replies", FieldValue.arrayUnion(reply))
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                commentList.add(reply);
                                // notifyItemInserted at the last index assumes the adapter is
                                // showing this same commentList, so the new reply appears at the
                                // bottom.
                                adapter.notifyItemInserted(commentList.size() - 1);
                                Toast.makeText(getContext(), "Reply added succesfully", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

        // At most the first 25 replies are shown. subList returns a view backed by the original
        // replies list, not a copy.
        if(commentList.size() > 25){
            commentList = commentList.subList(0, 25);
        }
        adapter = new CommentAdapter(getContext(), commentId, commentList, requestManager,  collection, this::writeReply);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        startProgress.setVisibility(View.GONE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once no more content lies below, meaning the
                // list is at its bottom.
                boolean reachEnd = !recyclerView.canScrollVertically(1);

                if(reachEnd){

                    // Hands the adapter the same list again and redraws every row. No further
                    // replies are fetched here.
                    adapter.setComments(commentList);
                    adapter.notifyDataSetChanged();


                }
            }
        });

        edtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentString = edtComment.getText().toString();

                // An empty field greys the button and a non-empty one turns it blue. setPressed
                // only changes how the button looks.
                if(s.length() > 0){
                    btnPost.setVisibility(View.VISIBLE);
                    btnPost.setPressed(false);
                    btnPost.setColorFilter(getResources().getColor(R.color.blue2));
                }else {
                    btnPost.setPressed(true);
                    btnPost.setColorFilter(getResources().getColor(R.color.shimmer_color));
                }

                // The tag scan runs only when the length changed and the text differs from the
                // last scanned text. It is also skipped when the text is empty or ends in a space.
                // For example, after "hi @ann" is scanned, typing a space gives "hi @ann ", which
                // is skipped. The recoloured setText in changeTextColor produces text equal to
                // previousString, which also stops that call from scanning again.
                if(currentString.length() != initialStringLength && !currentString.isEmpty() && !currentString.equals(previousString) && !currentString.substring(currentString.length()-1).equals(" ")){
                    initialStringLength = currentString.length();
                    checkHashnMentions(currentString);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Taking the adapter away detaches the rows still shown, which removes their like listeners.
        recyclerView.setAdapter(null);
    }

    // Collects spans for words starting with '@' or '#'; recolors only when the last word is one of them
    private void checkHashnMentions(String currentString){
        // Stored before scanning so the watcher call triggered by this method's own setText is
        // ignored.
        previousString = currentString;
        // allowSpan ends up describing only the last non-empty word, so colouring runs only when that word
        // starts with '@' or '#'. Earlier tags still get spans.
        boolean allowSpan = false;
        // Trace for "hi @ann #tag": words are hi, @ann and #tag. Spans (3,7) and (8,12) are added,
        // allowSpan ends true, and the text is recoloured. For "@ann ok", span (0,4) is still
        // added, but allowSpan ends false and no recolouring happens.
        String[] words = currentString.split(" ");

        for (String word : words){

            if (word.length() > 0){

                if((word.charAt(0) == '@') || (word.charAt(0) == '#')){
                    // lastIndexOf finds the last place the word occurs. A tag repeated in the text
                    // is therefore marked at its last position each time.
                    int start = currentString.lastIndexOf(word);
                    allowSpan = true;
                    // Spans accumulate across calls. textSpanList is emptied only when
                    // changeTextColor fails to apply one.
                    textSpanList.add(new TextSpan(start, start+word.length()));
                } else {
                    allowSpan = false;
                }

            }
        }

        if(allowSpan){
            changeTextColor(currentString, new SpannableStringBuilder(currentString));
        }
    }

    /**
     * Applies every stored span to a fresh builder of the current text and writes it back into the
     * field.
     */
    private void changeTextColor(String currentString, SpannableStringBuilder builder) {

        if(textSpanList.size() > 0){
            for(TextSpan textSpan : textSpanList){
                try {
                    // setSpan throws if a span runs past the builder's length. This can happen
                    // when the text has shrunk since an older span was recorded, for example a
                    // span (8,12) on a 7-character string.
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue2)),
                            textSpan.getStart(), textSpan.getEnd(),
                            0);
                } catch (Exception e){
                    // On a failed span, all stored spans and previousString are reset and the
                    // field keeps its uncoloured text. The next scan then starts from scratch.
                    textSpanList.clear();
                    previousString = "";
                    return;
                }
            }
        }

        // setText moves the cursor, so the end of the selection is saved first and restored
        // afterwards. This keeps typing at the same spot.
        int startSelection=edtComment.getSelectionEnd();
        edtComment.setText(builder);
        edtComment.setSelection(startSelection);
    }

}
