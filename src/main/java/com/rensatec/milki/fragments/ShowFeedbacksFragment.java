/*
 * Shows the "Reports" Firestore collection as a newest-first feed, paged seven at a time, with
 * native ads mixed in. onViewCreated shows a progress bar and calls getInformation, which loads
 * the first page into a fresh postList, installs a new BlogPostAdapter and records the cursor, or
 * shows the error view. A scroll listener calls getPaginatedPosts when the list reaches its
 * bottom. Each page is appended to postList and triggers loadNativeAds, whose ads insertAdsInList
 * splices into the same list. lastDocument, tempSnap and isLastpage are shared state that keeps
 * pages in order and stops requests after a short page.
 */
package com.rensatec.milki.fragments;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.BlogPostAdapter;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ShowFeedbacksFragment extends Fragment {
    RecyclerView recyclerView;
    BlogPostAdapter adapter;
View backBtn;
private TextView txtTitle;
TextInputEditText edtSearch;
FirebaseUser firebaseUser;

    /**
     * Read from the "title" and "id" arguments in onCreate and passed to getInformation on each
     * load.
     */
    String title,message;
    Post post;
    /**
     * The first-page query is kept so that pagination can continue it with startAfter. It stays
     * null until getInformation runs, which keeps the scroll listener idle.
     */
    Query query;
    AdLoader adLoader;
    View errorView,bottomLoading;
    private ProgressBar startProgress,loadingMore;

    /**
     * Type 1 means an empty list, with a Refresh button that runs getInformation again. Any other
     * type shows msg as the error text, with a Retry button that does the same. This method hides
     * the list, and only getInformation's completion makes it visible again.
     */
    private void setErrorView(int type,String msg) {
        recyclerView.setVisibility(View.GONE);
        startProgress.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        TextView txtError = errorView.findViewById(R.id.title);
        TextView txtInfo = errorView.findViewById(R.id.message);
        TextView btnRetry = errorView.findViewById(R.id.refresh);
        ImageView imgError = errorView.findViewById(R.id.error);
        if (type == 1) {
            txtError.setText("This list is empty");
            btnRetry.setText("Refresh");
            imgError.setImageResource(R.drawable.custom);
            btnRetry.setOnClickListener(v -> {

                // The empty-state button reloads only when the network is available, and it passes
                // msg (the "posts" text from getInformation) as the id.
                if (Utils.isNetworkAvailable(getActivity())){
                    getInformation(title,msg);
                }
            });

        } else {
            txtError.setText(msg);
            txtInfo.setText("try to refresh again");
            btnRetry.setText("Retry");
            imgError.setImageResource(R.drawable.nointernet);
            btnRetry.setOnClickListener(v -> getInformation(title, message));
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        firebaseUser= FirebaseAuth.getInstance().getCurrentUser();
        // Initialises the Mobile Ads SDK before loadNativeAds builds an AdLoader later in the
        // pagination flow.
        MobileAds.initialize(getActivity());
        bundle=getArguments();
        if (bundle !=null){
            // If arguments are missing, title, message and post stay null; the first load still
            // runs.
            title=bundle.getString("title");
            message=bundle.getString("id");
            post=bundle.getParcelable("post");
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list,container,false);
    }

    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View shimmer= view.findViewById(R.id.shimmer_view_container);
        shimmer.setVisibility(View.GONE);
        errorView = view.findViewById(R.id.error_view);
        startProgress=view.findViewById(R.id.progressBar);
        loadingMore=view.findViewById(R.id.pb_load_more);
        backBtn = view.findViewById(R.id.back_btn);
        txtTitle = view.findViewById(R.id.title);
        // The header text is fixed here and the back button hidden; the click handler below only
        // takes effect if the button is shown.
        txtTitle.setText("Feedbacks");
        backBtn.setVisibility(View.GONE);
        view.findViewById(R.id.search_field).setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.recycler_view);
        bottomLoading = view.findViewById(R.id.loading);
        backBtn.setOnClickListener(v -> {
            ((MainActivity)getActivity()).onBackPressed ();
        });

        final SwipeRefreshLayout layout =view.findViewById(R.id.refresh_list);
        layout.setOnRefreshListener(() -> new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (layout.isRefreshing()){
                    layout.setRefreshing(false);
                }

            }
        },500));
        // This first adapter wraps the initial empty postList; getInformation replaces both the
        // list and the adapter when the first page arrives.
        adapter=new BlogPostAdapter(getContext(),postList,Utils.initGlide(getContext()));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once nothing remains below, that is, when the
                // user has reached the bottom.
                Boolean isEnd = !recyclerView.canScrollVertically(1);
                // Pages are requested only after a first page has set a cursor and before a short
                // page marks the end.
                if ( query !=null && lastDocument !=null && isEnd && !isLastpage) {
                    // tempSnap holds the cursor of the request in flight, so repeated scroll
                    // events at the bottom do not fetch the same page twice; a failure clears it
                    // so that scrolling again retries.
                    if (!(lastDocument.equals(tempSnap))) {
                        //Code to fetch more data for endless scrolling
                        loadingMore.setVisibility(View.VISIBLE);
                        getPaginatedPosts(query,lastDocument);
                    }
                }
            }
        });

        // The list stays INVISIBLE, keeping its layout space, until the first query completes.
        startProgress.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        getInformation(title,message);
    }
    String commentId = "";

    List <User> userList = new ArrayList<> ();

    List<HomeTimeline> postList= new ArrayList<> ();

    void getInformation(String title,String id) {
        // This is a new list object, so the adapter installed earlier still refers to the old list
        // until it is replaced below.
        postList = new ArrayList<> ();
        // Newest reports come first, seven per page; getPaginatedPosts reuses this same Query with
        // startAfter.
        query= FirebaseFirestore.getInstance().collection("Reports").orderBy("timestamp",Query.Direction.DESCENDING).limit(POSTS_PER_PAGE);
                        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                // Every outcome first hides the spinner and the error view; on an
                                // empty or failed result, setErrorView then hides the list again.
                                startProgress.setVisibility (View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                errorView.setVisibility(View.GONE);
                                List<Post> templist= new ArrayList<> ();
                                if (task.isSuccessful ()){
                                    for (DocumentSnapshot doc: task.getResult ()) {
                                        Post post= doc.toObject(Post.class);
                                        templist.add (post);
                                        Log.d("Similars", "onComplete: "+post.getDescription());
                                        postList.add (new HomeTimeline (post,1));
                                    }
                                    if (!postList.isEmpty()) {
                                        // A fresh adapter is built around the newly filled list
                                        // because the current adapter still holds the previous
                                        // list object.
                                        adapter=new BlogPostAdapter (getContext(), postList,Utils.initGlide(getContext()));
                                        recyclerView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged ();
                                    } else{
                                        setErrorView(1,"posts");
                                    }
                                    // For example, 7 documents give lastIndex 6 and that document
                                    // becomes the cursor. 3 documents are fewer than
                                    // POSTS_PER_PAGE, so that page is the last and the cursor is
                                    // dropped.
                                    int lastIndex =task.getResult().getDocuments().size() - 1;
                                    if (templist.size()<POSTS_PER_PAGE ) {
                                        isLastpage = true;
                                        lastDocument= null;
                                    }else {
                                        lastDocument = task.getResult().getDocuments().get(lastIndex);
                                    }

                                } else {
                                    // The failure text becomes the error title, shown with a Retry
                                    // button.
                                    setErrorView(0,task.getException().getLocalizedMessage());
                                }
                            }
                        });

    }

    /**
     * Cursor for the next page: the last document of the latest full page, or null once a short
     * page arrives.
     */
    private DocumentSnapshot lastDocument;
    private DocumentSnapshot tempSnap;
    private final int POSTS_PER_PAGE=7;
    /**
     * Fetches the page after cursor and appends it to postList. The Firestore call is
     * asynchronous, so the returned value is lastDocument as it stood before this page arrives.
     * The new cursor is written to the field only when the callback runs.
     */
    private DocumentSnapshot getPaginatedPosts(Query query , DocumentSnapshot cursor) {
        Log.d("getMorePosts"," gettingPaginatedPosts: called "+cursor);
        tempSnap=cursor;
        Log.d("getMorePosts"," gettingPaginatedPosts: called fresh data");
        List<Post> tempList=new ArrayList<> ();
        List<HomeTimeline> morePostlist=new ArrayList<> ();
        // Captured before the request: with 7 rows, size is 6 and the new rows are announced
        // starting at position 7.
        int size=postList.size ()-1;
        query.startAfter(cursor).limit(POSTS_PER_PAGE).get().addOnCompleteListener(task -> {
            if (task.isSuccessful ()){
                for (DocumentSnapshot doc:task.getResult()) {
                    Post post=     doc.toObject(Post.class);
                    tempList.add (post);
                    morePostlist.add (new HomeTimeline (post,2));
                    Log.d("Similars", " This post is "+ post.getPostid ());
                }
                Log.d("Similars", " Temp List "+tempList.size ());
                Log.d("Similars", " Full List "+postList.size ());
                postList.addAll (morePostlist);
                // Code to be executed when there are new posts
                adapter.notifyDataSetChanged ();
                adapter.notifyItemRangeInserted (size + 1,morePostlist.size ());

                // Each successful page requests new ads, which insertAdsInList spreads across all
                // rows, both old and new.
                loadNativeAds();
                int lastIndex =task.getResult().getDocuments().size() - 1;
                if (tempList.size()<POSTS_PER_PAGE ) {
                    isLastpage = true;
                    lastDocument= null;
                    Toast.makeText(getActivity(), "No more data", Toast.LENGTH_LONG).show();
                } else {
                    lastDocument = task.getResult().getDocuments().get(lastIndex);
                }
            }else {
                // Clearing the in-flight marker lets the next bottom-of-list scroll retry the same
                // cursor.
                tempSnap = null;
                Toast.makeText(getActivity(),""+task.getException().getLocalizedMessage(),Toast.LENGTH_LONG).show();

            }

            // Runs after both success and failure, so the bottom progress bar is hidden either
            // way.
            loadingMore.setVisibility(View.GONE);
        });
        return lastDocument;
    }


    /**
     * Becomes true when a page has fewer than seven documents, and from then on it blocks further
     * page requests.
     */
    boolean isLastpage=false;

    /**
     * Cleared after each insert pass, so each ad goes in once.
     */
    private List<UnifiedNativeAd> nativeAds =new ArrayList<>();
    void loadNativeAds(){
        Log.d("Home", "NativeAds: called");


        adLoader= new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000000").forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                // Ads arrive one at a time; they are gathered here and inserted together once the
                // loader reports it has finished.
                nativeAds.add(unifiedNativeAd);
                Log.d("HomeAds", "onUnifiedNativeAdLoaded: "+unifiedNativeAd.getAdvertiser());
                if (!adLoader.isLoading()) {
                    insertAdsInList();
                }
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d("HomeAds", "onUnifiedNativeAdLoaded: "+loadAdError.getMessage());
                // On failure, any ads that did load are still inserted, provided there are posts
                // to place them among.
                if (!adLoader.isLoading()) {
                    if (!postList.isEmpty ()) {
                        insertAdsInList ();
                    }

                }
            }
        }).build();

        // Requests up to two native ads in a single load.
        adLoader.loadAds(new AdRequest.Builder().build(), 2);

    }

    private void insertAdsInList() {

        if (nativeAds.size() <= 0  ) {
            return;
        }
        try {
            // Spreads ads evenly: integer division, then +1. With 14 rows and 2 ads, the offset is
            // 8, so the first ad goes at 8 and the second aims at 16.
            int offset = postList.size()  / nativeAds.size()+1;
            int index = 0;
            // With a single ad, the offset is size+1, always past the end, so that ad goes at the
            // top; with more ads, this happens only for an empty list.
            if (offset>postList.size()){
                index=0;
            }  else {
                index=offset;
            }
            Log.d("HomeAds", "onUnifiedNativeAdLoaded: "+nativeAds);
            for (UnifiedNativeAd ad : nativeAds) {
                HomeTimeline item = new HomeTimeline(ad, 5);
                try {
                    // If the index is past the end, add throws and the catch appends the ad
                    // instead. In the 14-row example, the second ad therefore lands at 15.
                    postList.add (index, item);
                }catch (Exception e){
                    postList.add (item);
                    index = postList.size() - 1;
                }
                if (adapter!=null) {
                    adapter.notifyItemInserted (index);
                }
                index = index + offset;
            }
            nativeAds.clear();
        }catch (Exception e){

        }
    }


}
