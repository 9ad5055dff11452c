/*
 * Adapter that shows a row of filter thumbnails, each an image loaded with Glide above its filter
 * name, and tracks one selected entry. Tapping an entry passes its Filter to the listener, records
 * it as selected and rebinds every row. As a result, only the selected title is drawn black and
 * the rest gray.
 */
package com.rensatec.milki.custom;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rensatec.milki.R;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.utils.ThumbnailItem;

import java.util.List;

public class ThumbnailItemAdapter extends RecyclerView.Adapter<ThumbnailItemAdapter.MyViewHolder> {

    private List<ThumbnailItem> thumbnailItems;
    private FiltersListListener listener;
    /**
     * Index of the highlighted entry; starting at 0 marks the first thumbnail as selected before
     * any tap.
     */
    private int selectedIndex = 0;
    private Context context;

    public ThumbnailItemAdapter(List<ThumbnailItem> thumbnailItems, FiltersListListener listener, Context context) {
        this.thumbnailItems = thumbnailItems;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_filter_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final ThumbnailItem thumbnailItem = thumbnailItems.get(position);
        Glide.with(context).load(thumbnailItem.image).into(holder.thumbnail);
        Log.d("ImageFilters","onBindViewHolder: " + thumbnailItem.filterName);
        // The lambda captures this bind's position, so a tap selects the index the row had when it
        // was last bound.
        holder.itemView.setOnClickListener(v -> {
            listener.onFilterSelected(thumbnailItem.filter);
            selectedIndex = position;
            // A full rebind is needed because the previously selected row must also be redrawn
            // gray.
            notifyDataSetChanged();
        });

        holder.txtTitle.setText(thumbnailItem.filterName);

        // Both branches set a color because recycled holders keep the color from their previous
        // item.
        if(selectedIndex == position){
            holder.txtTitle.setTextColor(ContextCompat.getColor(context,R.color.colorBlack));
        } else {
            holder.txtTitle.setTextColor(ContextCompat.getColor(context,R.color.gray));
        }
    }

    @Override
    public int getItemCount() {
        return thumbnailItems.size();
    }

    public interface FiltersListListener {
        void onFilterSelected(Filter filter);
    }

    /**
     * Caches the title and thumbnail views, looked up once per inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView txtTitle;

        public MyViewHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.title);
            thumbnail = view.findViewById(R.id.gridImageView);
        }
    }

}
