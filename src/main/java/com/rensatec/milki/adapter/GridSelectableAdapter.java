package com.rensatec.milki.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import com.rensatec.milki.model.Image;

import java.util.List;

/**
 * Grid adapter of media items that keeps which cells are selected.
 */
public class GridSelectableAdapter extends ArrayAdapter<Image> {
    private final SparseBooleanArray selected = new SparseBooleanArray();

    public GridSelectableAdapter(Context context, int resource, List<Image> items) {
        super(context, resource, items);
    }

    public void toggleSelection(int position) {
        selected.put(position, !selected.get(position));
        notifyDataSetChanged();
    }
}
