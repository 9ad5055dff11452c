/*
 * Reads the device's images and videos from MediaStore into Image records, and converts image
 * files into scaled copies, JPEG bytes, bitmaps and thumbnails. getGallery and getPhotos differ
 * only in the media-type filter they pass to query, which runs one newest-first lookup on external
 * storage. The compression and byte helpers are independent of that lookup and keep no state.
 */
package com.rensatec.milki.utils;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.rensatec.milki.model.Image;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import id.zelory.compressor.Compressor;

/**
 * Device media lookups and bitmap/byte conversions.
 */
public class ImageUtil {
    /**
     * Used in both selection strings, where each ? placeholder is filled with a media-type code.
     */
    private static final String MEDIA_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE;

    /**
     * All device images and videos, newest first.
     */
    public static List<Image> getGallery(Activity activity) {
        return query(activity, MEDIA_TYPE + "=? OR " + MEDIA_TYPE + "=?",
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
    }

    public static List<Image> getPhotos(Activity activity) {
        return query(activity, MEDIA_TYPE + "=?", String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
    }

    private static List<Image> query(Activity activity, String selection, String... args) {
        List<Image> images = new ArrayList<>();
        // Order matters: the loop below reads these columns by index, 0 to 3.
        String[] columns = {MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATA, MEDIA_TYPE};
        // try-with-resources closes the cursor; a null cursor skips the loop and yields an empty
        // list.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                columns, selection, args, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                images.add(new Image(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
            }
        }
        return images;
    }

    /**
     * Writes a copy of the image at most 1080 x 1920 px, JPEG at the given quality, to the cache
     * and returns its path.
     */
    public static String getScaledImage(int quality, Activity activity, String path) throws IOException {
        // The IOException that compressToFile declares passes straight to the caller.
        return new Compressor(activity)
                .setMaxWidth(1080)
                .setMaxHeight(1920)
                .setQuality(quality)
                .compressToFile(new File(path))
                .getAbsolutePath();
    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality runs from 0 to 100, as Bitmap.compress defines it; a lower value gives fewer
        // bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        return stream.toByteArray();
    }

    public static Bitmap getBitmap(String path) {
        // Returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The image scaled to size pixels wide, keeping its aspect ratio.
     */
    public static Bitmap getThumbnailBitmap(String path, int size) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Keeps the aspect ratio with integer math: a 4000x3000 image at size 200 gets 200 * 3000
        // / 4000 = 150 px of height, and Math.max keeps very wide images at least 1 px tall. If
        // decodeFile returns null, getHeight throws NullPointerException.
        return Bitmap.createScaledBitmap(bitmap, size, Math.max(1, size * bitmap.getHeight() / bitmap.getWidth()), true);
    }

    public static byte[] getVideoBytes(File file) {
        // Sizes the buffer from the file length cast to int; readFully then either fills it
        // completely or throws.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        } catch (IOException e) {
            // Rethrows I/O failures unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return bytes;
    }
}
