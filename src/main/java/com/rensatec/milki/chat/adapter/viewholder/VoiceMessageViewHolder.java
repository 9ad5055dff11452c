/*
 * Binds a voice chat message to its row. setData shows a loading view or the play button depending
 * on status, along with the acknowledgement, a grouped timestamp, the avatar and the clip length,
 * and it wires the play button. Playback is handed to the adapter's PlayVoice callback together
 * with the row's play button, length text, loading view and seek bar, so the callback can drive
 * those views while audio plays. Before a clip starts, any clip that MessageActivity reports
 * through its static isPlaying or isBuffering flags is paused. The long-press menu reads the
 * current item from the adapter's static mData list.
 */
package com.rensatec.milki.chat.adapter.viewholder;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.chat.adapter.MessagesRecyclerAdapter;
import com.rensatec.milki.chat.model.Message;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class VoiceMessageViewHolder extends MessagesViewHolder{

    private ImageView imgPlay;
    private SeekBar seekBar;
    /**
     * Row views found in this class's constructor; the timestamp comes from the R.id.timestamp
     * view.
     */
    CircleImageView imgProfile;
    TextView tv_ack, txtLength, txtTimestamp;
    int realTimeLength;
    int mediaFileLength;
    Activity activity;
    Message.MsgBody voiceBody;
    MediaPlayer mediaPlayer;
    /**
     * Playback callback supplied by the adapter; the play button passes it the clip path or url
     * and this row's views.
     */
    MessagesRecyclerAdapter.PlayVoice mPlayVoice;
    LinearLayout loadingView;
    MessagesRecyclerAdapter adapter;
    Handler handler=new Handler();
    boolean isDone=false;
    public VoiceMessageViewHolder(View itemView, MessagesRecyclerAdapter messagesRecyclerAdapter, MessagesRecyclerAdapter.PlayVoice mPlayVoice) {
        super(itemView);
        this.mPlayVoice=mPlayVoice;
        this.adapter=messagesRecyclerAdapter;

        try{
            txtLength = itemView.findViewById(R.id.tv_length);
            imgPlay = itemView.findViewById(R.id.img_down);
            imgProfile = itemView.findViewById(R.id.iv_userhead);
            seekBar = itemView.findViewById(R.id.player_seekbar);
            tv_ack = itemView.findViewById(R.id.tv_ack);
            txtTimestamp=itemView.findViewById(R.id.timestamp);
            loadingView=itemView.findViewById(R.id.ll_loading);
            // The seek bar range is 0 to 99, giving 100 steps for whoever updates it through the
            // callback.
            seekBar.setMax(99);
            // Used as the context for DatesUtils.getTimeAgo when formatting timestamps.
            activity=((Activity) context);
        }catch (Exception ex){

        }

    }
    /**
     * Queues the url with the system DownloadManager, allowed over metered and roaming networks
     * and with a visible notification. The download id is kept in downloadId, and the play button gives
     * way to the loading view.
     */
    private void downloadVoice(String filename, String desc, String myUrl ) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(myUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        //Allow this download over metered connections.
        request.setAllowedOverMetered(true);
        //Set whether this download may proceed over a roaming connection.
        request.setAllowedOverRoaming(true);
        //Set the title of this download, to be displayed in notifications (if enabled).
        request.setTitle(filename);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // The id returned by enqueue identifies this download for later queries or cancellation.
        downloadId = downloadManager.enqueue(request);
        imgPlay.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);

    }
    /**
     * Set by downloadVoice from DownloadManager.enqueue; it stays 0 until a download is queued.
     */
    long downloadId;

    @Override
    public void setData(Message message, int position) {
        // A loading incoming clip shows the loading view, and a delayed task restores the play
        // button after 1500 ms. A loading own clip leaves both views as the recycled row had them.
        // Any other status shows the play button.
        if (message.getStatus().equals(Message.Status.loading)){
            if (!message.isDirect()){

                loadingView.setVisibility(View.VISIBLE);
                imgPlay.setVisibility(View.INVISIBLE);
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                imgPlay.setVisibility(View.VISIBLE);
                                loadingView.setVisibility(View.GONE);
                            }
                        },
                        1500);
            }

        }else {
            imgPlay.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }

        //if the message was sent by the user and not by someone else
        if (message.isDirect() ) {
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
        } else if (DatesUtils.isCloseEnough(message.msgtime, MessagesRecyclerAdapter.mData.get(position - 1).msgtime)) {
            txtTimestamp.setVisibility(View.GONE);
            tv_ack.setVisibility(View.GONE);
        } else {
            txtTimestamp.setText(DatesUtils.getTimeAgo(message.msgtime, activity));
            txtTimestamp.setVisibility(View.VISIBLE);
        }


        User sender = message.getSender();
        if (sender != null) {
            Glide.with(context).load(sender.getImageurl()).into(imgProfile);

        }
        try{
            voiceBody=message.getBody();
            // Returning false does not consume the long click after the menu is opened.
            itemView.setOnLongClickListener(view -> {
                onMoreClicked(view);
                return false;
            });

            // Length is shown as minutes and two-digit seconds from the duration in milliseconds;
            // for example, 75000 ms gives 1 minute and 75 % 60 = 15 seconds, so "1:15". Own clips
            // show it only when their local file exists. An exception, such as one from a null
            // body, is caught and leaves the text from the previous bind.
            if (message.isDirect()){
                File file=new File(voiceBody.getLocalUrl());
                if (file.exists() && file.isFile()){

                    String txt = String.format("%d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(voiceBody.getDuration()),
                            TimeUnit.MILLISECONDS.toSeconds(voiceBody.getDuration()) % 60);
                    txtLength.setText(txt);
                }
            }else {

                String txt = String.format("%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(voiceBody.getDuration()),
                        TimeUnit.MILLISECONDS.toSeconds(voiceBody.getDuration()) % 60);
                txtLength.setText(txt);
            }
        }catch (Exception ex){

        }

        // A clip whose local file exists plays from its path; otherwise its remote url is passed
        // to the callback. Either way the loading view replaces the play button until the callback
        // updates the views. The local branch pauses only when something is playing, and the
        // remote branch also pauses while buffering.
        imgPlay.setOnClickListener(view -> {
            File file = new File(voiceBody.getLocalUrl());
            if (file.exists() && file.isFile()) {
                if (mPlayVoice!=null){
                    if (MessageActivity.isPlaying) {
                        ((MessageActivity)context).pausePlayer();

                    }
                    loadingView.setVisibility(View.VISIBLE);
                    imgPlay.setVisibility(View.INVISIBLE);
                    mPlayVoice.onPlayVoice(null, voiceBody.getLocalUrl(), message.getId(),imgPlay,txtLength,loadingView,seekBar);
                }

            } else {
                if (MessageActivity.isPlaying || MessageActivity.isBuffering) {
                    ((MessageActivity)context).pausePlayer();
                }
                loadingView.setVisibility(View.VISIBLE);
                imgPlay.setVisibility(View.INVISIBLE);
                mPlayVoice.onPlayVoice(null, voiceBody.getRemoteUrl(), message.getId(),imgPlay,txtLength,loadingView,seekBar);
            }
            Log.d("Remote", "setData: " + voiceBody.getRemoteUrl());

            // If a clip is still reported as playing, the whole adapter is notified so every
            // visible row rebinds.
            if (MessageActivity.isPlaying){
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Replaces the inherited menu handling. Copy delegates to MessageActivity and shows a toast,
     * delete passes the current mData item to deleteMessage, forward only shows a toast, and save
     * is accepted without action. Copy is visible for TXT items and save for every other type.
     */
    @Override
    public void onMoreClicked(View v) {
        PopupMenu menu = new PopupMenu(context, v);
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.copy:
                    ((MessageActivity) context).copy(getAdapterPosition());
                    Toast.makeText(context, "Message copied", Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.delete:
                    // The message is read from mData at getAdapterPosition when the item is
                    // clicked, not from a stored field.
                    deleteMessage(MessagesRecyclerAdapter.mData.get(getAdapterPosition()));
                    return true;
                case R.id.forward:
                    Toast.makeText(context, "Not applicable yet, will start working soon!", Toast.LENGTH_SHORT).show();
                    return true;
                case R.id.save:
                    return true;
                default:
                    return false;
            }
        });
        menu.inflate(R.menu.msg_menu);
        if (MessagesRecyclerAdapter.mData.get(getAdapterPosition()).getType() == Message.Type.TXT) {
            menu.getMenu().findItem(R.id.copy).setVisible(true);
            menu.getMenu().findItem(R.id.save).setVisible(false);

        } else {
            menu.getMenu().findItem(R.id.copy).setVisible(false);
            menu.getMenu().findItem(R.id.save).setVisible(true);

        }

        menu.show();
    }


}
