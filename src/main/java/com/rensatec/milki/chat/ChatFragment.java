/*
 * Shows the signed-in user's inbox as a scrolling list, kept up to date from Firestore, with a row
 * of online friends at the top and native ads spread through it. The list behind the adapter,
 * chatChats, is shared by every path that changes it: the live first-page listener rebuilds it
 * from scratch on each snapshot, paging appends to it as the user scrolls, search replaces its
 * contents, and the ad loader inserts rows into it. Listener registrations are removed before a
 * new one is made and when the fragment stops or its view goes. Paging state (a cursor, a
 * last-page flag, and the cursor last requested) is reset by each first-page snapshot.
 */
package com.rensatec.milki.chat;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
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
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.adapter.ChatRecyclerAdapter;
import com.rensatec.milki.chat.model.Chat;
import com.rensatec.milki.chat.model.Conversation;
import com.rensatec.milki.chat.model.Message;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatFragment extends Fragment {
    /**
     * Static, so other classes can tell without an instance whether a chat screen is in the
     * resumed state; onResume sets it and onPause clears it.
     */
    public static boolean isActive = false;
    FirebaseUser firebaseUser;
    RequestManager requestManager;
    private RecyclerView recyclerView;

    private ChatRecyclerAdapter adapter;
    View errorView;
    ProgressBar progressBar;
    CircleImageView me;
    private RecyclerView.LayoutManager layoutManager;
    TextView txtNew;
    SwipeRefreshLayout refreshLayout;
    /**
     * Rows handed to every adapter this fragment creates. Index 0 may hold the online-friends row;
     * conversation rows follow, with ad rows inserted among them.
     */
    private ArrayList<Chat> chatChats = new ArrayList<>();
    private int unseen;
    /**
     * Later pages fetch this many conversations; the live first page fetches four more, so 14.
     */
    static final int CONVERSATIONS_PER_PAGE = 10;
    ProgressBar loadMore;
    ListenerRegistration onlineListenerRegistration;
    FirebaseFirestore firestore;
    int convPage = 1;
    /**
     * Cursor for the next page: the last document of the most recent full page. Null once a page
     * comes back short, which stops paging.
     */
    DocumentSnapshot convLastDocument;
    private ListenerRegistration inboxListenerRegistration;
    boolean isLastPage;
    Query convQuery;
    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private AdLoader adLoader;
    private MaterialEditText inputEditText;
    /**
     * Conversation ids already turned into rows, in display order. Cleared by each first-page
     * snapshot and extended by each later page.
     */
    private List<String> listedIds = new ArrayList<>();
    private int visibleItemCount;
    private int pastVisibleItems;
    /**
     * Scroll bookkeeping: previousTotal is the item count seen when the last load was noticed,
     * threshold is how many rows before the end a load starts, and isLoading blocks new loads
     * until the count grows.
     */
    private int previousTotal = 0;
    private int totalItemCount = 0;
    private long currentPage = 1;
    private int threshold = 7;
    private boolean isLoading = true;
    ListenerRegistration chatListenerRegistration;
    private ArrayList<User> actives = new ArrayList<>();
    /**
     * Cursor most recently passed to loadMoreChats; the scroll listener compares it with
     * convLastDocument so that one page is not asked for twice.
     */
    private DocumentSnapshot tempSnap;

    /**
     * Hides the list and spinner and fills the error panel. Type 1 shows an empty state; any other
     * type shows the given message with a refresh button.
     */
    private void setErrorView(int type, String message) {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        if (type == 1) {
            TextView view = errorView.findViewById(R.id.title);
            TextView mess = errorView.findViewById(R.id.message);
            TextView refresh = errorView.findViewById(R.id.refresh);
            ImageView imageView = errorView.findViewById(R.id.error);
            // Search passes "No chats" when nothing matches. Any other message, such as the
            // "Empty" passed when the inbox has no rows, turns the button into a prompt to start a
            // chat.
            if (message.equals("No chats")) {
                view.setText("No chats found.");
                mess.setText("empty related results, try another keyword");
                refresh.setOnClickListener(v -> {
                    loadFirstPageChats(firebaseUser.getUid());
                });
            } else {
                view.setText("No messages yet, chat empty");
                mess.setText("When someone send you a message you will see it here");
                refresh.setText("Start chat");
                refresh.setOnClickListener(v -> {
                    ((MainActivity) getActivity()).explore("suggestions", firebaseUser.getUid(), true);
                });
            }
            imageView.setImageResource(R.drawable.custom);
        } else {
            TextView view = errorView.findViewById(R.id.title);
            TextView mess = errorView.findViewById(R.id.message);
            TextView refresh = errorView.findViewById(R.id.refresh);
            ImageView imageView = errorView.findViewById(R.id.error);
            view.setText(message);
            mess.setText("try to refresh again");
            refresh.setText("Refresh");
            imageView.setImageResource(R.drawable.nointernet);
            refresh.setOnClickListener(v -> {
                // A tap while offline is ignored, so the error panel stays.
                if (!Utils.isInternetAvailable(getActivity()))
                    return;
                loadFirstPageChats(firebaseUser.getUid());
            });
        }
    }

    /**
     * Shows the badge with the count. Values above 9 get a trailing plus: 12 shows "12+" and 5
     * shows "5". The count is not stored.
     */
    public void setUnseenNotifications(int unseen) {
        txtNew.setVisibility(View.VISIBLE);
        if (unseen > 9) {
            txtNew.setText((unseen) + "+");
        } else {
            txtNew.setText("" + (unseen));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
    }

    public ChatFragment() {
    }

    /**
     * Gets Firestore, starts the Mobile Ads SDK, and reads the current user. Later loads call
     * firebaseUser.getUid() without a null check, so a signed-in user is expected by the time the
     * view is built.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firestore = FirebaseFirestore.getInstance();
        MobileAds.initialize(getContext());
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        requestManager = Utils.initGlide(getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        chatChats = new ArrayList<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputEditText = view.findViewById(R.id.search_field);
        refreshLayout = view.findViewById(R.id.message_swipe_layout);
        recyclerView = view.findViewById(R.id.chat_list);
        errorView = view.findViewById(R.id.error_view);
        txtNew = view.findViewById(R.id.unread_inbox_number);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The field keeps the manager that the scroll listener reads. It is replaced again on each
        // search edit.
        this.layoutManager = recyclerView.getLayoutManager();
        progressBar = view.findViewById(R.id.progressBar);
        loadMore = view.findViewById(R.id.pb_load_more);
        // Opening notifications clears the badge and sets the unseen count to -1 before switching
        // tabs.
        view.findViewById(R.id.notification).setOnClickListener(v -> {
            unseen = -1;
            txtNew.setText("0");
            txtNew.setVisibility(View.GONE);
            ((MainActivity) getActivity()).changeTab("Activity");
        });

        view.findViewById(R.id.add_chat).setOnClickListener(v -> {
            ((MainActivity) getActivity()).explore("suggestions", firebaseUser.getUid(), true);
        });

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // Searching starts at two characters, and the key is lowercased, so it is matched
                // against stored keywords in that form.
                if (query.length() > 1) {
                    searchConversations(query.toString().toLowerCase());
                }
                // Runs on every edit, including short ones, and re-attaches whichever adapter the
                // field holds at that moment. The scroll listener reads the new layout manager.
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                ChatFragment.this.layoutManager = recyclerView.getLayoutManager();
                recyclerView.setAdapter(adapter);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Reloads the live first page. The spinner is stopped after 1.5 seconds whether or not the
        // snapshot has arrived.
        refreshLayout.setOnRefreshListener(() -> {
            loadFirstPageChats(firebaseUser.getUid());
            new Handler().postDelayed(new StopRefreshTask(this), 1500);
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // When a downward scroll hits the bottom and there is a cursor not yet requested,
                // only the footer spinner is shown. The page request itself comes from the else
                // branch, on scroll events where this condition does not hold.
                if (convLastDocument != null && dy > 0 && !recyclerView.canScrollVertically(1) && !isLastPage && !convLastDocument.equals(tempSnap)) {
                    loadMore.setVisibility(View.VISIBLE);
                } else {
                    visibleItemCount = ChatFragment.this.layoutManager.getChildCount();
                    totalItemCount = ChatFragment.this.layoutManager.getItemCount();
                    // Index of the first fully visible row, or -1 when no row is fully visible.
                    pastVisibleItems = ((LinearLayoutManager) ChatFragment.this.layoutManager).findFirstCompletelyVisibleItemPosition();
                    if (dy > 0) //check for scroll down
                    {
                        if (isLoading) {
                            // A load counts as done once the item count grows past the total
                            // recorded at the last load. For example, previousTotal 0 and 14 items
                            // clears isLoading and records 14.
                            if (totalItemCount > previousTotal) {
                                isLoading = false;
                                previousTotal = totalItemCount;
                            }
                        }
                        // For example, with 14 items, 6 attached and the first full row at 1, 14 -
                        // 6 = 8 and 1 + 7 = 8, so a load is triggered.
                        if (!isLoading && (totalItemCount - visibleItemCount)
                                <= (pastVisibleItems + threshold)) {
                            // End has been reached
                            currentPage++;
                            // tempSnap holds the cursor last passed to loadMoreChats, so the same
                            // page is not requested twice until the first page is rebuilt. A null
                            // cursor means the last page was reached.
                            if (convLastDocument != null && !convLastDocument.equals(tempSnap))
                                loadMoreChats(convLastDocument);
                            // Set even when no request was made, so the next load waits until the
                            // item count grows again.
                            isLoading = true;
                        }
                    }
                }
            }
        });
        // The list stays invisible behind the spinner until the first snapshot makes it visible.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        loadFirstPageChats(firebaseUser.getUid());
    }

    /**
     * Listens to messages in any Messages collection where the user is an actor, from the present
     * moment on, and appends a row for a modified message.
     */
    private void getNewChat() {
        List<Chat> temp = new ArrayList<>();
        Query messageQuery = FirebaseFirestore
                .getInstance()
                .collectionGroup("Messages")
                .whereArrayContains("actors", firebaseUser.getUid())
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .startAt(Timestamp.now());
        messageQuery.addSnapshotListener((querySnapshot, e) -> {
            if (e != null) {
                Log.e(getClass().getSimpleName(), "onEvent: Listen failed.", e.getCause());
                isLastPage = true;
                return;
            }
            adapter = new ChatRecyclerAdapter(getActivity(), chatChats, requestManager);
            temp.clear();
            for (DocumentChange dc : querySnapshot.getDocumentChanges()) {
                // Each MODIFIED change clears temp first, so at most one row, from the last such
                // change, is added per snapshot.
                if (dc.getType().equals(DocumentChange.Type.MODIFIED)) {
                    Conversation conversation = dc.getDocument().toObject(Conversation.class);
                    recyclerView.scrollToPosition(chatChats.size());
                    temp.clear();
                    temp.add(new Chat(conversation, ChatRecyclerAdapter.VIEW_TYPE_CHAT));
                    Log.e("ChatFragment", "Chat added");
                }
            }
            // The start position reported to the adapter is 0 for an empty list and 1 otherwise,
            // while the rows are appended at the end of chatChats.
            int size = chatChats.isEmpty() ? 0 : 1;
            Collections.reverse(temp);
            chatChats.addAll(temp);
            adapter.notifyItemRangeInserted(size, temp.size());
        });
    }

    /**
     * Drops the online-friends and chat listeners. The inbox listener stays until the view is
     * destroyed, so the list keeps updating while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (onlineListenerRegistration != null) {
            onlineListenerRegistration.remove();
        }
        if (chatListenerRegistration != null) {
            chatListenerRegistration.remove();
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The inbox listener fills this view's list, so it goes with the view.
        if (inboxListenerRegistration != null) {
            inboxListenerRegistration.remove();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    /**
     * Listens to up to 9 users who have uid among their followers and whose status is online, and
     * keeps a shuffled list of them as row 0.
     */
    private void loadActiveFriends(String uid) {
        List<User> users = new ArrayList<>();
        // Each inbox snapshot with no known online friend calls this again; the earlier listener goes.
        if (onlineListenerRegistration != null) {
            onlineListenerRegistration.remove();
        }
        onlineListenerRegistration = firestore
                .collection("User")
                .whereArrayContains("followers", uid)
                .whereEqualTo("status", "online")
                .orderBy("followers", Query.Direction.DESCENDING)
                .limit(9)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.e("ChatFragment", "ActiveFriends: Listen failed.", e);
                            return;
                        }
                        actives.clear();
                        Log.d("Chat", "loadActiveFriends: " + querySnapshot.getDocuments());
                        for (QueryDocumentSnapshot doc : querySnapshot) {
                            try {
                                User user = doc.toObject(User.class);
                                // The user's own document is skipped, and a document that fails
                                // conversion is dropped silently.
                                if (!user.getId().equals(firebaseUser.getUid())) {
                                    actives.add(user);
                                }
                            } catch (Exception ex) {
                            }
                        }
                        try {
                            if (!actives.isEmpty()) {
                                // An existing online row is replaced rather than stacked. On an
                                // empty list get(0) throws, the catch below takes it, and no
                                // online row is added.
                                if (chatChats.get(0).getViewtype() == ChatRecyclerAdapter.VIEW_TYPE_ONLINE) {
                                    chatChats.remove(0);
                                    adapter.notifyItemRemoved(0);
                                }
                                // The order is reshuffled on every snapshot, so the row changes
                                // order whenever any listed user's document changes.
                                Collections.shuffle(actives);
                                chatChats.add(0, new Chat(actives, ChatRecyclerAdapter.VIEW_TYPE_ONLINE));
                                adapter.notifyItemInserted(0);
                                recyclerView.scrollToPosition(0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Listens in real time to the user's 14 most recent conversations, newest last message first,
     * and rebuilds the list on every snapshot. The return value is convLastDocument as it was
     * before the call, because the listener sets it later.
     */
    private DocumentSnapshot loadFirstPageChats(String uid) {
        List<Conversation> conversations = new ArrayList<>();
        try {
            // A refresh replaces the listener of the previous load.
            if (inboxListenerRegistration != null) {
                inboxListenerRegistration.remove();
            }
            inboxListenerRegistration = firestore
                    .collection("Conversations")
                    .whereArrayContains("actors", uid)
                    .orderBy("lastMessage.timestamp", Query.Direction.DESCENDING)
                    .limit(CONVERSATIONS_PER_PAGE + 4)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                            if (e == null) {
                                // Everything is rebuilt from this snapshot, so rows added by
                                // paging, ads, the online row and search results are dropped here.
                                chatChats.clear();
                                listedIds.clear();
                                conversations.clear();
                                // The later pages go with the old rows, so paging starts over.
                                previousTotal = 0;
                                tempSnap = null;
                                for (DocumentSnapshot doc : querySnapshot) {
                                    try {
                                        Conversation conversation =
                                                doc.toObject(Conversation.class);
                                        // Hidden conversations are still collected, so they count
                                        // toward the full-page check below.
                                        conversations.add(conversation);
                                        // A chat hidden by uid gets no row.
                                        if (uid.equals(conversation.getHidden()))
                                            continue;
                                        // listedIds is used as a set of pair keys: a conversation is
                                        // left out when either ordering of its first two actor ids
                                        // is already listed. One whose other member deleted it has
                                        // a single actor and is always listed.
                                        if (conversation.getActors().size() < 2 || !listedIds.contains(conversation.getActors().get(0) + conversation.getActors().get(1)) &&
                                                !listedIds.contains(conversation.getActors().get(1) + conversation.getActors().get(0))) {
                                            listedIds.add(conversation.getId());
                                        }
                                        Log.d("ChatFragment", "onEventLast: " + conversation.getLastMessage().getMessage());

                                        if (conversation.getLastMessage().getReceiver().equals(firebaseUser.getUid())) {
                                            if (conversation.getLastMessage().getStatus().equals(Message.Status.sent)) {
                                            }
                                        }
                                    } catch (Exception e2) {
                                    }

                                }
                                recyclerView.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);

                                // Rows follow listedIds order, which is the snapshot's
                                // newest-first order. For each id, conv is the last conversation
                                // with that id. If none matches, conv keeps its earlier value.
                                if (!listedIds.isEmpty() && !conversations.isEmpty()) {
                                    Conversation conv = null;
                                    for (String k : listedIds) {
                                        for (Conversation candidate : conversations) {
                                            if (candidate.getId().equals(k)) {
                                                conv = candidate;
                                            }
                                        }
                                        chatChats.add(new Chat(conv, ChatRecyclerAdapter.VIEW_TYPE_CHAT));
                                    }
                                }

                                // A new adapter is made for every snapshot, so any adapter
                                // reference held from before, such as the one in the ad callbacks,
                                // is replaced.
                                if (!chatChats.isEmpty()) {
                                    adapter = new ChatRecyclerAdapter(getActivity(), chatChats, requestManager);
                                    recyclerView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    if (errorView.getVisibility() == View.VISIBLE) {
                                        errorView.setVisibility(View.GONE);
                                    }
                                } else {
                                    setErrorView(1, "Empty");
                                }

                                int listSize = querySnapshot.getDocuments().size();
                                int lastIndex = listSize - 1;
                                // Counts every document returned, hidden ones included. For
                                // example, 14 documents set the cursor to index 13 and keep paging
                                // open, while 9 documents end paging.
                                if (conversations.size() < CONVERSATIONS_PER_PAGE +4) {
                                    Log.d("Chat", "loadFirstPageChats: " + isLastPage);
                                    isLastPage = true;
                                    convLastDocument = null;
                                } else {
                                    isLastPage = false;
                                    convLastDocument = querySnapshot.getDocuments().get(lastIndex);
                                }
                                convPage += 1;

                                // If no online friends are known yet, the listener is started and
                                // inserts row 0 itself. Otherwise the known list becomes row 0
                                // right away.
                                if (firebaseUser != null && actives.isEmpty()) {
                                    loadActiveFriends(firebaseUser.getUid());
                                } else {
                                    try {
                                        chatChats.add(0, new Chat(actives, ChatRecyclerAdapter.VIEW_TYPE_ONLINE));
                                        adapter.notifyItemInserted(0);
                                    } catch (Exception ex) {
                                    }
                                }

                            }
                            // Also runs after a failed snapshot, so an existing adapter redraws
                            // its current rows.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
        } catch (Exception ex) {

        }
        return convLastDocument;
    }

    /**
     * Fetches, once, the next 10 conversations after doc and appends their rows through the
     * adapter. tempSnap is set before the query runs, so scroll events in between do not request
     * the same page. The return value is the cursor from before the query completes.
     */
    public DocumentSnapshot loadMoreChats(DocumentSnapshot doc) {
        tempSnap = doc;
        Log.e("ChatFragment", "onEvent: moreChats called.");
        List<Conversation> retrievedChats = new ArrayList<>();
        List<String> pageIds = new ArrayList<>();
        Query conversationquery = firestore
                .collection("Conversations")
                .whereArrayContains("actors", firebaseUser.getUid())
                .orderBy("lastMessage.timestamp", Query.Direction.DESCENDING)
                .startAfter(doc)
                .limit(CONVERSATIONS_PER_PAGE);
        conversationquery.get().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.e("ChatFragment", "onEvent: Listen failed.", task.getException());
                // A failed page stops further paging, and the cursor is left as it was.
                isLastPage = true;
                return;
            }
            for (QueryDocumentSnapshot document : task.getResult()) {
                try {
                    Conversation conversation = document.toObject(Conversation.class);
                    retrievedChats.add(conversation);
                    if (firebaseUser.getUid().equals(conversation.getHidden()))
                        continue;

                    // Checked against listedIds, which spans the first page and earlier extra pages,
                    // and against pageIds for this page, so a pair already listed anywhere is not
                    // appended again.
                    if (conversation.getActors().size() < 2 || !listedIds.contains(conversation.getActors().get(0) + conversation.getActors().get(1)) &&
                            !listedIds.contains(conversation.getActors().get(1) + conversation.getActors().get(0)) &&
                            !pageIds.contains(conversation.getActors().get(0) + conversation.getActors().get(1)) &&
                            !pageIds.contains(conversation.getActors().get(1) + conversation.getActors().get(0))) {
                        listedIds.add(conversation.getId());
                        pageIds.add(conversation.getId());
                    }
                    Log.d(getClass().getSimpleName(), "onEventLast: " + conversation.getLastMessage().getMessage());
                } catch (Exception ex) {
                }

            }


            if (!pageIds.isEmpty() && !retrievedChats.isEmpty()) {
                Conversation conv = null;
                for (String k : pageIds) {
                    for (Conversation candidate : retrievedChats) {
                        if (candidate.getId().equals(k)) {
                            conv = candidate;
                        }
                    }
                    // Rows go through the adapter rather than straight into chatChats. conv
                    // carries over from an earlier id when no candidate matches.
                    adapter.addItem(new Chat(conv, ChatRecyclerAdapter.VIEW_TYPE_CHAT));
                }
            }
            loadMore.setVisibility(View.GONE);
            // Ads are requested again after each extra page and inserted into the grown list.
            loadNativeAds();
            int listSize = task.getResult().getDocuments().size();
            int lastIndex = listSize - 1;
            // Hidden documents count here too. Fewer than 10 documents end paging; a full page
            // moves the cursor to its last document.
            if (retrievedChats.size() < CONVERSATIONS_PER_PAGE) {
                isLastPage = true;
                convLastDocument = null;
                return;
            }
            convLastDocument = task.getResult().getDocuments().get(lastIndex);
            convPage += 1;
        });
        return convLastDocument;
    }

    /**
     * Runs two queries, one where the user is the sender and one where the user is the receiver,
     * each matching the key in keywords and limited to 12. Both must succeed; otherwise the error
     * panel shows the failure message.
     */
    private void searchConversations(String key) {
        try {
            Task<QuerySnapshot> myMessages = FirebaseFirestore.getInstance()
                    .collection("Conversations")
                    .whereEqualTo("sender.id", firebaseUser.getUid())
                    .whereArrayContains("keywords", key)
                    .limit(12)
                    .get();
            Task<QuerySnapshot> myMessages2 = FirebaseFirestore.getInstance()
                    .collection("Conversations")
                    .whereEqualTo("receiver.id", firebaseUser.getUid())
                    .whereArrayContains("keywords", key)
                    .limit(12)
                    .get();
            Tasks.whenAllSuccess(myMessages, myMessages2)
                    .addOnSuccessListener(new OnSuccessListener<List<Object>>() {

                        @Override
                        public void onSuccess(List<Object> list) {
                            // Search shares chatChats with the inbox, so the inbox listener's next
                            // snapshot clears and rebuilds it, replacing the results.
                            chatChats.clear();
                            for (Object object : list) {
                                QuerySnapshot myMessagesSnapShot = (QuerySnapshot) object;
                                for (DocumentSnapshot docSnapshot : myMessagesSnapShot) {
                                    try {
                                        Conversation conversation =
                                                docSnapshot.toObject(Conversation.class);
                                        Log.d("ChatFragment", "searchConversations: " + conversation.getKeywords());
                                        // Only conversations the user still belongs to, and has
                                        // not hidden, are kept. Results keep the order sender-side
                                        // first, then receiver-side.
                                        if (conversation.getActors().contains(firebaseUser.getUid()) && !firebaseUser.getUid().equals(conversation.getHidden()))
                                            chatChats.add(new Chat(conversation, ChatRecyclerAdapter.VIEW_TYPE_CHAT));
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            if (chatChats.isEmpty()) {
                                setErrorView(1, "No chats");
                            } else {
                                adapter = new ChatRecyclerAdapter(getContext(), chatChats, requestManager);
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                recyclerView.setVisibility(View.VISIBLE);
                                errorView.setVisibility(View.GONE);
                            }

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            setErrorView(0, e.getLocalizedMessage());
                        }
                    });
        } catch (Exception ex) {

        }
    }

    /**
     * Requests two native ads. Ads collect in nativeAds as they arrive, and insertion waits until
     * the loader has finished every request, including after a failure.
     */
    void loadNativeAds() {
        try {
            // Only the loaded-ad list is cleared. Ad rows already placed in chatChats stay until
            // the next first-page snapshot.
            nativeAds.clear();
            Log.d("Home", "NativeAds: called");
            adLoader = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000000")
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            nativeAds.add(unifiedNativeAd);
                            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + unifiedNativeAd.getAdvertiser());
                            // Once the loader has finished, all ads gathered so far are placed in
                            // one pass.
                            if (!adLoader.isLoading()) {
                                insertAdsInList();
                            }

                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + loadAdError.getMessage());
                            if (!adLoader.isLoading()) {
                                insertAdsInList();
                            }
                        }
                    })
                    .build();
            adLoader.loadAds(new AdRequest.Builder().build(), 2);
        } catch (Exception ex) {

        }

    }

    /**
     * Places the loaded ads offset = size / ads + 1 rows apart. For example, 15 chats and 2 ads
     * give an offset of 8, so the ads go at 8 and then 16, the end of the now 16-row list. With no
     * ads, the division throws and the catch leaves the list unchanged.
     */
    private void insertAdsInList() {
        if (nativeAds.size() < 0 || chatChats.isEmpty()) {
            return;
        }
        try {
            // Spread the loaded ads at a fixed spacing through the chat list
            int offset = (chatChats.size() / nativeAds.size()) + 1;
            int index;
            // When the spacing exceeds the list length the first ad goes at the top: 14 chats and
            // 1 ad give an offset of 15, so the index is 0.
            if (offset > chatChats.size()) {
                index = 0;
            } else {
                index = offset;
            }
            Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + nativeAds.toString());
            for (UnifiedNativeAd ad : nativeAds) {
                chatChats.add(index, new Chat(ad, ChatRecyclerAdapter.VIEW_TYPE_AD));
                if (adapter != null) {
                    adapter.notifyItemInserted(index);
                }
                // An index beyond the end makes add throw, and the catch stops any further
                // insertion.
                index += offset;
            }
        } catch (Exception ex) {

        }
    }
}
