/*
 * Backs a grid of media cells from a list of Image items. Each cell inflates the given layout once
 * and caches its views in a holder stored in the cell's tag. The cell's image is loaded from the
 * item's path through the shared Glide RequestManager, and items of type 3 also show an m:ss
 * duration. That duration is read from the file's metadata with MediaMetadataRetriever inside
 * getView, synchronously, each time such a cell is bound.
 */
package com.rensatec.milki.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.rensatec.milki.R;
import com.rensatec.milki.custom.SquareImageView;
import com.rensatec.milki.model.Image;

import java.io.IOException;
import java.util.List;

public class GridImageAdapter extends GridSelectableAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private int layoutResource;
    private List<Image> data;
    RequestManager requestManager;


    public GridImageAdapter(Context context, int resource, List<Image> imgUrls, RequestManager requestManager) {
        super(context, resource, imgUrls);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResource = resource;
        mContext = context;
        this.requestManager = requestManager;
        // Keeps its own reference to the same list passed to the superclass; getView reads items
        // from it by position.
        this.data = imgUrls;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // New cells are inflated and their views looked up once; recycled cells reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(layoutResource, parent, false);
            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.gridImageView);
            holder.blur = convertView.findViewById(R.id.blur);
            holder.textView = convertView.findViewById(R.id.duration);
            holder.txtViews = convertView.findViewById(R.id.views);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Check For video
        if (data.get(position).getType() ==3) {
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(convertMilsToSecMinuteFromVideo(data.get(position).getPath()));
        } else {
            holder.textView.setVisibility(View.GONE);
        }
        requestManager.load(data.get(position).getPath()).into(holder.image);
        return convertView;
    }

    /**
     * Returns the duration metadata as a string of milliseconds, or an empty string when the file
     * reports none.
     */
    public static String getDurationFromVideo(String path){
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        String durationStr = null;
        if (path.isEmpty() && !path.equals("")){
            durationStr = null;
        } else {
            mediaMetadataRetriever.setDataSource(path);
            durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                mediaMetadataRetriever.release();
            } catch (IOException ignored) {
            }
        }

        // A null from extractMetadata becomes an empty string, so callers always get a non-null
        // value.
        if(durationStr == null) {
            return "";
        }

        return durationStr;
    }

    /**
     * Turns the millisecond duration into minutes and zero-padded seconds. For example, 125000
     * gives 125 seconds, which is 2 minutes and 5 seconds, shown as 2:05; 600000 gives 10:00.
     */
    String convertMilsToSecMinuteFromVideo(String url){
        String duration = "";
        try {
            String timeNeeded = getDurationFromVideo(url);
            Long minRemain = (Long.valueOf(timeNeeded) / 1000) / 60;
            Long secRemain = (Long.valueOf(timeNeeded) / 1000) % 60;
            String seconds = Long.toString(secRemain);
            // secRemain is 0 to 59, so it has at most two digits: a two-digit value is kept as is
            // and a single digit gets a leading zero.
            if (seconds.length() >= 2){
                seconds = seconds.substring(0,2);
            } else {
                seconds = "0" + seconds;
            }
            duration =  minRemain+":"+seconds;

        } catch (Exception e){
            // Any failure, such as an empty duration string that Long.valueOf rejects, shows nil
            // instead of a time.
            duration = "nil";
        }
        return duration;
    }

    /**
     * Holds a cell's views, looked up once per inflated cell and cached in that cell's tag.
     */
    private static class ViewHolder {
        SquareImageView image;
        View blur;
        TextView textView, txtViews;
    }
}
