/*
 * Shows a vertically paged, snap-scrolling feed of one publisher's videos from the Firestore
 * "Videos" collection, newest first, played through a VideoPlayerRecyclerView. onCreate reads the
 * arguments and picks the publisher. onActivityCreated then opens a single passed post, loads one
 * post by id, or fetches the first page. It runs after onViewCreated, so the list and adapter
 * already exist when data arrives. Paging is driven by the scroll listener, which hands the cursor
 * in lastDocument to getMoreVideos, guarded by tempSnap and isLastPage. Each fetch also starts the
 * preload service with the page's URLs and may load or show a rewarded ad, and the lifecycle
 * callbacks pause or release the player and the shared wake lock.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.HomeAdapter;
import com.rensatec.milki.adapter.VideoPlayerRecyclerAdapter;
import com.rensatec.milki.custom.VideoPlayerRecyclerView;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.MediaObject;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.services.VideoPreLoadingService;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ExploreVideosFragment extends Fragment {

    /**
     * Page size for every query; a result with fewer documents than this marks the last page, e.g.
     * 3 documents back means no further fetch is made.
     */
    private static final int POSTS_PER_PAGE = 5;
    /**
     * Static, so it is shared by every instance: created in onCreate, acquired for ten minutes
     * after the first page loads, and released in onPause, onStop and releasePlayer.
     */
    private static PowerManager.WakeLock wakeLock;
    RecyclerView emp_recyclerview, commentRV;
    Context context;
    VideoPlayerRecyclerAdapter adapter;
    RequestManager requestManager;
    static boolean friends;
    private RewardedAd rewardedAd;
    /**
     * Static so the static playerPause and playerResume can reach it; it points at the view of the
     * fragment that ran onViewCreated most recently.
     */
    static VideoPlayerRecyclerView recyclerView;
    /**
     * Kept in step with mediaObjects: each shown post adds one HomeTimeline here for the adapter
     * and one MediaObject there for the player, so index i in both is the same video.
     */
    ArrayList<HomeTimeline> posts = new ArrayList<>();
    ArrayList<MediaObject> mediaObjects = new ArrayList<>();
    Post firstVideo;
    private String userId;
    /**
     * Holds a post id, not a URL: getSingleVideo uses it as the document id, and both fetch
     * methods skip the post whose id matches it; the empty default keeps the equals check from
     * throwing when no arguments were passed.
     */
    String videoUrl = "";
    Query query = null;
    View closeBtn, bottomComment;
    /**
     * single is set whenever arguments exist; isLastPage stops the scroll listener from asking for
     * more once a short page has been seen.
     */
    boolean single, isEmpty, isLastPage;
    /**
     * lastDocument is the cursor after which the next page starts; tempSnap is the cursor last
     * requested, so one cursor is fetched at most once unless the fetch fails.
     */
    private DocumentSnapshot lastDocument, tempSnap;
    /**
     * videoShown lets a loaded ad open automatically only the first time; later loads wait until
     * the next page arrives to be shown.
     */
    private boolean adLoading, videoShown;
    private ImageView imgDot;
    private ShimmerFrameLayout mShimmerViewContainer;
    private HomeAdapter homeAdapter;
    private FirebaseUser firebaseUser;
    private List<HomeTimeline> tempList = new ArrayList<HomeTimeline>();
    BottomSheetBehavior bottomSheetBehavior;
    ConstraintLayout bottomSheet;
    ProgressBar progressBar, pb_loading;
    TextView txtFollowing, txtPopular, txtFriends, commentHeader;
    private View emptyView;
    TextInputEditText edtComment;
    CircleImageView imgProfile;
    ImageButton btnPost;
    SwipeRefreshLayout refreshLayout;
    private ArrayList<String> videoList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(getActivity());
        context = getActivity();
        // Any non-null arguments bundle turns on single mode, even if the keys are absent.
        // "userid" becomes the publisher filter in getVideos; without it the signed-in user's own
        // videos are shown.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            userId = bundle.getString("userid");
            firstVideo = bundle.getParcelable("post");
            videoUrl = bundle.getString("video");
            single = true;
        }
        // Needs a live activity; the dim-screen lock keeps the display on while videos play and is
        // acquired only after the first page loads.
        wakeLock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TikTok: Dim");
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Assumes a signed-in user, because firebaseUser.getUid() is also used by the hidden-post
        // filter in both fetch methods.
        if (userId == null) userId = firebaseUser.getUid();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestManager = Utils.initGlide(getContext());
        // Three entry paths: the normal feed; a post object passed in, shown alone; or only an id,
        // loaded first and then followed by the publisher's feed.
        if (!single) {
            getVideos();
        } else {
            if (firstVideo != null) {
                getNewVideo(firstVideo);
            } else {
                getSingleVideo();
            }
        }
    }


    @Override
    public void onResume() {
        // The shimmer exists only once the view is inflated, hence the null check.
        if (mShimmerViewContainer != null) {
            mShimmerViewContainer.startShimmer();
        }
        super.onResume();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tk_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_view);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        refreshLayout = view.findViewById(R.id.refresh_list);
        emp_recyclerview = view.findViewById(R.id.empty_recycler);
        closeBtn = view.findViewById(R.id.back_btn);
        progressBar = view.findViewById(R.id.progressBar);
        pb_loading = view.findViewById(R.id.pb_load_more);
        recyclerView = view.findViewById(R.id.postRV);
        commentRV = view.findViewById(R.id.comments_list);
        txtFollowing = view.findViewById(R.id.myfeed);
        imgDot = view.findViewById(R.id.indicatior);
        txtPopular = view.findViewById(R.id.popular);
        commentHeader = view.findViewById(R.id.header);
        edtComment = view.findViewById(R.id.comment_field);
        imgProfile = view.findViewById(R.id.cir_profile);
        btnPost = view.findViewById(R.id.post_btn);
        bottomComment = view.findViewById(R.id.bottom_comment);
        bottomSheet = view.findViewById(R.id.comment_sheet);
        // This first instance is swapped for a fresh one by loadRewardedAd whenever the current ad
        // is not loaded.
        rewardedAd = new RewardedAd(getActivity(), "ca-app-pub-0000000000000000/0000000000");
        // The feed tabs and their indicator are hidden in this screen, and only the back button is
        // shown.
        txtFollowing.setVisibility(View.INVISIBLE);
        txtPopular.setVisibility(View.INVISIBLE);
        imgDot.setVisibility(View.INVISIBLE);
        closeBtn.setVisibility(View.VISIBLE);
        closeBtn.setOnClickListener(view1 -> ((MainActivity) getActivity()).onBackPressed());
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        // PagerSnapHelper throws IllegalStateException if the list already has a fling listener,
        // so that case is ignored and the existing snapping stays.
        try {
            snapHelper.attachToRecyclerView(recyclerView);
        } catch (Exception ignored) {

        }
        // Created here as well as in onActivityCreated because the adapter needs it now, before
        // onActivityCreated runs.
        requestManager = Utils.initGlide(getContext());
        adapter = new VideoPlayerRecyclerAdapter(posts, requestManager);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) returning false means the last item is fully reached.
                boolean rvOnBottom = !recyclerView.canScrollVertically(1);
                if (lastDocument != null && rvOnBottom && !isLastPage) {
                    // tempSnap equals lastDocument from the moment a request for that cursor
                    // starts, so the many scroll events at the bottom trigger only one fetch; a
                    // successful page sets a new cursor that differs again.
                    if (!lastDocument.equals(tempSnap)) {
                        pb_loading.setVisibility(View.VISIBLE);
                        getMoreVideos(lastDocument);
                    }
                }
            }
        });
        // The pull-to-refresh only stops its indicator after 1.5 seconds; no data is reloaded.
        refreshLayout.setOnRefreshListener(() -> new Handler().postDelayed(() -> {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }, 1500));
    }

    /**
     * Hands the URLs to VideoPreLoadingService under the "video_list" extra.
     */
    private void startPreloadCacheService(ArrayList<String> urlList) {
        Intent intent = new Intent(getContext(), VideoPreLoadingService.class);
        intent.putStringArrayListExtra("video_list", urlList);
        getContext().startService(intent);
        Log.d("servicestarted", " gettingPaginatedPosts: called ");

    }

    private void getVideos() {
        ArrayList<String> videoList = new ArrayList<>();
        // Stored in the field so getMoreVideos can reuse it with startAfter for the following
        // pages.
        query = FirebaseFirestore.getInstance().collection("Videos").whereEqualTo("publisher", userId).orderBy("timestamp", Query.Direction.DESCENDING).limit(POSTS_PER_PAGE);
        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                try {
                    List<Post> postList = new ArrayList<>();
                    for (DocumentSnapshot snapshot : queryDocumentSnapshots) {
                        Post post = snapshot.toObject(Post.class);
                        // Added before the skip check, so postList counts every fetched document
                        // and the page-size test below is not shortened by skipped posts.
                        postList.add(post);
                        // The video opened first is already shown; hidden ones are not shown.
                        if (post.getPostid().equals(videoUrl) || post.getHidden() != null && post.getHidden().contains(firebaseUser.getUid())) continue;

                        Log.d("TikTok", "getPosts: " + post.getDescription());

                        MediaObject mediaObject = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());

                        posts.add(new HomeTimeline(post, 0));
                        mediaObjects.add(mediaObject);
                        // The player gets the whole growing list again on each pass, so after the
                        // loop it holds every accepted post.
                        recyclerView.setMediaObjects(mediaObjects);
                        videoList.add(mediaObject.getMedia_url());
                    }
                    //Cache the videos
                    startPreloadCacheService(videoList);

                    adapter.notifyDataSetChanged();
                    if (mShimmerViewContainer != null) {
                        mShimmerViewContainer.stopShimmer();
                        mShimmerViewContainer.setVisibility(View.GONE);
                    }
                    // Posted so playback starts after the list has laid out the rows from
                    // notifyDataSetChanged.
                    recyclerView.post(() -> recyclerView.playVideo());

                    //Check to See if the available is less than the required number of videos
                    int lastIndex = queryDocumentSnapshots.getDocuments().size() - 1;

                    // For example, 5 documents with 2 skipped still gives postList size 5, so
                    // paging continues from the fifth document; 4 documents ends paging.
                    if (postList.size() < POSTS_PER_PAGE) {
                        isLastPage = true;
                        lastDocument = null;
                    } else {
                        try {
                            isLastPage = false;
                            lastDocument = queryDocumentSnapshots.getDocuments().get(lastIndex);
                            Log.d("MainRepository", "LastDocument: " + lastIndex);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                    // Only a load starts here; the ad is shown from the load callback if none has
                    // been shown yet.
                    if (rewardedAd != null) {
                        if (!rewardedAd.isLoaded()) {
                            loadRewardedAd();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the page, such as a post whose id is null, ends here: the
                    // shimmer is hidden and the wake lock is not acquired.
                    if (mShimmerViewContainer != null) {
                        mShimmerViewContainer.stopShimmer();
                        mShimmerViewContainer.setVisibility(View.GONE);
                    }
                    return;
                }
                try {
                    // Timed acquire, so the lock lets go after ten minutes even if no release path
                    // runs.
                    wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                } catch (Exception ignored) {

                }


            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure only the shimmer is hidden; lastDocument stays null, so scrolling
                // never starts paging.
                Log.d("CrashHandler", "onFailure: " + e.getLocalizedMessage());
                if (mShimmerViewContainer != null) {
                    mShimmerViewContainer.stopShimmer();
                    mShimmerViewContainer.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Starts the fetch after the lastDocument field and returns that field at once, before the
     * asynchronous result arrives, so the returned value is the cursor as it stood when called.
     */
    private DocumentSnapshot getMoreVideos(DocumentSnapshot documentSnapshot) {
        Log.d("getMorePosts", " gettingPaginatedPosts: called " + documentSnapshot);
        tempSnap = documentSnapshot;
        Log.d("getMorePosts", " gettingPaginatedPosts: called fresh data");
        List<HomeTimeline> tempList = new ArrayList<HomeTimeline>();
        try {
            // Captured before the asynchronous append, as the start position for the insert
            // notification.
            int lastPosition = posts.size() - 1;
            ArrayList<String> listUrls = new ArrayList<>();
            if (query != null) {
                // query is set only by getVideos, so no page is fetched if the first page was
                // never requested.
                query.startAfter(lastDocument).get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot document : task.getResult()) {
                            try {
                                Post post = document.toObject(Post.class);
                                // Same skip rule as the first page, but here a failing document is
                                // dropped by the inner catch and the rest of the page still loads.
                                if (post.getPostid().equals(videoUrl) || post.getHidden() != null && post.getHidden().contains(firebaseUser.getUid())) continue;

                                // These preload URLs come from getPostimage directly, while the
                                // first page uses getMedia_url of the MediaObject.
                                listUrls.add(post.getPostimage());
                                tempList.add(new HomeTimeline(post, 0));
                                MediaObject mediaObject = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());
                                mediaObjects.add(mediaObject);

                                Log.d("getMorePosts", " This post is " + post.getPostid());

                            } catch (Exception exception) {
                            }
                        }

                        Log.d("getMorePosts", " Temp List " + tempList.size());
                        Log.d("getMorePosts", " Full List " + posts.size());
                        try {
                            startPreloadCacheService(listUrls);
                            // mediaObjects grew inside the loop, and posts grows only here, so the
                            // two lists line up again before the adapter is told.
                            posts.addAll(tempList);
                            recyclerView.setMediaObjects(mediaObjects);
                            adapter.notifyDataSetChanged();
                            adapter.notifyItemRangeInserted(lastPosition, posts.size());
                            // From the second page on, an ad that is already loaded is shown now;
                            // otherwise a fresh load starts.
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
                        // Unlike the first page, the count here is the raw document count of this
                        // result.
                        int lastIndex = task.getResult().getDocuments().size() - 1;
                        // Fewer documents than the page size ends paging and shows a notice.
                        if (task.getResult().getDocuments().size() < POSTS_PER_PAGE) {
                            isLastPage = true;
                            lastDocument = null;
                            if (getView() != null) Snackbar.make(getView(), "Stories Visited, follow more people to get more", Snackbar.LENGTH_SHORT).show();
                        } else {

                            lastDocument = task.getResult().getDocuments().get(lastIndex);
                        }

                    } else {
                        // A failed fetch hides the spinner and frees this cursor, so scrolling to
                        // the bottom again asks for it once more.
                        pb_loading.setVisibility(View.GONE);
                        tempSnap = null;
                    }
                });
            }
        } catch (Exception ignored) {

        }
        return lastDocument;
    }


    private void showRewardedVideo() {
        // Shows only with a connection and a loaded ad; otherwise the call does nothing.
        if (Utils.isInternetAvailable(getActivity()) && rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                    videoShown = true;
                }

                @Override
                public void onRewardedAdClosed() {
                    // Ad closed.
                    videoShown = true;

                    // Playback was paused while the ad covered the screen, so the shared player is
                    // resumed when it closes.
                    playerResume();
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    // User earned reward.
                    playerResume();
                    videoShown = true;
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display
                }
            };
            rewardedAd.show(getActivity(), adCallback);
        }
    }

    private void loadRewardedAd() {
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            // Always a new instance with this second ad unit id, since one RewardedAd instance is
            // loaded once.
            rewardedAd = new RewardedAd(getActivity(), "ca-app-pub-1111111111111111/1111111111");
            adLoading = true;

            rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    // Ad successfully loaded.
                    adLoading = false;

                    // Auto-show happens only while videoShown is false, so at most the first
                    // successful load opens by itself.
                    if (!videoShown) {
                        showRewardedVideo();
                        videoShown = true;
                    }

                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    // Ad failed to load.
                    adLoading = false;
                }
            });
        }
    }

    /**
     * Replaces the whole feed with the one given post and plays it; paging stays off because no
     * query or cursor is set.
     */
    public void getNewVideo(Post post) {
        if (post != null) {
            try {
                friends = true;
                // Both lists are cleared together so the player and the adapter keep the same
                // indices.
                mediaObjects.clear();
                posts.clear();
                MediaObject mediaObject = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());
                mediaObjects.add(0, mediaObject);
                recyclerView.setMediaObjects(mediaObjects);
                posts.add(new HomeTimeline(post, 0));
                adapter.notifyItemInserted(0);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
                recyclerView.post(() -> recyclerView.playVideo());
                if (mShimmerViewContainer != null) {
                    mShimmerViewContainer.stopShimmer();
                    mShimmerViewContainer.setVisibility(View.GONE);
                }

            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Loads the post whose document id is videoUrl, puts it at the top, then calls getVideos,
     * which skips that same id so it is not shown twice.
     */
    private void getSingleVideo() {

        FirebaseFirestore.getInstance().collection("Videos").document(videoUrl).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        try {
                            Post post = documentSnapshot.toObject(Post.class);
                            MediaObject mediaObject = new MediaObject(post.getDescription(), post.getPostimage(), post.getThumbnail(), post.getDescription());
                            mediaObjects.add(0, mediaObject);
                            recyclerView.setMediaObjects(mediaObjects);
                            posts.add(new HomeTimeline(post, 0));
                            adapter.notifyItemInserted(0);
                            recyclerView.scrollToPosition(0);
                            recyclerView.post(() -> recyclerView.playVideo());
                            getVideos();
                            if (mShimmerViewContainer != null) {
                                mShimmerViewContainer.stopShimmer();
                                mShimmerViewContainer.setVisibility(View.GONE);
                            }

                        } catch (Exception ignored) {
                            // The video is gone or unreadable: the publisher's videos are shown
                            // without it.
                            getVideos();
                        }
                    }
                }).addOnFailureListener(e -> getVideos());
    }


    /**
     * Static so other screens can pause the current feed without holding this fragment.
     */
    public static void playerPause() {
        if (recyclerView != null) {
            recyclerView.pausePlayer();
        }
    }

    /**
     * Counterpart to playerPause, also used after a rewarded ad closes.
     */
    public static void playerResume() {
        if (recyclerView != null) {
            recyclerView.resumePlayer();
        }
    }

    /**
     * Frees the player and drops the wake lock if held; isHeld is checked first because releasing
     * an unheld lock throws.
     */
    public void releasePlayer() {
        if (recyclerView != null) {
            recyclerView.releasePlayer();
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();

            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last chance to free the player and the lock for this instance.
        releasePlayer();
    }

    @Override
    public void onPause() {
        // Pausing rather than releasing keeps the player ready if the fragment resumes without
        // stopping.
        super.onPause();
        Log.d("CrashHandler", "onPause: TikTok called");
        if (recyclerView != null) {
            recyclerView.pausePlayer();
        } else {
            Log.d("CrashHandler", "onPause: TikTok null");
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();

            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // When stopped, the player is paused and then released, and the lock is dropped so the
        // screen may turn off.
        if (recyclerView != null) {
            recyclerView.pausePlayer();
            recyclerView.releasePlayer();
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();

            }
        } catch (Exception ignored) {

        }
    }
}
