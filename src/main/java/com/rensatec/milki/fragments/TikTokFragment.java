/*
 * Runs a full-screen, one-video-per-swipe feed of documents from the Firestore "Videos"
 * collection, newest first, and appends pages as the user scrolls. onActivityCreated starts
 * getVideos, which fills the shared lists posts and mediaObjects, sets the paging cursor
 * lastDocument and starts and binds the preloading service; the scroll listener then calls
 * getMoreVideos, which appends the next page and interleaves loaded native ads. Every fetched post
 * gets the user's uid added to its "views" array, and posts the user hid are skipped. Cursor times
 * are written to preferences on pause, stop and destroy, so the next visit can skip videos already
 * seen.
 */
package com.rensatec.milki.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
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
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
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
import com.rensatec.milki.adapter.HomeAdapter;
import com.rensatec.milki.adapter.VideoPlayerRecyclerAdapter;
import com.rensatec.milki.custom.RecyclerSnapItemListener;
import com.rensatec.milki.custom.VideoPlayerRecyclerView;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.MediaObject;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.services.MyThread;
import com.rensatec.milki.services.VideoPreLoadingService;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * posts holds the rows the adapter shows and mediaObjects holds what the player plays. Every path
 * below changes the two lists together, at the same index, so a row and its media stay paired.
 */
public class TikTokFragment extends Fragment {
    /**
     * Later pages ask for 7 documents; the first page asks for POSTS_PER_PAGE/3, which is 2 by
     * integer division.
     */
    private static final int POSTS_PER_PAGE = 7;

    /**
     * Static, so it is shared by every instance. The refresh listener resets it to false, and
     * getVideos shows the empty view only while it is true and a page came back with no documents.
     */
    static boolean friends;
    private Handler mMainThreadHandler = null;
    private FirebaseUser firebaseUser;
    /**
     * The wake lock keeps the screen on, dimmed, while videos play. It is taken after each first
     * page loads and released in onPause, onStop and onDestroy.
     */
    Context context; private int pastVisibleItems; private AdLoader adLoader; private PowerManager.WakeLock wakeLock;
    ImageButton btnPost;RecyclerView commentRV;TextView txtFollowing, commentHeader; private ProgressBar pb_loading;
    private ImageView imgDot; TextInputEditText edtComment;
    TextView txtFriends, txtPopular; private List<UnifiedNativeAd> nativeAds = new ArrayList<>(); private boolean videoShown;
    Query query = null; private View emptyView;private View errorView; private SwipeRefreshLayout refreshLayout;private int totalItemCount = 0;
    CircleImageView imgProfile; private HomeAdapter homeAdapter; private boolean adLoading = false;
    RequestManager requestManager;
    ArrayList<HomeTimeline> posts = new ArrayList<>(); VideoPlayerRecyclerAdapter adapter;
    ArrayList<MediaObject> mediaObjects = new ArrayList<>();
    VideoPlayerRecyclerView recyclerView;
    private MyThread mBackgroundThread; private ShimmerFrameLayout mShimmerViewContainer; private boolean refresh;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * isLastPage stops the scroll spinner and paging. currentPage starts at 1 and only selects the
     * scroll threshold.
     */
    private ArrayList<String> videoList; boolean alreadySeen; boolean isLastPage; private long currentPage = 1;
    /**
     * The endless-scroll state: isloading starts true and is cleared once the item count grows
     * past previousTotal. threshold is how close to the end a downward scroll must come before the
     * next page is asked for.
     */
    private int previousTotal = 0; private boolean isloading = true; private int threshold = 5; int queryIndex = 0;
    /**
     * lastTime and lastTimeFirst are cursor times kept in preferences as milliseconds.
     * lastDocument is the cursor for the next page, and tempSnap is the cursor most recently
     * passed to getMoreVideos, which stops the same page from being requested twice.
     */
    Timestamp lastTime, lastTimeFirst; private DocumentSnapshot lastDocument;private DocumentSnapshot tempSnap;
    private int visibleItemCount; ConstraintLayout bottomSheet; View bottomComment;
    boolean isEmpty; private List<HomeTimeline> tempList = new ArrayList<>(); RecyclerView emp_recyclerview;private RewardedAd rewardedAd;
    /**
     * isServiceBound tracks the connection's callbacks. The connection object is made once and
     * reused for every bind.
     */
    boolean isServiceBound; ServiceConnection serviceConnection; Intent serviceIntent; View closeBtn;
    VideoPreLoadingService videoPreLoadingService; int adLimit;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(getActivity());
        context = getActivity();
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but lets it dim. It is not acquired here, only
        // in getVideos.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TikTok: Dim");
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();mMainThreadHandler = new Handler();
        serviceIntent = new Intent(getContext(), VideoPreLoadingService.class);
        // The list put here is replaced by startPreloadCacheService before the service is started.
        serviceIntent.putStringArrayListExtra("video_list", videoList);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // onActivityCreated runs after onViewCreated, so the views that getVideos touches already
        // exist when the first fetch starts.
        super.onActivityCreated(savedInstanceState);requestManager = Utils.initGlide(getContext()); getVideos(false);
    }
    @Override
    public void onResume() {
        // The shimmer placeholder exists only once onViewCreated has run, and getVideos hides it
        // after the first load.
        if(mShimmerViewContainer != null){
            mShimmerViewContainer.startShimmer();
        }super.onResume();
    }
    /**
     * Binds to the preloading service so getMoreVideos can pass it each new page of URLs. The
     * connection is created on the first call only. Later calls bind again with the same
     * connection, and onServiceConnected stores the service from the binder.
     */
    void bindToService(){
        if(serviceConnection == null){
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder iBinder) {
                    isServiceBound = true;
                    // The cast holds only for the binder that VideoPreLoadingService returns.
                    VideoPreLoadingService.MyServiceBinder myServiceBinder = (VideoPreLoadingService.MyServiceBinder) iBinder;
                    videoPreLoadingService = myServiceBinder.getService();
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    isServiceBound = false;
                }
            };
        }
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clears the flag before unbinding, so it reads false even if unbindService throws.
     */
    void unbindService() {
        isServiceBound = false;
        if (serviceConnection != null) {
            getActivity().unbindService(serviceConnection);
        }
    }



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tk_fragment, container, false);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_view);errorView = view.findViewById(R.id.error_view);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        refreshLayout = view.findViewById(R.id.refresh_list);emp_recyclerview = view.findViewById(R.id.empty_recycler);
        closeBtn = view.findViewById(R.id.close); pb_loading = view.findViewById(R.id.pb_load_more);
        recyclerView = view.findViewById(R.id.postRV);commentRV = view.findViewById(R.id.comments_list);
        txtFollowing = view.findViewById(R.id.myfeed);imgDot = view.findViewById(R.id.indicatior);
        txtPopular = view.findViewById(R.id.popular);commentHeader = view.findViewById(R.id.header);
        edtComment = view.findViewById(R.id.comment_field);imgProfile = view.findViewById(R.id.cir_profile);
        btnPost = view.findViewById(R.id.post_btn);bottomComment = view.findViewById(R.id.bottom_comment);
        // This rewarded ad is not loaded here. loadRewardedAd replaces it with a new instance
        // whenever none is loaded.
        bottomSheet = view.findViewById(R.id.comment_sheet); rewardedAd = new RewardedAd(getActivity(), "YOUR_REWARDED_AD_UNIT_ID");

        txtFollowing.setOnClickListener(v -> {
            // Pauses the current video before asking MainActivity to switch to the followings tab,
            // so playback does not run behind the other tab.
            playerPause();((MainActivity)getActivity()).changeTab("followings_videos");
        });

        // Snapping makes each fling stop on exactly one full-screen video.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        try {
            // attachToRecyclerView throws IllegalStateException when the list already has a fling
            // listener. The empty catch leaves the list unsnapped in that case.
            snapHelper.attachToRecyclerView(recyclerView);
        }catch (Exception e){}
        requestManager = Utils.initGlide(getContext());
        adapter = new VideoPlayerRecyclerAdapter(posts, requestManager);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        layoutManager = recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // lastItem is true once the list can no longer scroll down, that is, the last
                // video is in view.
                boolean lastItem = !recyclerView.canScrollVertically(1);
                // A downward scroll at the bottom shows the spinner while more pages are expected.
                // getMoreVideos hides it again.
                if(lastItem && dy > 0 && isLastPage == false) {
                    pb_loading.setVisibility(View.VISIBLE);
                }
                // At the bottom with a cursor not yet requested, only the spinner is shown, and
                // the paging check in the else branch is skipped for this scroll event.
                if(lastDocument != null && lastItem && isLastPage == false && !lastDocument.equals(tempSnap)){
                    pb_loading.setVisibility(View.VISIBLE);
                } else {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    // This returns RecyclerView.NO_POSITION (-1) while no item is fully visible
                    // mid-swipe. The threshold test below then uses -1 as the first position.
                    pastVisibleItems = ((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();
                    if (dy > 0) {
                        if (isloading) {
                            // A grown item count means the last requested page has arrived, so
                            // loading ends and the new count becomes the baseline.
                            if (totalItemCount > previousTotal) {
                                isloading = false;
                                previousTotal = totalItemCount;
                            }
                        }
                        // Only the first check uses threshold 1, because the first page holds just
                        // 2 items. With total 2, visible 1 and first position 0, 2-1 <= 0+1 holds
                        // on the first downward scroll.
                        if(currentPage == 1){
                            threshold = 1;
                        }else{
                            threshold = 5;
                        }
                        // After the first page, currentPage is at least 2 and threshold is 5. For
                        // example, with 9 items, 1 visible and first position 3, 8 <= 8 triggers
                        // the next request.
                        if (!isloading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + threshold)) {
                            currentPage++;
                            // Comparing with tempSnap stops the page behind this cursor from being
                            // fetched twice. isloading is set either way, so the next request
                            // waits for the item count to grow.
                            if(lastDocument != null && !lastDocument.equals(tempSnap)) {
                                getMoreVideos(lastDocument);
                            }
                            isloading = true;
                        }
                    }

                }
            }
        });


        // The list stays hidden for 1500 ms while the newest videos replace it. After that it is
        // shown and the refresh indicator is stopped.
        refreshLayout.setOnRefreshListener(() -> {
            // Both lists are emptied and previousTotal and tempSnap are reset, so the scroll check
            // and the duplicate guard start over with the new first page.
            recyclerView.setVisibility(View.INVISIBLE);refresh = true;
            posts.clear();mediaObjects.clear();adapter.notifyDataSetChanged();previousTotal = 0;tempSnap = null;
            // getVideos(false) asks for the newest page again rather than continuing from the
            // saved time.
            friends = false;playerPause();getVideos(false);imgDot.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(()->{
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
                imgDot.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            },1500);
        });
        // The list stays hidden under the shimmer until getVideos shows it.
        recyclerView.setVisibility(View.INVISIBLE);
    }
    /**
     * viewType 1 shows "No " plus the message with no retry. Any other value shows the connection
     * error with a Refresh button. Every call in this class passes 0.
     */
    private void setErrorView(int viewType, String message){
        if(mShimmerViewContainer != null) {
            mShimmerViewContainer.stopShimmer();
            mShimmerViewContainer.setVisibility(View.GONE);
        }
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        TextView title = errorView.findViewById(R.id.title);
        TextView mMessage = errorView.findViewById(R.id.message);
        TextView refresh = errorView.findViewById(R.id.refresh);
        ImageView image = errorView.findViewById(R.id.error);
        if (viewType == 1) {
            title.setText("No " + message);
            mMessage.setVisibility(View.INVISIBLE);
            refresh.setVisibility(View.INVISIBLE);image.setImageResource(R.drawable.custom);
        } else {
            title.setText("Unstable Internet Connection");
            mMessage.setText(message);
            refresh.setText("Refresh");
            image.setImageResource(R.drawable.nointernet);
            // Refresh retries only when the device is online. It brings the shimmer back and
            // reloads the first page. Otherwise it only shows a toast.
            refresh.setOnClickListener(v -> {
                if (Utils.isInternetAvailable(getActivity())) {
                    if(mShimmerViewContainer != null){
                        mShimmerViewContainer.setVisibility(View.VISIBLE);
                        mShimmerViewContainer.startShimmer();
                    }recyclerView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.GONE);getVideos(false);
                } else {
                    Toast.makeText(getActivity(), "Unstable internet connection", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Replaces the feed with a horizontal, snapping list of creators taken from up to 9 "Videos"
     * documents. isEmpty records that this view is showing.
     */
    private void setEmptyView(){
        isEmpty = true; Log.d("HomeFragment", "Method setEptyView ");
        recyclerView.setVisibility(View.GONE);refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);emp_recyclerview.setVisibility(View.VISIBLE);
        LinearLayoutManager orientationLayout = new LinearLayoutManager(getContext(), OrientationHelper.HORIZONTAL, false);
        emp_recyclerview.setLayoutManager(orientationLayout);
        com.rensatec.milki.custom.PagerSnapHelper snapHelper = new com.rensatec.milki.custom.PagerSnapHelper(new RecyclerSnapItemListener() {
            @Override
            public void onItemSnap(int i) {}
        });
        try {
            snapHelper.attachToRecyclerView(emp_recyclerview);
        }catch (Exception e){}
        // homeAdapter may still be null on the first call. The query callback below sets a new
        // adapter once creators are known.
        emp_recyclerview.setAdapter(homeAdapter);List<HomeTimeline> temp = new ArrayList<>();
        FirebaseFirestore.getInstance().collection("Videos").limit(9).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful()){
                    // A document that fails to convert, or whose creator cannot be read, is
                    // skipped by the catch. tempList is a field, so each call adds its creators
                    // after those of earlier calls.
                    for(DocumentSnapshot documentSnapshot : task.getResult()) {
                        try {
                            Post post = documentSnapshot.toObject(Post.class);
                            temp.add(new HomeTimeline(post.getCreator(), 0));tempList.add(new HomeTimeline(post.getCreator(), 0));
                        }catch (Exception e){e.printStackTrace();}
                    }Log.d("HomeFragment","Method setEptyView List" + temp);
                    // context is the activity captured in onCreate. getActivity() is the fallback
                    // when it is null.
                    if(context != null) {
                        homeAdapter = new HomeAdapter(context, requestManager, tempList);
                    } else {
                        homeAdapter = new HomeAdapter(getActivity(), requestManager, tempList);
                    }
                    emp_recyclerview.setAdapter(homeAdapter);homeAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    /**
     * Starts the preloading service with this page's URLs. Starting is separate from binding:
     * bindToService gives the later page updates a handle on the running service.
     */
    private void startPreloadCacheService(ArrayList<String> videoList) {
        if(serviceIntent == null){
            serviceIntent = new Intent(getContext(), VideoPreLoadingService.class);
        }serviceIntent.putStringArrayListExtra("video_list", videoList);
        getContext().startService(serviceIntent);
        Log.d("servicestarted"," gettingPaginatedPosts: called " );
    }

    private void getVideos(boolean refresh) {
        ArrayList<String> videoList = new ArrayList<>();
        // Both cursor times are read from preferences as milliseconds. pref_fyp_last_time is the
        // oldest time paged to, and pref_fyp_last_time_first is the time of the last document of
        // the newest page, stored one minute late.
        lastTime = new Timestamp(new Date(PreferencesUtility.getInstance(getContext()).getLastTime("pref_fyp_last_time")));
        lastTimeFirst = new  Timestamp(new Date(PreferencesUtility.getInstance(getContext()).getLastTime("pref_fyp_last_time_first")));
        Log.d("CrashHandler", "getVideos: " + lastTimeFirst);
        queryIndex = new Random().nextInt(5);
        // With refresh true, the page continues after the saved paging time instead of starting
        // from the newest video. Both variants ask for 2 documents.
        if(refresh) {
            query = FirebaseFirestore.getInstance()
                    .collection("Videos")
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .startAfter(new Timestamp(
                            new Date(PreferencesUtility.getInstance(getActivity()).getLastTime("pref_fyp_last_time"))))
                    .limit(POSTS_PER_PAGE/3)
            ;

        } else {
            query = FirebaseFirestore.getInstance()
                    .collection("Videos")
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(POSTS_PER_PAGE/3)
            ;
        }

        // Firestore delivers Task listeners on the main thread, so the views can be changed
        // directly in the callbacks.
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot querySnapshot) {
                try {
                    // This local list counts every returned document, hidden ones included, and
                    // drives the paging decisions. The field TikTokFragment.this.posts holds only
                    // the rows shown.
                    List<Post> posts = new ArrayList<>();
                    for (DocumentSnapshot document : querySnapshot) {
                        Post post = document.toObject(Post.class);
                        videoList.add(post.getPostimage());
                        // alreadySeen is overwritten for each document, so only the last document
                        // decides. For example, if lastTimeFirst is 10:01 and the newest page's
                        // last video is from 10:00, then 10:00 < 10:01 marks the page as already
                        // seen.
                        if (refresh) {
                            alreadySeen = post.getTimestamp().compareTo(lastTimeFirst) > 0;
                        }else{
                            alreadySeen = post.getTimestamp().compareTo(lastTimeFirst) < 0;
                        }
                        if(post.getViews() != null){
                            Log.d("Forgiven", "onComplete: Views not null");
                            if(!post.getViews().isEmpty()){
                                Log.d("Forgiven", "onComplete: Views not empty");
                                // arrayUnion adds the uid only when it is missing. The checks just
                                // skip writes that would change nothing. A null firebaseUser makes
                                // getUid throw, and the outer catch then shows the error view.
                                if(!post.getViews().contains(firebaseUser.getUid())){
                                    Log.d("Forgiven", "onComplete: Views not contains");
                                    document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                }
                            }else{
                                document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                            }
                        }else{
                            document.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                        }posts.add(post);
                        // Videos the user hid are counted for paging but not shown.
                        if (post.getHidden() != null && post.getHidden().contains(firebaseUser.getUid())) continue;
                        Log.d("TikTok", "getPosts: " + post.getDescription());
                        MediaObject mediaObject = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());
                        TikTokFragment.this.posts.add(new HomeTimeline(post, 0));
                        TikTokFragment.this.mediaObjects.add(mediaObject);
                        // The player receives the whole list each time, not just the new item.
                        recyclerView.setMediaObjects(TikTokFragment.this.mediaObjects);
                        videoList.add(mediaObject.getMedia_url());
                    }
                    // A seen first page is dropped and replaced by a page that starts after the
                    // saved paging time. The rest of this callback still runs for the dropped
                    // page.
                    if(alreadySeen){
                        TikTokFragment.this.posts.clear();
                        mediaObjects.clear();
                        getVideos(true);
                    }
                    startPreloadCacheService(videoList);
                    bindToService();
                    recyclerView.setVisibility(View.VISIBLE);
                    if (mShimmerViewContainer != null) {
                        mShimmerViewContainer.stopShimmer();
                        mShimmerViewContainer.setVisibility(View.GONE);
                    }if (!TikTokFragment.this.posts.isEmpty()) {
                        adapter.notifyDataSetChanged();
                        recyclerView.post(() -> recyclerView.playVideo());
                    } else if (querySnapshot.isEmpty()) {
                        setErrorView(0, "No videos retrieved, try again");
                    }
                    int lastIndex = querySnapshot.getDocuments().size() - 1;
                    // With a first page of 2, fewer than 2 documents means nothing older remains.
                    // For example, 1 document sets isLastPage and clears the cursor, so scrolling
                    // never pages.
                    if (posts.size() < 2) {
                        isLastPage = true;
                        lastDocument = null;
                    } else {
                        try {
                            isLastPage = false;
                            lastDocument = querySnapshot.getDocuments().get(lastIndex);
                            lastTime = lastDocument.getTimestamp("timestamp");
                            // Only the newest-first page moves lastTimeFirst. Storing seconds
                            // times 1000 drops the sub-second part.
                            if(!refresh){
                                lastTimeFirst = (Timestamp)lastDocument.get("timestamp");
                                PreferencesUtility.getInstance(getContext()).setLastTime(lastTimeFirst.getSeconds() * 1000, "pref_fyp_last_time_first");
                            }Log.d("MainRepository","LastDocument: " + lastIndex);
                            // A page left short of rows by hidden videos cannot scroll, so the
                            // next page is asked at once.
                            if(!alreadySeen && TikTokFragment.this.posts.size() < posts.size()) getMoreVideos(lastDocument);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }if (posts.isEmpty() && friends) {
                        setEmptyView();
                    }loadNativeAds();wakeLock.acquire(600000L);
                }catch (Exception e){
                    // Any exception during the page build, such as a document that fails to
                    // convert, replaces the feed with the error view.
                    setErrorView(0, e.getLocalizedMessage());
                }
            }
        }).addOnFailureListener(e -> {
            Log.d("CrashHandler", "onFailure: " + e.getLocalizedMessage());
            recyclerView.setVisibility(View.VISIBLE);
            if (mShimmerViewContainer != null) {
                mShimmerViewContainer.stopShimmer();
                mShimmerViewContainer.setVisibility(View.GONE);
            }
            setErrorView(0, e.getLocalizedMessage());
        });
    }


    /**
     * Fetches the next page of 7 and appends its visible posts and ads to the shared lists. It
     * returns the cursor held when called; the new cursor is set later, in the callback. Binding
     * again here gives the callback a service to hand the new URLs to.
     */
    private DocumentSnapshot getMoreVideos(DocumentSnapshot lastDocument){
        bindToService();
        // Recording the cursor makes the scroll listener skip it until a failure or a refresh
        // clears tempSnap.
        tempSnap = lastDocument;
        Log.d("getMorePosts"," gettingPaginatedPosts: called fresh data" );
        List<HomeTimeline> temp = new ArrayList<>();
        try {
            // The append position is taken before any row is added.
            int lastPosition = posts.size() - 1;
            ArrayList<String> videoList = new ArrayList<>();
            // In the already-seen case, the page continues after a time rather than after a
            // document snapshot.
            if(alreadySeen){
                // When lastTime is newer than lastTimeFirst, it is replaced by the time saved
                // under pref_tk_last_time. Otherwise the current lastTime is kept as the cursor.
                if(lastTime.compareTo(lastTimeFirst) > 0){
                    lastTime = new Timestamp(new Date(PreferencesUtility.getInstance(getActivity()).getLastTime("pref_tk_last_time")));
                }
                query = FirebaseFirestore.getInstance()
                        .collection("Videos")
                        .orderBy("timestamp", Query.Direction.DESCENDING)
                        .limit(POSTS_PER_PAGE)
                        .startAfter(lastTime);
            }else{
                query = FirebaseFirestore.getInstance()
                        .collection("Videos")
                        .orderBy("timestamp", Query.Direction.DESCENDING)
                        .limit(POSTS_PER_PAGE)
                        .startAfter(lastDocument);
            }
            if (query != null) {
                // The query already holds its cursor: the time after a seen page, else the document.
                query.get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            try {
                                Post post = documentSnapshot.toObject(Post.class);
                                // alreadySeen becomes true only for a post newer than lastTime.
                                // Like in getVideos, the last document's result is what the next
                                // call reads.
                                alreadySeen = post.getTimestamp().compareTo(lastTime) > 0;
                                videoList.add(post.getPostimage());
                                if(post.getViews() != null){
                                    Log.d("Forgiven", "onComplete: Views not null");
                                    if(!post.getViews().isEmpty()){
                                        Log.d("Forgiven", "onComplete: Views not empty");
                                        if(!post.getViews().contains(firebaseUser.getUid())){
                                            Log.d("Forgiven", "onComplete: Views not contains");
                                            documentSnapshot.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                        }
                                    }else{
                                        documentSnapshot.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                    }
                                }else{
                                    documentSnapshot.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid()));
                                }
                                // Hidden posts still get the view recorded and still count toward
                                // the page size. They only get no row.
                                if (post.getHidden() != null && post.getHidden().contains(firebaseUser.getUid())) continue;
                                temp.add(new HomeTimeline(post, 0));
                                // An ad row follows every fifth row of this page while ads remain.
                                // With 7 posts, the ad lands after the fifth, which makes 8 rows.
                                // The ad is taken from the head of nativeAds and consumed, and no
                                // MediaObject is added for it.
                                if(temp.size() % 5 == 0 && nativeAds.size() > 0 ){
                                    temp.add(new HomeTimeline(nativeAds.get(0), 5));
                                    nativeAds.remove(0);
                                }
                                MediaObject mediaObject = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());
                                mediaObjects.add(mediaObject);
                                Log.d("getMorePosts"," This post is " + post.getPostid());

                            }catch (Exception e){

                            }
                        }Log.d("getMorePosts"," Temp List " + temp.size());
                        Log.d("getMorePosts"," Full List " + posts.size());
                        try {
                            // The service is null until the binding connects, and then the page's
                            // URLs are not passed on.
                            if (videoPreLoadingService != null) videoPreLoadingService.setVideoList(videoList);
                            posts.addAll(temp);
                            recyclerView.setMediaObjects(mediaObjects);
                            adapter.notifyDataSetChanged();
                            adapter.notifyItemRangeInserted(lastPosition,posts.size());
                            recyclerView.post(() -> recyclerView.playVideo());
                            // Once the interleaving has used up every loaded ad, a new batch is
                            // requested for the next page.
                            if (nativeAds.isEmpty()) {
                                loadNativeAds();
                            }
                            Log.d("getMorePosts"," MoreFull List " + posts.size());
                        } catch (Exception e){
                            Log.d("getMorePosts", " Trendlist " + posts + " withException " + e.getLocalizedMessage());
                        }pb_loading.setVisibility(View.GONE);
                        int lastIndex = task.getResult().getDocuments().size() - 1;
                        // A page of fewer than POSTS_PER_PAGE documents ends paging and clears the
                        // cursor; hidden videos and ads don't change the count.
                        if(task.getResult().getDocuments().size() < POSTS_PER_PAGE){
                            isLastPage = true;this.lastDocument = null;
                            // getView() is null once the view is destroyed, so the message is
                            // shown only while the fragment's layout is attached.
                            if (getView() != null) Snackbar.make(getView(), "Stories Visited, follow more people to get more",Snackbar.LENGTH_SHORT).show();
                        } else {
                            // The last document, hidden or not, becomes the next cursor. Its time
                            // is saved in milliseconds under pref_fyp_last_time, which a
                            // refreshing getVideos starts after.
                            this.lastDocument = task.getResult().getDocuments().get(lastIndex);
                            lastTime = this.lastDocument.getTimestamp("timestamp");
                            if(lastTime != null) {
                                PreferencesUtility.getInstance(getContext()).setLastTime(lastTime.getSeconds() * 1000, "pref_fyp_last_time");
                            }
                            // A page of hidden videos adds no row to scroll to, so the next page
                            // is asked at once.
                            if(temp.isEmpty()) getMoreVideos(this.lastDocument);
                        }
                    } else {
                        // A failed fetch hides the spinner and frees the cursor and the load flag,
                        // so the next scroll asks for this page again.
                        pb_loading.setVisibility(View.GONE);tempSnap = null;isloading = false;
                    }

                });
            }
        }catch (Exception e){

        }return this.lastDocument;
    }

    /**
     * Shows the rewarded ad only when online and loaded, pausing the feed first. Opening, closing
     * and earning the reward all set videoShown; closing and earning also resume the feed.
     */
    private void showRewardedVideo() {
        if (Utils.isInternetAvailable(getActivity())) {
            if (rewardedAd.isLoaded()) {
                playerPause();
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
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        playerResume();videoShown = true;
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int i) {}
                };
                rewardedAd.show(getActivity(), adCallback);
            }
        }
    }
    // Use an activity context to get the rewarded video instance.
    private void loadRewardedAd() {
        if (Utils.isInternetAvailable(getActivity())) {
            // A new ad is loaded only when none is ready. adLoading stays true until the load
            // callback runs.
            if (rewardedAd == null || !rewardedAd.isLoaded()) {
                rewardedAd = new RewardedAd(getActivity(), "YOUR_REWARDED_RELOAD_AD_UNIT_ID");adLoading = true;
                rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onRewardedAdLoaded() {
                        adLoading = false;
                        // videoShown is set right after posting the show, so a later load does not
                        // show an ad again.
                        if (!videoShown) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showRewardedVideo();
                                }
                            });videoShown = true;
                        }
                    }

                    @Override
                    public void onRewardedAdFailedToLoad(int i) {
                        adLoading = false;
                    }
                });
            }
        }
    }

    /**
     * Asks the Mobile Ads SDK for up to 9 native ads. Each one arrives through the listener and is
     * added to nativeAds unless it is already there. A failure is only logged. Any exception
     * during setup, for example getActivity() returning null once the fragment is detached, is
     * swallowed by the catch.
     */
    void loadNativeAds() {
        try {
            Log.d("Home", "NativeAds: called");
            AdLoader.Builder builder = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID");
            adLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(@NonNull UnifiedNativeAd unifiedNativeAd) {
                            if (!nativeAds.contains(unifiedNativeAd)) {
                                nativeAds.add(unifiedNativeAd);
                            }Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + unifiedNativeAd.getAdvertiser());
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + loadAdError.getMessage());
                            if (!adLoader.isLoading()) {
                                if (!posts.isEmpty()) {
                                }
                            }
                        }
                    }).build();
            adLoader.loadAds(new AdRequest.Builder().build(), 9);
        }catch (Exception e){}
    }
    private void insertAdsTrending() {
        // adLimit counts the calls. Ads are inserted only on even-numbered calls, yet nativeAds is
        // cleared on every call that reaches the loop.
        adLimit++;
        if(nativeAds.size() < 1) {
            loadNativeAds();
            return;
        }try {
            // spacing between inserted ads
            int step = (posts.size() / nativeAds.size()) + 1;
            int index = step;
            // The clamp covers short feeds. For example, 1 row and 1 ad give step 2, and the index
            // falls back to 0.
            if (index > posts.size()) {
                index = posts.size() - 1;
            }
            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + nativeAds);
            for (UnifiedNativeAd nativeAd : nativeAds) {
                if(adLimit % 2 == 0) {
                    // A placeholder MediaObject at the same index keeps mediaObjects aligned with
                    // posts.
                    mediaObjects.add(index, new MediaObject("Native ad", "is inserted", "in Here", "Don't worry"));
                    recyclerView.setMediaObjects(mediaObjects);
                    posts.add(index, new HomeTimeline(nativeAd, 5));
                    if (adapter != null) {
                        adapter.notifyItemInserted(index);
                    }
                    index = index + step;
                }
            }
            nativeAds.clear();
        }catch (Exception e){}
    }


    /**
     * Puts the given post at the top of both lists, scrolls there and starts playing it. A null
     * post is ignored, and any exception is dropped, leaving the lists as they stood when it was
     * thrown.
     */
    public void getNewVideo(Post post) {
        if(post != null) {
            try {
                posts.add(0, new HomeTimeline(post, 0));
                MediaObject mediaObject = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());
                mediaObjects.add(0, mediaObject);
                recyclerView.setMediaObjects(mediaObjects);
                adapter.notifyDataSetChanged();
                adapter.notifyItemInserted(0);
                recyclerView.scrollToPosition(0);
                recyclerView.post(() -> recyclerView.playVideo());
            }catch (Exception e){

            }
        }
    }

    /**
     * recyclerView is null before onViewCreated, so both player calls check it first.
     */
    public void playerPause(){
        if(recyclerView != null){
            recyclerView.pausePlayer();
        }
    }

    public void playerResume(){
        if(recyclerView != null){
            recyclerView.resumePlayer();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            // The player is released only here. onPause and onStop just pause it.
            recyclerView.releasePlayer();
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }catch (Exception e){}if(lastTime != null) {
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTime.getSeconds() * 1000, "pref_fyp_last_time");
        }if(lastTimeFirst != null) {
            // lastTimeFirst is saved 60000 ms (one minute) later than it is. For example, 10:00 is
            // stored as 10:01, so the next visit's newest page, if unchanged, compares as older
            // and counts as already seen. The same saving runs in onPause and onStop.
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTimeFirst.getSeconds() * 1000 + 60000, "pref_fyp_last_time_first");
        }unbindService();
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d("CrashHandler","onPause: TikTok called");
        if(recyclerView != null){
            recyclerView.pausePlayer();
        }else{
            Log.d("CrashHandler","onPause: TikTok null");
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

        }catch (Exception e){}
        if(lastTime != null) {
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTime.getSeconds() * 1000, "pref_fyp_last_time");
        }if(lastTimeFirst != null) {
            // Saving on pause as well means the cursors survive even if onStop and onDestroy never
            // run.
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTimeFirst.getSeconds() * 1000 + 60000, "pref_fyp_last_time_first");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(recyclerView != null){
            recyclerView.pausePlayer();
        }
        if(lastTime != null) {
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTime.getSeconds() * 1000, "pref_fyp_last_time");
        }
        if(lastTimeFirst != null) {
            PreferencesUtility.getInstance(getContext()).setLastTime(lastTimeFirst.getSeconds() * 1000 + 60000, "pref_fyp_last_time_first");
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // videoPreLoadingService is null until the binding connects. The exception from the
            // call then is caught, after the wake lock has already been handled.
            videoPreLoadingService.stopCaching();
        }catch (Exception e){}
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
