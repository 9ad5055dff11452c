/*
 * Turns a raw key-value map into a Post. It also saves post bitmaps as JPEG files in the public
 * Pictures folder and asks the media scanner to index them. One shared instance is kept, and the
 * Context given when it is first created is used for its toasts and broadcasts.
 */
package com.rensatec.milki.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.google.firebase.Timestamp;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostUtils {

    private static PostUtils instance;
    /**
     * Creates the instance on the first call only; Context arguments passed on later calls are
     * ignored.
     */
    public static PostUtils getInstance(Context context){
        if (instance == null){
            instance = new PostUtils(context);
        }
        return instance;
    }

    /**
     * Copies fields by key with unchecked casts, so a value of another type throws
     * ClassCastException. The description must be present, because it is read again to look for
     * '#', and tags are copied only when it has one. Timestamp is set to now rather than read from
     * the map. Likers, commenters, shares and views start empty.
     */
    public Post toPost(HashMap snapshot){
        Post post = new Post();
        post.setPostid((String) snapshot.get("postid"));
        post.setDescription((String) snapshot.get("description"));
        post.setPublisher((String) snapshot.get("publisher"));
        post.setPostimage((String) snapshot.get("postimage"));
        post.setThumbnail((String) snapshot.get("thumbnail"));
        post.setCreator((User) snapshot.get("creator"));
        post.setTimestamp(Timestamp.now());
        post.setTime((Long)snapshot.get("time"));

        if (((String)snapshot.get("description")).contains("#")){
            post.setTagged(true);
            post.setTags((List<String>) snapshot.get("tags"));
        }
        post.setMentions((List<String>)snapshot.get("mentions"));
        post.setLikers(new ArrayList<>());
        post.setCommenters(new ArrayList<>());
        post.setShares(new ArrayList<>());
        post.setViews(new ArrayList<>());
        post.setShareCount((Integer)snapshot.get("shareCount"));
        return post;
    }
    Context mContext;
    public PostUtils(Context context){
        this.mContext = context;
    }public void saveImageToStorage(Bitmap bitmap, String postId){
        // Names the file postId_millis.jpg under Pictures/Milky and writes it at full JPEG
        // quality. If the folder can't be made, the method returns with no file and no toast.
        String fileName = postId + "_" + System.currentTimeMillis() + ".jpg";
        File dest = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Milky");
        boolean success = true;
        if (!dest.exists()){
            success = dest.mkdirs();
        }
        if (success){
            File imageFile = new File(dest, fileName);
            String savedImagePath = imageFile.getAbsolutePath();
            try {
                OutputStream fout = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                fout.close();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Image failed " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                // Nothing was saved: no scan and no success toast.
                return;
            }

            // Add the image to the system gallery
            addImageToGallery(savedImagePath);
            Toast.makeText(mContext, "Image successfullly saved", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Broadcasts a scan request for the file's URI so the gallery lists the new image.
     */
    private void addImageToGallery(String filePath){
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        scanIntent.setData(contentUri);
        mContext.sendBroadcast(scanIntent);
    }
}
