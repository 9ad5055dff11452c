/*
 * Base holder for message rows; the adapter's text, photo and voice holders extend it. The
 * constructor looks up the timestamp, content area, avatar and status views that message layouts
 * share, and subclasses fill in content through setData. onMoreClicked builds a popup menu whose
 * items act on the message at the holder's adapter position, read from MessagesRecyclerAdapter's
 * static list. deleteMessage asks for confirmation, then overwrites that message in Firestore.
 */
package com.rensatec.milki.chat.adapter.viewholder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.chat.adapter.MessagesRecyclerAdapter;
import com.rensatec.milki.chat.model.Conversation;
import com.rensatec.milki.chat.model.Message;
import com.rensatec.milki.utils.DatesUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class MessagesViewHolder extends RecyclerView.ViewHolder {

    /**
     * username, message, messageList and position are written by the adapter's onBindViewHolder
     * after setData has run.
     */
    public String username;
    public Message message;
    TextView tv_userId, tv_ack, txtTimestamp;
    CircleImageView imgProfile;
    ImageView imgStatus, head_iv, fileThumbnail;
    TextView txtStatus, txtTitle, txtSize, txtContent, txtProgress, txtLength, txtReply;
    ProgressBar progressBar;
    ConstraintLayout clContent;
    /**
     * Starts empty, then is replaced by a reference to the adapter's list on each bind.
     */
    public List<Message> messageList = new ArrayList<>();
    public Context context;
    public int position;
    public Conversation conversation;
    ProgressBar pb;
    RoundedImageView imgContent;
    ImageView status_iv;

    Activity activity;

    /**
     * The item view's context must be an Activity because it is cast. A view id absent from a
     * given layout leaves its field null.
     */
    public MessagesViewHolder(View itemView) {
        super(itemView);
        txtTimestamp = itemView.findViewById(R.id.timestamp);
        clContent = itemView.findViewById(R.id.cl_content);
        imgProfile = itemView.findViewById(R.id.iv_userhead);
        imgStatus = itemView.findViewById(R.id.msg_status);
        txtStatus = itemView.findViewById(R.id.tv_ack);
        context = itemView.getContext();
        activity = (Activity) itemView.getContext();

        if (message != null && position != -1) {

            if (message.isDirect()) {
                if (message.getStatus() == Message.Status.failed) {

                    itemView.findViewById(R.id.tv_ack).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }

            }
            TextView timestamp = itemView.findViewById(R.id.timestamp);

            if (position == 0) {


                timestamp.setText(DatesUtils.getTimeAgo(this.message.msgtime, activity));
                timestamp.setVisibility(View.VISIBLE);

            } else if (DatesUtils.isCloseEnough(this.message.msgtime, messageList.get(position - 1).msgtime)) {
                timestamp.setVisibility(View.GONE);
            } else {

                timestamp.setText(DatesUtils.getTimeAgo(this.message.msgtime, activity));
                timestamp.setVisibility(View.VISIBLE);

            }
            if (message.isDirect()) {
                switch (this.message.getStatus()) {
                    case sent:
                        txtStatus.setText("sent");
                        imgStatus.setEnabled(true);

                        break;

                    case delivered:
                        txtStatus.setText("delivered");
                        imgStatus.setActivated(true);
                        break;

                    case seen:
                        txtStatus.setText("seen");
                        imgStatus.setSelected(true);
                        break;

                    case failed:
                        txtStatus.setText("Error");
                        imgStatus.setPressed(true);
                        break;
                }
            }


            clContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onMoreClicked(v);
                    return true;
                }
            });
        }
    }


    /**
     * The actions and the Copy/Save choice both look up getAdapterPosition() in the adapter's
     * static list, so they act on the row's current position.
     */
    public void onMoreClicked(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.copy:


                    ((MessageActivity) context).copy(getAdapterPosition());
                    Toast.makeText(context, "Message copied", Toast.LENGTH_SHORT).show();
                    return true;

                case R.id.save:


                    return true;


                case R.id.delete:

                    // The message is fetched again from the static list at click time rather than
                    // taken from the holder's message field.
                    deleteMessage(MessagesRecyclerAdapter.mData.get(getAdapterPosition()));
                    return true;


                case R.id.forward:

                    Toast.makeText(context, "Not applicable yet, will start working soon!", Toast.LENGTH_SHORT).show();
                    return true;


                default:
                    return false;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.msg_menu, popup.getMenu());

        // Visibility is set after inflate because the items exist only then. Text messages offer
        // Copy, and every other type offers Save.
        if (MessagesRecyclerAdapter.mData.get(getAdapterPosition()).getType() == Message.Type.TXT) {
            popup.getMenu().findItem(R.id.copy).setVisible(true);
            popup.getMenu().findItem(R.id.save).setVisible(false);
        } else {
            popup.getMenu().findItem(R.id.copy).setVisible(false);
            popup.getMenu().findItem(R.id.save).setVisible(true);
        }


        popup.show();


    }

    /**
     * On Yes, the document Conversations/{convId}/Messages/{id} is not removed. It is updated to
     * the text "deleted message" with type TXT, so the row then shows as plain text. The dialog
     * closes when the write completes, whether it succeeded or failed.
     */
    public void deleteMessage(Message message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Delete message");
        builder.setMessage("This message will be removed permanently for you and other member");

        builder.setPositiveButton("Yes", (dialog, which) -> {

            FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();
            firebaseFirestore.collection("Conversations")
                    .document(message.getConvId())
                    .collection("Messages")
                    .document(message.getId())
                    .update("message", "deleted message", "type", Message.Type.TXT)
                    .addOnCompleteListener(task -> {
                        dialog.dismiss();

                    });

        });
        // No closes the dialog without touching Firestore.
        builder.setNegativeButton("No", (dialog, which) -> {
            dialog.cancel();

        });
        builder.show();
    }

    /**
     * Subclasses fill the row from message; position is its index in the adapter's list at bind
     * time.
     */
    public abstract void setData(Message message, int position);

}
