package com.rensatec.milki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.IOnBackPressed;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.HomeAdapter;
import com.rensatec.milki.adapter.StoryAdapter;
import com.rensatec.milki.chat.model.Conversation;
import com.rensatec.milki.chat.model.Message;
import com.rensatec.milki.custom.PagerSnapHelper;
import com.rensatec.milki.custom.RecyclerSnapItemListener;
import com.rensatec.milki.model.Bookmark;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.Story;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.utils.TimeInfo;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class HomeFragment extends Fragment implements IOnBackPressed {


    public static boolean home = true;
    private static final int POSTS_PER_PAGE = 8;
    private static final int STORIES_PER_PAGE = 5;
    TextView txtFriends, txtTrends, txtFresh, loading;
    Context context;
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private RecyclerView emp_recyclerview, recyclerView, storyRecyclerview;
    View emptyView, errorView, imgWatch;
    SwipeRefreshLayout refreshLayout;
    RequestManager requestManager;

    ProgressBar loadMore, moreStory;

    private boolean storyLastpage;

    FirebaseUser firebaseUser;
    private AdLoader adLoader;

    private RecyclerView.LayoutManager layoutManager;

    private DocumentSnapshot storyLastDocument;
    DocumentSnapshot suggLastDocument, lastDocument, tempSnap, storySnap;
    private ListenerRegistration postsListenerRegistration;

    private ListenerRegistration inboxListenerRegistration;
    private ListenerRegistration chatListenerRegistration;

    Timestamp lastTime;
    Timestamp lastTimeFirst;
    int mTargetPosition;

    private int inbox;
    boolean alreadySeen;

    List<HomeTimeline> tempList = new ArrayList<>();
    List<HomeTimeline> trendingList = new ArrayList<>();
    private List<Story> storyList = new ArrayList<>();

    HomeAdapter homeAdapter;
    private StoryAdapter storyAdapter;
    private ShimmerFrameLayout mShimmerViewContainer;

    private int visibleItemCount;
    private int totalItemCount = 0;

    private int previousTotal = 0;
    private long currentPage = 1;
    private int threshold = 5;
    boolean isLoading = true;
    boolean isEmpty, isLastpage, changeQuery;
    private Boolean isFirstPageFirstLoad = true;
    int page = 1;
    boolean isfirst = true;

    List<String> Followings = new ArrayList<>();

    boolean start = true, firstTime = true;
    private List<String> listedIds = new ArrayList<>();

    boolean suggest = true;
    List<String> seen = new ArrayList<>();

    int listedIdsSize = listedIds.size();
    int queryIndex = 0;
    Query query = null;
    List<String> freshIds = new ArrayList<>();
    int unseen = 0;
    private int pastVisibleItems;
    private int postNew;
    private Post newPost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        MobileAds.initialize(context);

        requestManager = Utils.initGlide(context);
        this.firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.firebaseUser == null) {
            this.firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        }

        chatInboxCount();
    }

    private void setErrorView(int type, String message) {

        mShimmerViewContainer.stopShimmer();
        mShimmerViewContainer.setVisibility(View.GONE);

        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        TextView err_title = errorView.findViewById(R.id.title);
        TextView err_msg = errorView.findViewById(R.id.message);
        TextView err_refresh = errorView.findViewById(R.id.refresh);
        ImageView err_error = errorView.findViewById(R.id.error);

        if (type == 1) {
            err_title.setText("No " + message);
            err_msg.setVisibility(View.INVISIBLE);
            err_refresh.setVisibility(View.INVISIBLE);
            err_error.setImageResource(R.drawable.custom);
        } else {
            err_title.setText("Unstable Internet Connection");
            err_msg.setText(message);
            err_refresh.setText("Refresh");
            err_error.setImageResource(R.drawable.nointernet);
            err_refresh.setOnClickListener(v -> {
                if (Utils.isInternetAvailable(getActivity())) {
                    mShimmerViewContainer.setVisibility(View.VISIBLE);
                    mShimmerViewContainer.startShimmer();
                    recyclerView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.GONE);
                    getFirstPagePosts(false, false);
                } else {
                    Toast.makeText(getActivity(), "Unstable internet connection", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        emptyView = v.findViewById(R.id.empty_view);
        errorView = v.findViewById(R.id.error_view);

        imgWatch = v.findViewById(R.id.video);
        txtFriends = v.findViewById(R.id.friends);
        txtTrends = v.findViewById(R.id.trends);
        txtFresh = v.findViewById(R.id.loading);
        recyclerView = v.findViewById(R.id.home_recycler);
        storyRecyclerview = v.findViewById(R.id.story_list);
        refreshLayout = v.findViewById(R.id.refresh_list);
        emp_recyclerview = v.findViewById(R.id.empty_recycler);
        loading = v.findViewById(R.id.loading);

        loadMore = v.findViewById(R.id.pb_load_more);
        moreStory = v.findViewById(R.id.story_load_more);
        mShimmerViewContainer = v.findViewById(R.id.shimmer_view_container);

        txtTrends.setOnClickListener(a -> {
            ((MainActivity) getActivity()).changeTab("Trends");
        });

        storyRecyclerview.setHasFixedSize(true);
        LinearLayoutManager storyLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        storyRecyclerview.setLayoutManager(storyLayoutManager);
        storyList = new ArrayList<>();
        storyAdapter = new StoryAdapter(getContext(), requestManager, new HomeTimeline<>(storyList, 3));
        storyRecyclerview.setAdapter(storyAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        layoutManager = recyclerView.getLayoutManager();

        imgWatch.setOnClickListener(a -> {
            ((MainActivity) getActivity()).changeTab("watch_videos");
        });

        if (isEmpty) {
            setEmptyView();
        }

        refreshLayout.setOnRefreshListener(() -> {

            recyclerView.setVisibility(View.INVISIBLE);

            if (!tempList.isEmpty()) {
                Collections.shuffle(tempList);
            }
            try {
                if (recyclerView != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception e) {
                //do nothing
            }

            new Handler().postDelayed(() -> {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                recyclerView.setVisibility(View.VISIBLE);
            }, 1500);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Boolean reachedBottom = !recyclerView.canScrollVertically(1);

                if (reachedBottom && dy > 0 && !isLastpage) {
                    loadMore.setVisibility(View.VISIBLE);
                }

                if (lastDocument != null && reachedBottom && !isLastpage) {
                    if (!lastDocument.equals(tempSnap)) {
                        loadMore.setVisibility(View.VISIBLE);
                        return;
                    }
                }

                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();

                if (dy > 0) {
                    if (isLoading) {
                        if (totalItemCount > previousTotal) {
                            isLoading = false;
                            previousTotal = totalItemCount;
                        }
                    }
                    if (currentPage == 1) {
                        threshold = 2;
                    } else {
                        threshold = 5;
                    }
                    if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + threshold)) {
                        /*Do pagination.. i.e. fetch new data*/
                        currentPage++;

                        if (lastDocument != null) {

                            if (!lastDocument.equals(tempSnap)) {
                                getPaginatedPosts(lastDocument);
                            }
                        }
                        isLoading = true;
                    }
                }
            }
        });

        storyRecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Boolean reachedEnd = !recyclerView.canScrollHorizontally(1);

                if (storyLastDocument != null && reachedEnd && !storyLastpage) {
                    if (!storyLastDocument.equals(storySnap)) {
                        moreStory.setVisibility(View.VISIBLE);
                        getPaginatedStories(storyLastDocument);
                    }

                }
            }
        });


        getFirstPagePosts(false, false);

        recyclerView.setVisibility(View.INVISIBLE);

        if (isEmpty) {
            setEmptyView();
            Log.d("HomeFragment", "Set Emptyview in loadFirstdata");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mShimmerViewContainer.startShimmer();
        if (chatListenerRegistration == null) {
            chatInboxCount();
        }
        if (postsListenerRegistration != null) {
            getFreshPosts();
        }
    }

    private void setEmptyView() {
        isEmpty = true;
        Log.d("HomeFragment", "Method setEmptyView ");
        recyclerView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        emp_recyclerview.setVisibility(View.VISIBLE);
        LinearLayoutManager trendLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        emp_recyclerview.setLayoutManager(trendLayoutManager);

        PagerSnapHelper snapHelper = new PagerSnapHelper(new RecyclerSnapItemListener() {
            @Override
            public void onItemSnap(int snapPosition) {
            }

        });
        try {
            snapHelper.attachToRecyclerView(emp_recyclerview);
        } catch (Exception e) {
        }

        emp_recyclerview.setAdapter(homeAdapter);

        final List<HomeTimeline> list = new ArrayList<>();

        CollectionReference collectionReference = FirebaseFirestore.getInstance()
                .collection("User");
        collectionReference
                .whereEqualTo("popular", true)
                .orderBy("signature", Query.Direction.DESCENDING)
                .limit(9)
                .get()
                .addOnCompleteListener(task1 -> {

                    if (task1.isSuccessful()) {

                        for (DocumentSnapshot document : task1.getResult()) {
                            try {

                                User user = document.toObject(User.class);
                                list.add(new HomeTimeline(user, 0));
                                tempList.add(new HomeTimeline(user, 0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d("HomeFragment", "Method setEptyView List" + list);
                        if (context != null) {
                            homeAdapter = new HomeAdapter(context, requestManager, tempList);
                        } else {
                            homeAdapter = new HomeAdapter(getActivity(), requestManager, tempList);
                        }
                        emp_recyclerview.setAdapter(homeAdapter);
                        homeAdapter.notifyDataSetChanged();

                    }

                    mShimmerViewContainer.stopShimmer();
                    mShimmerViewContainer.setVisibility(View.GONE);
                });
    }

    private void loadFirstPageStories() {

        try {
            final List<Story> temp = new ArrayList<>();


            if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                Query query;

                TimeInfo ts = DatesUtils.getYesterdayStartAndEndTime();

                storyList.clear();

                seen.clear();
                // Placeholder entry for the current user's own story
                Story dummy = new Story("", 0, 0, "", firebaseUser.getUid());
                storyList.add(dummy);

                CollectionReference postRef = FirebaseFirestore.getInstance().collection("Story");
                query = postRef
                        .whereArrayContains("creator.followers", FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .whereGreaterThan("timestart", ts.getStartTime())
                        .orderBy("timestart", Query.Direction.DESCENDING).limit(STORIES_PER_PAGE);

                query.get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {

                        for (DocumentSnapshot document : task.getResult()) {
                            try {

                                Story story = document.toObject(Story.class);
                                if (!listedIds.contains(story.getPublisher())) {

                                    if (story.getViews() != null) {
                                        if (story.getViews().contains(firebaseUser.getUid())) {
                                            seen.add(story.getPublisher());

                                        } else {
                                            listedIds.add(story.getPublisher());
                                        }
                                    } else {
                                        seen.add(story.getPublisher());

                                    }


                                }
                                temp.add(story);

                            } catch (Exception e) {
                            }
                        }

                        Log.d("Blessed", "MyIdExcluded : " + firebaseUser.getUid());

                        // Publishers whose stories were already viewed go after the unseen ones
                        if (!seen.isEmpty()) {
                            for (String s : seen) {
                                if (!listedIds.contains(s)) {

                                    listedIds.add(s);
                                }
                            }
                        }

                        Story story = null;

                        for (String s : listedIds) {
                            story = null;
                            for (Story s1 : temp) {

                                if (s1.getPublisher().equals(s)) {
                                    story = s1;
                                }
                            }
                            if (story != null) {
                                storyList.add(story);
                            }
                        }

                        if (!temp.isEmpty() && !storyList.isEmpty()) {

                            refreshLayout.setVisibility(View.VISIBLE);
                            storyRecyclerview.setVisibility(View.VISIBLE);
                            mShimmerViewContainer.stopShimmer();
                            mShimmerViewContainer.setVisibility(View.GONE);

                            storyAdapter = new StoryAdapter(getContext(), requestManager, new HomeTimeline<>(storyList, 3));
                            storyRecyclerview.setAdapter(storyAdapter);
                            storyAdapter.notifyDataSetChanged();

                            Log.d("List", " First List " + tempList.size());

                            int lastIndex = task.getResult().getDocuments().size() - 1;
                            if (temp.size() < STORIES_PER_PAGE) {
                                storyLastpage = true;
                                storyLastDocument = null;
                            } else {
                                storyLastpage = false;
                                storyLastDocument = task.getResult().getDocuments().get(lastIndex);
                                Log.d("MainRepository", "LastDocument: " + storyLastDocument.get("publisher"));
                            }

                            page++;
                            isFirstPageFirstLoad = false;
                        } else {
                            Log.d("MainRepository", "Story : Empty " + temp.size());
                            storyList.clear();
                            Story dummy1 = new Story("", 0, 0, "", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            storyList.add(dummy1);

                            storyAdapter = new StoryAdapter(getContext(), requestManager, new HomeTimeline<>(storyList, 3));
                            storyRecyclerview.setAdapter(storyAdapter);
                            storyAdapter.notifyDataSetChanged();
                        }

                        if (firebaseUser != null) {

                            FirebaseFirestore.getInstance().collection("Shares")
                                    .whereArrayContains("user.followers", firebaseUser.getUid())
                                    .orderBy("timestamp", Query.Direction.DESCENDING)
                                    .limit(3)
                                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {

                                        for (DocumentSnapshot document : task.getResult()) {

                                            try {
                                                Bookmark bookmark = document.toObject(Bookmark.class);

                                                if (bookmark.getPost().getShares() != null) {
                                                    if (!bookmark.getPost().getShares().isEmpty()) {

                                                        if (bookmark.getPost().getShares().size() > 2) {
                                                            bookmark.getPost().setReason("@" + bookmark.getUser().getUsername() + " & " + bookmark.getPost().getShares().size() + " others shared this post");

                                                        } else {
                                                            bookmark.getPost().setReason("@" + bookmark.getUser().getUsername() + " & " + bookmark.getPost().getShares().size() + " other shared this post");

                                                        }
                                                    } else {
                                                        bookmark.getPost().setReason("@" + bookmark.getUser().getUsername() + " shared this post");

                                                    }
                                                } else {
                                                    bookmark.getPost().setReason("@" + bookmark.getUser().getUsername() + " shared this post");

                                                }


                                                if (bookmark.getPost().getHidden() != null) {
                                                    if (!bookmark.getPost().getHidden().contains(firebaseUser.getUid())) {
                                                        tempList.add(new HomeTimeline(bookmark.getPost(), 2));
                                                    }
                                                } else {
                                                    tempList.add(new HomeTimeline(bookmark.getPost(), 2));
                                                }

                                                Log.d("Shares", "onComplete: " + bookmark.getUid());
                                            } catch (Exception e) {

                                            }
                                        }

                                    }
                                }


                            });
                        }
                    } else {
                        Log.d("MainRepository", "loadFirstPageStories: " + task.getException().getLocalizedMessage());
                    }
                });


            } else {
                Log.d("MainRepository", "loadFirstPagePosts: user null");
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private DocumentSnapshot getFirstPagePosts(boolean isNew, boolean isRefresh) {
        final List<Post> temp = new ArrayList<>();
        final List<HomeTimeline> seenPosts = new ArrayList<>();
        try {
            if (isNew) {

                List<String> followings = new ArrayList<>();
                try {
                    followings = UserUtil.getCurrentUser(getContext()).getFollowings();
                    if (followings != null) {
                        if (followings.isEmpty()) {
                            setEmptyView();
                            Toast.makeText(getContext(), "Please follow more people", Toast.LENGTH_SHORT).show();
                            return null;
                        } else {
                            if (followings.size() > 10) {
                                followings = followings.subList(0, 10);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("HomeFragment", "getFirstPagePosts: " + e.getLocalizedMessage());
                }
                CollectionReference collectionReference = FirebaseFirestore.getInstance().collection("Posts");
                query = collectionReference
                        .whereIn("publisher",followings)
                        .orderBy("timestamp",Query.Direction.DESCENDING)
                        .limit(3);

            } else {

                int postLimit = 5;
                int random = new Random().nextInt(postLimit);
                queryIndex = random;

                lastTime = new Timestamp(new Date(PreferencesUtility.getInstance(getContext()).getLastTime("last_time")));
                lastTimeFirst = new Timestamp(new Date(PreferencesUtility.getInstance(getContext()).getLastTime("last_time_first")));

                CollectionReference collectionReference = FirebaseFirestore.getInstance().collection("Posts");
                if (isRefresh) {


                    query = collectionReference
                            .whereArrayContains("creator.followers", firebaseUser.getUid())
                            .orderBy("timestamp", Query.Direction.DESCENDING)
                            .startAfter(new Timestamp(new Date(PreferencesUtility.getInstance(getActivity()).getLastTime("last_time"))))
                            .limit(3);
                } else {

                    query = collectionReference
                            .whereArrayContains("creator.followers", firebaseUser.getUid())
                            .orderBy("timestamp", Query.Direction.DESCENDING)
                            .limit(3);
                }


            }

            Log.d("Mercy", "getFirstPagePosts: " + queryIndex);

            query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                    if (task.isSuccessful()) {
                        if (isFirstPageFirstLoad) {
                            tempList.clear();
                            if (newPost != null) {
                                tempList.add(new HomeTimeline(newPost, 2));
                                listedIds.add(newPost.getPostid());
                            }
                        }

                        for (DocumentSnapshot document : task.getResult()) {
                            Post post;

                            try {
                                isEmpty = task.getResult().getDocuments().isEmpty();
                                post = document.toObject(Post.class);

                                if (isRefresh) {

                                    alreadySeen = post.getTimestamp().compareTo(lastTimeFirst) > 0;

                                } else {

                                    alreadySeen = post.getTimestamp().compareTo(lastTimeFirst) < 0;
                                }



                                temp.add(post);

                                if (!listedIds.contains(post.getPostid())) {

                                    if (post.getViews() != null) {
                                        if (!post.getViews().contains(firebaseUser.getUid())) {
                                            if (post.getHidden() != null) {
                                                if (!post.getHidden().contains(firebaseUser.getUid())) {
                                                    tempList.add(new HomeTimeline(post, 2));
                                                }
                                            } else {
                                                tempList.add(new HomeTimeline(post, 2));

                                            }
                                        } else if (post.getHidden() == null || !post.getHidden().contains(firebaseUser.getUid())) {
                                            seenPosts.add(new HomeTimeline(post, 2));
                                        }
                                    } else {
                                        if (post.getHidden() != null) {
                                            if (!post.getHidden().contains(firebaseUser.getUid())) {
                                                tempList.add(new HomeTimeline(post, 2));
                                            }
                                        } else {
                                            tempList.add(new HomeTimeline(post, 2));

                                        }
                                    }

                                    temp.add(post);
                                    listedIds.add(post.getPostid());

                                }

                                if (post.getViews() != null) {
                                    Log.d("Forgiven", "onComplete: Views not null");
                                    if (!post.getViews().isEmpty()) {
                                        Log.d("Forgiven", "onComplete: Views not empty");

                                        if (!post.getViews().contains(firebaseUser.getUid())) {
                                            Log.d("Forgiven", "onComplete: Views not contains");

                                            document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                        }

                                    } else {
                                        document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                    }
                                } else {
                                    document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                }


                            } catch (Exception e) {

                            }

                        }

                        if (!seenPosts.isEmpty()) {
                            tempList.addAll(seenPosts);
                        }

                        if (!temp.isEmpty()) {

                            recyclerView.setVisibility(View.VISIBLE);
                            refreshLayout.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            emp_recyclerview.setVisibility(View.GONE);
                        }

                        firstTime = false;
                        if (alreadySeen && !isRefresh) {
                            tempList.removeAll(temp);
                            temp.clear();
                            getFirstPagePosts(false, true);

                        }

                        if (temp.isEmpty() && tempList.isEmpty()) {
                            if (temp.isEmpty() && !isNew) {
                                getFirstPagePosts(true, alreadySeen);
                            } else {
                                setEmptyView();
                            }
                        } else {
                            if (listedIds.size() > listedIdsSize) {
                                refreshLayout.setVisibility(View.VISIBLE);

                                recyclerView.setVisibility(View.VISIBLE);
                                mShimmerViewContainer.stopShimmer();
                                mShimmerViewContainer.setVisibility(View.GONE);
                                homeAdapter = new HomeAdapter(getActivity(), requestManager, tempList);
                                recyclerView.setAdapter(homeAdapter);
                                homeAdapter.notifyDataSetChanged();

                                listedIdsSize = listedIds.size();
                                if (isfirst) {
                                    loadFriendRequests();
                                }
                            }

                        }

                        if (task.getResult().getMetadata().isFromCache()) {

                            if (!tempList.isEmpty()) {

                                Collections.shuffle(tempList);
                            }
                            try {
                                if (recyclerView != null) {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                //do nothing
                            }

                        }

                        Log.d("MainRepository", "Empty LastDocument: ");

                        Log.d("List", " Our List " + tempList.size());

                        int lastIndex = task.getResult().getDocuments().size() - 1;
                        if (temp.size() < 3) {
                            isLastpage = true;
                            lastDocument = null;
                        } else {
                            try {
                                isLastpage = false;
                                lastDocument = task.getResult().getDocuments().get(lastIndex);
                                Log.d("MainRepository", "LastDocument: " + lastIndex);

                                lastTime = (Timestamp) lastDocument.get("timestamp");
                                lastTimeFirst = lastTime;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        page++;
                        isFirstPageFirstLoad = false;
                    } else {
                        setErrorView(0, task.getException().getLocalizedMessage());
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                }
            });
        } catch (Exception e) {

        }
        return lastDocument;
    }

    private void loadFriendRequests() {
        try {
            FirebaseFirestore.getInstance().collection("User")
                    .whereArrayContains("followings", firebaseUser.getUid())
                    .orderBy("signature", Query.Direction.DESCENDING).limit(7)
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                    if (!task.isSuccessful()) {
                        return;
                    }

                    if (task.getResult() != null) {

                        final List<User> friends = new ArrayList<>();

                        for (DocumentSnapshot document : task.getResult()) {
                            try {

                                User user = document.toObject(User.class);
                                if (!UserUtil.getCurrentUser(getContext()).getFollowings().contains(user.getId())) {
                                    friends.add(user);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }


                        if (!friends.isEmpty()) {
                            tempList.add(new HomeTimeline(friends, 1));

                            isfirst = false;
                        }

                        if (context != null) {
                            homeAdapter = new HomeAdapter(context, requestManager, tempList);
                        } else {
                            homeAdapter = new HomeAdapter(getActivity(), requestManager, tempList);
                        }
                        recyclerView.setAdapter(homeAdapter);
                        loadFirstPageStories();
                        try {
                            if (!friends.isEmpty()) homeAdapter.notifyItemInserted(tempList.size() - 1);
                        } catch (Exception e) {
                            homeAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        } catch (Exception e) {
            //do nothing
        }
    }

    final void getUserSuggestions() {


        Task<QuerySnapshot> topUsers = FirebaseFirestore.getInstance().collection("User")
                .orderBy("signature", Query.Direction.DESCENDING)
                .limit(7)
                .get();

        Task<QuerySnapshot> popularUsers = FirebaseFirestore.getInstance().collection("User")
                .whereEqualTo("popular", true)
                .orderBy("signature", Query.Direction.DESCENDING)
                .limit(5)
                .get();

        final List<User> friends = new ArrayList<>();
        Tasks.whenAllSuccess(popularUsers, topUsers).addOnSuccessListener(list -> {

            for (Object object : list) {

                for (DocumentSnapshot document : ((QuerySnapshot) object)) {
                    User user = document.toObject(User.class);
                    if (!user.getId().equals(firebaseUser.getUid())) {
                        if (!user.getFollowers().contains(firebaseUser.getUid())) {
                            friends.add(user);

                        }
                    }


                    Log.d("HomeSuggested", "getUserSuggestions: " + document.get("fullname"));
                }
            }

            if (!friends.isEmpty()) {
                tempList.add(new HomeTimeline(friends, 1));
                isfirst = false;
            }
            try {
                if (!friends.isEmpty()) homeAdapter.notifyItemInserted(tempList.size() - 1);
            } catch (Exception e) {
                if (homeAdapter != null) {
                    homeAdapter.notifyDataSetChanged();
                }
            }

        }).addOnFailureListener(e -> {

        });
    }

    private DocumentSnapshot getPaginatedStories(DocumentSnapshot tempSnap) {
        Query query;

        storySnap = tempSnap;
        try {

            Log.d("getMorePosts", " gettingPaginatedPosts: called fresh data");


            final List<Story> pageStories = new ArrayList<>();
            final List<Story> resultList = new ArrayList<>();
            int start = storyList.size() - 1;
            TimeInfo ts = DatesUtils.getTodayStartAndEndTime();

            List<String> seen = new ArrayList<>();

            CollectionReference collectionReference = FirebaseFirestore.getInstance().collection("Story");

            query = collectionReference
                    .whereArrayContains("creator.followers", firebaseUser.getUid())
                    .whereGreaterThan("timestart", ts.getStartTime())
                    .orderBy("timestart", Query.Direction.DESCENDING)
                    .limit(STORIES_PER_PAGE).startAfter(storyLastDocument);
            query.get().addOnCompleteListener(task1 -> {
                moreStory.setVisibility(View.GONE);
                if (task1.isSuccessful()) {


                    for (DocumentSnapshot document : task1.getResult()) {
                        Story story;
                        try {
                            story = document.toObject(Story.class);

                            pageStories.add(story);
                            if (!listedIds.contains(story.getPublisher())) {

                                if (!seen.contains(story.getPublisher())) {

                                    listedIds.add(story.getPublisher());

                                    seen.add(story.getPublisher());


                                }
                            }

                            Log.d("getMoreStories", " This post is " + story.getStoryid());
                        } catch (Exception e) {

                        }
                    }


                    if (!pageStories.isEmpty() && !seen.isEmpty()) {

                        Story story = null;
                        for (String s : seen) {
                            for (Story s1 : pageStories) {
                                if (s1.getPublisher().equals(s)) {
                                    story = s1;
                                }
                            }

                            if (story != null) {

                                long time = story.getTimestamp().getSeconds() * 1000 + 60000;

                                if (story.getTimestart() <= time) {
                                    resultList.add(story);
                                }
                            }
                        }
                    }
                    Log.d("getMoreStories", " Temp List " + pageStories.size());
                    Log.d("getMoreStories", " Full List " + tempList.size());

                    try {
                        storyList.addAll(resultList);
                        storyAdapter.notifyDataSetChanged();


                        storyAdapter.notifyItemRangeInserted(start + 1, resultList.size());

                        //load native ads after notifying adapter
                        loadNativeAds();
                        Log.d("getMoreStories", " getMoreStories List " + storyList.size());
                    } catch (Exception e) {
                        Log.d("getMorePosts", " Trendlist " + trendingList + " withException " + e.getLocalizedMessage());
                    }

                    int lastIndex = task1.getResult().getDocuments().size() - 1;
                    if (pageStories.size() < STORIES_PER_PAGE) {
                        storyLastpage = true;
                        storyLastDocument = null;
                    } else {
                        storyLastpage = false;
                        storyLastDocument = task1.getResult().getDocuments().get(lastIndex);
                    }

                    page++;
                } else {
                    loading.setText("Error while loading");
                }
            });
        } catch (Exception e) {
        }
        return storyLastDocument;
    }

    private DocumentSnapshot getPaginatedPosts(DocumentSnapshot tempSnap) {

        Log.d("getMorePosts", " gettingPaginatedPosts: called " + tempSnap);
        this.tempSnap = tempSnap;
        try {

            Log.d("getMorePosts", " gettingPaginatedPosts: called fresh data");


            final ArrayList<HomeTimeline> pageItems = new ArrayList<>();
            final ArrayList<Post> resultList = new ArrayList<>();
            final ArrayList<String> seen = new ArrayList<>();
            int start = tempList.size() - 1;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (alreadySeen) {

                        if (lastTime.compareTo(lastTimeFirst) > 0) {

                            lastTime = new Timestamp(new Date(PreferencesUtility.getInstance(getActivity()).getLastTime("pref_last_time")));

                        }

                        query = FirebaseFirestore.getInstance().collection("Posts")
                                .whereArrayContains("creator.followers", firebaseUser.getUid())
                                .orderBy("timestamp", Query.Direction.DESCENDING)
                                .startAfter(lastTime)
                                .limit(POSTS_PER_PAGE);
                    } else {
                        query = FirebaseFirestore.getInstance().collection("Posts")
                                .whereArrayContains("creator.followers", firebaseUser.getUid())
                                .orderBy("timestamp", Query.Direction.DESCENDING)
                                .startAfter(tempSnap)
                                .limit(POSTS_PER_PAGE);
                    }

                    query.startAfter(tempSnap).limit(POSTS_PER_PAGE).get().addOnCompleteListener(task1 -> {
                        if (task1.isSuccessful()) {


                            for (DocumentSnapshot document : task1.getResult()) {
                                Post post;
                                try {
                                    post = document.toObject(Post.class);
                                    if (alreadySeen) {
                                        alreadySeen = post.getTimestamp().compareTo(lastTime) < 0;

                                    } else {
                                        alreadySeen = post.getTimestamp().compareTo(lastTimeFirst) < 0;
                                    }

                                    resultList.add(post);

                                    if (post.getViews() != null) {
                                        if (!post.getViews().contains(firebaseUser.getUid())) {
                                            if (post.getHidden() != null) {
                                                if (!post.getHidden().contains(firebaseUser.getUid())) {
                                                    pageItems.add(new HomeTimeline(post, 2));
                                                }
                                            } else {
                                                pageItems.add(new HomeTimeline(post, 2));

                                            }
                                        } else if (post.getHidden() == null || !post.getHidden().contains(firebaseUser.getUid())) {

                                            pageItems.add(new HomeTimeline(post, 2));
                                        }
                                    } else {
                                        if (post.getHidden() != null) {
                                            if (!post.getHidden().contains(firebaseUser.getUid())) {
                                                pageItems.add(new HomeTimeline(post, 2));
                                            }
                                        } else {
                                            pageItems.add(new HomeTimeline(post, 2));

                                        }
                                    }


                                    if (post.getViews() != null) {
                                        Log.d("Forgiven", "onComplete: Views not null");
                                        if (!post.getViews().isEmpty()) {
                                            Log.d("Forgiven", "onComplete: Views not empty");
                                            if (!post.getViews().contains(firebaseUser.getUid())) {
                                                Log.d("Forgiven", "onComplete: Views not contains");

                                                document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                            }

                                        } else {
                                            document.getReference().update("views", Arrays.asList(firebaseUser.getUid()));
                                        }
                                    } else {
                                        document.getReference().update("views", Arrays.asList(firebaseUser.getUid()));
                                    }

                                } catch (Exception e) {
                                }
                            }

                            if (seen.size() > 3) {
                                if (!task1.getResult().getMetadata().isFromCache()) {
                                    changeQuery = false;
                                }
                            }


                            Query q = null;
                            if (suggLastDocument == null && suggest) {
                                q = FirebaseFirestore.getInstance().collection("Saves")
                                        .whereArrayContains("user.followers", firebaseUser.getUid())
                                        .orderBy("timestamp", Query.Direction.DESCENDING)
                                        .limit(3);

                            } else if (suggLastDocument != null) {
                                q = FirebaseFirestore.getInstance().collection("Saves")
                                        .whereArrayContains("user.followers", firebaseUser.getUid())
                                        .orderBy("timestamp", Query.Direction.DESCENDING)
                                        .limit(3)
                                        .startAfter(suggLastDocument);
                            }

                            if (q != null) {
                                q.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        final List<Bookmark> temp = new ArrayList<>();
                                        if (task.isSuccessful()) {

                                            for (DocumentSnapshot document : task.getResult()) {

                                                try {
                                                    Bookmark bookmark = document.toObject(Bookmark.class);
                                                    Log.d("Shares", "onComplete: " + bookmark.getUid());
                                                    temp.add(bookmark);

                                                    bookmark.getPost().setReason("suggested for you!");
                                                    tempList.add(new HomeTimeline(bookmark.getPost(), 2));
                                                    suggest = false;
                                                    isLoading = false;
                                                } catch (Exception e) {

                                                }
                                            }
                                            getFreshPosts();

                                            int lastIndex = task.getResult().getDocuments().size() - 1;
                                            if (temp.size() < 3) {
                                                suggLastDocument = null;

                                            } else {
                                                suggLastDocument = task.getResult().getDocuments().get(lastIndex);
                                            }
                                        }

                                    }
                                });
                            }

                            Log.d("getMorePosts", " Temp List " + resultList.size());
                            Log.d("getMorePosts", " Full List " + tempList.size());

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        tempList.addAll(pageItems);
                                        homeAdapter.notifyDataSetChanged();


                                        homeAdapter.notifyItemRangeInserted(start + 1, pageItems.size());

                                        //load native ads after notifying adapter
                                        loadNativeAds();
                                        Log.d("getMorePosts", " MoreFull List " + tempList.size());
                                    } catch (Exception e) {
                                        Log.d("getMorePosts", " Trendlist " + trendingList + " withException " + e.getLocalizedMessage());
                                    }
                                    if (resultList.size() < POSTS_PER_PAGE) {
                                        Snackbar.make(txtTrends, "Stories Visited, follow more people to get more", Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            if (page == 4) {
                                getUserSuggestions();
                            }
                            loadMore.setVisibility(View.GONE);
                            int lastIndex = task1.getResult().getDocuments().size() - 1;
                            if (resultList.size() < POSTS_PER_PAGE) {
                                isLastpage = true;
                                lastDocument = null;
                            } else {
                                lastDocument = task1.getResult().getDocuments().get(lastIndex);
                                lastTime = (Timestamp) lastDocument.get("timestamp");
                            }
                            page++;
                        }
                    });
                }
            }).start();

        } catch (Exception e) {
        }
        return lastDocument;
    }

    public void getNewPost(Post post) {
        if (post != null) {

            // Before the first page is drawn there is no adapter: the first page puts the post on top.
            if (homeAdapter == null) {
                newPost = post;
                return;
            }
            try {
                tempList.add(0, new HomeTimeline(post, 2));
                homeAdapter.notifyItemInserted(0);
                recyclerView.scrollToPosition(0);
            } catch (Exception e) {
            }
        }
    }


    final void getFreshPosts() {

        try {
            final List<HomeTimeline> fresh = new ArrayList<>();

            if (postsListenerRegistration != null) {
                postsListenerRegistration.remove();
            }
            postsListenerRegistration = FirebaseFirestore.getInstance()
                    .collection("Posts")
                    .whereArrayContains("creator.followers", firebaseUser.getUid())
                    .orderBy("timestamp", Query.Direction.ASCENDING)
                    .limit(3)
                    .startAt(Timestamp.now())
                    .addSnapshotListener((queryDocumentSnapshots, e) -> {
                        if (e != null) {
                            Log.e("ChatFragment", "onEvent: Listen failed.", e.getCause());
                            return;
                        }

                        for (DocumentSnapshot document : queryDocumentSnapshots) {
                            try {
                                Post post = document.toObject(Post.class);

                                Log.d("ChatFragment", "new message" + post.getDescription());
                                if (!freshIds.contains(post.getPostid())) {
                                    fresh.add(new HomeTimeline(post, 2));
                                    freshIds.add(post.getPostid());
                                }
                            } catch (Exception ee) {

                            }
                        }
                        if (!fresh.isEmpty()) {

                            txtFresh.setVisibility(View.VISIBLE);

                            txtFresh.setOnClickListener(v -> {
                                Collections.reverse(fresh);
                                tempList.addAll(0, fresh);

                                homeAdapter = new HomeAdapter(getActivity(), requestManager, tempList);
                                recyclerView.setAdapter(homeAdapter);
                                homeAdapter.notifyDataSetChanged();
                                homeAdapter.notifyItemRangeInserted(0, fresh.size());
                                fresh.clear();
                                recyclerView.scrollToPosition(0);

                                txtFresh.setVisibility(View.GONE);
                            });
                        }
                    });
        } catch (Exception e) {

        }
    }

    void loadNativeAds() {

        try {

            Log.d("Home", "NativeAds: called");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AdLoader.Builder builder = new AdLoader.Builder(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                    adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // A native ad loaded successfully, check if the ad loader has finished loading
                            // and if so, insert the ads into the list.

                            if (!nativeAds.contains(unifiedNativeAd)) {
                                nativeAds.add(unifiedNativeAd);

                            }
                            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + unifiedNativeAd.getAdvertiser());
                            if (!adLoader.isLoading()) {

                                insertAdsInList();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);

                            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + loadAdError.getMessage());
                            if (!adLoader.isLoading()) {
                                if (!tempList.isEmpty()) {
                                    insertAdsInList();
                                }

                            }
                        }
                    }).build();
                    // Load up to three native ads.
                    adLoader.loadAds(new AdRequest.Builder().build(), 3);

                }
            }).start();
        } catch (Exception ee) {
            //do nothing
        }
    }

    private void insertAdsInList() {
        if (nativeAds.size() < 1) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            int nativeOffset;

            try {
                nativeOffset = tempList.size() / nativeAds.size();

                int offset = (nativeOffset + 1);

                int index;
                if (offset > tempList.size()) {
                    index = 0;
                } else {
                    index = offset;
                }

                Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + nativeAds);
                for (UnifiedNativeAd unifiedNativeAd : nativeAds) {
                    try {
                        tempList.add(index, new HomeTimeline(unifiedNativeAd, 5));
                    } catch (Exception e) {
                        tempList.add(new HomeTimeline(unifiedNativeAd, 5));
                        index = tempList.size() - 1;
                    }
                    if (homeAdapter != null) {

                        homeAdapter.notifyItemInserted(index);
                    }
                    index = index + offset;

                }
                nativeAds.clear();
            } catch (Exception e) {
                //do nothing
            }

        });
    }

    public void chatInboxCount() {
        try {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                chatListenerRegistration = FirebaseFirestore.getInstance()
                        .collection("Conversations")
                        .whereArrayContains("actors", FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .whereEqualTo("lastMessage.receiver", firebaseUser.getUid())
                        .orderBy("lastMessage.timestamp", Query.Direction.DESCENDING)
                        .limit(5)
                        .addSnapshotListener(new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, @Nullable FirebaseFirestoreException e) {
                                if (e != null) {
                                    return;
                                }
                                if (queryDocumentSnapshots.isEmpty()) {
                                    ((MainActivity) getActivity()).setUnseenMsg(-1);
                                } else {

                                    unseen = 0;
                                    for (DocumentSnapshot document : queryDocumentSnapshots) {
                                        Conversation conversation = document.toObject(Conversation.class);
                                        try {
                                            if (!queryDocumentSnapshots.getMetadata().isFromCache()) {

                                                if ((conversation.getLastMessage().getStatus().equals(Message.Status.sent) ||
                                                        conversation.getLastMessage().getStatus().equals(Message.Status.delivered))) {
                                                    unseen = unseen + 1;
                                                }
                                            }

                                        } catch (Exception ex) {
                                            //ignore
                                        }
                                    }
                                    ((MainActivity) getActivity()).setUnseenMsg(unseen);
                                }
                            }
                        });
            }
        } catch (Exception e) {
            //ignore
        }
    }

    public HomeFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nfragment_home, container, false);
    }

    @Override
    public boolean onFragmentBackPressed() {
        if (home) {
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (this.postsListenerRegistration != null) {
            this.postsListenerRegistration.remove();
        }


        if (this.inboxListenerRegistration != null) {
            this.inboxListenerRegistration.remove();
        }

        if (this.chatListenerRegistration != null) {
            this.chatListenerRegistration.remove();
            this.chatListenerRegistration = null;
        }


    }

    @Override
    public void onStop() {
        super.onStop();

        if (lastTime != null) {
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTime.getSeconds() * 1000 + 60000, "last_time");

        }

        if (lastTimeFirst != null) {
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTimeFirst.getSeconds() * 1000 + 60000, "last_time_first");

        }


        if (this.postsListenerRegistration != null) {
            this.postsListenerRegistration.remove();
        }



        if (this.inboxListenerRegistration != null) {
            this.inboxListenerRegistration.remove();
        }

        if (this.chatListenerRegistration != null) {
            this.chatListenerRegistration.remove();
        }
    }

}
