/*
 * Scroll listener that requests pages of data as a RecyclerView nears its end, while subclasses
 * supply the loading and the last-page test. The constructor registers the listener and asks for
 * page 1 at once. Both scroll callbacks share isLoading, previousTotal and currentPage. A request
 * sets isLoading, and it clears only once the item count grows past previousTotal.
 */
package com.rensatec.milki.custom;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewPaginator extends RecyclerView.OnScrollListener {
    private int previousTotal = 0;
    private int totalItemCount = 0;
    private int visibleItemCount;
    private int pastVisibleItems;
    private long currentPage = 1;
    private int threshold = 5; //can be change for manual load more data
    /**
     * Starts true because page 1 is requested in init; it clears when the first items raise the
     * count above zero.
     */
    private boolean isLoading = true;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;

    public RecyclerViewPaginator(RecyclerView recyclerView){
         this.recyclerView = recyclerView;
         init();
    }

    private void init(){
        this.recyclerView.addOnScrollListener(this);
        layoutManager = this.recyclerView.getLayoutManager();
        loadFirstData(currentPage);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // These locals shadow the fields of the same names, so this method updates only isLoading
        // and previousTotal.
        int lastVisibleItemPosition = 0;
        int totalItemCount = 0;

        if(newState == RecyclerView.SCROLL_STATE_IDLE){
             int visibleItemCount = layoutManager.getChildCount();
             totalItemCount = layoutManager.getItemCount();

             if(isLoading && (totalItemCount > previousTotal)){
                  isLoading = false;
                  previousTotal = totalItemCount;
             }

            if (layoutManager instanceof LinearLayoutManager) {
                lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
            }

            if(isLastPage()){
                return;
            }

            // Example: with 20 items and item 15 last visible, 15 + 5 >= 20, so page 2 is
            // requested if none is pending.
            if(lastVisibleItemPosition + threshold >= totalItemCount){
                if(!isLoading){
                    isLoading = true;
                    loadMore(++currentPage);
                }
            } else if (totalItemCount > previousTotal) {
                // A page still pending keeps isLoading until its items arrive.
                isLoading = false;
            }

        }

    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        visibleItemCount = layoutManager.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        // The cast requires a LinearLayoutManager or a subclass of it, such as GridLayoutManager.
        pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();

        // Only downward scrolls can trigger a load here.
        if (dy > 0) {
            if (isLoading) {
                if (totalItemCount > previousTotal) {
                    isLoading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Example: 20 items, 6 attached views and item 10 first fully visible gives 14 <= 15,
            // so the next page is requested.
            if (!isLoading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + threshold)) {
                loadMore(++currentPage);
                isLoading = true;
            }
        }
    }

    public abstract void loadFirstData(Long currentPage);
    public abstract void loadMore(Long currentPage);
    public abstract boolean isLastPage();
}
