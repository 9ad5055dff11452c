/*
 * Lets the user pick a photo or video from device storage, preview it in a crop view or an
 * ExoPlayer view, and hand the pick on according to the "title" argument. onCreate reads the mode,
 * and onCreateView wires the views, loads the media list through ImageUtil (on API 22 and up only
 * once storage permission is granted) and calls setupGridView, which previews the first item. Grid
 * taps swap the preview and update the shared fields video, scale and mSelectedImage, which the
 * choose button reads. In post mode the choose button opens CreatePostFragment, after a length
 * check for videos or a background write of the crop for images; feedback mode opens
 * SendFeedbackFragment; other modes compress the file and then either return a story to the
 * calling activity or upload to Firebase Storage and write Firestore documents. The player is
 * built on first use, paused and resumed with the lifecycle, and released on destroy.
 */
package com.rensatec.milki;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.naver.android.helloyako.imagecrop.model.CropInfo;
import com.naver.android.helloyako.imagecrop.view.ImageCropView;
import com.rensatec.milki.adapter.GridImageAdapter;
import com.rensatec.milki.fragments.CreatePostFragment;
import com.rensatec.milki.fragments.SendFeedbackFragment;
import com.rensatec.milki.model.Image;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.ImageUtil;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import id.zelory.compressor.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GalleryFragment extends Fragment implements Player.EventListener {

    private static final String TAG = "GalleryFragment";
    /**
     * Static, so the crop view and crop info are shared by every instance of this fragment and are
     * replaced each time a view is created; setImage stores cropInfo only when loading a picture
     * fails.
     */
    public static ImageCropView galleryImage;
    ImageView btnBack, btnScale;

    public static CropInfo cropInfo;
    /**
     * Flags shared by the listeners: video tells which preview is active and drives lifecycle
     * pause and resume and the choose path; profile is set in post mode and makes 100 rather than
     * 85 the value passed to ImageUtil.getScaledImage; fit toggles the video resize mode; playing
     * flips on each tap of the player.
     */
    boolean profile, scaled, fit, video, expanded, playing;
    ProgressBar progressBar, nextLoading;
    ConstraintLayout.LayoutParams layoutParams;
    private TextView choose;
    private Bitmap compressedImage, compressedThumb;
    private GridView gridView;
    private View folderView;
    private List<Image> imagesList = new ArrayList<>();
    private PlayerView videoFullScreenPlayer;
    private SimpleExoPlayer player;
    /**
     * Path of the current pick. For images it is the scaled copy returned by
     * ImageUtil.getScaledImage, not the gallery path; for videos it is the raw path. Uploads, the
     * duration check and the bundles passed on all read it.
     */
    private String mSelectedImage;
    RequestOptions options = new RequestOptions();
    String callingFragment, photoType;
    /**
     * Crop shape key cycled by the resize button and sent on as "scale"; finishUploading also maps
     * it to shareCount.
     */
    String scale = "normal";
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private final int STORAGE_PERMISSION_REQUEST = 551;
    ListView folderListView;
    TextView txtFolder;
    ImageView slide;
    ImageView playBtn;
    /**
     * Compared with Image.getType(). setupGridView treats any type other than 1 as a video, while
     * the folder list and the "Videos" filter use these exact values.
     */
    private final int IMAGE_TYPE = 1;
    private final int VIDEO_TYPE = 3;
    private boolean isFolder;
    /**
     * Also sizes the grid columns: the screen width divided by 3.
     */
    public static final int NUM_GRID_COLUMNS = 3;


    /**
     * The player only exists after a video was shown; it is released even when an image was
     * picked after it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Only the video preview has a player worth pausing; the player object stays alive so
        // onResume can continue from the same position.
        if(video) {
            pausePlayer();

        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(video)
        resumePlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, so the fragment has to be created with an
        // arguments bundle; missing keys fall back to "post" mode and the "avatar" photo type.
        callingFragment = getArguments().getString("title", "post");
        photoType = getArguments().getString("type", "avatar");
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the views, sets the post-mode crop shape, attaches the listeners, loads the media
        // list and shows the "Gallery" grid, whose first item becomes the preview.
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        galleryImage = view.findViewById(R.id.galleryImageView);
        gridView = view.findViewById(R.id.gridView);
        folderView = view.findViewById(R.id.folder);
        txtFolder = view.findViewById(R.id.foldername);
        slide = view.findViewById(R.id.slide);
        playBtn = view.findViewById(R.id.ic_play_button);
        btnScale = view.findViewById(R.id.resize);
        folderListView = view.findViewById(R.id.list);
        videoFullScreenPlayer = view.findViewById(R.id.videoFullScreenPlayer);
        progressBar = view.findViewById(R.id.spinnerVideoDetails);
        choose = view.findViewById(R.id.choose);
        nextLoading = view.findViewById(R.id.progress_next);
        // Kept as a field so that the resize handler and grid clicks can change dimensionRatio on
        // the same params object and then reapply it.
        layoutParams = (ConstraintLayout.LayoutParams) galleryImage.getLayoutParams();
        options.placeholder(R.drawable.image_placeholder);
        galleryImage.setDoubleTapEnabled(true);
        Log.d(TAG, "onCreateView: started.");
        // Keeps the keyboard hidden while this screen is showing.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnBack = view.findViewById(R.id.close);

        btnBack.setOnClickListener(v -> getActivity().onBackPressed());

        // For a video, each press toggles between the fit and zoom resize modes. For an image,
        // each press advances scale through a fixed cycle and sets both the crop aspect and the
        // layout ratio.
        btnScale.setOnClickListener(v -> {
            if (video) {
                fit = !fit;
                if (fit) {
                    videoFullScreenPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                } else {
                    videoFullScreenPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                }
            } else {
                // Cycle: normal to xl (4:5), xl to xxl (crop 9:16), xxl to lx (3:2), lx to llx
                // (3:2), llx back to normal (1:1). Any value not listed, including "normal", goes
                // to xl. Example: post mode starts at xl, and three presses give xxl, lx, then
                // llx.
                if (scale.equals("llx")) {
                    scale = "normal";
                    galleryImage.setAspectRatio(1, 1);
                } else if (scale.equals("xxl")) {
                    scale = "lx";
                    galleryImage.setAspectRatio(3, 2);
                } else if (scale.equals("lx")) {
                    scale = "llx";
                    galleryImage.setAspectRatio(3, 2);
                } else if (scale.equals("xl")) {
                    scale = "xxl";
                    galleryImage.setAspectRatio(9, 16);
                } else {
                    scale = "xl";
                    galleryImage.setAspectRatio(4, 5);
                }
                // The view ratio is set apart from the crop ratio, so xxl gets a 3:4 view around a
                // 9:16 crop, while lx and llx both use 3:2.
                if (scale.equals("llx") || scale.equals("lx")) {
                    layoutParams.dimensionRatio = "3:2";
                } else if (scale.equals("xl")) {
                    layoutParams.dimensionRatio = "4:5";
                } else if (scale.equals("xxl")) {
                    layoutParams.dimensionRatio = "3:4";
                } else {
                    layoutParams.dimensionRatio = "1:1";
                }

                galleryImage.setLayoutParams(layoutParams);
            }
        });

        // Post mode opens in the 4:5 shape with scale "xl", the same shape the first resize press
        // gives from normal; this is the only place that sets profile.
        if (TextUtils.equals("post", callingFragment)) {
            profile = true;
            scale = "xl";
            galleryImage.setAspectRatio(4, 5);
            layoutParams.dimensionRatio = "4:5";
            galleryImage.setLayoutParams(layoutParams);
        }

        // Each tap flips playing once, when the finger lifts. When it is true, the play icon shows
        // and playback pauses. Returning false lets the view handle the event as usual.
        videoFullScreenPlayer.setOnTouchListener((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_UP) return false;
            playing = !playing;
            if (playing) {
                playBtn.setVisibility(View.VISIBLE);
                pausePlayer();
            } else {
                playBtn.setVisibility(View.GONE);
                resumePlayer();
            }
            return false;

        });

        // Touching the grid closes the folder list; returning false keeps scrolling and item
        // clicks working.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (folderListView.getVisibility() == View.VISIBLE) {
                    folderListView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // The button is swapped for a spinner at once, and any exception in the handler puts the
        // button back. The route depends on callingFragment: feedback, profile, any other title,
        // or post.
        choose.setOnClickListener(v -> {
            Log.d(TAG, "onClick: photo has been chosen.");
            choose.setVisibility(View.INVISIBLE);
            nextLoading.setVisibility(View.VISIBLE);
            try {
                Bundle bundle = new Bundle();
                // Every route gets the crop key, and the "text" argument is carried through when
                // present.
                bundle.putString("scale", scale);
                if (getArguments() != null) {
                    bundle.putString("text", getArguments().getString("text"));
                }

                if (!TextUtils.equals("post", callingFragment)) {
                    // Feedback passes the current path straight through without compressing it.
                    if (callingFragment.equals("feedback")) {
                        SendFeedbackFragment fragment = new SendFeedbackFragment();
                        bundle.putString("image", mSelectedImage);
                        fragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else if (callingFragment.equals("profile")) {
                        // Profile mode leaves finishing the activity to uploadImage, which also
                        // handles the "nothing" type by converting in the background instead.
                        uploadImage(photoType);

                    } else {
                        // Any other title uploads with photoType and then finishes the activity;
                        // the Firebase listeners started by the upload keep running after that.
                        uploadImage(photoType);
                        Toast.makeText(getActivity(), "Uploading photo in background", Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }

                } else {
                    // Post mode: a video goes on after a length check, and an image after the
                    // cropped bitmap is written and scaled in the background.
                    if (video) {
                        Long timeInMillisec;
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        // The duration comes from the file's metadata in milliseconds; an empty
                        // path counts as 1 ms, so it passes the check.
                        if (!TextUtils.isEmpty(mSelectedImage)) {
                            retriever.setDataSource(mSelectedImage);
                            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            timeInMillisec = Long.valueOf(time);
                            retriever.release();
                        } else {
                            timeInMillisec = Long.valueOf(1);
                        }
                        // The limit is 120000 ms. Example: a 95000 ms clip goes on to the editor,
                        // while a 130000 ms clip shows the message and brings the button back.
                        if (timeInMillisec > 120000) {
                            Snackbar.make(galleryImage, "Video must be less than 2 minutes", Snackbar.LENGTH_LONG).show();
                            choose.setVisibility(View.VISIBLE);
                            nextLoading.setVisibility(View.GONE);
                        } else {
                            bundle.putBoolean("video", video);
                            bundle.putString("image", mSelectedImage);
                            CreatePostFragment fragment = new CreatePostFragment();
                            fragment.setArguments(bundle);
                            try {
                                // Pops the top back-stack entry, then replaces the container with
                                // the editor; if either step throws, the button is restored.
                                getActivity().getSupportFragmentManager().popBackStack();
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragment_container, fragment).commit();
                            } catch (Exception e) {
                                nextLoading.setVisibility(View.GONE);
                                choose.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        // The name "nothing" makes onPostExecute open CreatePostFragment with the
                        // scaled path once the conversion ends.
                        BackgroundConversion backgroundConversion = new BackgroundConversion("nothing");
                        backgroundConversion.execute(galleryImage.getCroppedImage());
                    }
                }
            } catch (Exception e) {
                choose.setVisibility(View.VISIBLE);
                nextLoading.setVisibility(View.GONE);
                Log.d(TAG, "" + e.getMessage());
            }

        });

        // Opening the list queries the device media again each time and rebuilds the folder names;
        // closing it only hides it.
        folderView.setOnClickListener(v -> {
            if (folderListView.getVisibility() == View.VISIBLE) {
                folderListView.setVisibility(View.GONE);
            } else {
                folderListView.setVisibility(View.VISIBLE);
                folderListView.setSelection(0);

                // Post mode reads ImageUtil.getGallery and other modes read ImageUtil.getPhotos;
                // the result replaces imagesList, which setupGridView filters when a folder is
                // picked.
                if (callingFragment.equals("post")) {
                    imagesList = ImageUtil.getGallery(getActivity());
                } else {
                    imagesList = ImageUtil.getPhotos(getActivity());
                }
                Log.d(TAG, "ImagesList Size: " + imagesList.size());
                List<String> list = new ArrayList<>();
                // Collects distinct, non-null folder names of image items only, so a folder
                // holding only videos gets no entry.
                for (int i = 0; i < imagesList.size(); i++) {
                    if (imagesList.get(i).getType() == IMAGE_TYPE) {
                        if (!list.contains(imagesList.get(i).getFolderName())) {
                            if (imagesList.get(i).getFolderName() != null) {
                                list.add(imagesList.get(i).getFolderName());
                            }
                        }
                    }
                }
                // Sort errors are ignored, so the list still shows, unsorted.
                try {
                    Collections.sort(list);
                } catch (Exception e) {
                }
                // Inserting "Videos" and then "Gallery" at index 0 puts Gallery first. Example:
                // folders Screenshots and Camera give Gallery, Videos, Camera, Screenshots.
                list.add(0, "Videos");
                list.add(0, "Gallery");

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.folder_list_item, list);

                folderListView.setAdapter(adapter);
                folderListView.setItemsCanFocus(true);
                folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The chosen name becomes the folder title and the filter key for the
                        // grid.
                        folderListView.setVisibility(View.GONE);
                        txtFolder.setText(list.get(position));
                        setupGridView(list.get(position));
                    }
                });
            }
        });
        // On API 22 and up the list is loaded only if permission is already granted, or after the
        // rationale path. Otherwise it stays empty and the grid below starts empty until the grant.
        if (Build.VERSION.SDK_INT >= 22) {
            checkAndRequestForPermission();
        } else {
            if (callingFragment.equals("post")) {
                imagesList = ImageUtil.getGallery(getActivity());

            } else {
                imagesList = ImageUtil.getPhotos(getActivity());
            }
        }
        // Runs before any permission answer arrives; with an empty list the grid is empty and the
        // preview stays as laid out.
        setupGridView("Gallery");
        return view;
    }

    /**
     * Writes the cropped bitmap to a temporary JPEG off the main thread, turns it into a scaled
     * file whose path goes into mSelectedImage and, for "nothing", then opens the post editor. As
     * an inner class it reads and writes the fragment's fields directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class BackgroundConversion extends AsyncTask<Bitmap, Integer, byte[]> {


        /**
         * Only "nothing" triggers work in onPostExecute; any other name only converts.
         */
        private String name;

        public BackgroundConversion(String name) {
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected byte[] doInBackground(Bitmap... bitmaps) {
            Log.d(TAG, "doInBackground: started.");
            try {
                //create a file to write bitmap data
                File file = File.createTempFile("temp_image", ".jpg", getContext().getFilesDir());

                FileOutputStream fos = new FileOutputStream(file);
                bitmaps[0].compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();

                // profile is true in post mode, so posts pass 100 and other modes pass 85. This
                // runs on the background thread and replaces mSelectedImage before onPostExecute
                // reads it.
                mSelectedImage = ImageUtil.getScaledImage(profile ? 100 : 85, getActivity(), file.getAbsolutePath());
                return ImageUtil.getBytesFromBitmap(bitmaps[0], 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On any failure the bitmap bytes are still returned, and mSelectedImage keeps the
            // path it had before, which is usually the scaled preview set by setImage.
            return ImageUtil.getBytesFromBitmap(bitmaps[0], 100);
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            // scale and the "text" argument are read at completion time, so a resize pressed
            // during the conversion is what gets passed on.
            if (name.equals("nothing")) {
                Bundle bundle = new Bundle();
                bundle.putString("image", mSelectedImage);
                bundle.putString("scale", scale);
                bundle.putString("text", getArguments().getString("text"));
                CreatePostFragment fragment = new CreatePostFragment();
                fragment.setArguments(bundle);
                try {
                    // Pops the back stack and then replaces the container, as the video branch
                    // does; errors from the transaction are swallowed.
                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment).commit();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Either starts the background conversion for "nothing", or compresses the current file into a
     * main image and a small thumbnail and then returns a story to the caller or uploads a profile
     * photo.
     */
    private void uploadImage(final String name) {

        if (name.equals("nothing")) {
            Bitmap image = galleryImage.getCroppedImage();
            BackgroundConversion task = new BackgroundConversion(name);
            task.execute(image);

        } else {


            File actualImage = new File(mSelectedImage);

            // JPEG quality by file size: over 102400 bytes gives 70, 51200 up to 102400 gives 90,
            // and anything smaller gives 80. Example: a 60 KB file gets 90 and a 200 KB file gets
            // 70.
            int quality = 80;

            try {
                if (actualImage.length() > 100 * 1024) {
                    quality = 70;
                } else if (actualImage.length() >= 50 * 1024) {
                    quality = 90;
                }
                // Decodes the file scaled to at most 720 px wide; the quality chosen above is
                // applied when this bitmap is encoded again below.
                compressedImage = new Compressor(getActivity())
                        .setMaxWidth(720)
                        .setQuality(30)
                        .compressToBitmap(actualImage);

            } catch (IOException e) {
                e.printStackTrace();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            compressedImage.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            final byte[] imageByte = baos.toByteArray();

            // The thumbnail comes from the same file, bounded to 100 by 100 pixels and encoded at
            // JPEG quality 10.
            File thumbnail = new File(mSelectedImage);
            try {
                compressedThumb = new Compressor(getActivity())
                        .setMaxHeight(100)
                        .setMaxWidth(100)
                        .setQuality(1)
                        .compressToBitmap(thumbnail);
            } catch (IOException e) {
                e.printStackTrace();
            }
            ByteArrayOutputStream baosThumb = new ByteArrayOutputStream();
            compressedThumb.compress(Bitmap.CompressFormat.JPEG, 10, baosThumb);
            final byte[] imageByteThumb = baosThumb.toByteArray();

            // The story type uploads nothing here; it builds the story fields and hands everything
            // back to the calling activity.
            if (name.equals("story")) {

                // document() with no path only creates a new random ID; this method writes nothing
                // to Firestore.
                DocumentReference storyRef = FirebaseFirestore.getInstance().collection("Story").document();

                // 86400000 ms is 24 hours, so timeend falls one day after now.
                long timeend = System.currentTimeMillis() + 86400000;

                HashMap<String, Object> storyMap = new HashMap<>();
                storyMap.put("timestart", System.currentTimeMillis());
                storyMap.put("timeend", timeend);
                storyMap.put("storyid", storyRef.getId());
                storyMap.put("publisher", FirebaseAuth.getInstance().getCurrentUser().getUid());
                storyMap.put("likes", new ArrayList<String>());

                returnStory(storyRef.getId(), storyMap, imageByte, imageByteThumb);
            } else {
                // The upload is started and the activity is finished at once; the rest happens in
                // the task listeners.
                finishUploading(name, imageByte, imageByteThumb);
                getActivity().finish();
            }
        }
    }


    /**
     * Filters imagesList by the folder key, fills the grid, previews the first match and installs
     * the click handler that swaps the preview. The handler captures selectedImages, so clicks
     * always index the list built in this call.
     */
    final void setupGridView(String selectedDirectory) {
        Log.d(TAG, "setupGridView: directory chosen: " + selectedDirectory);

        final List<Image> selectedImages = new ArrayList<>();

        for (int i = 0; i < imagesList.size(); i++) {
            //Add all images to the list if gallery is chosen

            if (selectedDirectory.equals("Gallery")) {

                selectedImages.add(imagesList.get(i));



            } else if (selectedDirectory.equals("Videos")) {
                //videos
                if (imagesList.get(i).getType() == VIDEO_TYPE) {
                    selectedImages.add(imagesList.get(i));
                }


            } else {


                //Add all images to the list if they equal to the directory
                if (selectedDirectory.equals(imagesList.get(i).getFolderName())) {
                    selectedImages.add(imagesList.get(i));

                }
            }

        }
        final int width = getResources().getDisplayMetrics().widthPixels;
        // Integer division drops any remainder. Example: a width of 1080 px gives 360 px columns.
        int imageWidth = width / NUM_GRID_COLUMNS;
        gridView.setColumnWidth(imageWidth);


        final GridImageAdapter adapter = new GridImageAdapter(getActivity(), R.layout.layout_grid_imageview, selectedImages, Utils.initGlide(getContext()));
        gridView.setAdapter(adapter);

        Log.d(TAG, "After Images: " + selectedImages);
        try {

            // An empty selection throws here and is only logged, so the previous preview and flags
            // stay as they were.
            if (selectedImages.get(0).getType() == IMAGE_TYPE) {

                video = false;

                galleryImage.setVisibility(View.VISIBLE);
                videoFullScreenPlayer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                playBtn.setVisibility(View.GONE);
                choose.setVisibility(View.VISIBLE);
                nextLoading.setVisibility(View.GONE);

                // A video from an earlier folder may still be playing, so it is paused when an
                // image takes over the preview.
                pausePlayer();

                setImage(selectedImages.get(0).getPath());

            } else {
                video = true;
                playBtn.setVisibility(View.GONE);
                galleryImage.setVisibility(View.GONE);
                videoFullScreenPlayer.setVisibility(View.VISIBLE);
                choose.setVisibility(View.VISIBLE);
                nextLoading.setVisibility(View.GONE);


                // Video paths are used as they are and parsed as a Uri for the player.
                mSelectedImage = selectedImages.get(0).getPath();
                buildMediaSource(Uri.parse(selectedImages.get(0).getPath()));


            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "setupGridView: ArrayIndexOutOfBoundsException: " + e.getMessage());
        }
        // A click swaps the preview to the tapped item and updates video and mSelectedImage, which
        // the choose button reads.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Log.d(TAG, "onItemClick: selected an image: " + selectedImages.get(position));

            gridView.setChoiceMode(position);
            adapter.toggleSelection(position);

            if (selectedImages.get(position).getType() == IMAGE_TYPE) {
                video = false;

                galleryImage.setVisibility(View.VISIBLE);
                videoFullScreenPlayer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                playBtn.setVisibility(View.GONE);
                pausePlayer();

                // Tapping an image resets the crop to square and scale to "normal" unless scale is
                // "profile", so a post that opened at 4:5 drops to 1:1 on its first image tap.
                if (!scale.equals("profile")) {
                    galleryImage.setAspectRatio(1, 1);
                    layoutParams.dimensionRatio = "1:1";
                    galleryImage.setLayoutParams(layoutParams);
                    scale = "normal";
                }
                setImage(selectedImages.get(position).getPath());
            } else {
                video = true;
                mSelectedImage = selectedImages.get(position).getPath();
                playBtn.setVisibility(View.GONE);
                // Resetting playing makes the next tap on the player pause it.
                playing = false;
                galleryImage.setVisibility(View.GONE);
                videoFullScreenPlayer.setVisibility(View.VISIBLE);
                buildMediaSource(Uri.parse(selectedImages.get(position).getPath()));

            }
            Log.d(TAG, "OnItemClick: " + selectedImages);


        });
    }

    /**
     * Uploads the main bytes, then the thumbnail, then writes the profile fields and a post
     * announcing the new photo. Each step starts only after the previous one succeeds.
     */
    private void finishUploading(final String name, final byte[] imageByte, final byte[] imageByteThumb) {

        final StorageReference storageRef = FirebaseStorage.getInstance().getReference("Milky");
        // The path is Milky/Profile/<uid>/<name>.<extension of mSelectedImage>. Example: name
        // "avatar" and a path ending in ".jpg" give avatar.jpg, and the thumbnail becomes
        // thumb_avatar.jpg. The bytes are JPEG in every case.
        final StorageReference fileReference = storageRef.child("Profile").child(FirebaseAuth.getInstance().getUid()).child(name + "." + MimeTypeMap.getFileExtensionFromUrl(mSelectedImage));
        fileReference.putBytes(imageByte).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {

                // Rethrowing passes the upload failure into the chained task, so the failure
                // listener below runs instead of the download-URL lookup.
                if (!task.isSuccessful()) {
                    throw task.getException();

                }

                return fileReference.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {

                if (task.isSuccessful()) {
                    // The main image's URL is kept for the user update and for the post.
                    final String imageUrl = task.getResult().toString();

                    final StorageReference thumbRef = storageRef.child("Profile").child(FirebaseAuth.getInstance().getUid()).child("thumb_" + name + "." + MimeTypeMap.getFileExtensionFromUrl(mSelectedImage));

                    thumbRef.putBytes(imageByteThumb).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                // A thumbnail failure ends the chain; the empty failure listener
                                // means no user field or post is written.
                                Log.d("CreateF", "Tast is not " + task.getException().getMessage());
                                throw task.getException();
                            }
                            return thumbRef.getDownloadUrl();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            String thumbUrl = uri.toString();


                            DocumentReference postRef = FirebaseFirestore.getInstance().collection("Posts").document();

                            // The pronoun comes from the gender: "Male" gives his, "Female" gives
                            // her, and anything else, null included, gives their. Example: a
                            // Female user gets "<fullname>, uploaded her profile photo".
                            User mUser = UserUtil.getCurrentUser(null);

                            String pronoun;
                            if ("Male".equals(mUser.getGender())) {
                                pronoun = "his";
                            } else if ("Female".equals(mUser.getGender())) {
                                pronoun = "her";
                            } else {
                                pronoun = "their";
                            }

                            HashMap<String, Object> postMap = new HashMap<>();
                            postMap.put("postid", postRef.getId());
                            postMap.put("description", mUser.getFullname() + ", uploaded " + pronoun + " profile photo");
                            postMap.put("postimage", imageUrl);
                            postMap.put("thumbnail", thumbUrl);
                            postMap.put("publisher", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            // Both a server timestamp and the device clock in milliseconds are
                            // stored.
                            postMap.put("timestamp", FieldValue.serverTimestamp());
                            postMap.put("time", System.currentTimeMillis());
                            postMap.put("creator", mUser);
                            postMap.put("likers", new ArrayList<String>());
                            postMap.put("commenters", new ArrayList<String>());
                            postMap.put("shares", new ArrayList<String>());
                            postMap.put("saves", new ArrayList<String>());
                            postMap.put("views", new ArrayList<String>());

                            // shareCount from the crop key: xl or xxl give 1, lx gives 2, and llx
                            // or any other value gives 0.
                            int shareCount = 0;

                            if (scale.equals("xl") || scale.equals("xxl")) {
                                shareCount = 1;
                            } else if (scale.equals("lx")) {
                                shareCount = 2;
                            } else if (scale.equals("llx")) {
                                shareCount = 0;
                            }

                            postMap.put("shareCount", shareCount);

                            // "avatar" replaces the main imageurl and thumbnail fields; any other
                            // name writes into the profilePhotos and thumbProfilePhotos maps under
                            // that key, so a name of cover updates profilePhotos.cover.
                            if (name.equals("avatar")) {
                                FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getUid()).update("imageurl", imageUrl, "thumbnail", thumbUrl);

                            } else {
                                FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getUid())
                                        .update("profilePhotos." + name, imageUrl, "thumbProfilePhotos." + name, thumbUrl);
                            }
                            // The post is written without waiting for the user update to finish.
                            postRef.set(postMap);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failure in the main upload or its URL lookup starts this whole method again
                // with the same bytes.
                finishUploading(name, imageByte, imageByteThumb);
            }
        });
    }

    /**
     * Packs the story ID, the chosen path, both byte arrays and the story map into a "post" bundle
     * set as the activity result, then finishes with RESULT_OK; the upload itself is left to the
     * caller.
     */
    private void returnStory(String name, HashMap<String, Object> postMap, byte[] imageByte, byte[] imageByteThumb) {

        Intent intent = new Intent();

        Bundle userPost = new Bundle();
        userPost.putString("id", name);
        userPost.putString("title", "Story");
        userPost.putString("selected", mSelectedImage);
        userPost.putByteArray("imageData", imageByte);
        userPost.putByteArray("thumbData", imageByteThumb);
        List<HashMap<String, Object>> postmap = new ArrayList<>();
        postmap.add(postMap);

        // The map travels inside a one-element ArrayList, cast to Serializable so it fits in the
        // Bundle.
        userPost.putSerializable("postmap", (Serializable) postmap);
        intent.putExtra("post", userPost);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

    }


    /**
     * Builds the player once and attaches it to the view; later calls see a non-null player and do
     * nothing until releasePlayer clears it.
     */
    private void initExoPlayer() {
        // a factory to create an AdaptiveVideoTrackSelection
        if (player == null) {

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);


            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = new SimpleExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext())).build();
            videoFullScreenPlayer.setPlayer(player);


        }
    }


    /**
     * Each call prepares the shared player with a new source read through
     * DefaultDataSourceFactory, which handles file and content URIs as well as network ones, and
     * starts playback; preparing replaces whatever was loaded before.
     */
    private void buildMediaSource(Uri mUri) {
        initExoPlayer();
        if (mUri == null) {
            return;
        }
        DefaultDataSourceFactory dataSourceFactory;
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        dataSourceFactory = new DefaultDataSourceFactory(
                getContext(), Util.getUserAgent(getContext(), getString(R.string.app_name)));

        ExtractorMediaSource mVideoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mUri);

        player.prepare(mVideoSource);
        player.setPlayWhenReady(true);
        // The fragment listens for state changes so it can show the spinner and rewind at the end.
        player.addListener(this);


    }


    /**
     * Clearing the field lets initExoPlayer build a new player if a video is shown again.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Does nothing when no player exists yet; pausing keeps the position, and exceptions are
     * swallowed.
     */
    private void pausePlayer() {
        try {
            if (player != null) {
                player.setPlayWhenReady(false);
                player.getPlaybackState();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Counterpart of pausePlayer; the same null check lets lifecycle calls run before any video
     * was shown.
     */
    private void resumePlayer() {

        try {
            if (player != null) {
                player.setPlayWhenReady(true);
                player.getPlaybackState();
            }
        } catch (Exception e) {

        }

    }

    /**
     * Scales the picked image, passing 100 in post mode and 85 otherwise, stores the scaled path
     * in mSelectedImage and loads it into the crop view. If either step throws, the current crop
     * info is saved to cropInfo and the view keeps what it had.
     */
    public void setImage(String imgURL) {
        Log.d(TAG, "setImage: setting image");
        try {
            mSelectedImage = ImageUtil.getScaledImage(profile ? 100 : 85, getActivity(), imgURL);
            galleryImage.setImageFilePath(mSelectedImage);
        } catch (Exception e) {
            cropInfo = galleryImage.getCropInfo();

        }

    }

    /**
     * Only onPlayerStateChanged acts; the other callbacks are required by Player.EventListener and
     * do nothing.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Buffering shows the spinner and ready hides it; at the end the player seeks to 0,
        // rewinding the clip.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                Log.e(TAG, "onPlayerStateChanged: Buffering video.");
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);

                }
                break;
            case Player.STATE_ENDED:
                Log.d(TAG, "onPlayerStateChanged: Video ended.");
                player.seekTo(0);
                break;
            case Player.STATE_IDLE:

                break;
            case Player.STATE_READY:

                Log.e(TAG, "onPlayerStateChanged: Ready to play.");
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    /**
     * Opens CreatePostFragment with the current path, crop key and text; unlike the choose handler
     * it commits the replace before popping the back stack, and errors are swallowed.
     */
    private void backToEditPost() {

        Bundle bundle = new Bundle();
        bundle.putString("image", mSelectedImage);
        bundle.putString("scale", scale);
        bundle.putString("text", getArguments().getString("text"));
        CreatePostFragment fragment = new CreatePostFragment();
        fragment.setArguments(bundle);

        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment).commit();
            getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {

        }
    }


    /**
     * The grant result comes back to this fragment's onRequestPermissionsResult. In the rationale
     * branch, the list is loaded right after the request, before the user answers.
     */
    private void checkAndRequestForPermission() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, a toast asks the user to accept before the request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                Toast.makeText(getContext(), "Please accept for required permission", Toast.LENGTH_SHORT).show();

                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
                if (callingFragment.equals("post")) {
                    imagesList = ImageUtil.getGallery(getActivity());
                } else {
                    imagesList = ImageUtil.getPhotos(getActivity());
                }

            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
            }
        } else {

            // Permission is already granted, so the list loads at once and the grid built in
            // onCreateView has items.
            if (callingFragment.equals("post")) {
                imagesList = ImageUtil.getGallery(getActivity());
            } else {
                imagesList = ImageUtil.getPhotos(getActivity());
            }
        }
    }

    /**
     * Once storage access is granted, the list is loaded and the grid filled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission is now granted, so this call takes the granted branch and only loads
            // imagesList; the grid is then rebuilt from it.
            checkAndRequestForPermission();
            setupGridView("Gallery");
        }
    }

}
