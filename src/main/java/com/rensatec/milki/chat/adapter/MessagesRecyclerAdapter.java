/*
 * Shows the messages of one conversation as RecyclerView rows. getItemViewType turns each
 * message's type and direction into an integer code. onCreateViewHolder turns that code into an
 * inflated layout and one of three holder classes: text, photo or voice. onBindViewHolder then
 * hands the message, its position, the username and the whole list to that holder. The list lives
 * in the static mData, which MessagesViewHolder also reads directly, so every adapter and holder
 * shares whichever list was set last.
 */
package com.rensatec.milki.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.adapter.viewholder.MessagesViewHolder;
import com.rensatec.milki.chat.adapter.viewholder.PhotoMessageViewHolder;
import com.rensatec.milki.chat.adapter.viewholder.TextMessageViewHolder;
import com.rensatec.milki.chat.adapter.viewholder.VoiceMessageViewHolder;
import com.rensatec.milki.chat.model.Conversation;
import com.rensatec.milki.chat.model.Message;

import java.io.File;
import java.util.List;

public class MessagesRecyclerAdapter extends RecyclerView.Adapter<MessagesViewHolder> {
    public static final String VIDEO_DIR = "chat/video";
    public static final String VOICE_DIR = "chat/audio/";
    public static final String IMAGE_DIR = "chat/image/";
    /**
     * Row view-type codes returned by getItemViewType. Each message type has a sent and a received
     * code, and the welcome header uses the literal 50, outside this range.
     */
    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    private static final int MESSAGE_TYPE_SENT_TXT = 1;
    private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
    private static final int MESSAGE_TYPE_SENT_LOCATION = 3;
    private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
    private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
    private static final int MESSAGE_TYPE_SENT_VOICE = 6;
    private static final int MESSAGE_TYPE_RECV_VOICE = 7;
    private static final int MESSAGE_TYPE_SENT_VIDEO = 8;
    private static final int MESSAGE_TYPE_RECV_VIDEO = 9;
    private static final int MESSAGE_TYPE_SENT_FILE = 10;
    private static final int MESSAGE_TYPE_RECV_FILE = 11;
    /**
     * Static, so one list is shared by all instances and read by MessagesViewHolder.onMoreClicked.
     * Each constructor call and each loadFirstMessages call replaces it for all of them.
     */
    public static List<Message> mData;
    /**
     * Scratch field overwritten on every getItemViewType call; it holds the last message whose
     * type was asked for.
     */
    Message message;
    RequestManager requestManager;
    PlayVoice playVoice;
    private Activity activity;
    private Context mContext;
    private String username;
    private Conversation conversation;


    /**
     * mContext must be an Activity because it is cast to one. The given list is stored by
     * reference as the shared static list.
     */
    public MessagesRecyclerAdapter(Context mContext,
                                   String username,
                                   List<Message> mData,
                                   RequestManager requestManager,
                                   PlayVoice playVoice) {
        this.mContext = mContext;
        this.mData = mData;
        this.requestManager = requestManager;
        this.playVoice = playVoice;
        this.username = username;
        this.activity = (Activity) mContext;

    }

    /**
     * Sent codes get the sent layouts and received codes get the received layouts. The code 50
     * gets the welcome header, bound as a text row. Voice rows receive this adapter and the
     * PlayVoice callback instead of the Glide manager.
     */
    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);

        View view;
        Log.d("Switch", "onCreateViewHolder: " + viewType);
        switch (viewType) {
            case MESSAGE_TYPE_SENT_TXT:
                view = inflater.inflate(R.layout.chat_sent_message, parent, false);
                return new TextMessageViewHolder(view, requestManager);

            case MESSAGE_TYPE_RECV_TXT:
                view = inflater.inflate(R.layout.chat_received_message, parent, false);
                return new TextMessageViewHolder(view, requestManager);


            case MESSAGE_TYPE_SENT_IMAGE:
                view = inflater.inflate(R.layout.chat_sent_picture, parent, false);
                return new PhotoMessageViewHolder(view, requestManager);
            case 50:
                view = inflater.inflate(R.layout.chat_welcome_header, parent, false);
                return new TextMessageViewHolder(view, requestManager);
            case MESSAGE_TYPE_RECV_IMAGE:
                view = inflater.inflate(R.layout.chat_received_picture, parent, false);
                return new PhotoMessageViewHolder(view, requestManager);

            case MESSAGE_TYPE_SENT_VOICE:
                view = inflater.inflate(R.layout.chat_sent_voice, parent, false);
                return new VoiceMessageViewHolder(view, this, playVoice);

            case MESSAGE_TYPE_RECV_VOICE:
                view = inflater.inflate(R.layout.chat_received_voice, parent, false);
                return new VoiceMessageViewHolder(view, this, playVoice);

            // Video, file and location messages have no layout of their own, so they show as
            // text rows on their side, as does any unknown type.
            case MESSAGE_TYPE_SENT_VIDEO:
            case MESSAGE_TYPE_SENT_FILE:
            case MESSAGE_TYPE_SENT_LOCATION:
                view = inflater.inflate(R.layout.chat_sent_message, parent, false);
                return new TextMessageViewHolder(view, requestManager);
        }
        // Received video, file and location codes (9, 11 and 4) reach this line, as does -1, and
        // all of them become a received text row.
        view = inflater.inflate(R.layout.chat_received_message, parent, false);
        return new TextMessageViewHolder(view, requestManager);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public Message getItem(int pos) {
        return mData.get(pos);
    }

    /**
     * Appends at the end and notifies only that one slot, so existing rows are not rebound. For
     * example, with 5 messages the new one goes to index 5.
     */
    public void addMessage(Message message) {
        int index = mData.size();
        mData.add(index, message);
        notifyItemInserted(index);
    }

    /**
     * Swaps the shared static list for the given one by reference and redraws every row, because
     * old positions no longer match.
     */
    public void loadFirstMessages(List<Message> messageList) {
        mData = messageList;
        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {
        message = mData.get(position);
        // Check if this message is sent by us (so we have a different item layout) or someone
        // else (different item layout).

        if (position == 0 && message.getMessage().startsWith("Welcome to Chat with")) {

            return 50;
        } else if (message.getType() == Message.Type.TXT) {
            // isDirect() true marks our own message and gives the sent code. For example, a direct
            // IMAGE gives 2 and an incoming one gives 5.
            return message.isDirect() ? MESSAGE_TYPE_SENT_TXT : MESSAGE_TYPE_RECV_TXT;
        } else if (message.getType() == Message.Type.IMAGE) {
            return !message.isDirect() ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE;
        } else if (message.getType() == Message.Type.VOICE) {
            return !message.isDirect() ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE;
        } else if (message.getType() == Message.Type.VIDEO) {
            return !message.isDirect() ? MESSAGE_TYPE_RECV_VIDEO : MESSAGE_TYPE_SENT_VIDEO;

        } else if (message.getType() == Message.Type.FILE) {
            return !message.isDirect() ? MESSAGE_TYPE_RECV_FILE : MESSAGE_TYPE_SENT_FILE;
        } else if (message.getType() == Message.Type.LOCATION) {
            return !message.isDirect() ? MESSAGE_TYPE_RECV_LOCATION : MESSAGE_TYPE_SENT_LOCATION;
        }
        // Any other type gives -1, which onCreateViewHolder shows as a received text row.
        return -1;
    }

    @Override
    public void onBindViewHolder(MessagesViewHolder holder, final int position) {

        // Marks the holder as not recyclable, so RecyclerView inflates fresh rows instead of
        // reusing bound ones.
        holder.setIsRecyclable(false);
        holder.message = mData.get(position);
        // setData runs before position, username and messageList are written to the holder, so
        // inside setData it should use its own arguments rather than those fields.
        holder.setData(mData.get(position), position);
        holder.position = position;
        holder.username = username;
        holder.messageList = mData;

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // Counts the static list, so the count follows whichever list was set last.
        return mData.size();
    }


    /**
     * Called by voice holders to play a recording. It passes the local file, the path or URL and
     * the message id, plus the row's play button, length text, loading view and seek bar, so the
     * implementer can update them during playback.
     */
    public interface PlayVoice {
        void onPlayVoice(File file,
                         String pathOrUrl,
                         String messageId,
                         ImageView playOrPause, TextView lengthView,
                         LinearLayout loadingView,
                         SeekBar seekBar);
    }
}
