/*
 * Shows a discovery feed of recent tagged posts grouped into one row per hashtag, plus shortcut
 * buttons to time-based listings. The first page is fetched once the view exists, and its rows
 * fill the shared data list that DiscoveryRecyclerAdapter renders, with a shimmer placeholder
 * covering the list until then. Scrolling to the bottom fetches the next page from the saved
 * lastDocument cursor, and tempSnap records which cursor a request is pending for, so repeated
 * scroll events don't fetch it twice. The shown list lives across pages, so a post id is added to
 * at most one row.
 */
package com.rensatec.milki.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.DiscoveryRecyclerAdapter;
import com.rensatec.milki.adapter.UserAdapter;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.TagPost;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryFragment extends Fragment implements View.OnClickListener {


    UserAdapter adapter;
    DiscoveryRecyclerAdapter discoveryAdapter;
    TextView txtAccounts, txtTags, edtSearch;
    FirebaseUser firebaseUser;
    ShimmerFrameLayout mShimmerViewContainer;
    RequestManager requestManager;

    /**
     * Incremented after each successful page load.
     */
    private int page;
    /**
     * Page size for both queries; a page returning fewer documents than this marks the end of the
     * feed.
     */
    private int POSTS_PER_PAGE = 15;
    ProgressBar pbMore;
    List<User> userList = new ArrayList<>();
    /**
     * Every tag seen so far, in first-seen order, across all pages; getPaginatedPosts walks this
     * whole list for each new page.
     */
    List<String> tags = new ArrayList<>();
    /**
     * Posts of the first page only; later pages collect theirs into a local list.
     */
    List<Post> posts = new ArrayList<>();
    List<TagPost> taggedPosts = new ArrayList<>();
    /**
     * Row list handed to the adapter; each entry wraps one TagPost with view type 1.
     */
    List<HomeTimeline> data = new ArrayList<>();


    /**
     * Cursor of the page request in flight; cleared when that request fails so the same cursor can
     * be retried.
     */
    DocumentSnapshot tempSnap;
    boolean isLastpage = false;
    /**
     * Last document of the newest loaded page, or null when there is nothing more to fetch; the
     * scroll listener only pages while it is set.
     */
    DocumentSnapshot lastDocument;
    RecyclerView recyclerView;
    View backBtn;

    TextView txtTop;

    String header = "";
    /**
     * Post ids already placed in some row. A post carrying two tags, say #a and #b, lands only in
     * #a's row if #a comes first, and #b's row skips it.
     */
    List<String> shown = new ArrayList<>();

    public DiscoveryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, then passed to the adapter for image loading.
        if (requestManager == null)
            requestManager = Utils.initGlide(getContext());

        if (firebaseUser == null)
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView and onViewCreated, so the adapter, shimmer and RecyclerView
        // already exist when the query result arrives.
        getPosts();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onResume() {
        // The shimmer view is null until onViewCreated, so the first onResume after creation may
        // find it missing or already bound.
        if (mShimmerViewContainer != null)
            mShimmerViewContainer.startShimmer();

        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get views
        edtSearch = view.findViewById(R.id.search_bar);
        pbMore = view.findViewById(R.id.pb_load_more);
        recyclerView = view.findViewById(R.id.recycler_view);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        view.findViewById(R.id.today).setOnClickListener(this::onClick);
        view.findViewById(R.id.yesterday).setOnClickListener(this::onClick);
        view.findViewById(R.id.popular).setOnClickListener(this::onClick);
        view.findViewById(R.id.week).setOnClickListener(this::onClick);
        view.findViewById(R.id.month).setOnClickListener(this::onClick);
        view.findViewById(R.id.lastmonth).setOnClickListener(this::onClick);
        // The search bar is not edited here; tapping it switches MainActivity to its Search tab.
        edtSearch.setOnClickListener(v -> {
            ((MainActivity) getActivity()).changeTab("Search");
        });
        discoveryAdapter = new DiscoveryRecyclerAdapter(getActivity(), data, requestManager);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // True once the list cannot scroll further down.
                Boolean reachedBottom = !recyclerView.canScrollVertically(1);

                if (lastDocument != null && reachedBottom) {
                    if (!isLastpage) {
                        // Stops repeat fetches of one page: with 15 posts loaded, lastDocument is
                        // post 15; the first bottom hit sets tempSnap to it and fetches, and
                        // further scroll events are ignored until the reply moves lastDocument to
                        // post 30.
                        if (!lastDocument.equals(tempSnap)) {
                            pbMore.setVisibility(View.VISIBLE);

                            getPaginatedPosts(lastDocument);
                        }
                    }
                }
            }
        });
        recyclerView.setAdapter(discoveryAdapter);

        // Kept hidden behind the shimmer until the first page has been grouped into rows.
        recyclerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mShimmerViewContainer != null)
            mShimmerViewContainer.stopShimmer();
    }

    /**
     * Loads the first POSTS_PER_PAGE tagged posts, newest first. It collects their distinct tags in
     * order and builds one row per tag on the main thread. It also sets the cursor and end
     * flag used for paging.
     */
    private void getPosts() {
        // Local to this load; duplicates are dropped so each tag gets one row, in the order it
        // first appears in the newest-first results.
        List<String> tagNames = new ArrayList<>();

        FirebaseFirestore.getInstance().collection("Posts")
                .whereEqualTo("tagged", true)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(POSTS_PER_PAGE)
                .get().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                try {
                    for (DocumentSnapshot snapshot : task.getResult()) {
                        try {
                            // An exception while mapping or parsing one document ends work on that
                            // document only, and the loop goes on with the next.
                            Post post = snapshot.toObject(Post.class);

                            posts.add(post);

                            List<String> mTags = MyTextUtils.getTags(post.getDescription());


                            for (String tag : mTags) {
                                if (!tagNames.contains(tag)) {
                                    tagNames.add(tag);
                                    tags.add(tag);
                                }
                            }

                            Log.d("Discovery", "posts: " + post.getPostid());
                            Log.d("Discovery", "tags: " + tagNames);

                        } catch (Exception ex) {

                        }

                    }


                    // group the loaded posts by tag on the main thread, where the adapter and the
                    // next page read these lists
                    Thread groupByTag = new Thread(new Runnable() {
                        // Rebuilt for each tag so every TagPost keeps its own filtered list.
                        List<Post> mPosts = new ArrayList<>();

                        @Override
                        public void run() {
                            for (String tag : tagNames) {
                                // Starts from the posts Utils.getPostsByTag returns for this tag,
                                // then drops those already shown under an earlier tag.
                                TagPost mTagPost = new TagPost(tag, Utils.getPostsByTag(tag, posts));

                                mPosts = new ArrayList<>();

                                for (Post p : mTagPost.getPostList()) {
                                    if (!shown.contains(p.getPostid())) {
                                        mPosts.add(p);
                                    }
                                    // Recorded even when already present, so the list can hold
                                    // repeated ids; only membership is checked.
                                    shown.add(p.getPostid());
                                }

                                mTagPost.setPostList(mPosts);

                                Log.d("Discovery", "tagPost: " + mTagPost.getTitle());


                                // Keeps every tag's group, even empty ones, while only non-empty
                                // groups become visible rows in data.
                                taggedPosts.add(mTagPost);

                                if (!mTagPost.getPostList().isEmpty())
                                    data.add(new HomeTimeline(mTagPost, 1));
                            }

                            try {
                                // If the fragment has been detached, getActivity() returns null
                                // and the exception is swallowed, so the lists stay updated but
                                // the views are not touched.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!data.isEmpty()) {

                                            discoveryAdapter.setData(data);
                                        }

                                        discoveryAdapter.notifyDataSetChanged();
                                        mShimmerViewContainer.stopShimmer();
                                        mShimmerViewContainer.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.VISIBLE);
                                    }
                                });
                            } catch (Exception ex) {

                            }

                        }
                    });
                    // run() is called directly rather than start(), so the grouping executes on
                    // the thread delivering this completion callback, before the cursor is set
                    // below.
                    groupByTag.run();

                    // Position of the last returned document; with 15 results it is 14.
                    int index = task.getResult().getDocuments().size() - 1;
                    // With fewer than 15 results, for example 9, there is no further page: the
                    // cursor is cleared, which stops the scroll listener from paging.
                    if (posts.size() < POSTS_PER_PAGE) {
                        isLastpage = true;
                        lastDocument = null;
                    } else {
                        try {

                            isLastpage = false;
                            lastDocument = task.getResult().getDocuments().get(index);
                            Log.d("MainRepository", "LastDocument: " + index);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    page++;
                } catch (Exception ex) {

                }
            } else {
                // On failure the placeholder is removed and the error message shown, while the
                // list itself stays invisible.
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "" + task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

        });

        // Executes before the query completes, so it logs tagNames as it stands at that moment.
        Log.d("Discovery", "tags: " + tagNames);
    }


    /**
     * Loads the page after the given snapshot, adds its posts to the rows of tags seen on earlier
     * pages, and appends rows for new tags.
     */
    private DocumentSnapshot getPaginatedPosts(DocumentSnapshot tempSnap) {
        Log.d("DiscoverMore", " gettingPaginatedPosts: called " + tempSnap);

        // Remembered before the query starts so the scroll listener ignores this cursor while the
        // request is pending.
        this.tempSnap = tempSnap;
        Log.d("DiscoverMore", " gettingPaginatedPosts: called fresh data");

        List<Post> temp = new ArrayList<>();
        List<HomeTimeline> items = new ArrayList<>();
        List<String> addedTags = new ArrayList<>();

        try {

            // Index of the last row before this page; new rows are inserted after it. With 6 rows
            // it is 5, so new rows start at 6.
            int oldPosition = data.size() - 1;

            FirebaseFirestore.getInstance().collection("Posts")
                    .whereEqualTo("tagged", true)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(POSTS_PER_PAGE)
                    .startAfter(tempSnap)
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    pbMore.setVisibility(View.GONE);

                    if (task.isSuccessful()) {
                        try {
                            for (DocumentSnapshot snapshot : task.getResult()) {
                                try {
                                    Post mPost = snapshot.toObject(Post.class);
                                    temp.add(mPost);

                                    List<String> mTags = MyTextUtils.getTags(mPost.getDescription());

                                    for (String tag : mTags) {
                                        // tags persists across pages. A tag already grouped on
                                        // an earlier page gets no new row; its new posts join its
                                        // row below.
                                        if (!tags.contains(tag) && !addedTags.contains(tag)) {
                                            tags.add(tag);
                                            addedTags.add(tag);
                                        }
                                    }

                                    Log.d("DiscoverMore", "posts: " + mPost.getPostid());
                                    Log.d("DiscoverMore", "tags: " + tags);

                                } catch (Exception ex) {

                                }

                            }
                            List<Post> mPosts = new ArrayList<>();

                            // Walks every known tag, old and new, grouping only this page's posts
                            // under each.
                            for (String tag : tags) {
                                TagPost mTagPost = new TagPost(tag, Utils.getPostsByTag(tag, temp));


                                mPosts = new ArrayList<>();

                                for (Post p : mTagPost.getPostList()) {
                                    if (!shown.contains(p.getPostid())) {
                                        mPosts.add(p);
                                    }
                                    shown.add(p.getPostid());
                                }

                                mTagPost.setPostList(mPosts);

                                TagPost row = null;
                                // Finds an existing row with the same title; every entry of data
                                // is cast to TagPost, which holds because rows are only built from
                                // TagPost objects here.
                                for (HomeTimeline h : data)
                                    if (tag.equals(((TagPost) h.getData()).getTitle())) row = (TagPost) h.getData();
                                if (row != null) {
                                    // New posts for an already visible tag extend that row in
                                    // place instead of adding a second row for the tag.
                                    row.getPostList().addAll(mPosts);
                                } else if (mTagPost.getPostList() != null) {
                                    if (!mTagPost.getPostList().isEmpty()) {
                                        // A tag without an existing row gets a new one only if
                                        // some of this page's posts are not already shown.
                                        items.add(new HomeTimeline(mTagPost, 1));
                                    }
                                }

                            }

                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        data.addAll(items);
                                        discoveryAdapter.notifyDataSetChanged();
                                        // Marks the appended rows, from oldPosition + 1 for
                                        // items.size() entries, as inserted.
                                        discoveryAdapter.notifyItemRangeInserted(
                                                oldPosition + 1,
                                                items.size()
                                        );

                                        // Moves the view to the first newly appended row.
                                        recyclerView.scrollToPosition(oldPosition + 1);
                                        recyclerView.setVisibility(View.VISIBLE);
                                    }
                                });

                            } catch (Exception ex) {

                            }

                            Log.d("getMorePosts", " Temp List " + temp.size());

                            int index = task.getResult().getDocuments().size() - 1;

                            // Same end-of-feed rule as the first page, applied to this page's
                            // count alone.
                            if (temp.size() < POSTS_PER_PAGE) {
                                isLastpage = true;
                                lastDocument = null;
                            } else {
                                lastDocument = task.getResult().getDocuments().get(index);
                            }
                            page++;
                        } catch (Exception ex) {

                        }

                    } else {
                        // Clears the pending cursor so the next bottom hit retries the same page.
                        DiscoveryFragment.this.tempSnap = null;
                    }
                }
            });
        } catch (Exception ex) {

        }

        // The query completes later, so this is the cursor as it stood when the method was called,
        // not the one the new page sets.
        return lastDocument;
    }


    @Override
    public void onClick(View v) {
        // Keyed by the id of the tapped button; an id matching no case leaves the key empty.
        String item = "";
        switch (v.getId()){
            case R.id.lastmonth:
                item = "lastmonth";
                break;
            case R.id.month:
                item = "month";
                break;

            case R.id.popular:
                item = "popular";
                break;

            case R.id.today:
                item = "today";
                break;

            case R.id.week:
                item = "week";
                break;

            case R.id.yesterday:
                item = "yesterday";
                break;


        }

        Bundle bundle = new Bundle();
        // The bundle carries a fixed header and id value, with only the title varying by button.
        bundle.putString("header", "Similar");
        bundle.putString("title", item);
        bundle.putString("id", "#music");


        // Popular opens MainActivity's suggestions explore view for the signed-in user's uid;
        // every other key navigates with the bundle.
        if (item.equals("popular")) {
            ((MainActivity) getActivity()).explore("suggestions", FirebaseAuth.getInstance().getUid(), false);

        } else {
            ((MainActivity) getActivity()).goTo(bundle);


        }
    }
}
