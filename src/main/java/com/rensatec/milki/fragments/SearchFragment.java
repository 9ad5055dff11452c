/*
 * Searches a Firestore collection for documents whose "keywords" array contains the lowercased
 * text typed in edtSearch, and shows the matches in a RecyclerView through SearchRecyclerAdapter.
 * The filter popup sets title to "User", "Posts" or "Videos", and title is also the name of the
 * collection that is queried. Typing two or more characters, or choosing a filter while such text
 * is present, calls searchFind. searchFind resets paging and attaches a live listener for the
 * first 7 matches. Scroll and layout listeners then call searchMore with lastDocument as the
 * cursor to fetch 12 more documents and append them, until isLastpage is set.
 */
package com.rensatec.milki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.SearchRecyclerAdapter;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * title decides the collection, the row view type (0 user, 1 post, 3 video) and the layout
 * manager, so every query and every mapping reads it at the moment it runs.
 */
public class SearchFragment extends Fragment {
    View backBtn;
    View viewFilter;
    TextView txtFolder;
    String title;
    /**
     * isLastpage becomes true once a page returns fewer documents than its limit (7 for the first
     * page, 12 after that) or a fetch fails, and it stops further page requests.
     */
    boolean isUser , isLastpage,expanded;

    MaterialEditText edtSearch;
    /**
     * lastDocument is the cursor: the last document of the most recent full page. tempSnap is the
     * cursor last passed to searchMore, so while the two are equal the same page is not requested
     * again.
     */
    DocumentSnapshot lastDocument,tempSnap;
    ImageView slide;
    ProgressBar progressBar,loadMore;

    RecyclerView recyclerView;
    SearchRecyclerAdapter adapter;
    /**
     * Last filter item chosen in the popup, used by checkSelected to tick it when the popup opens
     * again; it is null until the first choice.
     */
    MenuItem selected;
    /**
     * data is the list handed to the adapter and grown by searchMore, while temp holds only the
     * first page, whose size decides isLastpage in searchFind.
     */
    List<HomeTimeline> data = new ArrayList<>();
    List<HomeTimeline> temp = new ArrayList<>();
    FirebaseFirestore firestore;
    /**
     * Live query of the current search; it is removed before a new one is attached and when the
     * fragment pauses or stops.
     */
    ListenerRegistration listenerRegistration;
    /**
     * The keyboard is requested only if the view actually takes focus; SHOW_IMPLICIT asks for it
     * without forcing it.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftKeyboard() {
        // Only hide when some view has focus
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_search,container,false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here; a missing "title" key falls back to "User", and
        // the value is used as the collection name as it stands.
        title = getArguments().getString("title", "User");
        firestore = FirebaseFirestore.getInstance();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backBtn = view.findViewById(R.id.back_btn);
        txtFolder =  view.findViewById(R.id.folder);

        edtSearch =  view.findViewById(R.id.edt_search);
        viewFilter =  view.findViewById(R.id.search_by);
        slide =  view.findViewById(R.id.slide);
        loadMore =  view.findViewById(R.id.pb_load_more);

        // The keyboard is closed before navigating back so it does not stay open over the previous
        // screen.
        backBtn.setOnClickListener(v -> {
            Utils.closeKeyboard(getActivity());
            ((MainActivity)getActivity()).onBackPressed();

        });

        viewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The arrow icon shows slide_up while the popup is open, and a choice sets it back
                // to slide_down.
                slide.setImageResource(R.drawable.slide_up);
                PopupMenu popup = new PopupMenu(getActivity(), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.search_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        selected = item;
                        txtFolder.setText(item.getTitle() + "");
                        slide.setImageResource(R.drawable.slide_down);

                        // Each choice searches its own collection again for the text typed, so no
                        // results or cursor of the earlier collection stay.
                        switch (item.getItemId()) {
                            case R.id.user:
                                title = "User";

                                if (recyclerView != null) {
                                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                                }
                                // Uses the same two-character minimum as the text watcher, so a
                                // one-character query is never sent.
                                if (edtSearch.length() > 1) searchFind(edtSearch.getText().toString().toLowerCase());
                                return true;
                            case R.id.post:
                                title = "Posts";
                                if (recyclerView != null) {
                                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                                }
                                if (edtSearch.length() > 1) searchFind(edtSearch.getText().toString().toLowerCase());

                                return true;
                            case R.id.page:
                                title = "Videos";
                                if (recyclerView != null) {
                                    // Videos are laid out as a 3-column grid, matching the view
                                    // type 3 given to their rows.
                                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

                                }
                                if (edtSearch.length() > 1) searchFind(edtSearch.getText().toString().toLowerCase());
                                return true;
                        }
                        return true;
                    }
                });

                // Ticks the current filter before showing the popup, so reopening it shows which
                // collection is being searched.
                checkSelected(popup, selected);
                popup.show();
            }
        });

        showSoftKeyboard(edtSearch);
        recyclerView = view.findViewById(R.id.recycler_list);
        progressBar = view.findViewById(R.id.progressBar);
        adapter = new SearchRecyclerAdapter(getContext(), Utils.initGlide(getContext()));
        edtSearch.requestFocus();
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change that leaves two or more characters starts a fresh search that
                // replaces the previous listener; typing "abc" searches "ab" and then "abc".
                if (charSequence.length() > 1) {
                    searchFind(charSequence.toString().toLowerCase());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Shows the loader at the bottom and requests the next page when close to the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false when the list cannot move further down, meaning
                // the last row is reached.
                Boolean isBottom = !recyclerView.canScrollVertically(1);
                if (isBottom && dy > 0) {
                    if (!isLastpage) {
                        loadMore.setVisibility(View.VISIBLE);
                    }
                }

                // When a cursor exists, the bottom is reached, more pages remain and that cursor
                // has not been requested yet, this branch only shows the loader; the threshold
                // check below runs in the other cases.
                if (lastDocument != null && isBottom && (!isLastpage && !lastDocument.equals(tempSnap))) {
                    loadMore.setVisibility(View.VISIBLE);
                } else {
                    try {
                        // Any failure here leaves the counts from the previous scroll in place.
                        // The layout manager is read here, as the filter menu replaces it.
                        layoutManager = recyclerView.getLayoutManager();
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        // The cast also covers GridLayoutManager, which extends
                        // LinearLayoutManager.
                        pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
                    } catch (Exception e) {

                    }
                    if (dy > 0) {
                        if (isLoading) {
                            // The load in progress counts as finished once the item count grows
                            // past the count recorded for the previous load.
                            if (totalItemCount > previousTotal) {
                                isLoading = false;
                                previousTotal = totalItemCount;
                            }
                        }



                        // The first page of 7 rows triggers loading 2 rows before its end; later,
                        // larger pages trigger 5 rows before it.
                        if (currentPage == 1)
                            threshold = 2;
                        else
                            threshold = 5;

                        // Example: 7 rows, 5 on screen, first fully visible row 0, threshold 2: 7
                        // - 5 = 2 <= 0 + 2, so the next page is requested.
                        if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + threshold)) {
                            currentPage++;
                            // currentPage and isLoading advance even when the cursor was already
                            // requested and no fetch is made.
                            if (lastDocument != null)
                                if (!lastDocument.equals(tempSnap))
                                    searchMore(lastDocument);


                            isLoading = true;
                        }
                    }

                }


            }
        });

        // Rows that don't fill the list give no scroll, so the next page is asked after each layout.
        recyclerView.addOnLayoutChangeListener((list, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A list that cannot scroll either way has all its rows on screen; tempSnap keeps
            // repeated layouts from requesting the same cursor twice.
            if (lastDocument != null && !isLastpage && !lastDocument.equals(tempSnap) && !recyclerView.canScrollVertically(1) && !recyclerView.canScrollVertically(-1))
                searchMore(lastDocument);
        });

        // The starting layout follows the title argument, in the same way the filter menu sets it.
        if (title.equals("Videos"))
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(),3));
        else
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void searchFind(final String query) {
        // A new search pages from its own first page.
        previousTotal = 0;
        currentPage = 1;
        isLoading = true;
        lastDocument = tempSnap = null;
        // The spinner shows and the list hides until the first snapshot arrives.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        // Removing the old listener keeps snapshots of an earlier query from overwriting the new
        // results.
        if (listenerRegistration != null) listenerRegistration.remove();
        listenerRegistration = firestore.collection(title)
                .whereArrayContains("keywords", query).limit(7).addSnapshotListener((queryDocumentSnapshots, e) -> {
                    if (e != null) {
                        Log.e("SearchFragment", "searchFind: Listen failed.", e);
                        progressBar.setVisibility(View.GONE);
                        return;
                    }
                    // Clearing on every snapshot means a re-fired listener also drops any pages
                    // that searchMore appended.
                    data.clear();
                    temp.clear();

                    if (title.equals("Posts") || title.equals("Videos")) {
                        adapter.refresh();

                        for (DocumentSnapshot snapshot : queryDocumentSnapshots) {
                            Post p = snapshot.toObject(Post.class);
                            // View type 3 marks a video row and 1 a post row; users use 0 below.
                            data.add(new HomeTimeline(p, title.equals("Videos") ? 3 : 1));
                            temp.add(new HomeTimeline(p, title.equals("Videos") ? 3 : 1));

                        }


                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.setData(data);
                        adapter.notifyDataSetChanged();


                    } else if (title.equals("User")) {
                        adapter.refresh();
                        // An exception while mapping any user document skips the rest of this
                        // block, including showing the list.
                        try {
                            for (DocumentSnapshot snapshot : queryDocumentSnapshots) {
                                User searchUser = snapshot.toObject(User.class);
                                Log.d("Searching", "searchFind: " + searchUser.getKeywords());
                                data.add(new HomeTimeline(searchUser, 0));
                                temp.add(new HomeTimeline(searchUser, 0));

                            }


                            progressBar.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.setData(data);
                            adapter.notifyDataSetChanged();

                        } catch (Exception eee) {

                        }
                    }
                    try {
                        int lastIndex = queryDocumentSnapshots.getDocuments().size() - 1;
                        // Fewer than 7 matches means no more pages, for example 4 results leave
                        // lastDocument null and paging never starts; exactly 7 makes the last
                        // document the cursor.
                        if (temp.size() < 7) {
                            Log.d("Chat", "loadFirstPageChats: " + isLastpage);
                            isLastpage = true;
                        } else {
                            isLastpage = false;
                            lastDocument = queryDocumentSnapshots.getDocuments().get(lastIndex);

                        }
                    } catch (Exception ee) {

                    }

                });
    }

    // Loads the next page of results after the given document
    public DocumentSnapshot searchMore(DocumentSnapshot cursor) {

        try {
            // tempSnap is set at once, before the fetch, so scroll events during the fetch already
            // see this cursor as requested; the returned lastDocument is its value before this
            // fetch completes.
            tempSnap = cursor;
            List<HomeTimeline> tempList = new ArrayList<>();
            List<HomeTimeline> newItems = new ArrayList<>();


            // Index of the last row before the append; with 7 rows it is 6, and the list scrolls
            // to 7, the first new row.
            int position = data.size() - 1;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The query text is read from edtSearch when the fetch runs, and up to 12
                    // documents after the cursor are requested once, not listened to.
                    firestore.collection(title).whereArrayContains("keywords", edtSearch.getText().toString().toLowerCase())
                            .startAfter(cursor).limit(12).get().addOnCompleteListener(task -> {
                                loadMore.setVisibility(View.GONE);
                                // A failed fetch ends paging for this search.
                                if (!task.isSuccessful()) {
                                    Log.e("ChatFragment", "onEvent: Listen failed.", task.getException());
                                    isLastpage = true;
                                    return;
                                } else {

                                    for (QueryDocumentSnapshot doc : task.getResult()) {

                                        // A document that fails to map is skipped, and the rest of
                                        // the page is still added.
                                        try {


                                            if (title.equals( "User")) {
                                                User user = doc.toObject(User.class);
                                                tempList.add(new HomeTimeline(user, 0));
                                                newItems.add(new HomeTimeline(user, 0));
                                            }
                                            else {
                                                Post p = doc.toObject(Post.class);
                                                tempList.add(new HomeTimeline(p, title.equals("Videos") ? 3 : 1));
                                                newItems.add(new HomeTimeline(p, title.equals("Videos") ? 3 : 1));
                                            }


                                        } catch (Exception e) {


                                        }

                                    }

                                    try {


                                        // Adapter and view changes are posted to the main thread;
                                        // if getActivity() returns null the exception is caught
                                        // and this page is not shown.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                    data.addAll(newItems);
                                                    adapter.setData(data);
                                                    adapter.notifyDataSetChanged();
                                                    adapter.notifyItemRangeInserted(position, data.size());
                                                    recyclerView.scrollToPosition(position + 1);
                                                    recyclerView.setVisibility(View.VISIBLE);
                                                    loadMore.setVisibility(View.GONE);

                                            }
                                        });
                                    } catch (Exception ee) {

                                    }

                                    int lastIndex = task.getResult().getDocuments().size() - 1;


                                    // Fewer than 12 ends paging; a full page moves lastDocument to
                                    // its last document, which no longer equals tempSnap, so the
                                    // next scroll or layout check can request again.
                                    if (tempList.size() < 12) {

                                        isLastpage = true;
                                        return;
                                    } else {
                                        lastDocument = task.getResult().getDocuments().get(lastIndex);
                                    }


                                }
                            });
                }
            });
            thread.start();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return lastDocument;
    }

    private int pastVisibleItems;
    private int visibleItemCount;
    /**
     * Item count at which the last load was counted as finished; searchFind resets it to 0.
     */
    private int previousTotal = 0;
    private int totalItemCount = 0;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Counts page requests and is used only to choose the threshold.
     */
    private long currentPage = 1;
    private int threshold = 5;
    /**
     * While true, no new page is requested; it starts true and is cleared by the first downward
     * scroll that sees more items than previousTotal.
     */
    private boolean isLoading = true;



    /**
     * Does nothing before the first choice, when item is null; otherwise it shows the chosen title
     * and makes only that item checkable and checked.
     */
    private void checkSelected(PopupMenu popup, MenuItem item) {

        int[] res = {R.id.user, R.id.post, R.id.page};

        if (item != null) {
            txtFolder.setText(item.getTitle() + "");

            for (int id : res) {
                if (id == item.getItemId()) {
                    popup.getMenu().findItem(id).setCheckable(true);
                    popup.getMenu().findItem(id).setChecked(true);
                } else {
                    popup.getMenu().findItem(id).setCheckable(false);
                    popup.getMenu().findItem(id).setChecked(false);
                }
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Stops the live query while the fragment is paused, so snapshots no longer rebuild the
        // list.
        if (listenerRegistration!= null) {
            listenerRegistration.remove();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (listenerRegistration!= null) {
            listenerRegistration.remove();
        }
    }
}
