/*
 * Shows a paged list of user rows for one context chosen by the fragment's arguments: followers,
 * followings, new followers, follow-backs, online followed users, a signature-ordered user list,
 * or the users named in a post, video, comment or story. getInformation maps the title to a
 * source. Relation lists get a live Firestore listener on a User or Relationships query. Post,
 * comment and story lists first read one document, collect its id array into pendingIds and then
 * query User by batches of those ids. Every result lands in userList, the list the UserAdapter
 * shows, while lastDocument, isLastpage, tempSnap, query and pendingIds carry paging state between
 * those listeners and getPaginatedResults, which a tap on the load-more label calls. The view must
 * exist before getInformation runs, since its callbacks touch the shimmer, error view and adapter;
 * onPause and onStop remove the first-page listener and onDestroyView removes the page listeners.
 */
package com.rensatec.milki.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.R;
import com.rensatec.milki.StoryActivity;
import com.rensatec.milki.adapter.UserAdapter;
import com.rensatec.milki.model.Comment;
import com.rensatec.milki.model.Friendship;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.Story;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExploreFragment extends Fragment {
    /**
     * Set when a result came back shorter than a full page; the scroll listener and every
     * load-more handler check it before offering or fetching another page.
     */
    private boolean isLastpage;
    private static final int USERS_PER_PAGE = 15;
    /**
     * Counts completed first-page and suggestion loads; the code in this class only increments it.
     */
    private int page;
    /**
     * skippedSelf is set when the signed-in user's own document turns up in a User query result
     * and is left out, so the page-size check can count it back in. isChat is passed straight to
     * the UserAdapter.
     */
    boolean skippedSelf, isChat;
    /**
     * title selects which list to load, as mapped in getInformation, and targetId is the user,
     * post, video or story id it is loaded for; both come from the arguments.
     */
    String title, targetId;
    /**
     * The query currently being paged; getInformation and the load-more handlers replace it, so a
     * tap pages whatever was stored last.
     */
    Query query;
    FirebaseUser firebaseUser;
    /**
     * Cursor for the next page: the last document of the latest full page, or null once the end is
     * reached. A non-null value is what lets the load-more label appear and act.
     */
    private DocumentSnapshot lastDocument;
    View backBtn, bottomLoading, errorView;
    /**
     * The cursor last handed to getPaginatedResults; load-more handlers refuse to run when
     * lastDocument equals it, so the same page is not requested twice.
     */
    private  DocumentSnapshot tempSnap;
    private TextView txtTitle;
    /**
     * The tappable load-more label; its click listener, set after each full page, is what starts
     * the next fetch.
     */
    private TextView loading;
    TextInputEditText edtSearch;
    UserAdapter adapter;
    private List<String> followingList = new ArrayList<>();
    /**
     * Id of the comment whose likes are listed for the commentlikes title.
     */
    String commentId = "";
    /**
     * The list the adapter was built on; every loader mutates this instance in place and then
     * notifies the adapter, so it must not be reassigned.
     */
    List<User> userList = new ArrayList<>();
    List<Post> postList = new ArrayList<>();
    /**
     * Ids still to be fetched for post, comment and story lists; each query batch is taken from it
     * by Utils.getTopTenIds and then removed with removeAll.
     */
    List<String> pendingIds = new ArrayList<>();
    final List<String> listedIds = new ArrayList<>();
    /**
     * The id batch of the most recent whereIn query; it is what gets removed from pendingIds after
     * the query is registered.
     */
    List<String> idBatch = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * The first-page listener; getInformation replaces it, and onPause and onStop remove it.
     */
    ListenerRegistration listenerRegistration;
    /** The listener of each page loaded with load more, released with the view. */
    List<ListenerRegistration> pageRegistrations = new ArrayList<>();
    /**
     * Placeholder animation shown while the first page loads; it is null until onViewCreated runs,
     * hence the null checks.
     */
    ShimmerFrameLayout mShimmerViewContainer;

    @Override
    public void onResume() {
        // Resumes the placeholder animation when the fragment comes back; the null check covers a
        // fragment whose view is not built.
        if (mShimmerViewContainer!=null) {
            mShimmerViewContainer.startShimmer();
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once; the relation queries, the own-row filter and the Friendship side check
        // compare against this user's uid.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // The arguments decide the list, and title is switched on later in getInformation. If the
        // bundle lacks "commentid", getString returns null and replaces the empty default.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            targetId = args.getString("id");
            isChat = args.getBoolean("chat");
            commentId = args.getString("commentid");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_list, container, false);

    }

    /**
     * Option 1 shows an empty state titled "No " plus the message, such as "No likes" for the
     * likes title, with no body text or button. Any other option shows a connection error with the
     * message as body and a Refresh button. Callers pass 0 for failures and for empty cached
     * results. The shimmer is stopped without a null check, so this may only run once the view
     * exists.
     */
    private void setErrorView(int option, String message) {
        // A quick way to show an error view.
        mShimmerViewContainer.stopShimmer();
        mShimmerViewContainer.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        // These lookups shadow the title field, which is why the Refresh handler reaches the
        // fragment's title through ExploreFragment.this.
        TextView title = errorView.findViewById(R.id.title);
        TextView text = errorView.findViewById(R.id.message);
        TextView btn = errorView.findViewById(R.id.refresh);
        ImageView image = errorView.findViewById(R.id.error);

        if (option == 1) {
            title.setText("No " + message);
            text.setVisibility(View.INVISIBLE);
            btn.setVisibility(View.INVISIBLE);
            image.setImageResource(R.drawable.custom);

        } else {
            title.setText("Unstable Internet Connection");
            text.setText(message);
            btn.setText("Refresh");
            image.setImageResource(R.drawable.nointernet);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refresh only reloads when a connection is available. It reruns the same
                    // title and id, which clears userList and replaces the first-page listener.
                    if (Utils.isInternetAvailable(getActivity())) {
                        // Show the shimmer and get the information again
                        if (mShimmerViewContainer != null) {
                            mShimmerViewContainer.setVisibility(View.VISIBLE);
                            mShimmerViewContainer.startShimmer();
                        }
                        recyclerView.setVisibility(View.INVISIBLE);
                        errorView.setVisibility(View.GONE);
                        // Reload the list this fragment was opened for
                        getInformation(ExploreFragment.this.title, ExploreFragment.this.targetId);
                    } else {
                        // If there's still no internet. We just let the user know
                        Toast.makeText(getActivity(), "Unstable internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pulling to refresh reloads nothing: it only stops the spinner after 1.5 seconds if it is
        // still turning.
        SwipeRefreshLayout layout = view.findViewById(R.id.refresh_list);
        layout.setOnRefreshListener(() -> new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (layout.isRefreshing()) {
                    layout.setRefreshing(false);
                }
            }
        }, 1500));

        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        backBtn = view.findViewById(R.id.back_btn);
        txtTitle = view.findViewById(R.id.title);
        loading = view.findViewById(R.id.loading);


        // Placeholder heading until getInformation sets the one for the chosen list.
        txtTitle.setText("Suggestions");
        edtSearch = view.findViewById(R.id.edt_search);
        recyclerView = view.findViewById(R.id.recycler_view);
        errorView = view.findViewById(R.id.error_view);
        bottomLoading = view.findViewById(R.id.pb_load_more);
        // The adapter must exist before getInformation, because its listeners call
        // notifyDataSetChanged on it; it reads userList directly.
        adapter = new UserAdapter(getContext(), userList, isChat, Utils.initGlide(getContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);



        // Starts the load for the arguments. Firestore delivers results to callbacks on the main
        // thread after this method returns, so hiding the RecyclerView below still happens before
        // they make it visible.
        getInformation(title, targetId);


        // Goes back through the hosting activity; if that throws, the activity is cast to
        // StoryActivity and asked again.
        backBtn.setOnClickListener(view1 -> {
            try {
                getActivity().onBackPressed();
            } catch (Exception e) {
                ((StoryActivity)getActivity()).onBackPressed();
                e.printStackTrace();
            }
        });

        // Kept invisible rather than gone until a result callback or the Refresh path changes it.
        recyclerView.setVisibility(View.INVISIBLE);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // True when the list cannot scroll further down, so the last row is on screen.
                Boolean isBottom = !recyclerView.canScrollVertically(1);
                 // Scrolling never loads by itself. Scrolling up hides the load-more label;
                 // reaching the bottom while a cursor exists and more pages remain shows it, and
                 // tapping it does the fetch.
                 if (loading.getVisibility() == View.VISIBLE && dy < 0) {
                    loading.setVisibility(View.GONE);
                } if (isBottom && lastDocument != null && !isLastpage) {
                    loading.setVisibility(View.VISIBLE);
                }
                // Repeats the show step with two more guards: the cursor must differ from the one
                // already requested and no page may be loading, as shown by the bottom progress
                // bar.
                if (lastDocument != null && isBottom && !isLastpage && !lastDocument.equals(tempSnap)
                        && bottomLoading.getVisibility() != View.VISIBLE && dy > 0) {
                    loading.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Starts a fresh load for a title and id. The first switch turns the title into a case number,
     * -1 for an unknown title; the second sets the heading and, for the relation lists, the query.
     * An unknown title matches neither list check at the end, so nothing is fetched and the
     * shimmer keeps running.
     */
    void getInformation(final String title, final String id) {
            // Clearing userList without a notify leaves the adapter stale until the listeners
            // below notify it when results arrive.
            recyclerView.removeAllViews();
            userList.clear();
            // A reload (Refresh) replaces the listener of the earlier load.
            if (listenerRegistration != null) listenerRegistration.remove();
            int mode = 2;

            switch (title) {
                case "suggestions":
                    mode = 0;
                    break;
                case "likes":
                    mode = 1;
                    break;
                case "shares":
                    mode = 2;
                    break;
                case "followings":
                    mode = 3;
                    break;
                case "followers":
                    mode = 4;
                    break;
                case "freshfollowers":
                    mode = 5;
                    break;
                case "followbacks":
                    mode = 6;
                    break;
                case "actives":
                    mode = 7;
                    break;
                case "comments":
                    mode = 8;
                    break;
                case "commentlikes":
                    mode = 9;
                    break;
                case "storylikes":
                    mode = 10;
                    break;
                case "views":
                    mode = 11;
                    break;
                case "viewers":
                    mode = 12;
                    break;
                default:
                    mode = -1;
                    break;

            }

            // From here on, mode is the page type passed on for pagination
            int titleCase = mode;
            // Each case sets the heading. Only the six relation titles get a query here; post,
            // comment and story titles get theirs later from fetched ids. mode ends as 9 for the
            // two Relationships queries, so their pages decode Friendship documents, and 2 for all
            // others.
            switch (titleCase) {
                case 0:
                    txtTitle.setText("Suggested");
                    mode = 2;
                    // Each query here asks for 9 documents; the page-end check in the listener
                    // below compares against the same 9.
                    query = FirebaseFirestore.getInstance().collection("User").orderBy("signature").limit(9);
                    break;
                case 1:
                    txtTitle.setText("Likes");
                    mode = 2;
                    break;
                case 2:
                    txtTitle.setText("Shares");
                    mode = 2;

                    break;
                case 3:
                    txtTitle.setText("Followings");
                    mode = 2;
                    // Followings of id: users whose followers array contains id. The followers
                    // case uses the mirror field followings.
                    query = FirebaseFirestore.getInstance().collection("User").whereArrayContains("followers", id).limit(9);

                    break;
                case 4:
                    txtTitle.setText("Followers");
                    Log.d("Explore", "called: Followers " + title);
                    query = FirebaseFirestore.getInstance().collection("User").whereArrayContains("followings", id).limit(9);
                    mode = 2;

                    break;
                case 7:
                    txtTitle.setText("Online users");
                    Log.d("Explore", "called: Followers " + title);
                    // Ignores id: users the signed-in user follows whose status is online, highest
                    // signature first.
                    query = FirebaseFirestore.getInstance().collection("User").whereArrayContains("followers", firebaseUser.getUid()).whereEqualTo("status", "online").orderBy("signature", Query.Direction.DESCENDING).limit(9);
                    mode = 2;

                    break;
                case 5:
                    txtTitle.setText("New Followers");
                    Log.d("Explore", "called: Followers " + title);
                    // Relationships where id is the followed side, newest first; each document
                    // holds both sides as the Friendship follower and followed.
                    query = FirebaseFirestore.getInstance().collection("Relationships").whereEqualTo("followed.id", id).orderBy("timestamp", Query.Direction.DESCENDING).limit(9);
                    mode = 9;

                    break;
                case 6:
                    txtTitle.setText("New Followbacks");
                    Log.d("Explore", "called: Followers " + title);
                    // Relationships where id is the follower and friends is true, newest first.
                    query = FirebaseFirestore.getInstance().collection("Relationships").whereEqualTo("follower.id", id).whereEqualTo("friends", true).orderBy("timestamp", Query.Direction.DESCENDING).limit(9);
                    mode = 9;

                    break;
                case 8:
                    txtTitle.setText("Commenters");
                    mode = 2;
                    break;
                case 9:
                    txtTitle.setText("Likers");
                    mode = 2;
                    break;
                case 10:
                    txtTitle.setText("Likers");
                    mode = 2;
                    break;
                case 11:
                    txtTitle.setText("Viewers");
                    mode = 2;
                    break;
                case 12:
                    txtTitle.setText("Viewers");
                    mode = 2;
                    break;
                default:
                    mode = 2;
                    break;

            }

            // The six titles that got a query from the switch get a live listener; every event
            // rebuilds the whole first page.
            if (title.equals("followers") || title.equals("followings") || title.equals("actives") || title.equals("suggestions")
            || title.equals("freshfollowers") || title.equals("followbacks")) {
                // Copied into a final local so the click handler below can pass the pagination
                // mode.
                final int thisMode = mode;
                listenerRegistration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                        // Each event carries the full result set, so the list is rebuilt from
                        // scratch rather than appended to.
                        userList.clear();
                        if (e == null) {
                            Log.d("Explore", "onEvent: Followings " +snapshot.getDocuments().size());
                            for (DocumentSnapshot documentSnapshot : snapshot) {
                                Log.d("Explore", "onEvent: Followings " +documentSnapshot);

                                try {
                                    // For Relationships documents the row is whichever side is not
                                    // the signed-in user: if the user is the followed one, the
                                    // follower is shown, otherwise the followed.
                                    if (title.equals("followbacks") || title.equals("freshfollowers")) {
                                        Friendship friendship = documentSnapshot.toObject(Friendship.class);
                                        if (TextUtils.equals(friendship.getFollowed().getId(), firebaseUser.getUid())){
                                            userList.add(friendship.getFollower());
                                        } else {
                                            userList.add(friendship.getFollowed());
                                        }
                                    } else {
                                        User user = documentSnapshot.toObject(User.class);
                                        // The signed-in user's own document is left out and
                                        // remembered in skippedSelf.
                                        if (!TextUtils.equals(firebaseUser.getUid(), user.getId())) {
                                            userList.add(user);
                                        } else {
                                            skippedSelf = true;
                                        }
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                            // An empty result read from cache is treated as a connection problem,
                            // option 0 with the title as body text; an empty server result shows
                            // the "No " plus title state.
                            if (userList.isEmpty()) {
                                if (snapshot.getMetadata().isFromCache()) {
                                    setErrorView(0, title);
                                } else {
                                    setErrorView(1, title);
                                }
                            } else {
                                errorView.setVisibility(View.GONE);
                            }
                            recyclerView.setVisibility(View.VISIBLE);
                            if (mShimmerViewContainer!=null) {
                                mShimmerViewContainer.stopShimmer();
                                mShimmerViewContainer.setVisibility(View.GONE);
                            }
                            adapter.notifyDataSetChanged();
                            int last = snapshot.getDocuments().size()-1;
                            boolean condition;

                            // A full page is 9 documents and the skipped own row is counted back:
                            // 8 listed users plus the skipped self make 9, so another page is
                            // offered; 8 users with nothing skipped make 8 < 9, so the list ends
                            // there.
                            if (skippedSelf) {
                                condition = userList.size()+1 < 9;
                            } else {
                                condition = userList.size() < 9;
                            }

                            // On a short page the cursor is cleared and the label hidden, which
                            // keeps the scroll listener from showing the label and makes every
                            // click guard fail.
                            if (condition) {
                                isLastpage = true;
                                lastDocument = null;
                                loading.setVisibility(View.GONE);
                            } else {
                                // The label is not made visible here; the scroll listener shows it
                                // once the bottom is reached, and this click handler pages on from
                                // the current cursor with the stored query.
                                lastDocument = snapshot.getDocuments().get(last);
                                loading.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loading.setVisibility(View.GONE);
                                        bottomLoading.setVisibility(View.VISIBLE);
                                        // tempSnap holds the cursor of the last page request, so a
                                        // second tap on the same cursor does nothing.
                                        if (lastDocument != null && !isLastpage && !lastDocument.equals(tempSnap)) {
                                            getPaginatedResults(query, lastDocument, id, thisMode);
                                        }
                                    }
                                });
                            }

                            page++;

                        } else {
                            // A listener error shows the connection view with the Firestore
                            // message and its Refresh button.
                            setErrorView(0, e.getMessage());

                        }
                    }
                });
            } else {
                // These titles read their ids from one document instead of a query.
                if (title.equals("likes") || title.equals("comments") || title.equals("viewers")
                || title.equals("shares") || title.equals("commentlikes") || title.equals("views")
                        || title.equals("storylikes")) {
                    // Post titles read from Posts/<id>, or Videos/<id> when no post has that id
                    // (a video row's lists). Comment likes read the comment document under that
                    // post, using commentId, and story titles read from Story/<id>.
                    DocumentReference ref = FirebaseFirestore.getInstance().collection("Posts").document(id);
                    if (title.equals("commentlikes")) {
                        ref = FirebaseFirestore.getInstance().collection("Posts").document(id).collection("Comments").document(commentId);
                    } else if (title.equals("views") || title.equals("storylikes")) {
                        ref = FirebaseFirestore.getInstance().collection("Story").document(id);
                    }

                    // A post title whose Posts document does not exist is read again from Videos
                    // with the same id; comment and story titles keep their first read. If the
                    // first read failed, getResult throws inside the continuation, which fails the
                    // chained task and leads to the error view below.
                    ref.get().continueWithTask(read -> read.getResult().exists() || title.equals("commentlikes") || title.equals("views")
                            || title.equals("storylikes") ? read : FirebaseFirestore.getInstance().collection("Videos").document(id).get())
                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                try {
                                    // Each title picks its own id array. If the document is
                                    // missing or has no such field, the exception is swallowed and
                                    // pendingIds stays as it was.
                                    if (title.equals("likes")) {
                                        Post post = task.getResult().toObject(Post.class);
                                        pendingIds.addAll(post.getLikers());
                                    } else if (title.equals("comments")) {
                                        Post post = task.getResult().toObject(Post.class);
                                        pendingIds.addAll(post.getCommenters());
                                    } else if (title.equals("shares")) {
                                        Post post = task.getResult().toObject(Post.class);
                                        pendingIds.addAll(post.getShares());
                                    } else if (title.equals("viewers")) {
                                        Post post = task.getResult().toObject(Post.class);
                                        pendingIds.addAll(post.getViews());
                                    } else if (title.equals("commentlikes")) {
                                        Comment comment = task.getResult().toObject(Comment.class);
                                        pendingIds.addAll(comment.getLikes());
                                    } else if (title.equals("storylikes")) {
                                        Story story = task.getResult().toObject(Story.class);
                                        pendingIds.addAll(story.getLikes());
                                    } else if (title.equals("views")) {
                                        Story story = task.getResult().toObject(Story.class);
                                        pendingIds.addAll(story.getViews());
                                    }
                                } catch (Exception e) {

                                }


                                // Takes the batch of ids to query from pendingIds; their removal
                                // happens after the listener is registered.
                                idBatch = Utils.getTopTenIds(pendingIds);


                                // A whereIn filter takes only a small, bounded list of values, so
                                // ids go out in batches. With an empty batch or one over 10, no
                                // query is made; an empty one shows the empty view.
                                if (idBatch.size() > 10 || idBatch.isEmpty()) {
                                    if (idBatch.isEmpty()) setErrorView(1, title);

                                } else {
                                    // Users whose id is in the batch, with no ordering or limit,
                                    // so the batch size bounds the result.
                                    query = FirebaseFirestore.getInstance().collection("User").whereIn("id", idBatch);
                                    listenerRegistration = query.addSnapshotListener((snapshot, e) -> {
                                        if (e == null) {

                                            // Rebuilt on each event; unlike the relation lists,
                                            // the signed-in user is not filtered out here.
                                            userList.clear();
                                            for (DocumentSnapshot documentSnapshot : snapshot) {
                                                userList.add(documentSnapshot.toObject(User.class));
                                            }
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            // On error nothing below runs, so the shimmer is
                                            // stopped only inside setErrorView.
                                            setErrorView(0, e.getLocalizedMessage());
                                            return;
                                        }


                                        recyclerView.setVisibility(View.VISIBLE);
                                        if (mShimmerViewContainer!=null) {
                                            mShimmerViewContainer.stopShimmer();
                                            mShimmerViewContainer.setVisibility(View.GONE);
                                        }
                                        int last = snapshot.getDocuments().size() - 1;
                                        // Paging ends on a short batch, or when pendingIds has
                                        // no ids left to send. By the time this listener fires,
                                        // the ids just queried have already been removed from
                                        // pendingIds.
                                        if (userList.size() < 10 || pendingIds.isEmpty()) {
                                            isLastpage = true;
                                            lastDocument = null;
                                        } else {
                                            isLastpage = false;
                                            lastDocument = snapshot.getDocuments().get(last);
                                            // Unlike the relation lists, the label is shown at
                                            // once here because more ids are known to be waiting.
                                            loading.setVisibility(View.VISIBLE);
                                            loading.setOnClickListener(view -> {
                                                loading.setVisibility(View.GONE);
                                                bottomLoading.setVisibility(View.VISIBLE);

                                                try {
                                                    Log.d("Likers", "onComplete: " + Utils.getTopTenIds(pendingIds));
                                                    // The next batch comes from pendingIds as it stands
                                                    // at tap time. Mode 40 tells getPaginatedResults to
                                                    // run it without a cursor, since each batch is a
                                                    // separate set of ids.
                                                    query = FirebaseFirestore.getInstance().collection("User").whereIn("id", Utils.getTopTenIds(pendingIds));
                                                    if (lastDocument != null && !isLastpage && !lastDocument.equals(tempSnap)) {
                                                        getPaginatedResults(query, lastDocument, id, 40);
                                                    }
                                                } catch (Exception xe) {

                                                }
                                            });
                                        }
                                    });
                                    // This runs as soon as the listener is registered, before any
                                    // result arrives. It removes the queried ids from pendingIds
                                    // so the next batch starts after them. removeAll also drops
                                    // any repeated copies of those ids.
                                    pendingIds.removeAll(idBatch);
                                }
                                }
                            else {

                            // A failed read of the Posts, Videos, comment or story document shows
                            // the connection view.
                            setErrorView(0, task.getException().getLocalizedMessage());

                            }
                        }
                    });
                }
            }


        }


    /**
     * Builds a mixed list from three one-shot reads, each ordered by signature, highest first: up
     * to 7 users flagged popular, up to 5 users who follow the signed-in user, and up to 5 users
     * overall. Results are appended to userList without clearing it, and the given query is used
     * only to page on afterwards in mode 2.
     */
    void getUserSuggestions(final String id, Query query) {
        // Collects every fetched document, filtered or not; its size decides whether a further
        // page is offered.
        List<User> list = new ArrayList<>();

        Task<QuerySnapshot> followersTask = FirebaseFirestore.getInstance().collection("User").whereArrayContains("followings", firebaseUser.getUid()).orderBy("signature", Query.Direction.DESCENDING).limit(5).get();
        Task<QuerySnapshot> topTask = FirebaseFirestore.getInstance().collection("User").orderBy("signature", Query.Direction.DESCENDING).limit(5).get();
        Task<QuerySnapshot> popularTask = FirebaseFirestore.getInstance().collection("User").whereEqualTo("popular", true).orderBy("signature", Query.Direction.DESCENDING).limit(7).get();

        // whenAllSuccess fails as a whole if any read fails, and it returns the results in the
        // order the tasks are passed: popular, followers, then top.
        Tasks.whenAllSuccess(popularTask, followersTask, topTask)
                .addOnSuccessListener(new OnSuccessListener<List<Object>>() {
                    @Override
                    public void onSuccess(List<Object> querySnapshots) {
                        for (Object obj : querySnapshots) {
                            for (DocumentSnapshot snapshot : (QuerySnapshot) obj) {
                                User user = snapshot.toObject(User.class);
                                list.add(user);

                                try {
                                    // A user is shown unless it is the signed-in user or already
                                    // among the followings of UserUtil.getCurrentUser; if that
                                    // check throws, the user is shown anyway.
                                    if (!user.getId().equals(firebaseUser.getUid()) && !UserUtil.getCurrentUser(getContext()).getFollowings().contains(user.getId())) {
                                        userList.add(user);
                                    }
                                } catch (Exception e) {
                                    userList.add(user);
                                }

                                // Ends as the last document processed, which comes from the
                                // top-users read whenever that read is non-empty; it becomes the
                                // paging cursor.
                                lastDocument = snapshot;
                                Log.d("Suggested", "getUserSuggestions: " + snapshot.get("fullname"));

                            }


                        }

                        recyclerView.setVisibility(View.VISIBLE);
                        if (mShimmerViewContainer!=null) {
                            mShimmerViewContainer.stopShimmer();
                            mShimmerViewContainer.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                        // With all three reads full, 7 + 5 + 5 = 17 documents arrive, so another
                        // page is offered; fewer than 9 in total ends paging.
                        if (list.size() < 9) {
                            isLastpage = true;
                            lastDocument = null;

                        } else {

                            isLastpage = false;
                            loading.setVisibility(View.VISIBLE);
                            // Paging continues from lastDocument on the passed query in mode 2,
                            // decoding User documents.
                            loading.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loading.setVisibility(View.GONE);
                                    bottomLoading.setVisibility(View.VISIBLE);

                                    if (lastDocument != null && !isLastpage && !lastDocument.equals(tempSnap)) {
                                        getPaginatedResults(query, lastDocument, id, 2);
                                    }
                                }
                            });
                        }

                        page++;




                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {

                // Any failed read shows the connection view with its message.
                setErrorView(0, e.getLocalizedMessage());

            }
        });


    }

    /**
     * Loads one more page of up to 10 rows and appends it to userList through a live listener kept
     * in pageRegistrations. Mode 40 pages by id batch: baseQuery is already the next whereIn batch
     * and runs with no cursor. Any other mode starts after snap, and mode 9 decodes Relationships
     * documents as Friendship rows. The returned value is the cursor as it stands when the call
     * returns, before this page's results arrive; the callers in this class ignore it.
     */
    private DocumentSnapshot getPaginatedResults(Query baseQuery, DocumentSnapshot snap, final String id, final int mode) {
        Log.d("getMorePosts", " gettingPaginatedPosts: called " + snap);
        // Recorded so the load-more handlers can refuse a repeat request for this cursor.
        tempSnap = snap;
        Log.d("getMorePosts", " gettingPaginatedPosts: called fresh data " + baseQuery);

        List<User> users = new ArrayList<>();
        Query curQuery;
        if (mode == 40) {
            curQuery = baseQuery.limit(10);
        } else {
            curQuery = baseQuery.startAfter(snap).limit(10);
        }


            // Insertion start for the adapter notice, taken before any rows are added; with 20
            // rows already listed it is 19.
            int previousSize = userList.size() - 1;

        // This is the same id batch the mode 40 query was built from. It is taken out of
        // pendingIds at the end of this method, so the next call moves on to the following
        // batch.
        idBatch = Utils.getTopTenIds(pendingIds);
            // Each page keeps its own listener so its rows stay live; onDestroyView removes them
            // all, while onPause and onStop leave them running.
            pageRegistrations.add(curQuery.addSnapshotListener(new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                    if (e == null) {
                        // A snapshot listener can fire again with the full result set, so the rows
                        // it added last time, gathered in users, are taken out before re-adding.
                        if (!users.isEmpty()) {
                            userList.removeAll(users);
                        }
                        users.clear();
                        if (bottomLoading.getVisibility() == View.VISIBLE)
                            bottomLoading.setVisibility(View.GONE);
                        if (loading.getVisibility() == View.VISIBLE) {
                            loading.setVisibility(View.GONE);
                        }
                        // Decoding mirrors the first-page listener, except that the signed-in user
                        // is not skipped; rows that fail to convert are dropped silently.
                        for (DocumentSnapshot documentSnapshot : snapshot) {
                            try {
                                if (mode == 9) {
                                    Friendship friendship = documentSnapshot.toObject(Friendship.class);
                                    if (TextUtils.equals(friendship.getFollowed().getId(), firebaseUser.getUid())){
                                        users.add(friendship.getFollower());
                                    } else {
                                        users.add(friendship.getFollowed());
                                    }
                                } else {
                                    users.add(documentSnapshot.toObject(User.class));
                                }

                            } catch (Exception e1) {

                            }
                        }
                        if (!users.isEmpty()) {
                            userList.addAll(users);
                            adapter.notifyDataSetChanged();
                            adapter.notifyItemRangeInserted(previousSize, userList.size());
                        } else {
                            Log.d("Likers", "getPaginatedResults: Empty " + users.size());
                        }
                        int last = snapshot.getDocuments().size() - 1;
                        // A full page is 10 rows here, matching limit(10); 9 or fewer ends paging
                        // and clears the cursor.
                        if (users.size() < 10) {
                            isLastpage = true;
                            lastDocument = null;
                        } else {
                            isLastpage = false;
                            lastDocument = snapshot.getDocuments().get(last);

                            // The label's handler is replaced with one for the next page, and the
                            // scroll listener shows the label again at the bottom. In mode 40 the
                            // next batch is built from pendingIds at tap time; otherwise baseQuery
                            // continues after the new cursor.
                            loading.setOnClickListener(view -> {
                                loading.setVisibility(View.GONE);
                                bottomLoading.setVisibility(View.VISIBLE);
                                try {
                                    Log.d("Likers", "onComplete: " + Utils.getTopTenIds(pendingIds));
                                    if (mode == 40) {
                                        query = FirebaseFirestore.getInstance().collection("User").whereIn("id", Utils.getTopTenIds(pendingIds));
                                    } else {
                                        query = baseQuery;
                                    }

                                    if (lastDocument != null && !isLastpage && !lastDocument.equals(tempSnap)) {
                                        getPaginatedResults(query, lastDocument, id, mode);
                                    }
                                } catch (Exception xe) {

                                }
                            });
                        }

                    } else {
                        // A page error is shown in the load-more label itself rather than the
                        // error view, so the rows already loaded stay on screen.
                        loading.setText(e.getLocalizedMessage());
                        bottomLoading.setVisibility(View.GONE);
                    }

                }

            }));
            // Runs for every mode right after registering; outside mode 40 it changes something
            // only if pendingIds still holds ids.
            pendingIds.removeAll(idBatch);


        return lastDocument;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Only the first-page listener is removed. Nothing in onResume registers it again, so its
        // live updates stop until getInformation runs again from onViewCreated or Refresh.
        if (listenerRegistration!=null) {
            listenerRegistration.remove();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same removal as onPause, for when the fragment stops.
        if (listenerRegistration!=null) {
            listenerRegistration.remove();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Page listeners live until the view is destroyed; after this they deliver no further
        // rows.
        for (ListenerRegistration registration : pageRegistrations) {
            registration.remove();
        }
    }
}
