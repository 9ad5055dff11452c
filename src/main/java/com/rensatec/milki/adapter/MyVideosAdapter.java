/*
 * Shows video thumbnails for a list of posts in a RecyclerView and opens the tapped video through
 * MainActivity. Each post becomes an Image whose folder name carries the post's view count and
 * whose path is the post image, and bind reads the count back out of that name. posts and the
 * mapped images must stay in the same order, because a click looks its position up in posts.
 * DataViewHolder can also be bound by itself from a HomeTimeline entry, where it builds the Image
 * and sets its own click listener.
 */
package com.rensatec.milki.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Image;
import com.rensatec.milki.model.Post;

import java.util.ArrayList;
import java.util.List;

public class MyVideosAdapter extends RecyclerView.Adapter<MyVideosAdapter.DataViewHolder> {
    /**
     * Running id for the mapped images; mapVideos does not reset it when it clears the list, so
     * ids keep rising across calls.
     */
    int imageId;
    Context context;
    /**
     * Each adapter hands its own RequestManager to the DataViewHolders it binds.
     */
    RequestManager glide;
    List<Post> posts;
    List<Image> mData = new ArrayList<>();

    public MyVideosAdapter(Context context, List<Post> posts, RequestManager glide) {
        this.context = context;
        this.posts = posts;
        this.glide = glide;
        mapVideos(posts);
    }

    /**
     * mData is cleared and rebuilt, but no notify call is made here. Clicks read this.posts by
     * position, so the argument must be that same list, in the same order, for a tap to open the
     * right video.
     */
    public void mapVideos(List<Post> posts) {
        mData.clear();
        for (Post p : posts) {
            // Example: a post with 12 views yields the folder name "urll12", which bind turns back
            // into "12". The last argument is 3 for every entry.
            Image data = new Image(imageId, "urll" + p.getViews().size(), p.getPostimage(), 3);

            mData.add(data);
            imageId++;
        }
    }

    @Override
    public DataViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_single_item, parent, false);
        return new DataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DataViewHolder holder, int position) {

        // The RequestManager is set before bind, so bind loads through it rather than through
        // Glide.with.
        holder.glide = glide;
        if (mData.get(position) != null) {
            holder.bind(mData.get(position));
        }
        // A new callback is set on each bind; it receives the adapter position from the listener
        // set in the holder's constructor.
        holder.setiVideoClicked(clickedPosition -> {
            Log.d("MyVideos", "onVideoClicked: " + clickedPosition);
            Bundle bundle = new Bundle();
            bundle.putString("header","explore_videos");
            bundle.putString("userid",posts.get(clickedPosition).getPublisher());
            bundle.putString("video", posts.get(clickedPosition).getPostid());
            if(posts.get(clickedPosition)!=null){
                bundle.putParcelable("post",posts.get(clickedPosition));
            }
            ((MainActivity) context).goTo(bundle);

        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class DataViewHolder extends BaseViewHolder{
        private TextView txtInfo;
        private ImageView imgThumbnail;
        // Set by the MyVideosAdapter that binds this holder; null in other lists.
        RequestManager glide;
        IVideoClicked iVideoClicked;
        public void setiVideoClicked(IVideoClicked iVideoClicked) {
            this.iVideoClicked = iVideoClicked;
        }
        public DataViewHolder(View view) {
            super(view);
            txtInfo = view.findViewById(R.id.views);
            imgThumbnail = view.findViewById(R.id.video_thumb);
            // This listener calls iVideoClicked, which only MyVideosAdapter sets; setData replaces
            // this listener with its own.
            view.setOnClickListener(v -> {
                iVideoClicked.onVideoClicked(getAdapterPosition());
            });


        }

        @Override
        public void setData(HomeTimeline item) {
            // The entry's data must be a Post. The Image gets a fixed id of 7 and the same "urll"
            // prefix, so bind shows the view count just as in the adapter path.
            Post data = (Post) item.getData();
            bind(new Image(7, "urll" + data.getViews().size(), data.getPostimage(), 3));
            // This replaces the constructor's listener, so iVideoClicked plays no part for rows
            // bound through setData.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("header","explore_videos");
                    bundle.putString("userid",data.getPublisher());
                    bundle.putString("video", data.getPostid());
                    if(data!=null){
                        bundle.putParcelable("post",data);
                    }
                    ((MainActivity) itemView.getContext()).goTo(bundle);

                }
            });
        }

        /**
         * Example: in "urll12" the last 'l' is at index 3, so the substring from index 4 gives
         * "12"; a view count has no 'l' in it, so the last 'l' always belongs to the prefix.
         */
        void bind(Image item) {
            // The view count follows the last 'l' of the "urll" prefix
            txtInfo.setText("" + item.getFolderName().substring(item.getFolderName().lastIndexOf('l') + 1, item.getFolderName().length()));
            // Glide.with on the item's context is used when no MyVideosAdapter gave this holder its
            // RequestManager.
            if (glide != null) {
                glide.load(item.getPath()).into(imgThumbnail);
            } else {
                Glide.with(itemView.getContext()).load(item.getPath()).into(imgThumbnail);
            }
        }
    }

    /**
     * MyVideosAdapter implements this with a lambda that looks up the post in posts at the given
     * adapter position.
     */
    public interface IVideoClicked {
        void onVideoClicked(int position);
    }
}
