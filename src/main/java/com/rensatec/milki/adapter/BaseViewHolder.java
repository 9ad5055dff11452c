/*
 * Base holder for the home timeline adapter: every row holder receives its item through the
 * abstract setData(HomeTimeline).
 */
package com.rensatec.milki.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatec.milki.model.HomeTimeline;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setData(HomeTimeline homeTimeline);
}
