/*
 * Shows a vertical feed of full-screen videos from the Firestore "Videos" collection. Each fling
 * settles on one video. The feed first comes from creators the signed-in user follows; after a
 * pull-to-refresh it comes from all videos, ranked by likers. getVideos loads the first page,
 * records the user as a viewer of every fetched video, skips videos the user hid and puts unseen
 * videos ahead of seen ones. getMoreVideos then pages on with startAfter from the lastDocument
 * cursor whenever the scroll listener finds the user near the end. Both write into the shared
 * posts and mediaObjects lists behind the adapter and player view, send video URLs to a preloading
 * service, and may load or show a rewarded ad. A screen wake lock is taken once a page loads and
 * released on pause, stop or destroy.
 */
package com.rensatec.milki.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.HomeAdapter;
import com.rensatec.milki.adapter.VideoPlayerRecyclerAdapter;
import com.rensatec.milki.custom.RecyclerSnapItemListener;
import com.rensatec.milki.custom.VideoPlayerRecyclerView;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.MediaObject;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.services.VideoPreLoadingService;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyVideosFragment extends Fragment {

    TextView commentHeader;
    View bottomComment, closeBtn;
    TextInputEditText edtComment;
    CircleImageView imgProfile;
    ImageButton btnPost;
    TextView txtFollowing, txtPopular, txtFriends;
    private View emptyView, errorView;
    RecyclerView emp_recyclerview;
    private ShimmerFrameLayout mShimmerViewContainer;
    private HomeAdapter homeAdapter;
    Context context;

    boolean isEmpty;
    ImageView imgDot;
    /**
     * Creators shown in the empty-state carousel; setEmptyView appends the creator of each fetched
     * video here and builds HomeAdapter over this list.
     */
    private List<HomeTimeline> tempList = new ArrayList<>();

    /**
     * Page size for getMoreVideos; the first page from getVideos asks for two fewer, 7 - 2 = 5
     * documents.
     */
    private static final int POSTS_PER_PAGE = 7;

    VideoPlayerRecyclerView recyclerView;

    /**
     * Rows of the feed behind VideoPlayerRecyclerAdapter; loads append to it, or clear it first on
     * refresh and in getNewVideo, and then notify the adapter.
     */
    ArrayList<HomeTimeline> posts = new ArrayList<>();
    /**
     * Playable media for the feed, handed to the player view through setMediaObjects; each load
     * adds a post's media here alongside adding that post to posts.
     */
    ArrayList<MediaObject> mediaObjects = new ArrayList<>();

    VideoPlayerRecyclerAdapter adapter;
    RequestManager requestManager;
    /**
     * Built by getVideos and reused by getMoreVideos as the base for startAfter, so later pages
     * follow whichever ordering the last getVideos call chose.
     */
    Query query = null;

    static boolean friends;
    /**
     * Screen wake lock taken with a ten-minute timeout after a first page loads; onPause, onStop
     * and onDestroy release it if held.
     */
    private PowerManager.WakeLock wakeLock;
    private FirebaseUser firebaseUser;

    private boolean refresh;
    SwipeRefreshLayout refreshLayout;


    private int visibleItemCount;
    /**
     * Row count recorded when the last load finished; the scroll listener treats a rise above it
     * as the end of a load.
     */
    private int previousTotal = 0;
    private int totalItemCount = 0;
    private long currentPage = 1;
    /**
     * How many rows from the end a downward scroll may come before the next page is requested.
     */
    private int threshold = 5;
    /**
     * Starts true; the scroll listener clears it once the row count rises above previousTotal and
     * sets it again each time it checks the threshold, so one rise allows one request.
     */
    private boolean isloading = true;

    private RecyclerView.LayoutManager layoutManager;
    private int pastVisibleItems;
    private boolean adLoading;
    private RewardedAd rewardedAd;
    private boolean videoShown;
    private ProgressBar pb_loading;
    boolean isLastPage;
    /**
     * Cursor after the last fetched document; null once a short page shows the feed is exhausted,
     * which stops further paging.
     */
    private DocumentSnapshot lastDocument;
    /**
     * Cursor given to the latest getMoreVideos call; while it equals lastDocument that page has
     * already been asked for, so the scroll listener does not ask again. A failed fetch resets it
     * to null.
     */
    private DocumentSnapshot tempSnap;
    private ArrayList<String> videoList;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the Mobile Ads SDK before any RewardedAd is created below or in loadRewardedAd.
        MobileAds.initialize(getActivity());
        context = getActivity();
        // SCREEN_DIM_WAKE_LOCK keeps the display on, possibly dimmed, while held; getVideos
        // acquires it.
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TikTok: Dim");
        // Read once here; the uid is used for the follower filter, the views list and the hidden
        // check.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Rewarded ad for one ad unit; loadRewardedAd replaces it with an ad for another unit
        // whenever it is not loaded.
        rewardedAd = new RewardedAd(getActivity(),
                "ca-app-pub-0000000000000000/0000000000");
    }


    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so the recycler view and adapter exist by
        // the time getVideos fills them.
        requestManager = Utils.initGlide(getContext());
        getVideos();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tk_fragment, container, false);
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorView = view.findViewById(R.id.error_view);
        emptyView = view.findViewById(R.id.empty_view);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        refreshLayout = view.findViewById(R.id.refresh_list);
        emp_recyclerview = view.findViewById(R.id.empty_recycler);
        closeBtn = view.findViewById(R.id.close);
        pb_loading = view.findViewById(R.id.pb_load_more);

        recyclerView = view.findViewById(R.id.postRV);
        txtFollowing = view.findViewById(R.id.myfeed);
        imgDot = view.findViewById(R.id.indicatior);
        txtPopular = view.findViewById(R.id.popular);

        commentHeader = view.findViewById(R.id.header);
        edtComment = view.findViewById(R.id.comment_field);
        imgProfile = view.findViewById(R.id.cir_profile);
        btnPost = view.findViewById(R.id.post_btn);
        bottomComment = view.findViewById(R.id.bottom_comment);
        // Styles the following tab as the active one and shows the feed in place of the empty
        // state.
        setFriends();

        // The popular tab pauses playback before asking MainActivity to switch to the watch_videos
        // tab, so this feed does not keep playing behind it.
        txtPopular.setOnClickListener((v) -> {
            playerPause();
            ((MainActivity) getActivity() ) .changeTab("watch_videos");
        });
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        // attachToRecyclerView throws IllegalStateException if the view already has a fling
        // listener, which the empty catch ignores.
        try {
            snapHelper.attachToRecyclerView(recyclerView);
        }catch (Exception e){}

        requestManager = Utils.initGlide(getContext());
        // The adapter is built over the posts field, which later loads change in place before
        // calling notify.
        adapter = new VideoPlayerRecyclerAdapter(posts, requestManager);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        recyclerView.setAdapter(adapter);

        // Kept for the scroll listener, which casts it back to LinearLayoutManager to find the
        // first fully visible row.
        layoutManager = recyclerView.getLayoutManager();




        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once the list cannot move further down, that is,
                // once the last row is reached.
                boolean isScrolledDown = !recyclerView.canScrollVertically(1);

                // The spinner shows for a downward scroll at the bottom while more pages may
                // exist; getMoreVideos hides it when its fetch completes.
                if (isScrolledDown && !isLastPage && dy > 0) {
                    pb_loading.setVisibility(View.VISIBLE);
                }
                // At the bottom, with a cursor whose page has not been asked for yet, this event
                // only shows the spinner and returns, skipping the paging check below.
                if (lastDocument != null) {
                    if (isScrolledDown && !isLastPage) {
                        if (!lastDocument.equals(tempSnap)) {
                            pb_loading.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                }

                // visibleItemCount is the number of attached rows, totalItemCount the adapter's
                // row count, and pastVisibleItems the position of the first fully visible row, or
                // -1 if none is.
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();

                // check for scroll down
                if (dy > 0) {
                    // Check for the loading status
                    if (isloading) {
                        // A load counts as finished once the row count passes the count seen
                        // before it; for example, previousTotal 0 and 5 rows clear isloading and
                        // record 5.
                        if (totalItemCount > previousTotal) {
                            isloading = false;
                            previousTotal = totalItemCount;
                        }
                    }

                    // Example: with 5 rows, 1 attached and row 0 fully visible, 5 - 1 = 4 is at
                    // most 0 + 5, so the next page is requested; with 12 rows and row 3 visible,
                    // 11 > 8 and nothing happens yet.
                    if (!isloading && (totalItemCount - visibleItemCount)
                            <= (pastVisibleItems + threshold)) {

                        ++currentPage;
                        // The tempSnap check keeps one cursor from being requested twice; with no
                        // cursor there is no further page.
                        if (lastDocument != null) {
                            if (!lastDocument.equals(tempSnap)) {
                                getMoreVideos(lastDocument);
                            }
                        }

                        // Set even when no request is made, so another request needs the row count
                        // to rise again.
                        isloading = true;
                    }

                }

            }
        });

        refreshLayout.setOnRefreshListener(() -> {
            // Sets refresh so getVideos empties both lists and switches to the all-videos query;
            // the current video is paused first.
            recyclerView.setVisibility(View.INVISIBLE);
            refresh = true;
            playerPause();
            getVideos();
            imgDot.setVisibility(View.INVISIBLE);
            // After 1.5 seconds the spinner stops and the feed and dot show again, whether or not
            // the fetch has finished.
            Handler handler = new Handler();
            Runnable run = () -> {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                imgDot.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            };

            handler.postDelayed(run, 1500);


        });

        // The feed starts hidden; getVideos shows it once its query succeeds or fails.
        recyclerView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onResume() {
        // The shimmer placeholder runs until getVideos stops and hides it; the null check covers a
        // view that was never created.
        if (mShimmerViewContainer != null)
            mShimmerViewContainer.startShimmer();
        super.onResume();
    }

    private void setFriends() {

        // Marks the following tab as active: white at 18 sp, against the popular tab in textAlt at
        // 17 sp.
        txtFollowing.setTextColor(getActivity().getResources().getColor(R.color.white));
        txtPopular.setTextColor(getActivity().getResources().getColor(R.color.textAlt));

        txtFollowing.setTextSize(18);
        txtPopular.setTextSize(17);

        imgDot.setColorFilter(getActivity().getResources().getColor(R.color.blue));
        recyclerView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);

        emptyView.setVisibility(View.GONE);
        emp_recyclerview.setVisibility(View.GONE);

    }

    private void setEmptyView() {
        // Swaps the feed for the empty state: a horizontal, snapping carousel of creators drawn
        // from up to nine videos.
        isEmpty = true;
        Log.d("HomeFragment", "Method setEptyView ");
        recyclerView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emp_recyclerview.setVisibility(View.VISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.HORIZONTAL, false);
        emp_recyclerview.setLayoutManager(layoutManager);
        // The snap listener does nothing; the helper is attached only so the carousel settles on
        // one item at a time, and a repeated attach throws, which the catch ignores.
        com.rensatec.milki.custom.PagerSnapHelper snapHelper = new com.rensatec.milki.custom.PagerSnapHelper(new RecyclerSnapItemListener() {
            @Override
            public void onItemSnap(int position) {
            }

        });
        try {
            snapHelper.attachToRecyclerView(emp_recyclerview);
        }catch (Exception e){}
        // homeAdapter may still be null here on the first call; the completed query sets a new one
        // below.
        emp_recyclerview.setAdapter(homeAdapter);

        List<HomeTimeline> temp = new ArrayList<>();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("Videos").limit(9)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {

                        // Each video's creator becomes one carousel item; a document that fails to
                        // convert is logged and skipped.
                        for (DocumentSnapshot snapshot : task.getResult()) {
                            try {
                                Post post = snapshot.toObject(Post.class);
                                temp.add(new HomeTimeline(post.getCreator(), 0));
                                tempList.add(new HomeTimeline(post.getCreator(), 0));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }


                        Log.d("HomeFragment", "Method setEptyView List" + temp);

                        // context was captured in onCreate; getActivity is the fallback if it is
                        // null.
                        if (context != null){
                            homeAdapter = new HomeAdapter(context, requestManager, tempList);
                        }else {
                            homeAdapter = new HomeAdapter(getActivity(), requestManager, tempList);
                        }
                        emp_recyclerview.setAdapter(homeAdapter);

                        homeAdapter.notifyDataSetChanged();


                    }
                });
    }


    private void startPreloadCacheService(ArrayList<String> videoList) {
        // Passes the video URLs to VideoPreLoadingService under the video_list extra.
        Intent intent = new Intent(getContext(), VideoPreLoadingService.class);
        intent.putStringArrayListExtra("video_list", videoList); // list of strings
        getContext().startService(intent);
        Log.d("servicestarted", " gettingPaginatedPosts: called ");
    }



    private void getVideos() {

        // videoList collects URLs to preload; tempViewed and tempMedia hold already-seen videos
        // until the unseen ones are placed.
        ArrayList<String> videoList = new ArrayList<>();
        List<HomeTimeline> tempViewed = new ArrayList<>();
        List<MediaObject> tempMedia = new ArrayList<>();
        String uid = firebaseUser.getUid();

          // First page: videos whose creator's followers include the user, newest first, then by
          // likers, at most 7 - 2 = 5.
          query = FirebaseFirestore.getInstance()
                .collection("Videos")
                .whereArrayContains("creator.followers", uid)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .orderBy("likers", Query.Direction.DESCENDING)
                .limit(POSTS_PER_PAGE-2);
        // On refresh the feed is emptied, and the first page comes from all videos instead, most
        // liked first, then newest.
        if (refresh){
            mediaObjects.clear();
            posts.clear();
            // The emptied list counts from zero again, so paging can start anew.
            previousTotal = 0;
            adapter.notifyDataSetChanged();
            query = FirebaseFirestore.getInstance()
                    .collection("Videos")
                    .orderBy("likers", Query.Direction.DESCENDING)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(POSTS_PER_PAGE-2);
        }

        query.get()
                .addOnSuccessListener(querySnapshot -> {


            try {
                // This local posts shadows the field and holds every fetched post, hidden ones
                // included; this.posts is the feed.
                List<Post> posts = new ArrayList<>();

                for (DocumentSnapshot snapshot : querySnapshot) {
                    Post post = snapshot.toObject(Post.class);
                    posts.add(post);

                    // Every fetched video, hidden or not, records the user as a viewer. The uid is
                    // added with arrayUnion when missing, or the field is set to a one-element
                    // list when it is null or empty. The in-memory post keeps the views it was
                    // read with, so a video first recorded on this load still sorts as unseen
                    // below.
                    if (post.getViews() != null) {
                        Log.d("Forgiven", "onComplete: Views not null");
                        if (!post.getViews().isEmpty()) {
                            Log.d("Forgiven", "onComplete: Views not empty");
                            if (!post.getViews().contains(firebaseUser.getUid())) {
                                Log.d("Forgiven", "onComplete: Views not contains");
                                snapshot.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                            }
                        } else {
                            snapshot.getReference().update("views", Arrays.asList(firebaseUser.getUid()));
                        }
                    } else {
                        snapshot.getReference().update("views", Arrays.asList(firebaseUser.getUid()));
                    }
                    // Videos the user hid are counted for paging but not shown.
                    if (post.getHidden() != null && post.getHidden().contains(firebaseUser.getUid())) continue;
                    Log.d("TikTok", "getPosts: " + post.getDescription());

                    MediaObject media = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());

                    // Unseen videos go first; already viewed ones are appended after the loop
                    if (post.getViews() == null || !post.getViews().contains(firebaseUser.getUid())) {
                        this.posts.add(new HomeTimeline(post, 0));
                        mediaObjects.add(media);

                        // The player view gets the list after each unseen video is added, and
                        // again below once the seen ones follow.
                        recyclerView.setMediaObjects(mediaObjects);
                        videoList.add(media.getMedia_url());
                    } else {
                        tempMedia.add(media);
                        tempViewed.add(new HomeTimeline(post, 0));
                    }

                }

                 // Only the URLs of unseen videos are sent for preloading.
                 startPreloadCacheService(videoList);

                 if (!tempMedia.isEmpty()){
                     mediaObjects.addAll(tempMedia);
                     this.posts.addAll(tempViewed);

                     recyclerView.setMediaObjects(mediaObjects);
                 }

                recyclerView.setVisibility(View.VISIBLE);

                if (mShimmerViewContainer != null) {
                    mShimmerViewContainer.stopShimmer();
                    mShimmerViewContainer.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
                // Posted so playVideo runs after the recycler view has handled the data change.
                recyclerView.post(() -> recyclerView.playVideo());

                // Checking for last page
                int lastIndex = querySnapshot.getDocuments().size() - 1;
                // Counts fetched documents, hidden ones included. Example: 3 documents is below 5,
                // so this is the last page and no cursor is kept; 5 documents with 2 hidden add 3
                // rows to an empty feed, 3 < 5, so getMoreVideos runs at once.
                if (posts.size() < POSTS_PER_PAGE - 2) {
                    isLastPage = true;
                    lastDocument = null;
                } else {
                    try {
                        isLastPage = false;
                        lastDocument = querySnapshot.getDocuments().get(lastIndex);
                        Log.d("MainRepository", "LastDocument: " + lastIndex);
                        // A page left short of rows by hidden videos cannot scroll, so the
                        // next page is asked at once.
                        if (this.posts.size() < posts.size()) getMoreVideos(lastDocument);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (posts.isEmpty() && friends) {
                    setEmptyView();
                }

                // A rewarded ad is fetched after each first page if none is loaded; loadRewardedAd
                // shows it on arrival if none has been shown yet.
                if (rewardedAd != null && !rewardedAd.isLoaded()) {
                    loadRewardedAd();
                }

            } catch (Exception e) {
                // Any error while building the page stops the shimmer and returns, so the wake
                // lock below is not taken.
                if (mShimmerViewContainer != null) {
                    mShimmerViewContainer.stopShimmer();
                    mShimmerViewContainer.setVisibility(View.GONE);
                }
                return;
            }


            try {
                // The lock lapses after ten minutes unless onPause, onStop or onDestroy releases
                // it first; an error while acquiring it is ignored.
                wakeLock.acquire(600000L /*10 minutes*/);
            } catch (Exception e) {
            }

                })
                .addOnFailureListener(e -> {
                    // viewType 0 selects the connectivity error with a Refresh retry, showing the
                    // failure's message.
                    setErrorView(0, e.getLocalizedMessage());
                    Log.d("CrashHandler", "onFailure: " + e.getLocalizedMessage());
                    recyclerView.setVisibility(View.VISIBLE);
                    if (mShimmerViewContainer != null) {
                        mShimmerViewContainer.stopShimmer();
                        mShimmerViewContainer.setVisibility(View.GONE);
                    }
                });

    }




    /**
     * viewType 1 shows a "No <message>" state with no retry. Any other value shows a connectivity
     * error whose Refresh button retries only when Utils reports the internet as available.
     */
    private void setErrorView(int viewType, String message) {
        if (mShimmerViewContainer != null) {
            mShimmerViewContainer.stopShimmer();
            mShimmerViewContainer.setVisibility(View.GONE);
        }
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        // The error layout's title, message, refresh label and image serve both kinds of error.
        TextView title = errorView.findViewById(R.id.title);
        TextView error = errorView.findViewById(R.id.message);
        TextView refresh = errorView.findViewById(R.id.refresh);
        ImageView imageView = errorView.findViewById(R.id.error);

        if (viewType == 1) {
            title.setText("No " + message);
            error.setVisibility(View.INVISIBLE);
            refresh.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.custom);
        } else {
            title.setText("Unstable Internet Connection");
            error.setText(message);
            refresh.setText("Refresh");
            imageView.setImageResource(R.drawable.nointernet);
            // The retry restores the shimmer and hides the error view, then calls getVideos with
            // the current refresh flag, so the feed is cleared only if a pull-to-refresh happened
            // earlier.
            refresh.setOnClickListener((view) -> {
                if (Utils.isInternetAvailable(getActivity())) {
                    if (mShimmerViewContainer != null) {
                        mShimmerViewContainer.setVisibility(View.VISIBLE);
                        mShimmerViewContainer.startShimmer();
                    }
                    recyclerView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.GONE);
                    getVideos();
                } else {
                    Toast.makeText(getActivity(), "Unstable internet connection", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    private DocumentSnapshot getMoreVideos( DocumentSnapshot tempSnap) {
        // Recording the cursor before the fetch keeps the scroll listener from requesting the same
        // page while it is in flight.
        this.tempSnap = tempSnap;
        // Playback pauses during a page load; the posted playVideo call after the insert starts it
        // again.
        playerPause();
        Log.d("getMorePosts", " gettingPaginatedPosts: called fresh data");
        // This local tempList shadows the field used by setEmptyView and collects the page's
        // visible rows.
        List<HomeTimeline> tempList = new ArrayList<>();

        try {

            // Position of the last row before the new page, taken before the insert.
            int currentSize = posts.size() - 1;
            ArrayList<String> videoList = new ArrayList<>();
            // When getVideos has built no query, paging falls back to the followed-creators query.
            if (query == null){
                query = FirebaseFirestore.getInstance()
                        .collection("Videos")
                        .whereArrayContains("creator.followers", firebaseUser.getUid())
                        .orderBy("timestamp", Query.Direction.DESCENDING)
                        .orderBy("likers", Query.Direction.DESCENDING)
                        .limit(POSTS_PER_PAGE);
            }

            // startAfter reads the lastDocument field, which the callers also pass in as tempSnap;
            // limit(7) replaces the base query's limit of 5.
            query.startAfter(lastDocument).
                    limit(POSTS_PER_PAGE)
                    .get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {

                            for (DocumentSnapshot snapshot : task.getResult()) {
                                try {
                                    Post post = snapshot.toObject(Post.class);
                                    // Hidden videos are dropped before they are preloaded or
                                    // marked as viewed, unlike on the first page.
                                    if (post.getHidden() != null && post.getHidden().contains(firebaseUser.getUid())) continue;

                                    videoList.add(post.getPostimage());
                                    tempList.add(new HomeTimeline(post, 0));
                                    if (post.getViews() != null) {
                                        Log.d("Forgiven", "onComplete: Views not null");
                                        if (!post.getViews().isEmpty()) {
                                            Log.d("Forgiven", "onComplete: Views not empty");
                                            if (!post.getViews().contains(firebaseUser.getUid())) {
                                                Log.d("Forgiven", "onComplete: Views not contains");
                                                snapshot.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                            }
                                        } else {
                                            snapshot.getReference().update("views", Arrays.asList(firebaseUser.getUid()));
                                        }
                                    } else {
                                        snapshot.getReference().update("views", Arrays.asList(firebaseUser.getUid()));
                                    }

                                    // Unlike the first page, videos keep their fetched order, seen
                                    // or not, and any conversion or update error skips the rest of
                                    // that document.
                                    MediaObject media = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());
                                    mediaObjects.add(media);
                                    Log.d("getMorePosts", " This post is " + post.getPostid());
                                } catch (Exception e) {

                                }

                            }

                            Log.d("getMorePosts", " Temp List " + tempList.size());
                            Log.d("getMorePosts", " Full List " + posts.size());
                            try {


                                startPreloadCacheService(videoList);
                                posts.addAll(tempList);
                                recyclerView.setMediaObjects(mediaObjects);
                                adapter.notifyDataSetChanged();
                                adapter.notifyItemRangeInserted(currentSize, posts.size());
                                recyclerView.post(() -> recyclerView.playVideo());
                                // Each page load either fetches a rewarded ad or, when one is
                                // already loaded, shows it, so ads appear between pages.
                                if (rewardedAd != null) {
                                    if (!rewardedAd.isLoaded()) {
                                        loadRewardedAd();
                                    } else {
                                        showRewardedVideo();
                                    }
                                }
                                Log.d("getMorePosts", " MoreFull List " + posts.size());
                            } catch (Exception e) {
                                Log.d("getMorePosts", " Trendlist " + posts + " withException " + e.getLocalizedMessage());
                            }
                            pb_loading.setVisibility(View.GONE);


                            int lastIndex = task.getResult().getDocuments().size() - 1;
                            // Fewer than 7 documents means the feed is exhausted. For example, a page
                            // of 4 sets isLastPage and clears the cursor, so no further requests
                            // are made.
                            if (task.getResult().getDocuments().size() < POSTS_PER_PAGE) {
                                this.isLastPage = true;
                                this.lastDocument = null;
                                if (getView() != null) Snackbar.make(getView(), "Stories Visited, follow more people to get more", Snackbar.LENGTH_SHORT).show();
                            } else {
                                this.lastDocument = task.getResult().getDocuments().get(lastIndex);
                                // A page of hidden videos adds no row to scroll to, so the next page
                                // is asked at once.
                                if (tempList.isEmpty()) getMoreVideos(this.lastDocument);
                            }

                        } else {
                            // A failed fetch hides the spinner and frees the cursor and the load
                            // flag, so the next scroll asks for this page again.
                            pb_loading.setVisibility(View.GONE);
                            this.tempSnap = null;
                            isloading = false;
                        }
                    });
        }catch (Exception e){}
        // Returns the cursor as it stands when the call is made, before the fetch completes; the
        // callers here ignore it.
        return lastDocument;
    }

    private void showRewardedVideo() {
        // An ad is shown only while online and once loaded; the player pauses for it.
        if (Utils.isInternetAvailable(getActivity()) && rewardedAd.isLoaded()) {
            playerPause();
            // Opening, closing or earning a reward each mark an ad as shown, which stops
            // loadRewardedAd from showing the next one as soon as it loads; closing or earning
            // also resumes the player.
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    videoShown = true;
                }

                @Override
                public void onRewardedAdClosed() {
                    videoShown = true;
                    playerResume();
                }

                @Override
                public void onUserEarnedReward( RewardItem reward) {
                    playerResume();
                    videoShown = true;
                }

                // A failed show leaves the player paused until another play or resume call.
                @Override
                public void onRewardedAdFailedToShow(int errorCode) {

                }
            };
            rewardedAd.show(getActivity(), adCallback);
        }
    }

    private void loadRewardedAd() {
        if (Utils.isInternetAvailable(getActivity())) {
            // A RewardedAd that is not loaded is replaced by a new one rather than reloaded.
            if (rewardedAd == null || !rewardedAd.isLoaded()) {
                rewardedAd = new RewardedAd(getActivity(),
                        "ca-app-pub-0000000000000000/1111111111");
                adLoading = true;
                rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onRewardedAdLoaded() {
                        adLoading = false;

                        // Only the first ad to load is shown automatically, since videoShown is
                        // only ever set to true; it is set at once so a second load cannot queue
                        // another show. After that, ads are shown from getMoreVideos.
                        if (!videoShown) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showRewardedVideo();
                                }
                            });
                            videoShown = true;
                        }
                    }

                    @Override
                    public void onRewardedAdFailedToLoad(int errorCode) {
                        adLoading = false;
                    }
                });
            }
        }
    }


    public void getNewVideo(Post post) {
        // Replaces the whole feed with the given post and starts playing it; a null post leaves
        // the feed unchanged, and errors are ignored.
        if (post != null) {
            try {
                mediaObjects.clear();
                posts.clear();
                MediaObject media = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());
                mediaObjects.add(0, media);
                recyclerView.setMediaObjects(mediaObjects);
                posts.add(new HomeTimeline(post, 0));
                adapter.notifyItemInserted(0);
                adapter.notifyDataSetChanged();
                recyclerView.post(() -> recyclerView.playVideo());
            } catch (Exception e) {
            }


        }
    }

    public void playerPause() {
        // The null check covers calls made before onViewCreated has found the view.
        if (recyclerView != null) {
            recyclerView.pausePlayer();
        }
    }

    public void playerResume() {
        if (recyclerView != null) {
            recyclerView.resumePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the player, then the wake lock; release on a lock that is not held throws, hence
        // the isHeld check.
        if (recyclerView != null) {
            recyclerView.releasePlayer();
        }

        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CrashHandler", "onPause: TikTok called");
        // Pausing here stops playback once the fragment leaves the foreground, and dropping the
        // wake lock lets the screen sleep.
        if (recyclerView != null ) {
            recyclerView.pausePlayer();
        }else {
            Log.d("CrashHandler", "onPause: TikTok null");
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Repeats the pause and release of onPause for a stopped fragment; isHeld keeps a second
        // release from throwing.
        if (recyclerView != null) {
            recyclerView.pausePlayer();
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
        }
    }

}
