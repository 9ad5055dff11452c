/*
 * Supplies a list of HomeTimeline rows to a RecyclerView and picks each row's holder from the
 * row's own view type. Type 5 inflates the native-ad layout, and any other value inflates the
 * video layout. Binding dispatches on the holder's class, giving video rows their Post and the
 * shared Glide RequestManager.
 */
package com.rensatec.milki.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.rensatec.milki.R;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Post;

import java.util.ArrayList;

/**
 * Rows of the full-screen video feeds: view type 0 is a video post, 5 a native ad.
 */
public class VideoPlayerRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<HomeTimeline> items;
    private RequestManager requestManager;

    public VideoPlayerRecyclerAdapter(ArrayList<HomeTimeline> items, RequestManager requestManager) {
        // The list is kept by reference, so the owner's edits show once it calls a notify method.
        this.items = items;
        this.requestManager = requestManager;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 5) {
            return new VideoNativeAdViewHolder(inflater.inflate(R.layout.tk_nativead_item, parent, false));
        }
        // Every type other than 5 falls through to the video holder.
        return new VideoPlayerViewHolder(inflater.inflate(R.layout.tk_video_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HomeTimeline item = items.get(position);
        if (holder instanceof VideoNativeAdViewHolder) {
            ((VideoNativeAdViewHolder) holder).setData(item);
        } else {
            ((VideoPlayerViewHolder) holder).onBind((Post) item.getData(), requestManager);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's stored type, so the value HomeTimeline gives ad rows must be the 5
        // tested in onCreateViewHolder.
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
