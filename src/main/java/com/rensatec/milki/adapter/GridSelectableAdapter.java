package com.rensatec.milki.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.rensatec.milki.model.Image;

import java.util.List;

/**
 * Grid adapter of media items; a tapped cell redraws the grid.
 */
public class GridSelectableAdapter extends ArrayAdapter<Image> {
    public GridSelectableAdapter(Context context, int resource, List<Image> items) {
        super(context, resource, items);
    }

    public void toggleSelection(int position) {
        notifyDataSetChanged();
    }
}
