/*
 * Shows mixed search results. For each HomeTimeline item it picks a row layout and holder from the
 * item's own view type, and on bind it hands the whole item to the holder's setData. The list
 * starts empty. setData swaps in a new list, and refresh() must follow so RecyclerView redraws.
 */
package com.rensatec.milki.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.rensatec.milki.R;
import com.rensatec.milki.model.HomeTimeline;

import java.util.ArrayList;
import java.util.List;

public class SearchRecyclerAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private Context context;
    private Activity activity;
    private List<HomeTimeline> data;
    RequestManager requestManager;
    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_POST = 1;
    private static final int VIEW_TYPE_TAG = 2;
    private static final int VIEW_TYPE_VIDEO = 3;

    public SearchRecyclerAdapter(Context context, RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
        // The cast means the Context passed in must be an Activity, or construction throws
        // ClassCastException.
        this.activity = (Activity) context;

        data = new ArrayList<>();
    }

    /**
     * Replaces the list reference without notifying, so until refresh() runs the counts and
     * positions RecyclerView holds can disagree with the new list.
     */
    public void setData(List<HomeTimeline> data) {
        this.data = data;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        if (viewType == VIEW_TYPE_USER) {
            View view = layoutInflater.inflate(R.layout.user_item, parent, false);
            return new UserAdapter.ImageViewHolder(view, false, requestManager);
        } else if (viewType == VIEW_TYPE_POST) {
            View view = layoutInflater.inflate(R.layout.npost_item, parent, false);
            return new BlogpostViewHolder(view, this, requestManager);
        }else if (viewType == VIEW_TYPE_VIDEO) {
            View view = layoutInflater.inflate(R.layout.list_single_item, parent, false);
            return new MyVideosAdapter.DataViewHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.stories_page, parent, false);
            return new BlogpostViewHolder(view, this, requestManager);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.setData(data.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is treated as a user row.
        if (data.get(position) == null) {
            return VIEW_TYPE_USER;
        } else {
            return data.get(position).getViewType();
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


}
