/*
 * Hosts a nested horizontal RecyclerView inside one feed row and fills it from a HomeTimeline
 * entry. Entries of view type 3 get a StoryAdapter on a primary-colour background with the header
 * hidden. Any other type gets a HorizontalAdapter of user suggestions under a Suggested header,
 * whose View all link opens the suggestions explore screen. Each bind builds a fresh adapter,
 * horizontal LinearLayoutManager and PagerSnapHelper.
 */
package com.rensatec.milki.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.google.firebase.auth.FirebaseAuth;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.custom.PagerSnapHelper;
import com.rensatec.milki.custom.RecyclerSnapItemListener;
import com.rensatec.milki.model.HomeTimeline;

class MainHorizonatalViewHolder extends BaseViewHolder {
    private RecyclerView mRecycler;
    private TextView title;
    private TextView txtAll;
    View parent;
    Context context;
    /**
     * This RequestManager is passed on to StoryAdapter only; the suggestions branch does not use
     * it.
     */
    RequestManager requestManager;

    public MainHorizonatalViewHolder(View itemView, RequestManager requestManager) {
        super(itemView);
        parent = itemView;
        this.requestManager = requestManager;
        mRecycler = itemView.findViewById(R.id.recycler_list);
        title = itemView.findViewById(R.id.item_title);
        txtAll = itemView.findViewById(R.id.see_more);
        this.context = itemView.getContext();

    }

    @Override
    public void setData(final HomeTimeline item) {
        // The header texts are set on every bind before the branch, and the story branch then
        // hides them.
        title.setText("Suggested");
        txtAll.setText("View all");
        // 3 matches HomeAdapter's STORY_TYPE; HomeAdapter sends view types 1 and 3 to this holder,
        // so type 1 takes the else branch.
        if (item.getViewType() == 3) {
            parent.setBackgroundResource(R.color.colorPrimary);
            title.setVisibility(View.GONE);
            txtAll.setVisibility(View.GONE);
            // A new adapter, layout manager and snap helper are created on every bind, and the
            // item is passed through unchanged. The previous bind's snap helper lets go of the
            // list first, as a list takes only one.
            StoryAdapter storyAdapter = new StoryAdapter(context, requestManager, item);
            mRecycler.setHasFixedSize(true);
            mRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            mRecycler.setAdapter(storyAdapter);
            mRecycler.setNestedScrollingEnabled(false);
            PagerSnapHelper snapHelper = new PagerSnapHelper(new RecyclerSnapItemListener() {
                @Override
                public void onItemSnap(int snapPosition) {
                }
            });
            mRecycler.setOnFlingListener(null);
            snapHelper.attachToRecyclerView(mRecycler);

        } else {
            // The signed-in user's id is passed to explore, and the view's context must be a
            // MainActivity for the cast.
            txtAll.setOnClickListener(v -> {
                ((MainActivity) txtAll.getContext()).explore("suggestions", FirebaseAuth.getInstance().getCurrentUser().getUid(), false);
            });
            // parent holds the same view as itemView, so both calls set the same background.
            parent.setBackgroundResource(R.color.colorPrimaryDark);
            itemView.setBackgroundResource(R.color.colorPrimaryDark);
            HorizontalAdapter adapter = new HorizontalAdapter(context, item);
            mRecycler.setHasFixedSize(true);
            mRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            mRecycler.setAdapter(adapter);
            mRecycler.setNestedScrollingEnabled(false);

            PagerSnapHelper snapHelper = new PagerSnapHelper(new RecyclerSnapItemListener() {
                @Override
                public void onItemSnap(int snapPosition) {
                }
            });
            // Any exception from attaching the snap helper is caught and ignored, so binding still
            // finishes.
            try{
            snapHelper.attachToRecyclerView(mRecycler);
            }catch (Exception e)
            {

            }
        }
    }



}
