/*
 * Uploads a story's or post's media and its thumbnail to Firebase Storage, then writes the post
 * document to Firestore, reporting progress, success and errors through an MCallBack. One shared
 * instance from getInstance holds the context and the current UploadTask, so a later
 * finishUploading call with isCancel can cancel or undo the upload started before it.
 * finishUploading chains the steps: main file upload, its download URL, thumbnail upload, its
 * download URL, then the document write under the bundle's id. A "cancelled" flag in the same
 * bundle is checked at the later steps. compressVideo can compress a video into a temp file before
 * handing over to finishUploading.
 */
package com.rensatec.milki.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class UploaderWithProgress {
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static UploaderWithProgress instance;
    private Context mContext;
    private double progress;
    boolean compressed;
    /**
     * Holds the upload started most recently through this instance; the cancel branch of
     * finishUploading acts on this one task, so a cancel is matched to the last started upload,
     * not to the bundle it is given.
     */
    private UploadTask uploadTask;


    /**
     * The context passed on the first call is kept for the life of the instance; contexts passed
     * in later calls are ignored.
     */
    public static UploaderWithProgress getInstance(Context context){
        if (instance == null){
            instance = new UploaderWithProgress(context);
        }
        return instance;
    }

    private UploaderWithProgress(Context context) {
        mContext = context;
    }

    /**
     * The output is a temp .mp4 with a random UUID name in the app's files directory; after
     * compression succeeds, or right away when f is small, finishUploading runs with the same
     * bundle, cancel flag and callback.
     */
    private void compressVideo(String videoPath, Bundle data, boolean isCancel, MCallBack mCallBack) {
        File f = null;

        try {
            f = File.createTempFile(UUID.randomUUID().toString(), ".mp4",mContext.getFilesDir());


        } catch (IOException e) {
            e.printStackTrace();
        }
          // Below 1024000 bytes compression is skipped and the upload starts at once.
          if (f.length() < 1024000){
              compressed = true;
              finishUploading(f,data, isCancel, mCallBack);
          }else{
              // Quality is picked by the length of f: under 1536000 gives VERY_HIGH, under 2560000
              // gives HIGH, over 7168000 gives LOW, and MEDIUM covers the rest; for example,
              // 3000000 bytes gives MEDIUM.
              VideoQuality videoQuality = VideoQuality.MEDIUM;
              if (f.length() < 1536000){
                  videoQuality = VideoQuality.VERY_HIGH;
              }else if (f.length()<2560000){
                  videoQuality  = VideoQuality.HIGH;
              }else if (f.length() >7168000){
                  videoQuality = VideoQuality.LOW;
              }
              // An effectively final copy is needed because the anonymous listener captures it.
              File finalF = f;
              VideoCompressor.start(videoPath,
                      f.getPath(),
                      new CompressionListener() {
                          @Override
                          public void onStart() {
                             Log.d("VideoCompression", "onStart: started");
                          }

                          @Override
                          public void onSuccess() {
                              compressed = true;
                              finishUploading(finalF,data,isCancel,mCallBack);
                              Log.d("VideoCompression", "onSuccess: " + finalF.length());

                          }

                          @Override
                          public void onFailure(String failureMessage) {
                              // A failed compression is only logged: no upload starts and the
                              // callback hears nothing.
                              Log.d("VideoCompression", "onFailure: " + failureMessage);

                          }

                          @Override
                          public void onProgress(float v) {
                              if (mCallBack!=null){
                                   // Only compression progress below 61 is forwarded, as an int
                                   // percentage with the same "% done" label the upload uses.
                                   if (v <61){
                                       mCallBack.onProgress((int) v, "% done");
                                   }

                              }
                              Log.d("VideoCompression", "onProgress: " + v);
                          }

                          @Override
                          public void onCancelled() {

                          }
                      }, videoQuality, false, false);

          }
    }


    /**
     * Expects the bundle keys imageData, thumbData, videoData, title and id, plus postmap holding
     * an ArrayList whose first element is the post's HashMap; title picks both the storage path
     * and the Firestore collection, and id names both the stored file and the document.
     */
    public void finishUploading(File compressedVideo, Bundle data, boolean isCancel, MCallBack mCallBack) {

        byte[] imageBytes = data.getByteArray("imageData");
        byte[] thumbBytes = data.getByteArray("thumbData");
        String videoPath = data.getString("videoData");
        String folderName = data.getString("title");
        String fileName = data.getString("id");

        // The main file goes to Milky/Story/<uid>/<id>.jpg for Story, to
        // Milky/Post/Videos/<uid>/<id>.mp4 for Videos, and to Milky/Post/Photos/<uid>/<id>.jpg for
        // any other title.
        StorageReference storageReference = FirebaseStorage.getInstance().getReference("Milky");
        StorageReference fileReference;
        String name = fileName +".jpg";
        String mediaFolder = "Photos" ;
        if (folderName.equals("Videos")){
            mediaFolder = folderName;
        }

        if (folderName.equals("Story")){

            fileReference = storageReference.child("Story").child(FirebaseAuth.getInstance().getUid()).child(name);

        }else if (folderName.equals("Videos")){
            fileReference = storageReference.child("Post").child(mediaFolder).child(FirebaseAuth.getInstance().getUid()).child(fileName+".mp4");
        }else{
            fileReference = storageReference.child("Post").child(mediaFolder).child(FirebaseAuth.getInstance().getUid()).child(name);

        }


        // With isCancel the upload under way is cancelled; if its file is already stored, the file
        // and the Firestore document with the same id are deleted, and no new upload starts. The
        // mark in the upload's own bundle stops its later steps.
        if (isCancel){
            data.putBoolean("cancelled", true);
            if (uploadTask.isInProgress()){
                uploadTask.cancel();
            }if (uploadTask.isSuccessful()){
                fileReference.delete();
                FirebaseFirestore.getInstance().collection(folderName).document(fileName).delete();
            }
            return;
        }
        if (folderName.equals("Videos")){
            // For videos the bytes are read from the path under videoData; other titles upload the
            // imageData bytes as given.
            byte[] videoData = ImageUtil.getVideoBytes(new File(videoPath));
            // Stored in the shared field so that a later cancel call can reach this task.
            uploadTask = fileReference.putBytes(videoData);
        }else uploadTask =   fileReference.putBytes(imageBytes);

        uploadTask.addOnProgressListener(taskSnapshot -> {
            try {
                // Long integer division gives whole percentages: 512 of 2048 bytes is 100*512/2048
                // = 25; a total of zero throws ArithmeticException, which the catch logs, as it
                // does any exception from the callback.
                double progress =  (100L * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                mCallBack.onProgress((int)progress,"% done");
                Log.d("Constraints", "onProgress: Upload is "+progress+"% done");
                Log.d("Uploading", ": Upload is "+ taskSnapshot.getTotalByteCount() + " bytes");
            }catch (Exception e){
                Log.d("Constraints", "onCompleteFailure: " +e.getLocalizedMessage());
            }

        }).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing makes the chained task fail, so the final failure listener receives
                // the error and no download URL is fetched.
                if (!task.isSuccessful()){
                    Log.d("CreateF", "Tast is not "+task.getException().getMessage());
                    throw task.getException();
                }
                return fileReference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()){
                     String imageUrl = task.getResult().toString();
                    Log.d("CreateF", "imageUrl "+imageUrl);

                    // The thumbnail sits beside the main file, named thumb_<id>.jpg, in the Story
                    // folder or in Post/Photos or Post/Videos under the user's uid.
                    String thumbName = "thumb_"+ fileName +".jpg";
                    String mediaFolder = "Photos" ;

                    if (folderName.equals("Videos")){
                        mediaFolder = folderName;
                    }

                    StorageReference thumbStorageRef;
                    if (folderName.equals("Story")){
                        thumbStorageRef = storageReference.child("Story").child(FirebaseAuth.getInstance().getUid()).child(thumbName);

                    }else{
                        thumbStorageRef =  storageReference.child("Post").child(mediaFolder).child(FirebaseAuth.getInstance().getUid()).child(thumbName);


                    }

                    // The thumbData bytes are uploaded only after the main file's URL is known,
                    // and this upload's own URL becomes the thumbnail field.
                    thumbStorageRef.putBytes(thumbBytes).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()){
                                Log.d("CreateF", "Tast is not "+task.getException().getMessage());
                                throw task.getException();
                            }
                            return thumbStorageRef.getDownloadUrl();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(@NonNull Uri uri) {
                            // Cancelled after the file was stored: the thumbnail goes too and no post is written.
                            if (data.getBoolean("cancelled")) {
                                thumbStorageRef.delete();
                                return;
                            }
                            String thumbnail = uri.toString();
                            // The map from the bundle is filled in place, and that same object is
                            // passed to the callback on success.
                            HashMap<String, Object> postMap = (HashMap<String, Object>) ((ArrayList<?>) data.getSerializable("postmap")).get(0);

                            // Story documents get imageurl, publisher, likes and views; posts get
                            // postimage, likers, commenters, shares, saves and views. Each list
                            // starts empty, and both kinds get a server timestamp.
                            if(folderName.equals("Story")){

                                postMap.put("imageurl", imageUrl);
                                postMap.put("publisher", FirebaseAuth.getInstance().getCurrentUser().getUid());
                                postMap.put("thumbnail", thumbnail);
                                postMap.put("timestamp", FieldValue.serverTimestamp());
                                // getCurrentUser may return null or a stale user, since its
                                // snapshot listener fills the value later.
                                postMap.put("creator", UserUtil.getCurrentUser(mContext));
                                postMap.put("likes", new ArrayList<String>());
                                postMap.put("views", new ArrayList<String>());
                            }else{
                                postMap.put("postimage", imageUrl);
                                postMap.put("thumbnail", thumbnail);
                                postMap.put("timestamp", FieldValue.serverTimestamp());
                                try {
                                    postMap.put("creator", UserUtil.getCurrentUser(mContext));

                                } catch (Exception e){

                                }

                                postMap.put("likers", new ArrayList<String>());
                                postMap.put("commenters", new ArrayList<String>());
                                postMap.put("shares", new ArrayList<String>());
                                postMap.put("saves", new ArrayList<String>());
                                postMap.put("views", new ArrayList<String>());
                                // The non-Story branch calls toString on description, so postmap
                                // must carry that key; keywords are added only when the text is
                                // non-empty.
                                if (!postMap.get("description").toString().isEmpty()){
                                    postMap.put("keywords", MyTextUtils.generateSearchKeywords(postMap.get("description").toString()));
                                }
                                // A "#" anywhere in the description sets tagged and extracts tags,
                                // and an "@" extracts mentions; otherwise those fields are left
                                // out.
                                if (postMap.get("description").toString().contains("#")){
                                    postMap.put("tagged", true);
                                    postMap.put("tags", MyTextUtils.getTags(postMap.get("description").toString()));
                                }
                                if (postMap.get("description").toString().contains("@")){
                                    postMap.put("mentions", MyTextUtils.getMentions(postMap.get("description").toString()));
                                }
                            }


                            // set replaces any document with this id, which is the same id the
                            // cancel branch deletes.
                            FirebaseFirestore.getInstance().collection(folderName).document(fileName).set(postMap)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void documentReference) {
                                              Log.d("Constraints", "onSuccess: videoSuccessfull added");
                                            // Cancelled while or after the post was written: the post and
                                            // the thumbnail go, and the post is not shown.
                                            if (data.getBoolean("cancelled")) {
                                                FirebaseFirestore.getInstance().collection(folderName).document(fileName).delete();
                                                thumbStorageRef.delete();
                                                return;
                                            }
                                            mCallBack.onSuccess(postMap);
                                        }
                                    });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("Constraints", "onFailure: video failed "+e.getLocalizedMessage());
                            // Told unless cancelled: the caller offers a retry, and its cancel
                            // deletes the stored main file.
                            if (!data.getBoolean("cancelled")) mCallBack.onError(0, e.getLocalizedMessage());
                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A cancel fails the upload too; only other failures reach the caller.
                if (!data.getBoolean("cancelled")) mCallBack.onError(0, e.getLocalizedMessage());
            }
        });
         // Reset as soon as the chain is built, which is before any upload result arrives, because
         // the listeners run later.
         compressed = false;
    }
}
