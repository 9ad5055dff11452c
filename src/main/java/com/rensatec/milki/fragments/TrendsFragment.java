/*
 * Shows a scrolling feed of documents from the Firestore "Posts" collection, newest timestamp
 * first, with pull-to-refresh, paging as the user scrolls, native ads mixed in and a block of
 * suggested users. onViewCreated wires the views and listeners and starts getTrendingPosts(false),
 * which fetches a first batch of three posts and builds the adapter over trendingList. After that
 * the scroll listener calls getMoreTrends with the last document as a cursor, for pages of ten.
 * trendingList, the cursor fields and the nativeAds pool are shared by these methods:
 * loadNativeAds fills the pool and getMoreTrends takes ads from it. onStop saves the lastTime and
 * lastTimeFirst timestamps to preferences, and the next getTrendingPosts reads them back to decide
 * what the user has already seen.
 */
package com.rensatec.milki.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.BlogPostAdapter;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class TrendsFragment extends Fragment {

    Context context;

    private RecyclerView trendsRecyclerview;
    private BlogPostAdapter trendsAdapter;
    /**
     * Set for each post in a batch, so only the last post's result survives a load. After a first
     * load it decides whether the refresh query replaces it, and in getMoreTrends it picks between
     * a timestamp and a document cursor.
     */
    boolean alreadySeen;
    private SwipeRefreshLayout refreshLayoutTrends;
    View emptyView,errorView;
    /**
     * Backs the adapter. Items carry a type code: 1 for first-load posts, 2 for paged or newly
     * inserted posts, 5 for ads and 10 for the friend suggestion block.
     */
    private List<HomeTimeline> trendingList = new ArrayList<>();
    TextView loading;
    ProgressBar loadMore;
    private Boolean isFirstPageFirstLoad = true;

    private RecyclerView.LayoutManager layoutManager;
    private int inbox;
    RequestManager requestManager;
    private int pastVisibleItems, visibleItemCount;
    /**
     * Incremented after each successful load. getMoreTrends compares it with 4 before
     * incrementing, so with no refreshes the suggestions come with the third page fetched by
     * scrolling.
     */
    private int page=1;
    Query trendsQuery;
    View imgWatch;
    FirebaseFirestore firestore;
    /**
     * Page size for getMoreTrends; a page with fewer posts than this marks the end of the feed.
     */
    private final static int POSTS_PER_PAGE =10;
    int queryIndex=0;
    /**
     * Last document of the most recent full batch, used as the paging cursor; null once a batch
     * comes back short.
     */
    private DocumentSnapshot trendLastDocument;
    /**
     * Holds the cursor last handed to getMoreTrends, so the scroll listener can refuse to request
     * the same one twice.
     */
    DocumentSnapshot trendSnap;
    private boolean trendLastpage;

    /**
     * Pool of loaded native ads, appended by the loadNativeAds callback and consumed from index 0
     * by getMoreTrends.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private ShimmerFrameLayout mShimmerViewContainer;

    private AdLoader adLoader;
    boolean start,isEmpty,isfirst;
    boolean firstTime=true;
    User currentUser;

    /**
     * The count of adapter items seen when the last load was judged finished; isLoading clears
     * only when the item count grows past it.
     */
    private int previousTotal = 0;
    private int totalItemCount = 0;
    TextView txtFriends;
    TextView txtTrends;
    TextView txtNew;
    private long currentPage = 1;
    private boolean isLoading = true;
    /**
     * Items left before the end at which the next page is requested; the scroll listener sets 2 on
     * page 1 and 7 afterwards.
     */
    private int threshold = 7;
    FirebaseUser firebaseUser;
    private BottomSheetBehavior bottomSheetBehavior;
    private View bottomSheet;
    /**
     * Every headline received, including repeats, so an ad whose headline already arrived is not
     * added to the pool again.
     */
    List<String> nativeAdsHeadlines = new ArrayList<>();
    AdLoader.Builder builder;

    @Override
    public void onResume() {
        // The shimmer is only found in onViewCreated, so it is null until the view exists.
        if (mShimmerViewContainer != null) {
            mShimmerViewContainer.startShimmer();
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for getMoreTrends, which casts it to Activity to post list updates to the UI
        // thread.
        context = getActivity();

        // Ads are requested later by loadNativeAds, which needs the Mobile Ads SDK started first.
        MobileAds.initialize(context);
        requestManager = Utils.initGlide(context);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        firestore = FirebaseFirestore.getInstance();
        // Only read by loadNativeAds, to pick the gender passed in the ad request.
        currentUser = UserUtil.getCurrentUser(context);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The uid is needed for the views updates and the hidden-post filter, so a user missing in
        // onCreate is looked up again here.
        if (firebaseUser == null) {
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        }
    }



    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // empty view
        emptyView=view.findViewById(R.id.empty_view);
        errorView=view.findViewById(R.id.error_view);
        imgWatch= view.findViewById(R.id.video);

        txtFriends = view.findViewById(R.id.friends);
        txtTrends = view.findViewById(R.id.trends);


        txtNew = view.findViewById(R.id.unread_inbox_number);
        trendsRecyclerview = view.findViewById(R.id.trends_recycler);
        refreshLayoutTrends =  view.findViewById(R.id.refresh_trends);
        loading = view.findViewById(R.id.loading);
        loadMore=view.findViewById(R.id.pb_load_more);
        mShimmerViewContainer =  view.findViewById(R.id.shimmer_view_container);

        bottomSheet = view.findViewById(R.id.comment_sheet);
        // BottomSheetBehavior.from throws if comment_sheet is not a child of a CoordinatorLayout
        // with a bottom sheet behavior.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);


        // These casts require the fragment to be hosted by MainActivity.
        txtFriends.setOnClickListener(v -> ((MainActivity) getActivity()).changeTab("Home"));
        imgWatch.setOnClickListener(v -> ((MainActivity) getActivity()).changeTab("watch_videos"));

        txtTrends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                bottomSheet.setVisibility(View.VISIBLE);
                ((MainActivity)getActivity()).hideBottomNavigation();
            }
        });

        refreshLayoutTrends.setOnRefreshListener(() -> {
            // nextInt(5) yields 0 to 4; the value only appears in log output in this class.
            queryIndex=new Random().nextInt((4-0)+1);

            // The refresh appends to trendingList without clearing it, and the whole list is then
            // shuffled.
            getTrendingPosts(true);
                 Handler handler = new Handler();
                    // setting time to remove refreshing progressbar
                handler.postDelayed(() -> {
                    if (refreshLayoutTrends.isRefreshing()) {
                        refreshLayoutTrends.setRefreshing(false);
                    }
                },1500);
            });
        layoutManager = new LinearLayoutManager(getContext());

        trendsRecyclerview.setLayoutManager(layoutManager);
        trendsRecyclerview.setHasFixedSize(true);
        layoutManager = trendsRecyclerview.getLayoutManager();

        trendsRecyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false when nothing remains below, i.e. the list bottom
                // is on screen.
                Boolean isBottomReached = !recyclerView.canScrollVertically(1);
                // Only shows the spinner; no request is made here.
                if(isBottomReached && ( dy > 0 && !trendLastpage)){
                    loadMore.setVisibility(View.VISIBLE);

                }
                // When the cursor is new and the bottom is reached, this branch only shows the
                // spinner. Page requests are made only from the else branch, on scrolls that fail
                // this test.
                if (trendLastDocument!=null && isBottomReached && ( !trendLastpage && !trendLastDocument.equals(trendSnap))) {
                    loadMore.setVisibility(View.VISIBLE);
                    Log.d("Forgiven","onScrolled: getMore called");

                } else {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                    if (dy > 0){
                        // isLoading stays true until the item count grows past previousTotal,
                        // meaning the last requested page has been added to the list.
                        if (isLoading) {

                            if (totalItemCount > previousTotal) {
                                isLoading = false;
                                previousTotal = totalItemCount;
                            }
                        }

                        // Example with threshold 7: 13 items, 4 on screen and the first fully
                        // visible at position 3 give 13 - 4 = 9 <= 3 + 7 = 10, so the next page is
                        // requested.
                        if (currentPage ==1){
                            threshold = 2;
                        }else{
                            threshold = 7;
                        }

                        if (!isLoading && (totalItemCount - visibleItemCount)
                                <= (pastVisibleItems + threshold)) {
                            // The page number advances even when the guard below skips the
                            // request.
                            currentPage++;
                            // Comparing with trendSnap stops the same cursor from being requested
                            // twice. getMoreTrends stores its argument there before querying.
                            if (trendLastDocument!=null && !trendLastpage && !trendLastDocument.equals(trendSnap)) {
                                getMoreTrends(trendLastDocument);
                            }
                            // Blocks further requests until the item count grows past
                            // previousTotal again.
                            isLoading = true;
                        }
                    }
                }
            }
        });

        // Kept hidden until the first batch arrives; the completion listener makes it visible.
        trendsRecyclerview.setVisibility(View.INVISIBLE);
       getTrendingPosts( false);
    }
    /**
     * type == 1 shows an empty state with no retry. Any other value shows the network error with a
     * refresh that retries only when Utils reports a connection.
     */
    private void setErrorView(int type, String message){
        // Both states replace the list and the loading shimmer with errorView.
        mShimmerViewContainer.stopShimmer();
        mShimmerViewContainer.setVisibility(View.GONE);
        trendsRecyclerview.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        TextView txtTitle = errorView.findViewById(R.id.title);
        TextView txtMessage=errorView.findViewById(R.id.message);
        TextView txtRefresh=errorView.findViewById(R.id.refresh);
        ImageView imgError=errorView.findViewById(R.id.error);
        if (type == 1) {

            // message supplies the rest of the title, e.g. "posts" gives "No posts".
            txtTitle.setText("No " + message);
            txtMessage.setVisibility(View.INVISIBLE);
            txtRefresh.setVisibility(View.INVISIBLE);
            imgError.setImageResource(R.drawable.custom);

        } else {
            txtTitle.setText("Unstable Internet Connection");
            txtMessage.setText(message);
            txtRefresh.setText("Refresh");
            imgError.setImageResource(R.drawable.nointernet);

            // Each call sets a new listener, replacing the one from any earlier call.
            txtRefresh.setOnClickListener(view -> {
                if(Utils.isInternetAvailable(getActivity())){
                    mShimmerViewContainer.startShimmer();
                    mShimmerViewContainer.setVisibility(View.VISIBLE);
                    trendsRecyclerview.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.GONE);
                    getTrendingPosts(false);
                }else {
                    Toast.makeText(getActivity(), "Unstable internet connection", Toast.LENGTH_SHORT).show();
                }

            });
        }

    }
    /**
     * Puts a post at the top as a type 2 item and scrolls to it. Before the first load builds the
     * adapter, trendsAdapter is null and the catch swallows the failure, though the post is
     * already in trendingList by then.
     */
    public void getNewPost(Post post){
        if (post!=null){
            try {
                trendingList.add(0, new HomeTimeline(post,2));
                trendsAdapter.notifyItemInserted(0);
                trendsRecyclerview.scrollToPosition(0);
            }catch (Exception e){

            }
        }
    }



    /**
     * lastTime follows the last document of the latest full batch from either load path;
     * lastTimeFirst changes only on a first load. onStop saves both to preferences.
     */
    Timestamp lastTime, lastTimeFirst;
    private void getTrendingPosts(boolean isRefresh) {

        // The stored values are milliseconds written by onStop, which adds one minute to the saved
        // timestamp's whole seconds.
        lastTime = new Timestamp(new Date(PreferencesUtility.getInstance(getContext()).getLastTime("pref_last_time")));
        lastTimeFirst = new Timestamp(new Date(PreferencesUtility.getInstance(getContext()).getLastTime("pref_last_time_first")));

        try {

            firstTime=false;
            List<Post> firstPosts = new ArrayList<>();

            mShimmerViewContainer.startShimmer();
            mShimmerViewContainer.setVisibility(View.VISIBLE);
            trendsRecyclerview.setVisibility(View.INVISIBLE);

            if (firestore == null) {
                firestore = FirebaseFirestore.getInstance();
            }

            // With descending order, startAfter keeps only posts older than the stored
            // pref_last_time, three at a time.
            if (isRefresh) {
                trendsQuery = firestore.collection("Posts").orderBy("timestamp", Query.Direction.DESCENDING).startAfter(new Timestamp(new Date(PreferencesUtility.getInstance(getActivity()).getLastTime("pref_last_time"))))
                        .limit(3);
                } else {

                trendsQuery = firestore.collection("Posts").orderBy("timestamp", Query.Direction.DESCENDING)
                        .limit(3);

            }

            Log.d("Forgiven", "getTrendingPosts: "+queryIndex);

            // The listener is added without an executor, so it runs on the main thread and can
            // touch views.
            trendsQuery.get().addOnCompleteListener(task -> {
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
                trendsRecyclerview.setVisibility(View.VISIBLE);
                if (task.isSuccessful()) {
                    for (DocumentSnapshot document : task.getResult()) {

                        try {
                            Post existingPost = document.toObject(Post.class);
                            // On a refresh a post counts as seen when newer than lastTimeFirst. On
                            // a first load it counts as seen when older. When even the newest
                            // posts predate the stored first-batch time, nothing new has arrived
                            // since it was saved.
                            if (isRefresh){
                                alreadySeen = existingPost.getTimestamp().compareTo(lastTimeFirst) > 0;
                            } else {
                                alreadySeen = existingPost.getTimestamp().compareTo(lastTimeFirst) < 0;
                            }
                            Log.d("Mercy","onComplete: "+existingPost.getTimestamp().compareTo(lastTimeFirst));

                            // Counts every parsed post, hidden ones included, for the last-page
                            // test below.
                            firstPosts.add(existingPost);
                            // Adds the current uid to the post's views array unless it is already
                            // listed there.
                            if (existingPost.getViews()!=null){
                                Log.d("Forgiven","onComplete: Views not null");
                                if (!existingPost.getViews().isEmpty()) {
                                    Log.d("Forgiven","onComplete: Views not empty");
                                    // A missing firebaseUser throws here. The catch skips the rest
                                    // of this post, after it was already counted in firstPosts.
                                    if (!existingPost.getViews().contains(firebaseUser.getUid())) {
                                        Log.d("Forgiven","onComplete: Views not contains");
                                        document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                    }
                                } else {
                                    document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                }
                            } else {
                                document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                            }

                            // Posts whose hidden list contains the current uid are counted but not
                            // shown. The image request is built only for posts with no hidden
                            // list.
                            if (existingPost.getHidden()!=null){
                                if (!existingPost.getHidden().contains(firebaseUser.getUid())){
                                    trendingList.add(new HomeTimeline(existingPost,1));
                                }
                            } else {
                                trendingList.add(new HomeTimeline(existingPost,1));
                                if (!TextUtils.isEmpty(existingPost.getPostimage()) && existingPost.getPostimage().startsWith("http")) {
                                    if (requestManager != null) {
                                        requestManager.load(existingPost.getPostimage());
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // When a first load counts as seen, everything just added is dropped and the
                    // refresh query runs. It starts after the stored pref_last_time rather than
                    // after this batch, so a refresh is not run again: it would get the same batch.
                    if (alreadySeen && !isRefresh){
                        trendingList.clear();
                        getTrendingPosts(true);
                    } else {
                        if (!trendingList.isEmpty()){
                            // On a refresh this shuffles the earlier items together with the new
                            // ones.
                            Collections.shuffle(trendingList);
                        }
                        // Each load builds a new adapter over the same list, then starts filling
                        // the ad pool for later pages.
                        trendsAdapter = new BlogPostAdapter(getActivity(), trendingList, requestManager);
                        trendsRecyclerview.setAdapter(trendsAdapter);
                        trendsAdapter.notifyDataSetChanged();
                        loadNativeAds();

                    }
                    int index = task.getResult().getDocuments().size() - 1;

                    // Fewer than three posts means the collection is exhausted. Clearing the
                    // cursor keeps the scroll listener from asking for more.
                    if(firstPosts.size()<3){
                        Log.d("HomeFragment", "TrendsOver at first load ");
                        trendLastpage = true;
                        trendLastDocument = null;
                    } else {
                        trendLastpage = false;
                        trendLastDocument = task.getResult().getDocuments().get(index);
                        lastTime=(Timestamp) trendLastDocument.get("timestamp");

                        if (!isRefresh){
                            // Only a first load moves lastTimeFirst, so a refresh does not shift
                            // the point that decides what the next session counts as seen.
                            lastTimeFirst=(Timestamp) trendLastDocument.get("timestamp");
                        }
                    }

                       page++;

                } else {

                    mShimmerViewContainer.stopShimmer();
                    mShimmerViewContainer.setVisibility(View.GONE);
                    // A failed task reaches this branch and also the failure listener below, and
                    // each calls setErrorView.
                    setErrorView(0,task.getException().getLocalizedMessage());
                }


            }).addOnFailureListener(e -> {


                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
                setErrorView(0,e.getLocalizedMessage());

            });
        }catch (Exception e){
            // Catches exceptions thrown while the query is being built or sent, before any
            // listener runs.
            mShimmerViewContainer.stopShimmer();
            mShimmerViewContainer.setVisibility(View.GONE);

            setErrorView(0,e.getLocalizedMessage());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only whole seconds are kept and 60000 ms is added. For example, a timestamp at 500 s is
        // stored as 560000 ms and read back by getTrendingPosts as that date.
        if (lastTime!=null) {
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTime.getSeconds() * 1000+(60000L), "pref_last_time");
        }
        if (lastTimeFirst!=null) {
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTimeFirst.getSeconds() * 1000+(60000L), "pref_last_time_first");
        }
    }

    /**
     * Merges two user queries into one suggestion block appended to the end of trendingList: the
     * top 7 users by signature and up to 5 users flagged popular.
     */
    private void loadFriendSuggestions() {
        try {
            Task<QuerySnapshot> topUsers = FirebaseFirestore.getInstance().collection("User").orderBy("signature", Query.Direction.DESCENDING)
                    .limit(7).get();
            Task<QuerySnapshot> popularUsers = FirebaseFirestore.getInstance().collection("User").whereEqualTo("popular", true)
                    .orderBy("signature", Query.Direction.DESCENDING)
                    .limit(5).get();
            List<User> friendsList = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            // Results follow argument order, so popular users come first. A user in both results
            // is added once, and if either query fails nothing is added.
            Tasks.whenAllSuccess(popularUsers, topUsers).addOnSuccessListener(list -> {
                for (Object obj : list) {

                    for (DocumentSnapshot snapshot : ((QuerySnapshot) obj)) {
                        User user = snapshot.toObject(User.class);
                        // The signed-in user is left out, and ids ensures each user appears once.
                        if (!user.getId().equals(firebaseUser.getUid()) && !ids.contains(user.getId())) {
                            ids.add(user.getId());
                            friendsList.add(user);

                        }
                    }

                }
                if (!friendsList.isEmpty()) {

                    // The whole suggestion list becomes a single type 10 item.
                    trendingList.add(new HomeTimeline(friendsList,10));
                    isfirst = false;

                }
                try {
                    // If the item insert notification throws, the catch falls back to a full
                    // refresh.
                    if (!friendsList.isEmpty()) trendsAdapter.notifyItemInserted(trendingList.size() - 1);
                }catch (Exception e){

                    trendsAdapter.notifyDataSetChanged();
                }
            });
        }catch (Exception e){
        }

    }

    /**
     * Starts loading the page after cursor and returns at once. The returned value is
     * trendLastDocument as it stood before this load, because the query's result arrives later on
     * the main thread.
     */
    private DocumentSnapshot getMoreTrends(DocumentSnapshot cursor) {
        // Stored before anything else, so a scroll event arriving while this page loads finds the
        // cursor already used.
        trendSnap = cursor;
        try {
            Log.d("getMorePosts", " gettingPaginatedPosts: called fresh data");
            List<Post> temp = new ArrayList<>();
            List<HomeTimeline> pageItems = new ArrayList<>();

            // Index of the last item before this page. The new items start at trendstart + 1 in
            // the range notification.
            int trendstart = trendingList.size()-1;

            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The query is only built on this thread. The completion listener has no
                    // executor, so it runs on the main thread.
                    trendsQuery =firestore.collection("Posts").orderBy("timestamp", Query.Direction.DESCENDING);

                    // When the last load counted as seen, paging continues from lastTime instead
                    // of the document cursor. A lastTime newer than lastTimeFirst is first
                    // replaced by the stored pref_last_time.
                    if (alreadySeen) {
                        if (lastTime.compareTo(lastTimeFirst) > 0) {
                            lastTime = new Timestamp(new Date(PreferencesUtility.getInstance(getActivity()).getLastTime("pref_last_time")));
                        }
                        trendsQuery = firestore.collection("Posts").orderBy("timestamp", Query.Direction.DESCENDING).limit(POSTS_PER_PAGE)
                                .startAfter(lastTime);
                    } else {
                        trendsQuery = firestore.collection("Posts").orderBy("timestamp", Query.Direction.DESCENDING).limit(POSTS_PER_PAGE)
                                .startAfter(cursor);
                    }



                    trendsQuery.get().addOnCompleteListener(task -> {



                        loadMore.setVisibility(View.GONE);

                        if (task.isSuccessful()) {

                            for (DocumentSnapshot document : task.getResult()) {

                                try {
                                    Post existingPost = document.toObject(Post.class);
                                    // Each post recomputes the flag, so the last post of this page
                                    // decides how the next page is queried.
                                    if (alreadySeen) {
                                        alreadySeen = existingPost.getTimestamp().compareTo(lastTime) < 0;
                                    } else {
                                        alreadySeen = existingPost.getTimestamp().compareTo(lastTimeFirst) < 0;
                                    }


                                    if (existingPost.getViews()!=null){
                                        Log.d("Forgiven","onComplete: Views not null");
                                        if (!existingPost.getViews().isEmpty()) {
                                            Log.d("Forgiven","onComplete: Views not empty");
                                            if (!existingPost.getViews().contains(firebaseUser.getUid())) {
                                                Log.d("Forgiven","onComplete: Views not contains");
                                                document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                            }
                                        } else {
                                            // Unlike the arrayUnion case, these updates replace
                                            // the whole views field with a list holding only the
                                            // current uid.
                                            document.getReference().update("views", Arrays.asList(firebaseUser.getUid()));
                                        }
                                    } else {
                                        document.getReference().update("views", Arrays.asList(firebaseUser.getUid()));
                                    }

                                    // Counts posts only, without ads, for the last-page test.
                                    temp.add(existingPost);
                                    // While ads remain, one is put in front of a post whenever
                                    // pageItems's size is a multiple of 3, and taken from the front
                                    // of nativeAds. This gives ad, post, post, ad, post, post and
                                    // so on. Once the pool runs out, posts follow one another.
                                    if (pageItems.size() % 3 == 0) {
                                        if (nativeAds.size() > 0) {
                                            UnifiedNativeAd ad = nativeAds.get(0);
                                            pageItems.add(new HomeTimeline(ad, 5));
                                            nativeAds.remove(0);
                                        }
                                    }
                                    pageItems.add(new HomeTimeline(existingPost,2));
                                    if (!TextUtils.isEmpty(existingPost.getPostimage()) && existingPost.getPostimage().startsWith("http")) {
                                        if (requestManager != null) {
                                            requestManager.load(existingPost.getPostimage());
                                        }
                                    }

                                    Log.d("getMorePosts", " This trend is " + existingPost.getPostid());

                                } catch (Exception e) {

                                }


                            }

                            Log.d("Forgiven", " Temp List " + queryIndex);


                            // Adds the page to the shared list on the UI thread. If context is
                            // null, it falls back to getActivity, which may also be null, and the
                            // outer catch handles that.
                            if (context!=null) {
                                ((Activity) context).runOnUiThread(() -> {
                                        try {


                                            trendingList.addAll(pageItems);
                                            trendsAdapter.notifyDataSetChanged();
                                            trendsAdapter.notifyItemRangeInserted(trendstart + 1, pageItems.size());
                                            // Refills the ad pool once this page has used up every
                                            // ad.
                                            if (nativeAds.isEmpty()) {
                                                loadNativeAds();
                                            }


                                        }catch (Exception e){
                                            Log.d("getMorePosts", " Trendlist " + trendingList+" withException "+e.getLocalizedMessage());

                                        }
                                });

                            } else {
                               try {
                                   getActivity().runOnUiThread(() -> {
                                      try {

                                              trendingList.addAll(pageItems);
                                              trendsAdapter.notifyDataSetChanged();
                                              trendsAdapter.notifyItemRangeInserted(trendstart + 1, pageItems.size());
                                          if (nativeAds.isEmpty()) {
                                              loadNativeAds();
                                          }

                                      }catch (Exception e){
                                           Log.d("getMorePosts", " Trendlist " + trendingList+" withException "+e.getLocalizedMessage());

                                         }
                                         });
                               }catch (Exception e){

                               }
                            }


                            if (page==4) {
                                loadFriendSuggestions();
                            }
                            // The cursor and last-page flag are set right after the UI update is
                            // posted, so the scroll listener checks them against the new state.
                            int index = task.getResult().getDocuments().size() - 1;

                            if (temp.size() < POSTS_PER_PAGE) {
                                trendLastpage = true;
                                trendLastDocument = null;
                            } else {
                                trendLastpage = false;
                                trendLastDocument = task.getResult().getDocuments().get(index);
                                // The new lastTime is what onStop saves as pref_last_time.
                                lastTime = (Timestamp) trendLastDocument.get("timestamp");
                            }

                            page++;
                        }

                    });
                }
            }).start();

        }catch (Exception e){

        }

        return trendLastDocument;
    }
    /**
     * Requests up to 5 native ads per call. Each ad arrives through the callback, and the pool
     * keeps only ads with a headline not seen before.
     */
    void loadNativeAds(){

        try {
            Log.d("Home", "NativeAds: called");
            builder = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000000");
            adLoader = builder.forUnifiedNativeAd(
                    ad -> {
                        if (!nativeAdsHeadlines.contains(ad.getHeadline())) {
                            nativeAds.add(ad);
                        }

                        // Recorded even for ads that were not added, so the list can hold repeated
                        // headlines.
                        nativeAdsHeadlines.add(ad.getHeadline());
                        Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + ad.getHeadline());
                    }).withAdListener(
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            super.onAdFailedToLoad(adError);
                            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + adError.getMessage());
                        }
                    }).build();
            // adGender stays 0 unless the gender is exactly "Female" or "Male", compared
            // case-sensitively.
            int adGender = 0;
            if (currentUser!=null){

                if (TextUtils.equals(currentUser.getGender(),"Female")){
                    adGender = AdRequest.GENDER_FEMALE;
                } else if (TextUtils.equals(currentUser.getGender(),"Male")){
                    adGender = AdRequest.GENDER_MALE;
                }
            }
            // The second argument is the number of ads requested in this load.
            adLoader.loadAds(new AdRequest.Builder().setGender(adGender).build(), 5);
        }catch (Exception e){

        }
    }

    /**
     * Spreads up to four of the newest pooled ads evenly through trendingList, oldest of those
     * first, leaving them in the pool. With an empty pool it loads ads instead.
     */
    private void insertAdsTrending() {
        if (nativeAds.size() < 1) {
            loadNativeAds();
        } else {
            try {
                // Example: 30 items and 4 ads give gap 30 / 4 + 1 = 8. The ads go in at 8, 16, 24
                // and 32 as the list grows to 31, 32, 33 and 34 items.
                int gap = trendingList.size() / nativeAds.size() + 1;
                int index = gap;
                // If gap is larger than the list, as with an empty list (gap 1, size 0), inserting
                // starts at index 0.
                if (gap > trendingList.size()) {
                    index = 0;
                }

                List<UnifiedNativeAd> adsToInsert = new ArrayList<>();

                if (nativeAds.size() > 3) {

                    adsToInsert.add(nativeAds.get(nativeAds.size() - 4));
                }
                if (nativeAds.size() > 2) {

                    adsToInsert.add(nativeAds.get(nativeAds.size() - 3));
                }
                if (nativeAds.size() > 1) {

                    adsToInsert.add(nativeAds.get(nativeAds.size() - 2));
                }

                adsToInsert.add(nativeAds.get(nativeAds.size() - 1));

                Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + nativeAds);


                for (UnifiedNativeAd ad : adsToInsert) {

                    // An index beyond the list's current size makes add throw, and the catch then
                    // stops the remaining inserts.
                    trendingList.add(index, new HomeTimeline(ad, 5));
                    if (trendsAdapter!=null) {
                        trendsAdapter.notifyDataSetChanged();
                        trendsAdapter.notifyItemInserted(index);
                    }

                    index = index + gap;

                }
                adsToInsert.clear();

            } catch (Exception e) {

            }
        }
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The returned view's children are looked up in onViewCreated, which runs after this.
        return inflater.inflate(R.layout.nfragment_trends, container, false);
    }
}
