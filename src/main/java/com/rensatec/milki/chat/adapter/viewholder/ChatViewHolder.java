/*
 * Base holder for chat list rows: subclasses bind a Chat to their inflated itemView by
 * implementing setData.
 */
package com.rensatec.milki.chat.adapter.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatec.milki.chat.model.Chat;

public abstract class ChatViewHolder extends RecyclerView.ViewHolder {
    public ChatViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void setData(Chat chat);

}
