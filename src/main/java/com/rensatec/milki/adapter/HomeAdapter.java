/*
 * Feeds a RecyclerView from a list of HomeTimeline entries, where each entry's own view type picks
 * the layout and holder built for it. onCreateViewHolder maps the type to a holder, and
 * onBindViewHolder hands the entry at that position to the holder's setData. The adapter itself
 * goes into the suggestion and post holders, together with the shared Glide RequestManager. The
 * list can be replaced, extended just before its last entry, or shortened, and the count treats a
 * null list as empty.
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

import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Codes compared with each entry's getViewType in onCreateViewHolder; a code with no case of
     * its own, such as AD_TYPE's 5, falls to the native ad layout.
     */
    private static final int EMPTY = 0;
    private static final int AD_TYPE = 5;
    private static final int POST_TYPE = 2;
    private static final int FRIEND_TYPE = 1;
    private static final int VIDEO_TYPE = 3;
    private static final int STORY_TYPE = 3;
    private List<HomeTimeline> mData;
    private Context mContext;
    private Activity activity;
    RequestManager requestManager;

    public HomeAdapter(Context context, RequestManager glide, List<HomeTimeline> data) {
        this.mContext = context;
        this.requestManager = glide;
        this.mData = data;
        // The context is cast to Activity here, so building the adapter with any other kind of
        // context throws ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Example: an entry whose getViewType returns 0 gets the user_suggestions_item layout, 1
        // or 3 the stories_page layout with a MainHorizonatalViewHolder, 2 the post layout, and 5
        // or any other value the native ad layout.
        switch (viewType) {
            case EMPTY:
                View emptyview = LayoutInflater.from(mContext).inflate(R.layout.user_suggestions_item, parent, false);
                return new FriendSuggViewHolder(emptyview, this, requestManager);
            case FRIEND_TYPE:
                View freindview = LayoutInflater.from(mContext).inflate(R.layout.stories_page, parent, false);
                return new MainHorizonatalViewHolder(freindview, requestManager);
            case STORY_TYPE:
                View storyview = LayoutInflater.from(mContext).inflate(R.layout.stories_page, parent, false);
                return new MainHorizonatalViewHolder(storyview, requestManager);
            case POST_TYPE:
                // Any failure while inflating or building the post holder is rethrown as an
                // IllegalArgumentException that does not carry the original exception.
                try {
                    View blogpostview = LayoutInflater.from(mContext).inflate(R.layout.npost_item, parent, false);
                    return new BlogpostViewHolder(blogpostview, this, requestManager);
                }
                catch (Exception ex)
                {
                    throw new IllegalArgumentException();
                }
            default:
                View nativeexpressview = LayoutInflater.from(mContext)
                        .inflate(R.layout.nativead_item, parent, false);
                return new NativeAdViewHolder(nativeexpressview);
        }

    }

    /**
     * Only the reference is swapped and the RecyclerView is not notified here, so the caller has
     * to trigger a refresh for the rows to match the new list.
     */
    public void setTimelineData(List<HomeTimeline> data) {
        this.mData = data;

    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the entry itself, so whatever builds the entries must use the same
        // codes as the cases in onCreateViewHolder.
        return mData.get(position).getViewType();
    }

    public void addItem(HomeTimeline item) {
        try {
            // New entries go just before the current last entry: with 4 entries the item lands at
            // index 3 and the old last one moves to 4. On an empty list the index is -1, the add
            // throws, and the empty catch leaves the list unchanged.
            int position = mData.size() - 1;
            mData.add(position, item);
            notifyItemInserted(position);
        }catch (Exception e)
        {}

    }
    /**
     * Removes the item itself, or the entry at position when the item is not in the list.
     */
    public void removeItem(HomeTimeline item, final int position)
    {
        // position is an int, so the fallback calls List.remove(int) by index; the first call
        // removes by HomeTimeline equality.
        if (!mData.remove(item))
            mData.remove(position);
        notifyDataSetChanged();
        notifyItemRemoved(position);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The holder receives the whole entry and reads its data in its own expected type.
        HomeTimeline item = mData.get(position);
            holder.setData(item);

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so getItemViewType and onBindViewHolder are not reached
        // while it is null.
        return mData != null ? mData.size() : 0;
    }
}
