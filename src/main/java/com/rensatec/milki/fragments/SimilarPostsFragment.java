/*
 * Shows a list of posts for one timeline key taken from the fragment arguments. For the tags key
 * it lists posts whose tags array holds the id argument, headed by the tapped post; for the date
 * keys it lists posts whose time falls inside a window such as today or last month. onViewCreated
 * sets up the list and a scroll listener, then getInformation loads a first page of five. The
 * listener later calls getPaginatedPosts with the last document as cursor, which appends later
 * pages and asks loadNativeAds to place up to two ads among them. Fetched posts the user has not
 * viewed get their uid added to the post's views array.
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
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.BlogPostAdapter;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.TimeInfo;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SimilarPostsFragment extends Fragment {

    /**
     * title holds the timeline key from the title argument, and message holds the id argument,
     * which is the value the tags query matches.
     */
    String title, message;
    List<User> userList;
    BlogPostAdapter adapter;
    FirebaseUser firebaseUser;
    List<HomeTimeline> postList;
    /**
     * Ids of posts whose views update succeeded in this fragment; entries are added only from the
     * success listener in updateViews.
     */
    List<String> seenPosts;
    RecyclerView recyclerView;
    Post post;
    TextInputEditText edtSearch;
    View bottomLoading, backBtn, errorView;
    private long currentPage = 1;
    private TextView txtTitle;
    /**
     * lastDocument is the cursor for the next page and becomes null once a page comes back short.
     * tempSnap is the cursor of the latest page request, so the scroll listener does not send the
     * same cursor twice while lastDocument is unchanged.
     */
    private DocumentSnapshot lastDocument, tempSnap;
    /**
     * Starts true; the scroll listener clears it once the item count grows past previousTotal and
     * sets it again after checking for a page.
     */
    private boolean isLoading;
    private ShimmerFrameLayout mShimmerViewContainer;
    private ProgressBar loadingMore;
    private int pastVisibleItems, visibleItemCount, totalItemCount, previousTotal = 0;
    /**
     * How many items past the first fully visible one may remain before the next page is
     * requested.
     */
    private int threshold = 5;
    private RecyclerView.LayoutManager layoutManager;
    private boolean isLastpage;
    AdLoader adLoader;
    /**
     * Ads from the current load, gathered until the loader finishes, then inserted into postList
     * and cleared.
     */
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    RequestManager requestManager;
    String commentId = "";
    /**
     * Page size for later pages; the first page is limited to five.
     */
    private final int POSTS_PER_PAGE = 7;
    Query query;
    /**
     * Type 1 is the empty-list state with a Refresh button. Any other type shows the error text
     * with a Retry button. Both load the list again.
     */
    private void setErrorView(int type, String error) {
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);


        TextView title = errorView.findViewById(R.id.title);
        // These locals shadow the title and message fields, so the click listeners below reach the
        // fields through this.
        TextView message = errorView.findViewById(R.id.message);
        TextView tryAgain = errorView.findViewById(R.id.refresh);
        ImageView errorImage = errorView.findViewById(R.id.error);

        if (type == 1) {
            title.setText("This list is empty");
            tryAgain.setText("Refresh");
            errorImage.setImageResource(R.drawable.custom);
            // The error argument is passed as the tag, which getInformation does not read; the
            // rerun takes its key from this.title and its tag from the message field.
            tryAgain.setOnClickListener(v -> {
                if (Utils.isInternetAvailable(getActivity())) {
                    getInformation(this.title, error);
                } else {
                    Snackbar.make(message, "Unstable internet connection", Snackbar.LENGTH_LONG).show();
                }
            });
        } else {
            title.setText(error);
            message.setText("try to refresh again");
            tryAgain.setText("Retry");
            errorImage.setImageResource(R.drawable.nointernet);
            tryAgain.setOnClickListener(v -> getInformation(this.title, this.message));
        }

    }

    /**
     * isLoading starts true, so the first scroll only records the item count in previousTotal
     * before any page can be requested.
     */
    public SimilarPostsFragment() {
        seenPosts = new ArrayList<>();
        userList = new ArrayList<>();
        postList = new ArrayList<>();
        isLoading = true;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uid of this user is read in the hidden and views checks and written by updateViews.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        MobileAds.initialize(getActivity());
        requestManager = Utils.initGlide(getContext());
        // title is the key switched on in getInformation, id goes into message for the tags query,
        // and post is the tapped post that heads a tags list.
        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
            message = arguments.getString("id");
            post = arguments.getParcelable("post");
        }


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // The view may not exist yet; the shimmer runs until the first query completes and hides
        // it.
        if (mShimmerViewContainer != null)
            mShimmerViewContainer.startShimmer();
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorView = view.findViewById(R.id.error_view);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        loadingMore = view.findViewById(R.id.pb_load_more);
        backBtn = view.findViewById(R.id.back_btn);
        txtTitle = view.findViewById(R.id.title);
        txtTitle.setText("Explore");
        view.findViewById(R.id.search_field).setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recycler_view);
        bottomLoading = view.findViewById(R.id.loading);
        backBtn.setOnClickListener((v) -> {
            getActivity().onBackPressed();
        });
        SwipeRefreshLayout layout = view.findViewById(R.id.refresh_list);
        // Pulling to refresh only hides the indicator after 500 ms; it does not reload the list.
        layout.setOnRefreshListener(() -> new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (layout.isRefreshing()) {
                    layout.setRefreshing(false);
                }

            }
        }, 500));

        // This adapter is bound to the list made in the constructor; getInformation replaces
        // postList and binds a new adapter when its first page is non-empty.
        adapter = new BlogPostAdapter(getContext(), postList, requestManager);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        layoutManager = recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                Boolean reachedBottom = !recyclerView.canScrollVertically(1);

                if (reachedBottom && dy > 0) {
                    if (!isLastpage) {
                        loadingMore.setVisibility(View.VISIBLE);

                    }
                }
                // At the bottom with an unused cursor, only the spinner is shown and the page
                // check is skipped; the page request itself runs only from the else branch.
                if (lastDocument != null && reachedBottom && !isLastpage && !lastDocument.equals(tempSnap)) {
                    loadingMore.setVisibility(View.VISIBLE);
                } else {
                    visibleItemCount =  layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisibleItems = ((LinearLayoutManager)layoutManager).findFirstCompletelyVisibleItemPosition();

                    if (dy > 0) {
                        if (isLoading) {
                            // Example: after a first page of five, totalItemCount 5 >
                            // previousTotal 0 clears isLoading; then with 4 children visible and
                            // item 0 fully visible, 5 - 4 = 1 <= 0 + 5, so the next page is
                            // requested.
                            if (totalItemCount > previousTotal) {
                                isLoading = false;
                                previousTotal = totalItemCount;

                            }

                        }
                        if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + threshold)) {
                            //load more information here
                            currentPage++;
                            // Comparing with tempSnap keeps a cursor that was already requested
                            // from being sent again.
                            if (lastDocument != null && !lastDocument.equals(tempSnap)) {
                                getPaginatedPosts(query,lastDocument);
                            }

                            // Set even when no request went out, so the next request waits until
                            // the item count rises above previousTotal.
                            isLoading = true;
                        }
                    }
                }
            }
        });
        // Hidden until the first query completes; onComplete makes it visible again.
        recyclerView.setVisibility(View.INVISIBLE);
        getInformation(title, message);
    }

    /**
     * timeline must not be null, because a switch on a null String throws NullPointerException.
     * The tag query matches against the message field, not the tag parameter.
     */
    void getInformation(String timeline, String tag) {
        // A fresh list, so results from an earlier run are dropped.
        postList = new ArrayList<>();
        int timeFilter = -1;
        // Maps the key to a filter code: 0 tags, 1 today, 2 yesterday, 3 week, 4 month, 5 last
        // month; any other key leaves -1.
        switch (timeline) {
            case "yesterday":
                timeFilter = 2;
                break;
            case "week":
                timeFilter = 3;
                break;
            case "lastmonth":
                timeFilter = 5;
                break;
            case "today":
                timeFilter = 1;
                break;
            case "month":
                timeFilter = 4;

                break;
            case "tags":
                timeFilter = 0;
                break;


        }
        TimeInfo timeInfo = null;

        switch (timeFilter) {
            case 0:
                // The tapped post goes at the top as a type 1 entry; isTapped keeps its fetched
                // copy out of the list.
                if (post != null) postList.add(0, new HomeTimeline(post, 1));
                // Posts whose tags array holds the message value, newest first, five at a time.
                query = FirebaseFirestore.getInstance().collection("Posts")
                        .whereArrayContains("tags", message)
                        .orderBy("timestamp", Query.Direction.DESCENDING)
                        .limit(5);
                break;
            case 1:
                timeInfo = DatesUtils.getTodayStartAndEndTime();


                break;
            case 2:
                timeInfo = DatesUtils.getYesterdayStartAndEndTime();


                break;
            case 3:
                timeInfo = DatesUtils.getThisWeek();


                break;
            case 4:
                timeInfo = DatesUtils.getCurrentMonthStartAndEndTime();
                break;
            case 5:
                timeInfo = DatesUtils.getLastMonthStartAndEndTime();
                break;
        }
        if (!"tags".equals(timeline)) {
            // Both bounds are exclusive, so a post whose time equals the start or end of the
            // window is not returned.
            query = FirebaseFirestore.getInstance().collection("Posts")
                    .whereGreaterThan("time", timeInfo.getStartTime())
                    .whereLessThan("time", timeInfo.getEndTime())
                    .limit(5);
        }

        if (timeInfo != null || "tags".equals(timeline))
            query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {

                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {

                    // This runs on success and on failure: the shimmer goes away and the list
                    // shows before the result is checked.
                    if (mShimmerViewContainer != null) {
                        mShimmerViewContainer.stopShimmer();
                        mShimmerViewContainer.setVisibility(View.GONE);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    // newposts counts every returned document, including hidden and tapped ones,
                    // so the page size test below uses the raw count.
                    List<Post> newposts = new ArrayList<>();
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot doc : task.getResult()) {
                            Post post = doc.toObject(Post.class);
                            newposts.add(post);
                            // The tapped post already heads the list, so its copy is not added.
                            boolean tapped = isTapped(post);
                            // Posts whose hidden list contains the current uid are left out; the
                            // image request below is only reached when the post has no hidden
                            // list.
                            if (post.getHidden() != null) {
                                if (!tapped && !post.getHidden().contains(firebaseUser.getUid()))
                                    postList.add(new HomeTimeline(post, 1));
                            } else {
                                if (!tapped) postList.add(new HomeTimeline(post, 1));
                                if (!TextUtils.isEmpty(post.getPostimage())) {

                                    if (!seenPosts.contains(post.getPostid()) && post.getPostimage().startsWith("http")) {
                                        if (requestManager != null) requestManager.load(post.getPostimage());
                                    }

                                }
                            }
                            // Views are recorded when the views list is missing, empty or lacks
                            // the uid, and only if the post is not already in seenPosts.
                            if (post.getViews() != null) {
                                Log.d("Forgiven", "onComplete: Views not null");
                                if (!post.getViews().isEmpty()) {
                                    Log.d("Forgiven", "onComplete: Views not empty");
                                    if (!post.getViews().contains(firebaseUser.getUid())) {
                                        if (!seenPosts.contains(post.getPostid())) {
                                            Log.d("Forgiven", "onComplete: Views not contains");
                                            updateViews(doc.getReference());
                                        }
                                    }
                                } else {
                                    if (!seenPosts.contains(post.getPostid())) {
                                        updateViews(doc.getReference());
                                    }
                                }

                            } else {
                                if (!seenPosts.contains(post.getPostid())) {
                                    updateViews(doc.getReference());
                                }
                            }
                        }

                        if (!postList.isEmpty()) {
                            // A new adapter is bound because postList was replaced at the top of
                            // this method.
                            adapter = new BlogPostAdapter(getContext(), postList, requestManager);
                            recyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        } else {
                            // This also happens when documents came back but every one was hidden
                            // or was the tapped post.
                            setErrorView(1, "posts");

                        }
                        int lastIndex = (task.getResult().getDocuments().size() - 1);
                        // Fewer than five documents means no more pages: isLastpage stops the
                        // scroll listener and a null cursor blocks further requests. With exactly
                        // five, index 4 becomes the cursor.
                        if (newposts.size() < 5) {
                            isLastpage = true;
                            lastDocument = null;

                        } else {
                            lastDocument = task.getResult().getDocuments().get(lastIndex);
                        }

                        Log.d("Similars", "onComplete: " + postList);
                    } else {
                        // Type 0 shows the failure text with a Retry button.
                        setErrorView(0, task.getException().getLocalizedMessage());
                        Log.d("Similars", "onComplete: " + task.getException().getMessage());

                    }
                }
            });
    }
    /**
     * Fetches the page after the given cursor and appends it to postList. The returned value is
     * lastDocument at call time, before the asynchronous result updates it, and the scroll
     * listener does not use it.
     */
    private DocumentSnapshot getPaginatedPosts(Query query, DocumentSnapshot tempSnap) {

        // Recording the cursor lets the scroll listener skip a second request for it.
        this.tempSnap = tempSnap;
        Log.d("getMorePosts", " gettingPaginatedPosts: called fresh data");
        List<Post> posts = new ArrayList<>();
        List<HomeTimeline> timelines = new ArrayList<>();
        // oldSize + 1 equals the list size before this page, which is where the appended range
        // starts.
        int oldSize = postList.size() - 1;
        query.startAfter(tempSnap)
                .limit(POSTS_PER_PAGE)
                .get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {

                for (DocumentSnapshot doc : task.getResult()) {

                    Post post = doc.toObject(Post.class);
                    posts.add(post);
                    // Entries from later pages carry 2, first-page entries carry 1, and ads carry
                    // 5.
                    // Hidden posts and the tapped post are left out here as on the first page.
                    if (!isTapped(post) && (post.getHidden() == null || !post.getHidden().contains(firebaseUser.getUid())))
                        timelines.add(new HomeTimeline(post, 2));
                    // Unlike the first page, there is no seenPosts check here, so a views write is
                    // sent whenever the uid is missing from views.
                    if (post.getViews() != null) {
                        Log.d("Forgiven", "onComplete: Views not null");
                        if (!post.getViews().isEmpty()) {
                            Log.d("Forgiven", "onComplete: Views not empty");
                            if (!post.getViews().contains(firebaseUser.getUid())) {
                                Log.d("Forgiven", "onComplete: Views not contains");
                                updateViews(doc.getReference());
                            }
                        } else
                            updateViews(doc.getReference());
                    } else
                        updateViews(doc.getReference());
                    Log.d("Similars", " This post is " + post.getPostid());

                }
                // The ads are inserted later, in the loader callbacks, after this page has been
                // appended below.
                loadNativeAds();
                Log.d("Similars", " Temp List " + posts.size());
                Log.d("Similars", " Full List " + postList.size());
                postList.addAll(timelines);
                adapter.notifyDataSetChanged();
                adapter.notifyItemRangeInserted(oldSize + 1, timelines.size());

                int lastIndex = (task.getResult().getDocuments().size() - 1);
                // Example: a page of 4 documents ends paging and shows the No more data toast; a
                // full page of 7 makes the seventh document the next cursor.
                if (posts.size() < POSTS_PER_PAGE) {
                    isLastpage = true;
                    lastDocument = null;

                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "No more data", Toast.LENGTH_LONG).show();
                } else {
                    lastDocument = task.getResult().getDocuments().get(lastIndex);

                }


            } else {
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "" + task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();

            }
            // Hidden after both success and failure.
            loadingMore.setVisibility(View.GONE);
        });
        return lastDocument;
    }


    /**
     * Id match against the tapped post, done with TextUtils.equals so null ids do not throw; false
     * when no post was passed in.
     */
    private boolean isTapped(Post p) {
        return post != null && TextUtils.equals(post.getPostid(), p.getPostid());
    }

    private void updateViews(DocumentReference documentReference) {

        // arrayUnion adds the uid only if it is absent. The id enters seenPosts only after the
        // write succeeds, so a failed write can be sent again on a later fetch.
        documentReference.update("views", FieldValue.arrayUnion(firebaseUser.getUid())).addOnSuccessListener(aVoid -> {

            seenPosts.add(documentReference.getId());
        });

    }
    /**
     * Requests two native ads; once the loader stops loading, insertAdsInList spaces all collected
     * ads through postList.
     */
    void loadNativeAds() {

        try {
            Log.d("Home", "NativeAds: called");
            adLoader = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID")
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(@NonNull UnifiedNativeAd unifiedNativeAd) {

                            // A native ad loaded successfully, check if the ad loader has finished loading
                            // and if so, insert the ads into the list.
                            if (!nativeAds.contains(unifiedNativeAd))
                                nativeAds.add(unifiedNativeAd);

                            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + unifiedNativeAd.getAdvertiser());
                            // This runs once per loaded ad; insertion waits for the last callback
                            // so that all loaded ads are placed in one pass.
                            if (!adLoader.isLoading()) {
                                insertAdsInList();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // A native ad failed to load, check if the ad loader has finished loading
                            // and if so, insert the ads into the list.
                            super.onAdFailedToLoad(loadAdError);
                            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + loadAdError.getMessage());
                            if (!adLoader.isLoading()) {
                                // Ads that loaded before a failure are still inserted once loading
                                // ends, as long as there are posts to place them among.
                                if (!postList.isEmpty()) insertAdsInList();
                            }
                        }
                    })

                    .build();
            adLoader.loadAds(new AdRequest.Builder().build(), 2);
        } catch (Exception e) {
        }

    }
    private void insertAdsInList() {


        if (nativeAds.size() < 1) {
            return;
        }


        try {
            // Spreads the ads evenly. Example: 12 entries and 2 ads give offset 7, so the first ad
            // goes at 7 and the second aims at 14; the list then has 13 entries, so that add
            // throws and the ad is appended at index 13 instead.
            int offset = (postList.size() / nativeAds.size()) + 1;
            int index;
            // When offset exceeds the list size, for example 1 entry and 1 ad give offset 2, the
            // first ad goes at the top.
            if (offset > postList.size()) {
                index = 0;
            } else {
                index = offset;
            }
            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + nativeAds);
            for (UnifiedNativeAd ad : nativeAds) {
                try {
                    postList.add(index, new HomeTimeline(ad, 5));
                } catch (Exception e) {
                    postList.add(new HomeTimeline(ad, 5));
                    index = postList.size() - 1;
                }
                if (this.adapter != null) {
                    // The notified index is where the ad actually landed, including the appended
                    // fallback.
                    adapter.notifyItemInserted(index);

                }
                index = index + offset;
            }
            // Each ad goes in once; the next load brings its own.
            nativeAds.clear();
        } catch (Exception e) {
        }
    }


}
