/*
 * Tests the post composer from end to end. This covers opening it from MainActivity for a result,
 * picking gallery photos and videos, cropping, filters and sliders, and caption formatting. It
 * also covers what MainActivity does with the returned Bundle: uploading the files, writing the
 * post document, showing progress and allowing cancel. The Media provider, registered under the
 * "media" authority, stands in for the device gallery; seedGallery and single tests fill its rows.
 * The usual path is openComposer, then pickImage, then publish, which waits for RESULT_OK and
 * returns the "post" Bundle. upload then passes that result to MainActivity through receiveResult.
 * CreatePostFragment statics and Media.rows are shared, so seed resets them before each test.
 */
package com.rensatec.milki.create;

import static com.rensatec.milki.videos.VideoFeedsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.*;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.*;
import com.rensatec.milki.fragments.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

public class CreatePostTest extends MilkiTest {
    /** The device's media store: one row per seeded file. */
    public static class Media extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the tests share one list.
         */
        static List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "bucket_display_name", "_data", "media_type"});
            for (Object[] row : rows) c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    MainActivity main;
    String cat;
    Intent request;
    CreatepostActivity composer;
    org.robolectric.android.controller.ActivityController<CreatepostActivity> composerRun;

    @Before
    public void seed() throws Exception {
        CreatePostFragment.selectedImage = ""; // a new process; composers of earlier tests never stopped
        CreatePostFragment.playing = false;
        // cat keeps the seeded photo's path for the download tests.
        cat = seedGallery();
    }

    /** One 600x600 grey photo in the device gallery, readable by the app; returns its path. */
    public static String seedGallery() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/cat.jpg");
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        // Fills the bitmap with an opaque mid grey, 0x60 in each channel, which the colour asserts
        // later compare against.
        b.eraseColor(0xff606060);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Clearing first leaves exactly one photo row, even when seedGallery runs again inside a
        // test after seed has already run.
        Media.rows.clear();
        Media.rows.add(new Object[]{1, "DCIM", f.getPath(), 1});
        // Registers Media under "media", the authority of MediaStore content Uris, so gallery
        // queries made through the content resolver reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return f.getPath();
    }

    Fragment top() {
        // idle first, so that pending fragment transactions are committed before the container is
        // looked up.
        idle();
        return composer.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    View view(int id) {
        return top().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void openComposer() {
        signUp("Ann Lee");
        main = startMain();
        compose(main.findViewById(R.id.create));
    }

    /** Presses a button of MainActivity that opens the composer, and opens it as the system would. */
    void compose(View button) {
        button.performClick();
        // The composer must be started for a result with request code 99 and title "post". The
        // Intent is kept in request because receiveResult has to be given the same Intent to match
        // it.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(99, started.requestCode);
        assertEquals("post", (request = started.intent).getStringExtra("title"));
        // Built from the real Intent so the composer sees the same extras; composerRun is kept so
        // that tests can recreate, stop or destroy it.
        composerRun = Robolectric.buildActivity(CreatepostActivity.class, request).setup();
        composer = composerRun.get();
    }

    /** Picks the gallery's photo after pressing the ratio button the given times. */
    void pickImage(int ratioClicks) throws Exception {
        view(R.id.add_image).performClick();
        assertTrue(top() instanceof GalleryFragment);
        // Each press changes the crop ratio; after two presses the published image is 1.5 times as
        // wide as it is high, and shareCount is 2.
        for (int i = 0; i < ratioClicks; i++) view(R.id.resize).performClick();
        view(R.id.choose).performClick();
        // Choosing finishes asynchronously; this waits until the composer form is back on top.
        until(() -> top() instanceof CreatePostFragment);
    }

    Bundle publish(String caption) throws Exception {
        ((TextView) view(R.id.edt_content)).setText(caption);
        view(R.id.save).performClick();
        // Publishing ends by finishing the composer; waiting for isFinishing covers any image or
        // video work done before the result is set.
        until(composer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        return shadowOf(composer).getResultIntent().getBundleExtra("post");
    }

    static Map<?, ?> postMap(Bundle post) {
        // postmap is a serializable list, and the post's fields are in its first map.
        return (Map<?, ?>) ((List<?>) post.getSerializable("postmap")).get(0);
    }

    /** Publishes a photo post and hands the result to MainActivity. */
    Bundle upload() throws Exception {
        openComposer();
        pickImage(0);
        Bundle post = publish("cat #pets");
        // Delivers the composer's result to MainActivity against the original request Intent; this
        // is what starts the upload.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(composer).getResultIntent());
        return post;
    }

    BitmapDrawable preview() throws Exception {
        ImageView preview = (ImageView) view(R.id.post_image);
        // Tests clear the drawable before a change, so a new BitmapDrawable here proves that the
        // preview was redrawn.
        until(() -> preview.getDrawable() instanceof BitmapDrawable);
        return (BitmapDrawable) preview.getDrawable();
    }

    @Test
    public void plusOpensTheComposerForAResult() {
        openComposer();
        assertTrue(top() instanceof CreatePostFragment);
    }

    @Test
    public void createPostOnOwnEmptyProfileOpensTheComposerAndPublishes() throws Exception {
        signUp("Ann Lee");
        main = startMain();
        main.findViewById(R.id.re_profile).performClick();
        compose(shown(main).getView().findViewById(R.id.error_view).findViewById(R.id.refresh));
        Bundle post = publish("first words");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(composer).getResultIntent());
        assertEquals("first words", doc("Posts/" + post.getString("id")).get("description"));
        View profile = shown(main).getView();
        assertEquals(View.GONE, profile.findViewById(R.id.error_view).getVisibility());
        assertEquals(1, ((RecyclerView) profile.findViewById(R.id.timeline)).getAdapter().getItemCount());
    }

    @Test
    public void captionTakesSymbolsColoursTagsAndShrinksLongText() {
        openComposer();
        TextView edt = (TextView) view(R.id.edt_content);
        edt.setText("hi");
        view(R.id.hash).performClick();
        view(R.id.friends).performClick();
        // The hash and friends buttons each append their symbol at the end of the caption.
        assertEquals("hi#@", edt.getText().toString());
        edt.setText("hi #fun");
        Spanned s = (Spanned) edt.getText();
        ForegroundColorSpan span = s.getSpans(0, 7, ForegroundColorSpan.class)[0];
        assertEquals(ContextCompat.getColor(composer, R.color.blue2), span.getForegroundColor());
        // In "hi #fun" the tag starts at index 3 and is coloured blue2. Short text is 25 and an
        // 81-character caption drops to 16, read in pixels at the default test density.
        assertEquals(3, s.getSpanStart(span));
        assertEquals(25f, edt.getTextSize(), 0.1f);
        edt.setText(new String(new char[81]).replace('\0', 'a'));
        assertEquals(16f, edt.getTextSize(), 0.1f);
    }

    @Test
    public void galleryPickShowsTheImageInOneComposerAndCloseRemovesIt() throws Exception {
        // With storage permission denied the grid opens empty. Granting it and replaying the
        // permission result with 0, PERMISSION_GRANTED, must reload the grid to the one seeded
        // photo.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openComposer();
        ((TextView) view(R.id.edt_content)).setText("sunset at the lake");
        view(R.id.add_image).performClick();
        assertEquals(0, ((GridView) view(R.id.gridView)).getCount());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.PermissionsRequest asked = shadowOf(composer).getLastRequestedPermission();
        composer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals(1, ((GridView) view(R.id.gridView)).getCount());
        view(R.id.choose).performClick();
        until(() -> top() instanceof CreatePostFragment);
        composer = composerRun.recreate().get(); // the phone turns
        assertEquals("sunset at the lake", ((TextView) view(R.id.edt_content)).getText().toString());
        // After recreation exactly one CreatePostFragment may exist, and it must still hold the
        // typed caption and the picked image.
        assertEquals(1, composer.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CreatePostFragment).count());
        assertEquals(View.GONE, view(R.id.add_image).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.post_image).getVisibility());
        // Closing the picked image shows the add button again and hides the image container.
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
        // "selected" is the path of the cropped file; its width over its height must be 1.5,
        // within 0.02.
        Bitmap picked = BitmapFactory.decodeFile(post.getString("selected"));
        assertEquals(1.5f, picked.getWidth() / (float) picked.getHeight(), 0.02f);
    }

    @Test
    public void aTextPostAfterACroppedPhotoHasNoScale() throws Exception {
        openComposer();
        pickImage(2);
        publish("wide");
        // The first composer is destroyed before a second is opened; the next text-only post must
        // still come out as "Text" with shareCount 0, whatever crop the photo before it had.
        composerRun.pause().stop().destroy();
        compose(main.findViewById(R.id.create));
        Bundle post = publish("just words");
        assertEquals("Text", post.getString("title"));
        assertEquals(0, postMap(post).get("shareCount"));
    }

    /** Taps a view (a slider, a player) at the given fraction of its width, as a finger would. */
    static void tap(View bar, float at) {
        // lay sizes the view to 1000x60, and x maps the fraction into the padded track. With 20px
        // of padding on each side, at=0.5 gives 20 + 0.5 * 960 = 500.
        lay(bar, 1000, 60);
        float x = bar.getPaddingLeft() + at * (1000 - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down and an up at the same point, 10 ms apart, make a single tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 30, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 30, 0));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1000dp-h2000dp") // the photo fits the preview unscaled
    public void theUploadIsThePreviewedPresetPlusSliders() throws Exception {
        openComposer();
        pickImage(0);
        RecyclerView strip = (RecyclerView) view(R.id.gridView);
        // The filter strip fills asynchronously with seven presets; the row at adapter position 1
        // is then clicked.
        until(() -> strip.getAdapter().getItemCount() == 7);
        lay(strip, 2000, 300).findViewHolderForAdapterPosition(1).itemView.performClick();
        tap((SeekBar) view(R.id.brightness), 0.5f);
        ((ImageView) view(R.id.post_image)).setImageDrawable(null);
        // The preview was cleared just before this last slider move, so preview() waits for a
        // redraw that includes every edit.
        tap((SeekBar) view(R.id.constraint), 0.75f);
        Bitmap shown = preview().getBitmap();
        byte[] data = publish("edited").getByteArray("imageData");
        // Pixel (240, 300) of the preview must differ from the source grey. The loop then compares
        // the blue, green and red bytes (shifts 0, 8 and 16) with the uploaded image within 3, so
        // the upload matches what was previewed. Alpha is not compared.
        int seen = shown.getPixel(240, 300), sent = BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(240, 300);
        assertNotEquals(0xff606060, seen);
        for (int shift = 0; shift < 24; shift += 8) assertEquals((seen >> shift) & 0xff, (sent >> shift) & 0xff, 3);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w1000dp-h2000dp")
    public void slidersRelabelAndRedrawThePreview() throws Exception {
        openComposer();
        pickImage(0);
        SeekBar contrast = (SeekBar) view(R.id.constraint);
        ((ImageView) view(R.id.post_image)).setImageDrawable(null);
        tap(contrast, contrast.getProgress() / 20f + .05f); // a small move from where the sliders rest
        // After a small contrast move, the red channel at the centre must stay within 8 of the
        // source value 0x60.
        Bitmap shown = preview().getBitmap();
        assertEquals(0x60, Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)), 8);
        ((ImageView) view(R.id.post_image)).setImageDrawable(null);
        ((SeekBar) view(R.id.brightness)).setProgress(50);
        ((SeekBar) view(R.id.saturation)).setProgress(5);
        ((SeekBar) view(R.id.constraint)).setProgress(20);
        // setProgress called from code must still redraw the preview and relabel each slider.
        // Brightness 50 shows "50", saturation 5 shows "1" and contrast 20 shows "2", so the last
        // two labels use their own scales.
        assertNotNull(preview());
        assertEquals("50", ((TextView) view(R.id.brightness_percent)).getText().toString());
        assertEquals("1", ((TextView) view(R.id.saturation_percent)).getText().toString());
        assertEquals("2", ((TextView) view(R.id.constraint_percent)).getText().toString());
    }

    @Test
    public void aBigVideoIsCompressedBeforeUpload() throws Exception {
        openComposer();
        File clip = new File(composer.getFilesDir(), "big.mp4");
        // A 4000-byte clip with a 5000 ms duration, a 96x96 size and one frame at 2500000
        // microseconds, the mid point; the shadow retriever serves these instead of decoding the
        // file.
        Files.write(clip.toPath(), new byte[4000]);
        Media.rows.add(new Object[]{2, "DCIM", clip.getPath(), 3});
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "96");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "96");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 2500000, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        // In the gallery grid, position 1 is the video row added after the seeded photo.
        view(R.id.add_image).performClick();
        ((GridView) view(R.id.gridView)).performItemClick(null, 1, 1);
        tap(view(R.id.videoFullScreenPlayer), .5f); // a tap pauses the preview
        assertEquals(View.VISIBLE, view(R.id.ic_play_button).getVisibility());
        view(R.id.choose).performClick();
        until(() -> top() instanceof CreatePostFragment);
        view(R.id.ic_play_button).performClick();
        tap(view(R.id.videoFullScreenPlayer), .5f);
        assertEquals(View.VISIBLE, view(R.id.ic_play_button).getVisibility());
        composerRun.pause().stop().restart().resume(); // the user leaves the app for a moment
        Bundle post = publish("clip");
        // The progress dialog message shows that compression ran, and the returned videoData must
        // point somewhere other than the source clip.
        assertEquals("Preparing your video", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNotEquals(clip.getPath(), post.getString("videoData"));
        compose(main.findViewById(R.id.create)); // the finished composer has not stopped yet
        Bundle text = publish("now only words");
        assertEquals("Text", text.getString("title"));
        String id = text.getString("id");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(composer).getResultIntent());
        assertEquals("now only words", doc("Posts/" + id).get("description"));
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
    public void uploadShowsProgressStoresMediaAndWritesThePost() throws Exception {
        Bundle post = upload();
        String id = post.getString("id"), uid = FirebaseAuth.getInstance().getUid();
        // The progress bar is visible as soon as MainActivity receives the result.
        assertEquals(View.VISIBLE, main.findViewById(R.id.post_progress).getVisibility());
        while (text(R.id.percentage).isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask();
        // Running one main-looper task at a time stops at the first percentage shown, so the test
        // can check the first value, 97%, before the rest of the upload completes.
        assertEquals("97%", text(R.id.percentage));
        idle();
        // Storage is emulated under filesDir. The photo must be at <uid>/<postid>.jpg with exactly
        // the returned bytes, and postimage must be its file Uri followed by "?alt=media".
        File stored = new File(main.getFilesDir(), "storage/Milky/Post/Photos/" + uid + "/" + id + ".jpg");
        assertArrayEquals(post.getByteArray("imageData"), Files.readAllBytes(stored.toPath()));
        DocumentSnapshot doc = doc("Posts/" + id);
        assertEquals(Uri.fromFile(stored) + "?alt=media", doc.get("postimage"));
        // The "#pets" in the caption becomes the post's only tag.
        assertEquals(Arrays.asList("#pets"), doc.get("tags"));
        assertEquals("Ann Lee", ((Map<?, ?>) doc.get("creator")).get("fullname"));
        assertEquals(View.GONE, main.findViewById(R.id.post_progress).getVisibility());
        assertTrue(shown(main) instanceof HomeFragment);
        composerRun.pause().stop().destroy();
        compose(main.findViewById(R.id.create));
        Bundle text = publish("now only words");
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(composer).getResultIntent());
        // A text-only upload shows 75% at this point. If its cancel button is showing it is
        // pressed, and the earlier post, its file and the text post must all still exist.
        assertEquals("75%", text(R.id.percentage));
        if (main.findViewById(R.id.cancel).isShown()) main.findViewById(R.id.cancel).performClick();
        assertTrue(doc("Posts/" + id).exists() && stored.exists() && doc("Posts/" + text.getString("id")).exists());
    }

    File stored(Bundle post, String prefix) {
        // prefix is "" for the full image and "thumb_" for its thumbnail.
        return new File(main.getFilesDir(), "storage/Milky/Post/Photos/" + FirebaseAuth.getInstance().getUid() + "/" + prefix + post.getString("id") + ".jpg");
    }

    @Test
    public void cancellingStopsTheUploadUnderWay() throws Exception {
        Bundle post = upload();
        main.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.post_progress).getVisibility());
        // A cancel right after the result arrives leaves the bar at 15%, toasts the removal and
        // writes neither the document nor the file.
        assertEquals("15%", text(R.id.percentage));
        assertEquals("something went wrong, your post is removed try again", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("Posts/" + post.getString("id")).exists());
        assertFalse(stored(post, "").exists());
    }

    @Test
    public void cancellingOnceTheFilesAreStoredDeletesThemAndWritesNoPost() throws Exception {
        Bundle post = upload();
        while (!ref("Posts/" + post.getString("id")).get().getResult().exists()) shadowOf(Looper.getMainLooper()).runOneTask();
        // The looper was run until the post document existed, so this cancel comes after storage
        // and the document were written; it must delete both files and the document, and must not
        // move to Home.
        main.findViewById(R.id.cancel).performClick();
        assertFalse(doc("Posts/" + post.getString("id")).exists());
        assertFalse(stored(post, "").exists() || stored(post, "thumb_").exists());
        assertFalse(shown(main) instanceof HomeFragment);
    }

    @Test
    public void aNewUploadKeepsTheCancelOfTheOneBefore() throws Exception {
        openComposer();
        pickImage(0);
        Bundle post = publish("cat");
        // The first result is kept while a second composer publishes. The first upload is then
        // delivered and cancelled once its thumbnail exists. After that the second result is
        // delivered, and the first post and its thumbnail must stay gone.
        Intent first = request, result = shadowOf(composer).getResultIntent();
        compose(main.findViewById(R.id.create));
        pickImage(0);
        publish("dog");
        shadowOf(main).receiveResult(first, Activity.RESULT_OK, result);
        while (!stored(post, "thumb_").exists()) shadowOf(Looper.getMainLooper()).runOneTask();
        main.findViewById(R.id.cancel).performClick();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(composer).getResultIntent());
        assertFalse(doc("Posts/" + post.getString("id")).exists());
        assertFalse(stored(post, "thumb_").exists());
    }

    @Test
    public void theFirstPostIsOnTopOfHome() throws Exception {
        upload();
        assertTrue(shown(main) instanceof HomeFragment);
        // lay gives the home list a 1080x1920 layout so its first row has a view holder.
        RecyclerView home = lay(main.findViewById(R.id.home_recycler), 1080, 1920);
        assertEquals("cat #pets", ((TextView) home.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post)).getText().toString());
    }

    @Test
    public void anUploadedVideoPlaysAtTheTopOfTheVideoFeed() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        File clip = new File(main.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[2000]);
        HashMap<String, Object> map = new HashMap<>();
        map.put("postid", "nv");
        map.put("description", "my clip");
        map.put("time", 5L);
        map.put("shareCount", 0);
        Bundle b = new Bundle();
        b.putString("id", "nv");
        b.putString("title", "Videos");
        b.putString("videoData", clip.getPath());
        b.putByteArray("thumbData", new byte[10]);
        b.putSerializable("postmap", new ArrayList<>(Arrays.asList(map)));
        main.findViewById(R.id.create).performClick();
        // A "Videos" Bundle is built by hand with a local file as videoData. MainActivity must
        // store it at Videos/<uid>/nv.mp4, write Videos/nv and switch to the video feed with the
        // clip playing first.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("post", b));
        assertTrue(shown(main) instanceof TikTokFragment);
        assertEquals("my clip", playing(row(layout(main), 0)));
        assertEquals(Uri.fromFile(new File(main.getFilesDir(), "storage/Milky/Post/Videos/" + uid + "/nv.mp4")) + "?alt=media",
                doc("Videos/nv").get("postimage"));
    }

    @Test
    public void downloadSavesTheImageToPicturesAndScansIt() throws Exception {
        signUp("Ann Lee");
        main = startMain();
        Bundle b = new Bundle();
        b.putString("source", cat);
        // setFullScreenFragment with a local source opens the full-screen viewer. Download asks
        // for confirmation, writes one file into Pictures/Milky and broadcasts a media scan for
        // exactly that file.
        main.setFullScreenFragment(b);
        idle();
        main.findViewById(R.id.download).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Milky");
        until(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        File saved = dir.listFiles()[0];
        assertEquals(600, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertEquals("Image successfullly saved", ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
    }

    @Test
    public void aFailedSaveIsNeitherScannedNorToldAsSaved() throws Exception {
        signUp("Ann Lee");
        main = startMain();
        // The creator's full name contains a slash; with isPost and this postid, the save must end
        // in an "Image failed" toast and no media-scan broadcast.
        ref("Posts/p1").set(Collections.singletonMap("creator", Collections.singletonMap("fullname", "AC/DC")));
        Bundle b = new Bundle();
        b.putString("source", cat);
        b.putBoolean("isPost", true);
        b.putString("postid", "p1");
        main.setFullScreenFragment(b);
        idle();
        main.findViewById(R.id.download).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image failed"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().noneMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
    }

    @Test
    public void composerRefusesEmptyOfflineAndOverlongPosts() throws Exception {
        openComposer();
        pickImage(0);
        view(R.id.close).performClick();
        // Closing the image while the caption is empty disables save, and typing then clearing the
        // text keeps it disabled.
        assertFalse(view(R.id.save).isEnabled());
        TextView edt = (TextView) view(R.id.edt_content);
        edt.setText("a");
        edt.setText("");
        assertFalse(view(R.id.save).isEnabled());
        // A null active network counts as offline: save shows a toast and the composer stays open.
        shadowOf((ConnectivityManager) composer.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        edt.setText("offline");
        view(R.id.save).performClick();
        assertEquals("No internet Connection", ShadowToast.getTextOfLatestToast());
        assertFalse(composer.isFinishing());
        File clip = new File(composer.getFilesDir(), "long.mp4");
        Files.write(clip.toPath(), new byte[100]);
        Media.rows.add(new Object[]{2, "DCIM", clip.getPath(), 3});
        // A duration of 120001 ms is just over two minutes. Choosing this clip is refused: the
        // gallery stays on top with choose visible and its progress hidden.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "120001");
        view(R.id.add_image).performClick();
        ((GridView) view(R.id.gridView)).performItemClick(null, 1, 1);
        view(R.id.choose).performClick();
        assertTrue(top() instanceof GalleryFragment);
        assertEquals(View.VISIBLE, view(R.id.choose).getVisibility());
        assertEquals(View.GONE, view(R.id.progress_next).getVisibility());
    }
}
