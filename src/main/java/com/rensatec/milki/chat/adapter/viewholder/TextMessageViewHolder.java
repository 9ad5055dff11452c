/*
 * Binds a plain text chat message to its row. setData sets the text, the acknowledgement, a
 * grouped timestamp and the sender avatar, and marks incoming messages still in sent state as seen
 * in Firestore. A tap toggles the acknowledgement and timestamp together, and a long press hands
 * the text view to onMoreClicked from MessagesViewHolder. Timestamp grouping reads the previous
 * item from the adapter's static mData list, so position must index that list.
 */
package com.rensatec.milki.chat.adapter.viewholder;

import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.firestore.FirebaseFirestore;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.adapter.MessagesRecyclerAdapter;
import com.rensatec.milki.chat.model.Message;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;

/**
 * This class represents a ViewHolder for a simple text Message
 */
public class TextMessageViewHolder extends MessagesViewHolder{

    /**
     * Kept from the adapter; the avatar below is loaded through its own Glide.with(context)
     * request instead.
     */
    RequestManager manager;
    public TextMessageViewHolder(View itemView, RequestManager manager) {
        super(itemView);
        this.manager=manager;
        try {
            txtContent = itemView.findViewById(R.id.tv_content);
            tv_ack = itemView.findViewById(R.id.tv_ack);
            imgStatus = itemView.findViewById(R.id.msg_status);
            clContent = itemView.findViewById(R.id.cl_content);
            txtReply=(itemView.findViewById(R.id.tv_reply));
        }catch (Exception ex){

        }
    }


    @Override
    public void setData(Message message, int position) {

        txtContent.setText(message.getMessage());

        // Returning true consumes the long press so the tap toggle does not also run.
        txtContent.setOnLongClickListener(v -> {
                onMoreClicked(txtContent);

            return true;
        });
        txtContent.setOnClickListener(v -> {
            // Hides both views only when both are visible; any other mix shows both. The pressed
            // state follows whether they are showing.
            if(tv_ack.getVisibility()==View.VISIBLE && txtTimestamp.getVisibility()==View.VISIBLE){
                txtContent.setPressed(false);
                tv_ack.setVisibility(View.GONE);
                txtTimestamp.setVisibility(View.GONE);
            }else {
                tv_ack.setVisibility(View.VISIBLE);
                txtTimestamp.setVisibility(View.VISIBLE);
                txtContent.setPressed(true);
            }
        });
        //if the message was sent by the user and not by someone else
        if (message.isDirect()) {
            tv_ack.setVisibility(View.VISIBLE);
            tv_ack.setText(message.getStatus() + "");
        } else {
            tv_ack.setVisibility(View.GONE);
        }

        // The first row always shows its time, and a row close in time to the previous mData item
        // hides its time and acknowledgement.
        if (position == 0) {
            txtTimestamp.setText(DatesUtils.getTimeAgo(message.msgtime, activity));
            txtTimestamp.setVisibility(View.VISIBLE);

        }else if (DatesUtils.isCloseEnough(message.msgtime, MessagesRecyclerAdapter.mData.get(position-1).msgtime)) {
            txtTimestamp.setVisibility(View.GONE);
            tv_ack.setVisibility(View.GONE);

        } else {
            txtTimestamp.setText(DatesUtils.getTimeAgo(message.msgtime, activity));
            txtTimestamp.setVisibility(View.VISIBLE);
        }

        // In the first row of a new chat, whose text starts with "Welcome to Chat with", the time
        // is replaced by "Say hello" and txtStatus is hidden.
        if(position==0 && this.message.getMessage().startsWith("Welcome to Chat with")){
            txtTimestamp.setText("Say hello");
            txtStatus.setVisibility(View.GONE);
        }


        User sender = message.getSender();
        if (sender != null) {
            // The placeholder image shows while the avatar loads.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.image_placeholder);
            Glide.with(context).applyDefaultRequestOptions(requestOptions).load(sender.getImageurl()).into(imgProfile);
        }

        // Only incoming messages with a conversation id and status exactly sent are marked seen;
        // delivered ones are left as they are.
        if (message.getConvId()!=null && !message.isDirect() ){
           if (message.getStatus().equals(Message.Status.sent)){
               message.setStatus(Message.Status.seen);
               FirebaseFirestore.getInstance().collection("Conversations").document(message.getConvId())
                       .collection("Messages").document(message.getId())
                       .update("status",Message.Status.seen);

           }
       }

    }

}
