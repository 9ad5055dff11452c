/*
 * Shows the signed-in user's Firestore notifications, newest first, in a RecyclerView that loads
 * more pages as the user scrolls. loadFirstPageInboxs listens to the first 13 documents the user
 * owns. When the user scrolls, the scroll listener calls loadMoreInboxs with the cursor
 * inbLastDocument, which listens for 8 more documents after it. Both listeners share
 * notificationList, listedIds and the cursor: listedIds keeps an id from being listed twice, and
 * each newly handled unseen notification is marked seen in Firestore. The first-page listener is
 * removed in onStop and added again in onStart, while later-page listeners are removed only in
 * onDestroy.
 */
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.ActivitiesAdapter;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.TimeInfo;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The pagination fields below are read and written both by the scroll listener on the RecyclerView
 * and by the Firestore snapshot listeners.
 */
public class NotificationFragment extends Fragment {


    FirebaseUser firebaseUser;
    SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    private ActivitiesAdapter notificationAdapter;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * Item count at the time the last page finished arriving; the scroll listener clears isLoading
     * only once the adapter reports more items than this.
     */
    private int previousTotal = 0;
    private int totalItemCount = 0;
    private int visibleItemCount, pastVisibleItems;
    private long currentPage = 1;

    Context context;

    RequestManager requestManager;

    //PAGINATION
    private boolean isLastPage, isLoading = true;
    private boolean over;
    /**
     * The first page asks for INBOXS_PER_PAGE (13) documents; threshold (9) is how many items
     * beyond the first fully visible one may remain before another page is requested.
     */
    private int INBOXS_PER_PAGE = 13, inbPage = 0,  threshold = 9;
    /**
     * inbLastDocument is the paging cursor, the last document of the latest full page; tempSnap is
     * the cursor last passed to loadMoreInboxs, so the same page is not requested twice.
     */
    private DocumentSnapshot inbLastDocument, tempSnap;

    /**
     * Created in onViewCreated and passed to each ActivitiesAdapter built here; both snapshot
     * listeners add to it.
     */
    private List<Notification> notificationList;

    FirebaseFirestore firestore;
    ProgressBar progressBar, loadMore;

    Query query;
    private ListenerRegistration inboxListenerRegistration;
    /**
     * The listeners of the later pages, released when the fragment is destroyed.
     */
    private final List<ListenerRegistration> pageListeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Newest first, the order of the query and of the list.
     */
    private final Comparator<Notification> newestFirst = (a, b) -> b.getTimestamp().compareTo(a.getTimestamp());

    /**
     * listedIds lists the ids of notifications handled across all listener events. listedIdsSize is its
     * size at the last adapter rebuild.
     */
    List<String> listedIds = new ArrayList<>();
    int listedIdsSize = listedIds.size();

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the first-page listener so it stops delivering snapshots while the fragment is
        // stopped; onStart adds it again.
        if (inboxListenerRegistration!=null)
            inboxListenerRegistration.remove();
        inboxListenerRegistration = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // After a stop the first-page listener is added again. Ids already listed are in listedIds, so
        // only notifications that came meanwhile are added.
        if (inboxListenerRegistration == null && firebaseUser != null) {
            loadFirstPageInboxs(firebaseUser.getUid());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is synchronized because loadMoreInboxs adds to it from a background thread, and
        // iterating it still needs the lock held.
        synchronized (pageListeners) {
            for (ListenerRegistration registration : pageListeners) registration.remove();
        }
    }

    TextInputEditText edtSearch;
    View errorView;
    private TextView textView, loading;

    private void setErrorView() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        TextView title = errorView.findViewById(R.id.title);
        TextView message = errorView.findViewById(R.id.message);
        TextView refresh = errorView.findViewById(R.id.refresh);
        ImageView img = errorView.findViewById(R.id.error);
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is read once here; with no signed-in user, neither onViewCreated nor onStart
        // ever adds a listener.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        context = getContext();
        requestManager = Utils.initGlide(context);

        firestore = FirebaseFirestore.getInstance();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back_btn).setOnClickListener(v -> {
            ((MainActivity) getActivity()).onBackPressed();
        });
        refreshLayout = view.findViewById(R.id.refresh_list);
        loadMore = view.findViewById(R.id.pb_load_more);
        recyclerView = view.findViewById(R.id.recycler_view);
        errorView = view.findViewById(R.id.error_view);
        textView = view.findViewById(R.id.title);
        loading = view.findViewById(R.id.loading);

        progressBar = view.findViewById(R.id.progressBar);

        view.findViewById(R.id.shimmer_view_container).setVisibility(View.GONE);
        view.findViewById(R.id.search_field).setVisibility(View.GONE);


        textView.setText("Activities");



        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        layoutManager = recyclerView.getLayoutManager();

        notificationList = new ArrayList<>();

        refreshLayout.setOnRefreshListener(() -> refreshInboxes());

        // Paging works in two steps. The first branch only shows the load-more spinner when the
        // bottom is reached with a cursor not yet requested. Otherwise the count check below
        // decides whether to ask for the next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) returns false when the list cannot move further down.
                boolean isAtBottom = !recyclerView.canScrollVertically(1);
                if (isAtBottom && dy > 0 && !isLastPage) {
                    loadMore.setVisibility(View.VISIBLE);
                }
                if (inbLastDocument != null && isAtBottom && !isLastPage && dy > 0 && !inbLastDocument.equals(tempSnap)) {
                    loadMore.setVisibility(View.VISIBLE);
                } else {
                    //Number of currently visible items
                    visibleItemCount = layoutManager.getChildCount();
                    //Number of items in the list
                    totalItemCount = layoutManager.getItemCount();

                    // Example: with 13 items, 6 visible and item 0 fully visible, 13 - 6 = 7 is at
                    // most 0 + 9, so the next page is requested while scrolling down.
                    pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();

                    if (dy > 0) {
                        // isLoading starts true and turns false only after the item count has
                        // grown past previousTotal, so a new request waits until the previous page
                        // has reached the list.
                        if (isLoading) {
                            if (totalItemCount > previousTotal) {
                                isLoading = false;
                                previousTotal = totalItemCount;
                            }
                        }
                        if (!isLoading && (totalItemCount - visibleItemCount)
                                <= (pastVisibleItems + threshold)) {
                            currentPage++;

                            // A null cursor means the first page was short or has not arrived yet;
                            // a cursor equal to tempSnap has already been requested.
                            if (inbLastDocument != null && !inbLastDocument.equals(tempSnap)) {
                                loadMoreInboxs(inbLastDocument);
                            }
                            isLoading = true;
                        }
                    }
                }
            }
        });


        if (firebaseUser != null) {
            loadFirstPageInboxs(firebaseUser.getUid());
        }
        // The listener answers asynchronously, so these visibility changes run first and the
        // listener's own changes replace them when the first snapshot arrives.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

    }

    private void refreshInboxes() {
        recyclerView.setVisibility(View.INVISIBLE);
        if (!notificationList.isEmpty()) {
            // Refresh only reorders the local list, newest first; it does not query Firestore
            // again. The spinner stops and the list reappears after 1500 ms.
            Collections.sort(notificationList, newestFirst);
        }
        // Before any adapter is set, getAdapter() returns null, and the resulting exception is
        // caught here.
        try {
            if (recyclerView != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }, 1500);

    }


    ///load the first page inbox
    private DocumentSnapshot loadFirstPageInboxs(String currentUserId) {
        // temp lives across every event of this listener, so it counts all notifications newly
        // handled since the listener was added, not just those in the latest snapshot.
        List<Notification> temp = new ArrayList<>();
        // loadMoreInboxs builds later pages from this query, starting after a cursor.
        query = firestore.collection("Notifications").whereEqualTo("owner", currentUserId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(INBOXS_PER_PAGE);

        inboxListenerRegistration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                // On a listen error only the spinner is hidden; the list and the cursor stay as
                // they were.
                if (e != null) {
                    progressBar.setVisibility(View.GONE);
                    Log.e("ChatFragment", "onEvent: Listen failed.", e);
                    return;
                }

                for (QueryDocumentSnapshot doc : querySnapshot) {
                    Notification notification = doc.toObject(Notification.class);
                    // Each snapshot event delivers the full page again, not just the changes.
                    // listedIds records every id already handled, so each notification enters the list
                    // at most once.
                    if (!listedIds.contains(notification.getId())) {
                        // A STORY notification is listed only if its time, converted from seconds
                        // to milliseconds, falls after the start of yesterday as DatesUtils gives
                        // it. An older one is still counted in temp and recorded in listedIds, so
                        // it is never reconsidered.
                        if (notification.getType() == Notification.Type.STORY) {
                            TimeInfo timeInfo = DatesUtils.getYesterdayStartAndEndTime();
                            if ((notification.getTimestamp().getSeconds() * 1000) > timeInfo.getStartTime())
                                notificationList.add(notification);
                        } else if (!listedIds.contains(notification.getId()))
                            notificationList.add(notification);

                        temp.add(notification);

                        if (!listedIds.contains(notification.getId()) && !notification.isSeen()) {
                            Log.d("Chat", "loadFirstPageChats: " + notification.isSeen());
                            // Marking a notification seen writes back to a document inside this
                            // query, so the listener fires again with the whole page. The listedIds
                            // check keeps those redelivered ids from being added twice.
                            doc.getReference().update("seen", true);
                        }
                        // The id is recorded for every new document, listed or filtered out, so
                        // both the check above and the listedIdsSize comparison below see it.
                        listedIds.add(notification.getId());
                    }
                }

                // A placeholder is shown only when this listener has handled nothing and the list
                // holds nothing either.
                if (temp.isEmpty() && notificationList.isEmpty()) {
                    Notification placeholder = new Notification("EmptyBethefirsttocomment", UserUtil.getCurrentUser(context));
                    notificationList.add(0, placeholder);
                }
                // The placeholder leaves once a real notification is listed beside it, and a new
                // one, appended above, moves to its place among the newest.
                if (notificationList.size() > 1 && "EmptyBethefirsttocomment".equals(notificationList.get(0).getText()))
                    notificationList.remove(0);
                // Sorting after each event puts late arrivals, which the loop appends at the end,
                // into their place among the newest.
                Collections.sort(notificationList, newestFirst);


                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // The adapter is rebuilt only when new ids have been recorded since the last
                // rebuild, or none is set yet, as for the placeholder of an empty first page.
                // Redelivered snapshots with no new ids leave the list as it is.
                if (listedIds.size() > listedIdsSize || recyclerView.getAdapter() == null) {
                    if (notificationList.isEmpty()) {
                        setErrorView();
                    } else {
                        notificationAdapter = new ActivitiesAdapter(getContext(), notificationList, requestManager);

                        recyclerView.setAdapter(notificationAdapter);
                        notificationAdapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(0);
                    }
                    listedIdsSize = listedIds.size();
                }

                int lastIndex = querySnapshot.getDocuments().size() - 1;

                // Fewer than 13 notifications handled in total means the user has no more, so
                // paging stops. Otherwise the last document of this snapshot becomes the cursor.
                // Example: a first event with 13 documents sets the cursor to the 13th; a first
                // event with 5 sets isLastPage.
                if (temp.size() < INBOXS_PER_PAGE) {
                    Log.d("Chat", "loadFirstPageChats: " + isLastPage);
                    isLastPage = true;
                } else {
                    inbLastDocument = querySnapshot.getDocuments().get(lastIndex);
                }

                inbPage++;
            }
        });
        // The listener runs later, so the value returned is the cursor as it stood before this
        // call's snapshots arrive.
        return inbLastDocument;
    }

    /**
     * This is used to load more inbox
     */
    public DocumentSnapshot loadMoreInboxs(DocumentSnapshot prevSnapshot) {

        try {
            // Recording the cursor before the query starts lets the scroll listener skip further
            // requests for this same page.
            tempSnap = prevSnapshot;

            List<Notification> temp = new ArrayList<>();
            List<Notification> pageNotifications = new ArrayList<>();

            // postart is the index of the last item at the time the page was requested, for
            // example 12 for a list of 13.
            int postart = notificationList.size() - 1;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (query == null) {
                        firestore.collection("Notifications")
                                .whereEqualTo("owner", firebaseUser.getUid()).orderBy("timestamp", Query.Direction.DESCENDING);
                    }
                    // Each later page holds 8 documents after prevSnapshot, with the same owner
                    // filter and order as the first page. The registration goes into pageListeners
                    // so that onDestroy can remove it.
                    pageListeners.add(query.startAfter(prevSnapshot)
                            .limit(8)
                            .addSnapshotListener(new EventListener<QuerySnapshot>() {
                                @Override
                                public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                                    if (e != null) {
                                        Log.e("ChatFragment", "onEvent: Listen failed.", e);
                                        isLastPage = true;
                                        return;
                                    }

                                    // pageNotifications is rebuilt on every event of this
                                    // listener, while temp keeps growing across events.
                                    pageNotifications.clear();

                                    loadMore.setVisibility(View.GONE);

                                    for (QueryDocumentSnapshot doc : querySnapshot) {
                                        Notification notification = doc.toObject(Notification.class);
                                        temp.add(notification);
                                        // One already listed is not added again, e.g. when a new
                                        // notification moved the cursor back onto the first page.
                                        if (listedIds.contains(notification.getId())) continue;
                                        if (notification.getType() == Notification.Type.STORY) {
                                            TimeInfo timeInfo = DatesUtils.getYesterdayStartAndEndTime();
                                            // Later pages accept a STORY notification up to one
                                            // minute (60000 ms) older than the start of yesterday.
                                            if (((notification.getTimestamp().getSeconds() * 1000) + 60000) > timeInfo.getStartTime())
                                                pageNotifications.add(notification);
                                        } else
                                            pageNotifications.add(notification);

                                        // A notification more than a minute older than the start
                                        // of last month sets over. The flag stays set for the
                                        // fragment's life, and the check below then ends paging by
                                        // clearing temp.
                                        if (((notification.getTimestamp().getSeconds() * 1000) + 60000) < DatesUtils.getLastMonthStartAndEndTime().getStartTime())
                                            over = true;

                                        if (!listedIds.contains(notification.getId()) && !notification.isSeen()) {
                                            doc.getReference().update("seen", true);
                                        }
                                        listedIds.add(notification.getId());
                                    }

                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The page is appended only while the list still has
                                                // the size it had when the page was requested. For
                                                // 13 items postart is 12; after 8 are appended the
                                                // size is 21, so later events of this listener add
                                                // nothing to the list.
                                                if (postart == notificationList.size() - 1) {
                                                    notificationList.addAll(pageNotifications);
                                                    notificationAdapter.notifyDataSetChanged();
                                                    notificationAdapter.notifyItemRangeInserted(postart + 1, pageNotifications.size());
                                                    recyclerView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        });
                                    } catch (Exception ex) {
                                    }

                                    // Updating listedIdsSize here keeps the first-page listener
                                    // from rebuilding the adapter just because this page recorded
                                    // ids.
                                    listedIdsSize = listedIds.size();
                                    if (over)
                                        temp.clear();

                                    int lastIndex = querySnapshot.getDocuments().size() - 1;

                                    // Paging ends if this listener has handled fewer than 8
                                    // documents in total, or on any event after over was set.
                                    // Otherwise the page's last document becomes the next cursor.
                                    if (temp.size() < 8) {
                                        isLastPage = true;
                                        return;
                                    } else {
                                        inbLastDocument = querySnapshot.getDocuments().get(lastIndex);
                                    }

                                    inbPage++;
                                }
                            }));
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns the cursor as it stands now; the listener sets the new page's cursor later.
        return inbLastDocument;
    }

    private void getNewInbox() {
        List<Notification> temp = new ArrayList<>();

        try {
            FirebaseFirestore.getInstance()
                    .collection("Notifications")
                    .whereEqualTo("owner", firebaseUser.getUid())
                    .orderBy("timestamp", Query.Direction.ASCENDING)
                    .startAt(Timestamp.now())
                    .addSnapshotListener((queryDocumentSnapshots, e) -> {
                        if (e != null) {
                            Log.e("ChatFragment", "onEvent: Listen failed.", e.getCause());
                            isLastPage = true;
                            return;
                        }

                        notificationAdapter = new ActivitiesAdapter(getContext(), notificationList, requestManager);
                        temp.clear();
                        for (DocumentChange dc : queryDocumentSnapshots.getDocumentChanges()) {
                            if (dc.getType() == DocumentChange.Type.ADDED) {
                                Notification notification = dc.getDocument().toObject(Notification.class);
                                recyclerView.scrollToPosition(1);
                                temp.clear();
                                temp.add(notification);
                            }
                        }
                        int curSize = notificationList.size();
                        Collections.reverse(temp);

                        notificationList.addAll(0, temp);
                        notificationAdapter.notifyDataSetChanged();
                        notificationAdapter.notifyItemRangeInserted(curSize, temp.size());


                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



}
