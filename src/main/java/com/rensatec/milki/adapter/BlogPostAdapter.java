/*
 * Feeds a mixed home timeline into a RecyclerView and picks a layout and holder from each item's
 * view type: 5 gives a native ad, 10 gives the stories strip, and any other value gives a post.
 * Every holder extends BaseViewHolder, so binding always ends in the same setData call with the
 * item at that position. The list passed to the constructor is kept by reference, so removeItem
 * changes the caller's list in place.
 */
package com.rensatec.milki.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.rensatec.milki.R;
import com.rensatec.milki.model.HomeTimeline;

import java.util.List;

public class BlogPostAdapter extends RecyclerView.Adapter<BaseViewHolder> {


    private Context mContext;
    private List<HomeTimeline> mData;
    RequestManager requestManager;
    private int vtype;



    public BlogPostAdapter(Context mContext, List<HomeTimeline> mData, RequestManager requestManager) {
        this.mContext = mContext;
        this.requestManager=requestManager;
        this.mData = mData;

    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         if(viewType==5){
             View view = LayoutInflater.from(mContext).inflate(R.layout.nativead_item, parent, false);
             return new NativeAdViewHolder(view);
         }
         else if(viewType==10){
             View view = LayoutInflater.from(mContext).inflate(R.layout.stories_page, parent, false);
             return new MainHorizonatalViewHolder(view,requestManager);
         }
         else{
             View view = LayoutInflater.from(mContext).inflate(R.layout.npost_item, parent, false);
             return new BlogpostViewHolder(view,this,requestManager);
         }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // The getItemViewType result decides the branch here, and it must match the value that
        // onCreateViewHolder used, because the post branch casts the holder.
        if(getItemViewType(position)==5||getItemViewType(position)==10){
            HomeTimeline item=mData.get(position);
            holder.setData(item);
        }else{

            // Post rows rebuild their content. The itemView's children are cleared, and
            // parentLayout is removed from the itemView's parent if it sits there. It is then
            // reattached to the itemView, because Android refuses to add a view that already has a
            // parent. The cast holds because any type other than 5 or 10 was created as a
            // BlogpostViewHolder.
            ViewGroup v = (ViewGroup) holder.itemView;
            if (v.getChildCount() > 0) v.removeAllViews();
            if(v.getParent()!=null)
                ((ViewGroup)v.getParent()).removeView(((BlogpostViewHolder)holder).parentLayout);
            v.addView(((BlogpostViewHolder)holder).parentLayout);
            HomeTimeline item=mData.get(position);
            holder.setData(item);


        }
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).getViewType();}



    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * Removes the entry from the list shared with the caller and animates its removal. A position
     * outside 0..size-1 throws from List.remove.
     */
    public void removeItem(int position) {
        mData.remove(position);
        notifyItemRemoved(position);

    }
    @Override
    public int getItemCount() {
        return mData.size();
    }
}
