/*
 * Adds a scroll listener on attach. Each time scrolling goes idle, it asks the pager snap logic
 * which view is centered and passes that view's adapter position to the listener, but only if it
 * differs from the last position reported.
 */
package com.rensatec.milki.custom;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pager snapping that tells the listener which position the list settled on.
 */
public class PagerSnapHelper extends androidx.recyclerview.widget.PagerSnapHelper {
    private final RecyclerSnapItemListener listener;
    /**
     * Last position reported. It starts at NO_POSITION, so the first real settle is reported.
     */
    private int snapPosition = RecyclerView.NO_POSITION;

    public PagerSnapHelper(RecyclerSnapItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        // A null list means detaching, and there is nothing to listen to.
        if (recyclerView == null) return;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE || rv.getLayoutManager() == null) return;
                View view = findSnapView(rv.getLayoutManager());
                int position = view == null ? RecyclerView.NO_POSITION : rv.getLayoutManager().getPosition(view);
                // Filters out settling on the same page again, such as a short drag that springs
                // back.
                if (position != RecyclerView.NO_POSITION && position != snapPosition) {
                    snapPosition = position;
                    listener.onItemSnap(position);
                }
            }
        });
    }
}
