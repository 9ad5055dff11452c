package com.rensatec.milki.create;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatec.milki.CreatepostActivity;
import com.rensatec.milki.GalleryFragment;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.MilkiTest;
import com.rensatec.milki.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.adapter.VideoPlayerViewHolder;
import com.rensatec.milki.fragments.CreatePostFragment;
import com.rensatec.milki.fragments.HomeFragment;
import com.rensatec.milki.fragments.TikTokFragment;
import com.rensatec.milki.videos.VideoFeedsTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreatePostTest extends MilkiTest {
    /** The device's media store as the gallery queries it: one row per seeded file. */
    public static class Media extends ContentProvider {
        static MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { rows.moveToPosition(-1); return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    MainActivity main;
    String cat;
    Intent request;
    CreatepostActivity composer;

    @Before
    public void seed() throws Exception {
        cat = seedGallery();
    }

    /** One 600x600 grey photo in the device gallery, readable by the app; returns its path. */
    public static String seedGallery() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/cat.jpg");
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff606060);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Media.rows = new MatrixCursor(new String[]{"_id", "bucket_display_name", "_data", "media_type"});
        Media.rows.addRow(new Object[]{1, "DCIM", f.getAbsolutePath(), 1});
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return f.getAbsolutePath();
    }

    Fragment top() {
        idle();
        return composer.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    View view(int id) {
        return top().getView().findViewById(id);
    }

    void openComposer() {
        signUp("Ann Lee");
        main = startMain();
        main.findViewById(R.id.create).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(99, started.requestCode);
        request = started.intent;
        composer = Robolectric.buildActivity(CreatepostActivity.class, request).setup().get();
    }

    /** Picks the gallery's first image with the ratio button pressed the given times, back in the composer. */
    void pickImage(int ratioClicks) throws Exception {
        view(R.id.add_image).performClick();
        assertTrue(top() instanceof GalleryFragment);
        for (int i = 0; i < ratioClicks; i++) view(R.id.resize).performClick();
        view(R.id.choose).performClick();
        for (int i = 0; i < 200 && !(top() instanceof CreatePostFragment); i++) Thread.sleep(10);
    }

    Bundle publish(String caption) {
        ((TextView) view(R.id.edt_content)).setText(caption);
        view(R.id.save).performClick();
        for (int i = 0; i < 200 && !composer.isFinishing(); i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        return shadowOf(composer).getResultIntent().getBundleExtra("post");
    }

    static Map<?, ?> postMap(Bundle post) {
        return (Map<?, ?>) ((List<?>) post.getSerializable("postmap")).get(0);
    }

    @Test
    public void plusOpensTheComposerForAResult() {
        openComposer();
        assertEquals("post", request.getStringExtra("title"));
        assertEquals(CreatepostActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(top() instanceof CreatePostFragment);
    }

    @Test
    public void captionTakesSymbolsColoursTagsAndShrinksLongText() {
        openComposer();
        TextView edt = (TextView) view(R.id.edt_content);
        edt.setText("hi");
        view(R.id.hash).performClick();
        view(R.id.friends).performClick();
        assertEquals("hi#@", edt.getText().toString());
        edt.setText("hi #fun");
        ForegroundColorSpan[] spans = ((Spanned) edt.getText()).getSpans(0, 7, ForegroundColorSpan.class);
        assertEquals(ContextCompat.getColor(composer, R.color.blue2), spans[0].getForegroundColor());
        assertEquals(3, ((Spanned) edt.getText()).getSpanStart(spans[0]));
        assertEquals(25f, edt.getTextSize(), 0.1f);
        edt.setText(new String(new char[81]).replace('\0', 'a'));
        assertEquals(16f, edt.getTextSize(), 0.1f);
    }

    @Test
    public void galleryPickShowsTheImageAndCloseRemovesIt() throws Exception {
        openComposer();
        pickImage(0);
        assertEquals(View.GONE, view(R.id.add_image).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.post_image).getVisibility());
        view(R.id.close).performClick();
        assertEquals(View.VISIBLE, view(R.id.add_image).getVisibility());
        assertEquals(View.GONE, view(R.id.img_container).getVisibility());
    }

    @Test
    public void ratioButtonCropsThePickAndSetsShareCount() throws Exception {
        openComposer();
        pickImage(2);
        Bundle post = publish("wide");
        assertEquals(2, postMap(post).get("shareCount"));
        Bitmap picked = BitmapFactory.decodeFile(post.getString("selected"));
        assertEquals(3f / 2, picked.getWidth() / (float) picked.getHeight(), 0.02f);
    }

    @Test
    public void publishingAPhotoReturnsThePostAndItsBytes() throws Exception {
        openComposer();
        pickImage(0);
        Bundle post = publish("my cat");
        assertEquals("Posts", post.getString("title"));
        Map<?, ?> map = postMap(post);
        assertEquals(post.getString("id"), map.get("postid"));
        assertEquals("my cat", map.get("description"));
        assertEquals(1, map.get("shareCount"));
        assertTrue(post.getByteArray("imageData").length > 0 && post.getByteArray("thumbData").length > 0);
    }

    @Test
    public void filterPresetIsPreviewedAndUploaded() throws Exception {
        openComposer();
        pickImage(0);
        RecyclerView strip = (RecyclerView) view(R.id.gridView);
        for (int i = 0; i < 300 && strip.getAdapter().getItemCount() < 7; i++) { Thread.sleep(10); idle(); }
        strip.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 2000, 300);
        ImageView preview = (ImageView) view(R.id.post_image);
        preview.setImageDrawable(null);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick(); // "Bright": +40
        assertNotNull(settle(preview));
        byte[] data = publish("bright").getByteArray("imageData");
        int pixel = BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(10, 10);
        assertEquals(0x60 + 40, Color.red(pixel), 3);
    }

    @Test
    public void slidersRelabelAndRedrawThePreview() throws Exception {
        openComposer();
        pickImage(0);
        ImageView preview = (ImageView) view(R.id.post_image);
        preview.setImageDrawable(null);
        ((SeekBar) view(R.id.brightness)).setProgress(50);
        ((SeekBar) view(R.id.saturation)).setProgress(5);
        ((SeekBar) view(R.id.constraint)).setProgress(20);
        assertNotNull(settle(preview));
        assertEquals("50", ((TextView) view(R.id.brightness_percent)).getText().toString());
        assertEquals("1", ((TextView) view(R.id.saturation_percent)).getText().toString());
        assertEquals("2", ((TextView) view(R.id.constraint_percent)).getText().toString());
    }

    /** Waits for Glide to put the preview in place. */
    static BitmapDrawable settle(ImageView preview) throws InterruptedException {
        for (int i = 0; i < 300 && !(preview.getDrawable() instanceof BitmapDrawable); i++) { Thread.sleep(10); idle(); }
        return (BitmapDrawable) preview.getDrawable();
    }

    /** Publishes a photo post from the composer and hands the result to MainActivity. */
    Bundle upload() throws Exception {
        openComposer();
        pickImage(0);
        Bundle post = publish("cat #pets");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(composer).getResultIntent());
        return post;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadShowsProgressStoresMediaAndWritesThePost() throws Exception {
        Bundle post = upload();
        String id = post.getString("id"), uid = FirebaseAuth.getInstance().getUid();
        assertEquals(View.VISIBLE, main.findViewById(R.id.post_progress).getVisibility());
        while (text(R.id.percentage).isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("97%", text(R.id.percentage));
        idle();
        File stored = new File(main.getFilesDir(), "storage/Milky/Post/Photos/" + uid + "/" + id + ".jpg");
        assertArrayEquals(post.getByteArray("imageData"), java.nio.file.Files.readAllBytes(stored.toPath()));
        DocumentSnapshot doc = doc("Posts/" + id);
        assertEquals(Uri.fromFile(stored) + "?alt=media", doc.get("postimage"));
        assertEquals("cat #pets", doc.get("description"));
        assertEquals(Arrays.asList("#pets"), doc.get("tags"));
        assertEquals("Ann Lee", ((Map<?, ?>) doc.get("creator")).get("fullname"));
        assertEquals(View.GONE, main.findViewById(R.id.post_progress).getVisibility());
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void cancellingResetsThePanelWhileTheFirstUploadGoesOn() throws Exception {
        Bundle post = upload();
        main.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.post_progress).getVisibility());
        assertEquals("15%", text(R.id.percentage));
        assertEquals("something went wrong, your post is removed try again", ShadowToast.getTextOfLatestToast());
        idle();
        assertTrue(doc("Posts/" + post.getString("id")).exists());
    }

    @Test
    public void anUploadedVideoIsShownAtTheTopOfTheVideoFeed() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        File clip = new File(main.getFilesDir(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[2000]);
        HashMap<String, Object> map = new HashMap<>();
        map.put("postid", "nv");
        map.put("description", "my clip");
        map.put("publisher", uid);
        map.put("time", 5L);
        map.put("shareCount", 0);
        Bundle b = new Bundle();
        b.putString("id", "nv");
        b.putString("title", "Videos");
        b.putString("selected", clip.getPath());
        b.putString("videoData", clip.getPath());
        b.putByteArray("thumbData", new byte[10]);
        b.putSerializable("postmap", new ArrayList<>(Arrays.asList(map)));
        main.findViewById(R.id.create).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("post", b));
        assertTrue(shown(main) instanceof TikTokFragment);
        VideoPlayerViewHolder row = VideoFeedsTest.row(VideoFeedsTest.layout(main), 0);
        assertEquals("my clip", row.txtDescription.getText().toString());
        assertEquals(Uri.fromFile(new File(main.getFilesDir(), "storage/Milky/Post/Videos/" + uid + "/nv.mp4")) + "?alt=media",
                VideoFeedsTest.playing(row));
    }

    @Test
    public void downloadSavesTheImageToPicturesAndScansIt() throws Exception {
        signUp("Ann Lee");
        main = startMain();
        Bundle b = new Bundle();
        b.putString("source", cat);
        b.putString("thumb", cat);
        main.setFullScreenFragment(b);
        idle();
        main.findViewById(R.id.download).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Milky");
        for (int i = 0; i < 300 && (dir.listFiles() == null || dir.listFiles().length == 0); i++) { Thread.sleep(10); idle(); }
        File saved = dir.listFiles()[0];
        assertTrue(saved.getName().endsWith(".jpg") && BitmapFactory.decodeFile(saved.getPath()).getWidth() == 600);
        assertEquals("Image successfullly saved", ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }
}
