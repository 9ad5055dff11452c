/*
 * Binds a photo chat message to its row. setData shows the image, the sender avatar, the
 * acknowledgement and a grouped timestamp, and marks incoming sent or delivered photos as seen in
 * Firestore. A tap opens the full-size view through the hosting MessageActivity. A long press
 * opens a popup menu that routes to saveImage or deleteMsg. Saving asks for confirmation, fetches
 * the image as a bitmap with Glide, writes it as a JPEG under the public Pictures folder and
 * broadcasts a media scan. Deleting rewrites the Firestore message into a text placeholder, and
 * only after that write completes does it remove the file from Firebase Storage.
 */
package com.rensatec.milki.chat.adapter.viewholder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.chat.adapter.MessagesRecyclerAdapter;
import com.rensatec.milki.chat.model.Message;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * This class represents a ViewHolder for a photo Message
 */
public class PhotoMessageViewHolder extends MessagesViewHolder{
    /**
     * Body of the bound message, holding the local file path and thumbnail used to prefer an
     * on-device copy of the photo; it is re-read on every setData call and read later by the tap
     * listener.
     */
    Message.MsgBody imgBody;
    /**
     * Context of the item view; the click and menu handlers cast it to MessageActivity, so the row
     * must be shown inside that activity.
     */
    Context context;
    /**
     * Glide request manager handed in by the adapter; it loads both the photo and the sender
     * avatar.
     */
    RequestManager manager;

    /**
     * Looks up the row's views into fields inherited from MessagesViewHolder; an exception during
     * lookup is caught, leaving the later fields unassigned.
     */
    public PhotoMessageViewHolder(View itemView, RequestManager manager) {
        super(itemView);
        this.context = itemView.getContext();
        this.manager=manager;
        try {
            imgContent = itemView.findViewById(R.id.iv_content);

            head_iv=itemView.findViewById(R.id.iv_userhead);
            txtProgress = itemView.findViewById(R.id.percentage);
            tv_ack = itemView.findViewById(R.id.tv_ack);
            progressBar = itemView.findViewById(R.id.progressBar);
            imgStatus = itemView.findViewById(R.id.msg_status);
            clContent = itemView.findViewById(R.id.cl_content);
        } catch (Exception ex){

        }
    }

    @Override
    public void setData(Message message, final int position) {
        // Stored so the tap listener and popup menu, which run after binding, act on the message
        // currently bound to this recycled holder rather than an earlier one.
        this.message=message;
        imgBody=message.getBody();

        try {
            // Returning true consumes the long press so the tap listener below does not also fire.
            imgContent.setOnLongClickListener(v -> {
                onMoreClick(imgContent);

                return true;
            });


            imgContent.setOnClickListener(v -> {
                // Own photos open the local file when it exists as a regular file, otherwise the
                // remote url from getMessage with its thumbnail. Incoming photos always use the
                // remote url. An own photo with a null body makes the tap do nothing.
                if (this.message.isDirect()) {
                    if (imgBody != null) {
                        File localFile = new File(imgBody.getLocalUrl());
                        if (localFile.exists() && localFile.isFile()) {
                            ((MessageActivity) context).showImageFullSize(imgBody.getLocalUrl(), imgBody.getThumbnail());

                        } else {
                            ((MessageActivity) context).showImageFullSize(message.getMessage(), message.getThumbnail());

                        }
                    }

                } else {
                    ((MessageActivity) context).showImageFullSize(message.getMessage(), message.getThumbnail());
                }
            });




            tv_ack.setText(message.getStatus() + "");
            // The literal message text "uploading" marks a photo still being sent, so the progress
            // bar is shown and tagged with the position. In both branches a delayed task hides the
            // bar 3000 ms after this bind if it is still visible.
            if (this.message.getMessage().equals("uploading")) {
                progressBar.setTag(position);
                progressBar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if(progressBar.getVisibility() == View.VISIBLE){
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        },
                        3000);
                Log.d("v", "setData: " + this.message.getMessage());
            }else {
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if(progressBar.getVisibility() == View.VISIBLE){
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        },
                        3000);
            }

        } catch (Exception ex) {
        }

        //if the message was sent by the user and not by someone else
        if (message.isDirect()) {
            tv_ack.setVisibility(View.VISIBLE);
            tv_ack.setText(message.getStatus() + "");
        } else {
            tv_ack.setVisibility(View.GONE);
        }
        // The first row always shows its time. A later row hides both its time and its
        // acknowledgement when DatesUtils.isCloseEnough judges it close to the previous item in
        // the adapter's static mData, so a burst of messages shares one timestamp; position must
        // therefore index mData.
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
        // The avatar is loaded only when the message carries a sender.
        User sender = message.getSender();
        if (sender != null) {
           manager.load(sender.getImageurl()).into(imgProfile);

        }

        // Own photos are loaded from the local file when it exists as a regular file, and
        // otherwise, as when sent from another device, from the remote url as incoming ones are.
        if(this.message.isDirect()){
            if (imgBody != null) {
                File file = new File(imgBody.getLocalUrl());
                if (file.exists() && file.isFile()) {

                    manager.load(imgBody.getLocalUrl()).into(imgContent);

                } else {
                    // The full image at the url in getMessage is requested together with a
                    // separate Glide request for the thumbnail url, which is shown until the full
                    // image arrives.
                    manager.load(message.getMessage()).thumbnail(Glide.with(imgContent.getContext()).load(message.getThumbnail())).into(imgContent);
                }
            } else {
                imgBody = message.getBody();
                manager.load(message.getMessage()).thumbnail(Glide.with(imgContent.getContext()).load(message.getThumbnail())).into(imgContent);
            }
        }else {

            // Incoming photos always come from the remote url, with the thumbnail as a preview.
            manager.load(message.getMessage())
                    .thumbnail(Glide.with(imgContent.getContext()).load(message.getThumbnail())).into(imgContent);

            // Incoming photos in sent or delivered state are set to seen locally and in
            // Conversations/{convId}/Messages/{id}. The local change stops a repeat write when the
            // same object is bound again.
            if(message.getStatus().equals(Message.Status.sent) || message.getStatus().equals(Message.Status.delivered) ){
                message.setStatus(Message.Status.seen);
                FirebaseFirestore.getInstance().collection("Conversations").document(message.getConvId())
                        .collection("Messages").document(message.getId())
                        .update("status", Message.Status.seen);
            }



        }

    }

    /**
     * Builds a popup from msg_menu. Copy delegates to MessageActivity with the adapter position,
     * delete and save act on the bound message, and forward only shows a toast. Copy is visible
     * only for TXT items and save for every other type, judged from the mData item at
     * getAdapterPosition.
     */
    public void onMoreClick(View v) {
        PopupMenu menu = new PopupMenu(context, v);
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.copy:
                    ((MessageActivity) context).copy(getAdapterPosition());
                    return true;
                case R.id.delete:
                    deleteMsg(message);
                    return true;
                case R.id.forward:
                    Toast.makeText(context, "Not applicable yet, will start working soon!", Toast.LENGTH_SHORT).show();

                    return true;

                case R.id.save:
                    saveImage(message);
                    return true;
                default:
                    return false;
            }
        });
        // Inflation must come before the findItem calls below, since those look up items in the
        // inflated menu.
        menu.inflate(R.menu.msg_menu);
        if (MessagesRecyclerAdapter.mData.get(getAdapterPosition()).getType()==Message.Type.TXT){
            menu.getMenu().findItem(R.id.copy).setVisible(true);
            menu.getMenu().findItem(R.id.save).setVisible(false);

        }else {
            menu.getMenu().findItem(R.id.copy).setVisible(false);
            menu.getMenu().findItem(R.id.save).setVisible(true);

        }

        menu.show();

    }

    /**
     * Asks for confirmation. On Yes, Glide loads the url in getMessage as a Bitmap; the dialog is
     * cancelled only inside onResourceReady, after the bitmap has been handed to
     * saveImageToStorage. No just dismisses.
     */
    private void saveImage(Message item) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Save image to gallery");
        builder.setIcon(R.drawable.ic_file_download);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Glide.with(context)
                        .asBitmap()
                        .load(item.getMessage())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                saveImageToStorage(resource);
                                dialogInterface.cancel();
                            }
                        });
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into Pictures/Milky on public external storage.
     * The file is named from System.currentTimeMillis followed by .jpg. The folder is created when
     * missing; if mkdirs returns false, nothing is written and no toast appears.
     */
    private void saveImageToStorage(Bitmap bitmap) {
        boolean saved;
        OutputStream fos;
        String fileName = System.currentTimeMillis() + "" + ".jpg";
        String imageFileLocation = "";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "Milky");
        // Starts true so an existing folder goes straight to writing, and only a missing folder
        // depends on the mkdirs result.
        saved = true;
        if (!file.exists()) {
            saved = file.mkdirs();
        }


        if (saved) {

            File imageFile = new File(file, fileName);
            imageFileLocation = imageFile.getAbsolutePath();
            // A write failure shows an error toast with the exception message, yet the scan
            // broadcast and the saved toast below still run with the same path.
            try {
                fos = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this.context, "Image failed: " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

           // to sync files into Gallery app
           addImageToGallery(imageFileLocation);
           Toast.makeText(this.context, "Image successfullly saved", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends ACTION_MEDIA_SCANNER_SCAN_FILE with a file Uri for the path, so the media scanner
     * indexes the new image and gallery apps can list it.
     */
    private void addImageToGallery(String path) {
        Intent galleryIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        galleryIntent.setData(contentUri);
        context.sendBroadcast(galleryIntent);
    }

    /**
     * After confirmation, requires a non-null convId and a non-null, non-empty id. It then cuts
     * the Storage file name out of the photo url, from the first occurrence of the message id up
     * to the first '?'. With id abc1 and a url ending in abc1.jpg?x=1, the name is abc1.jpg. If
     * the id is absent (index -1) or a '?' comes before it, substring throws and the catch leaves
     * both Firestore and Storage untouched.
     */
    public void deleteMsg(Message msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete message");
        builder.setMessage("This message will be removed permanently for you and other member");

        builder.setPositiveButton("Yes", (dialogInterface, i) -> {

            if (msg.getConvId() != null ) {
                if (msg.getId() != null) {

                    final String convId = msg.getConvId();
                    final String msgId = msg.getId();
                    if (!msgId.isEmpty()) {
                        // the storage file name sits in the url between the message id and the query string
                        int startIndex = msg.getMessage().indexOf(msgId);
                        int endIndex = msg.getMessage().indexOf("?");
                        Log.d("Constraints", "onClick: message "+msg.getMessage());
                        Log.d("Constraints", "onClick: convId "+convId);
                        Log.d("Constraints", "onClick: startindIndex "+startIndex);
                        Log.d("Constraints", "onClick: endindIndex "+endIndex);

                        try {
                            final String filename = msg.getMessage().substring(startIndex, endIndex);

                            // The Firestore document becomes a TXT message reading "deleted
                            // message". The Storage delete and the dialog dismissal run in the
                            // completion listener, which fires whether the update succeeded or
                            // failed.
                            FirebaseFirestore.getInstance().collection("Conversations").document(convId)
                                    .collection("Messages").document(msgId)
                                    .update("message", "deleted message", "type", Message.Type.TXT)
                                    .addOnCompleteListener(task -> {
                                        deleteImageFromStorage(filename, convId);
                                        dialogInterface.dismiss();
                                    });
                        }catch (Exception ex){

                        }
                    }
                }
            }
        });
        builder.setNegativeButton("No", (dialogInterface, i) -> {
            dialogInterface.cancel();
        });

        builder.show();

    }

    /**
     * Deletes Milky/Chat/Photos/{convId}/{filename} in Firebase Storage. Either outcome is only
     * logged, so a failed delete leaves the file in place while the message already reads as
     * deleted.
     */
    private void deleteImageFromStorage(String filename, String convId) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference("Milky")
                .child("Chat").child("Photos").child(convId).child(filename);
        Log.d("PostViewholder", "deleteAttachmentFromStorage: removing from storage: " + storageRef);

        storageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("PostViewholder", "onSuccess: SUCCESSFULLY deleted file: " + filename);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("PostViewholder", "onSuccess: FAILED to delete file: " + filename);
            }
        });
    }
}
