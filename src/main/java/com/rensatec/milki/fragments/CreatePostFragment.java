/*
 * Builds a new post from a caption, an optional photo or an optional video, and hands it to the
 * hosting activity as a result; the fragment itself writes nothing to Firestore. onCreate copies
 * the launch arguments into fields, some of them static, and onViewCreated then sets up one of
 * three layouts: text only, a photo with filter thumbnails and brightness, saturation and contrast
 * sliders, or a video previewed in ExoPlayer. The caption watcher colors words that start with #
 * or @. The post button reserves a Firestore document id and sends FCM messages to followers'
 * tokens. It then finishes the activity with a "post" bundle, after background encoding for photos
 * and compression for videos of 1024 bytes or more.
 */
package com.rensatec.milki.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.naver.android.helloyako.imagecrop.model.CropInfo;
import com.rensatec.milki.GalleryFragment;
import com.rensatec.milki.R;
import com.rensatec.milki.adapter.GridImageAdapter;
import com.rensatec.milki.custom.ScalingImageView;
import com.rensatec.milki.custom.ThumbnailItemAdapter;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.TextSpan;
import com.rensatec.milki.notifications.APIService;
import com.rensatec.milki.notifications.Client;
import com.rensatec.milki.notifications.Cloudmessage;
import com.rensatec.milki.notifications.Data;
import com.rensatec.milki.notifications.MyResponse;
import com.rensatec.milki.notifications.Token;
import com.rensatec.milki.utils.IEditPhotoChangeListener;
import com.rensatec.milki.utils.ImageUtil;
import com.rensatec.milki.utils.MCallBack;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;
import com.zomato.photofilters.FilterPack;
import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;
import com.zomato.photofilters.utils.ThumbnailItem;
import com.zomato.photofilters.utils.ThumbnailsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * As a Player.EventListener it drives the buffering spinner and the replay at the end of a clip.
 * As a FiltersListListener it receives preset taps from the thumbnail strip. As a SeekBar listener
 * it previews the three slider adjustments and then bakes them in.
 */
public class CreatePostFragment extends Fragment implements Player.EventListener, ThumbnailItemAdapter.FiltersListListener, SeekBar.OnSeekBarChangeListener {

    View backBtn;

    /**
     * These are static, so they outlive the fragment and are shared by every instance.
     * selectedImage is reset in onCreate, in onStop when the screen closes and by the close
     * button, so a later screen doesn't pick up old media.
     */
    public static CropInfo cropInfo;
    /**
     * Each tap after the first flips playing; a true value goes with pausing and showing the play
     * button, and false goes with resuming.
     */
    public static boolean video, playing;
    public static String selectedImage = "";
    private static Matrix matrix;
    private APIService apiService;
    ImageView showEdit;
    ImageView cancel;
    RecyclerView recyclerView;
    private ImageView playBtn;
    private PlayerView videoFullScreenPlayer;
    private SimpleExoPlayer player;
    private ProgressBar progressBar;
    ScalingImageView postImage;
    TextView txtPost;
    TextView txtHash;
    TextView txtFriend;
    TextView txtAddImage;

    /**
     * Filled from each successful token query in sendFcmNotification, then walked to send one
     * message per entry.
     */
    private List<Token> mTokens = new ArrayList<>();

    private int quality = 70, thumbQuality = 7;

    /**
     * Greeting built per recipient in sendFcmNotification; if building it throws, the previous
     * recipient's greeting is sent again.
     */
    String title = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the Glide calls in onEditComplete and onContrastChanged, which load through
        // this context rather than through getActivity.
        this.context = context;
    }

    /**
     * Creates the player only once, with adaptive track selection, and binds it to the player
     * view; after releasePlayer nulls the field, the next call builds a fresh player.
     */
    private void initExoPlayer() {
        if (player == null) {
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = ExoPlayerFactory.newSimpleInstance(getContext(), new DefaultRenderersFactory(getContext()), trackSelector);
            videoFullScreenPlayer.setPlayer(player);
        }
    }

    /**
     * Called from the play button, either on the first tap or after the player has been released.
     * It makes sure a player exists, even when the Uri is null, then prepares an extractor source
     * for the local path, starts playback as soon as it is ready and registers this fragment for
     * state callbacks.
     */
    private void buildMediaSource(Uri mUri) {
        initExoPlayer();
        if (mUri == null) {
            return;
        }
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), getString(R.string.app_name)));
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(mUri);
        player.prepare(videoSource);
        player.setPlayWhenReady(true);
        player.addListener(this);
    }

    /**
     * Nulling the field turns later pausePlayer and resumePlayer calls into no-ops and lets
     * initExoPlayer build a new player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Clearing playWhenReady pauses but keeps the position, so resumePlayer continues from the
     * same frame.
     */
    private void pausePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    private void resumePlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Buffering shows the spinner and ready hides it. At the end the player seeks back to the
        // start; playWhenReady is still set, so the clip plays again in a loop.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                Log.e("Constraints", "onPlayerStateChanged: Buffering video.");
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
            case Player.STATE_ENDED:
                Log.d("Constraints", "onPlayerStateChanged: Video ended.");
                player.seekTo(0);
                break;
            case Player.STATE_IDLE:

                break;
            case Player.STATE_READY:
                Log.e("Constraints", "onPlayerStateChanged: Ready to play.");
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * The remaining listener callbacks are required by the interface and do nothing here.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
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

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    /**
     * Reads the launch arguments. "image" locates the chosen media and is empty for a text post,
     * "video" selects the player path, and "text" holds a caption. Any failure here, such as
     * missing arguments, is swallowed; video and selectedImage are cleared first, so only the
     * arguments set them, even before an earlier composer has stopped. "scale"
     * must be present, since onViewCreated and the post button call equals on it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        video = false;
        selectedImage = "";
        try {
            Bundle bundle = getArguments();
            selectedImage = bundle.getString("image", "");
            scale = bundle.getString("scale");
            video = bundle.getBoolean("video");
            content = bundle.getString("text", "");
        } catch (Exception e) {
        }
        // Retrofit service built against the FCM endpoint that the fcm_base_url setting names.
        apiService = Client.getClient(getString(R.string.fcm_base_url)).create(APIService.class);

    notify=true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Focus goes to the caption field, which onViewCreated has already bound by this point.
        edtContent.requestFocus();
    }

    /**
     * The keyboard is requested only when the view actually takes focus, and the request is
     * flagged as implicit rather than user-initiated.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Load thumbnail filter icons in background.
     */
    private void loadThumbnails() {
        Log.d("ImageFilters", "run: load thumbnailCalled");

        // Tracks the filters already added, so a filter the pack returns twice yields only one
        // thumbnail; contains compares with equals.
        List<Filter> usedFilters = new ArrayList<Filter>();
        // Taken now, as the user may leave and detach the fragment before the worker ends.
        Activity activity = getActivity();
        Runnable r = () -> {
            Bitmap thumbImg;

            // Thumbnails are drawn from the unedited source, so they never show preset or slider
            // changes.
            thumbImg = originalBitmap;

            Log.d("ImageFilters", "run: " + thumbImg);
            // Without a decoded photo the worker stops before it touches the list or the adapter.
            if (thumbImg == null) return;

            // clear previous filters loaded
            ThumbnailsManager.clearThumbs();
            // Clears both the library's shared queue and the adapter's list, so a reload does not
            // stack a second set of thumbnails.
            thumbnailItems.clear();

            // add normal bitmap first
            ThumbnailItem thumbnailItem = new ThumbnailItem();
            thumbnailItem.image = thumbImg;
            thumbnailItem.filterName = "Normal";
            // The "Normal" entry carries no filter, which gives the first slot the plain image.
            ThumbnailsManager.addThumb(thumbnailItem);

            List<Filter> filters = FilterPack.getFilterPack(activity);
            Log.d("ImageFilters", "loadThumbnails: " + filters);

            for (Filter filter : filters) {

                ThumbnailItem item = new ThumbnailItem();
                item.image = thumbImg;
                item.filter = filter;
                item.filterName = filter.getName();

                if (!usedFilters.contains(item.filter)) {
                    ThumbnailsManager.addThumb(item);
                }
                usedFilters.add(item.filter);
                Log.d("ImageFilters", "loadThumbnailsLoop: " + item.filterName);
            }

            Log.d("ImageFilters", "loadThumbnailsBefore: " + thumbnailItems);
            // processThumbs renders every queued thumbnail. The results are appended to the same
            // list the adapter was built with, which is why a notify is all that is needed
            // afterwards.
            thumbnailItems.addAll(ThumbnailsManager.processThumbs(activity));
            // The adapter is notified on the UI thread, through the activity taken before the
            // worker started.
            activity.runOnUiThread(() -> {
                Log.d("ImageFilters", "run: setting adapter");
                adapter.notifyDataSetChanged();
            });
            Log.d("ImageFilters", "loadThumbnailsAfter: " + thumbnailItems);
        };

        new Thread(r).start();
    }

    private Fragment selectPhotoFragment, mentionFriendFragment;
    String content = "";
    /**
     * True until the first play-button tap, which builds the media source; later taps only pause
     * or resume.
     */
    boolean first = true;
    TextInputEditText edtContent;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create, container, false);
    }

    /**
     * Brings the view to the front and restarts its fade: it jumps to full opacity, waits 1000 ms,
     * then fades to fully transparent over 600 ms. Cancelling first stops a fade left over from an
     * earlier tap.
     */
    private void animateView(View v) {
        if (v != null) {
            v.bringToFront();
        }
        v.animate().cancel();
        v.setAlpha(1f);
        v.animate().alpha(0f).setDuration(600).setStartDelay(1000);
    }

    /**
     * Binds the views, sizes the preview from scale, and then sets up one of three states from
     * selectedImage and video. The listeners registered here read the shared fields when tapped,
     * not when registered, so cancel and the post button see the current video, isPhoto and
     * selectedImage.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backBtn = view.findViewById(R.id.back_btn);
        txtPost = view.findViewById(R.id.save);
        edtContent = view.findViewById(R.id.edt_content);
        txtHash = view.findViewById(R.id.hash);
        txtFriend = view.findViewById(R.id.friends);
        txtAddImage = view.findViewById(R.id.add_image);
        cl_Image = view.findViewById(R.id.img_container);
        videoFullScreenPlayer = view.findViewById(R.id.videoFullScreenPlayer);
        progressBar = view.findViewById(R.id.spinnerVideoDetails);
        playBtn = view.findViewById(R.id.ic_play_button);
        postImage = view.findViewById(R.id.post_image);
        recyclerView = view.findViewById(R.id.gridView);
        cancel = view.findViewById(R.id.close);
        editPhotoCL = view.findViewById(R.id.edit_filters);
        showEdit = view.findViewById(R.id.filter);
        brightnessSeekbar = view.findViewById(R.id.brightness);
        saturationSeekbar = view.findViewById(R.id.saturation);
        contrastSeekbar = view.findViewById(R.id.constraint);
        brPercent = view.findViewById(R.id.brightness_percent);
        satPercent = view.findViewById(R.id.saturation_percent);
        contPercent = view.findViewById(R.id.constraint_percent);

        backBtn.setOnClickListener(v -> {
            getActivity().finish();
        });
        // Asks the window to show the keyboard when this screen takes focus, so typing can start
        // at once.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        // The watcher is attached before the caption is seeded, so a caption passed in the
        // arguments enables the post button and gets its tags colored.
        edtContent.addTextChangedListener(new TextChange());
        edtContent.setText(content);
        txtHash.setOnClickListener(v -> {
            appendSymbol("#");
        });

        txtFriend.setOnClickListener(v -> {
            appendSymbol("@");

        });
        // getLayoutParams returns the view's own params object, and the photo branch later sets
        // this same object back on postImage with the ratio chosen below.
        layoutParams = (ConstraintLayout.LayoutParams) postImage.getLayoutParams();

        // Maps the scale code to an aspect ratio: "llx" gives 16:9, "xxl" 9:12, "lx" 3:2, "xl"
        // 3:4, and any other value 1:1.
        if (scale.equals("llx")) {
            layoutParams.dimensionRatio = "16:9";

        } else if (scale.equals("xxl")) {
            layoutParams.dimensionRatio = "9:12";
        } else if (scale.equals("lx")) {
            layoutParams.dimensionRatio = "3:2";
        } else if (scale.equals("xl")) {
            layoutParams.dimensionRatio = "3:4";
        } else
            layoutParams.dimensionRatio = "1:1";

        // The adapter holds this list, and loadThumbnails clears and refills it later, so the list
        // must exist before the photo branch calls loadThumbnails.
        thumbnailItems = new ArrayList<>();
        adapter = new ThumbnailItemAdapter(thumbnailItems, this, getActivity());


        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // An empty path means a text-only post: the media views stay as inflated and isPhoto stays
        // false.
        if (!selectedImage.isEmpty()) {
            if (!video) {

                // Three bitmaps start from the same decoded photo: originalBitmap stays untouched,
                // filteredBitmap becomes the base for preset filters, and finalBitmap is the image
                // that gets posted. Both copies are mutable ARGB_8888 so that filters can write to
                // them.
                originalBitmap = ImageUtil.getBitmap(selectedImage);
                filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                finalBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

                brightnessSeekbar.setOnSeekBarChangeListener(this);
                saturationSeekbar.setOnSeekBarChangeListener(this);
                contrastSeekbar.setOnSeekBarChangeListener(this);
                showEdit.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                // The slider listeners are attached just above, so any progress this changes runs
                // through onProgressChanged. The defaults map to the reset values: contrast 10
                // gives 1.0, and saturation 0 gives (0 + 10) × 0.1 = 1.0.
                resetControls();
                // Toggles the adjustment panel and fades the filter button out again; editing is
                // shared with the container's tap handler.
                showEdit.setOnClickListener(v -> {
                    editing = !editing;
                    if (editing) {
                        editPhotoCL.setVisibility(View.VISIBLE);
                    } else {
                        editPhotoCL.setVisibility(View.GONE);
                    }
                    animateView(showEdit);
                });

                // Tapping the photo flips the same editing flag but shows or hides the filter
                // button instead of the panel. After a photo tap, the next button tap therefore
                // sees the flipped value.
                cl_Image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editing = !editing;
                        if (editing) {
                            showEdit.setVisibility(View.VISIBLE);
                        } else {
                            showEdit.setVisibility(View.GONE);
                        }

                    }
                });
                // The panel starts visible while editing starts false, so the first filter-button
                // tap sets editing to true and the panel stays visible.
                editPhotoCL.setVisibility(View.VISIBLE);
                loadThumbnails();
            }

            txtAddImage.setVisibility(View.GONE);
            cl_Image.setVisibility(View.VISIBLE);
            // Drops the chosen media: the player is released for a video, the static path and the
            // flags are cleared, and the post button stays enabled only if the caption has text.
            // It then pops the activity's fragment back stack.
            cancel.setOnClickListener(v -> {
                if (video) {
                    releasePlayer();
                }
                txtAddImage.setVisibility(View.VISIBLE);
                cl_Image.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                isPhoto = false;
                video = false;
                selectedImage = "";
                txtPost.setEnabled(edtContent.getText().length() > 0);

                getActivity().getSupportFragmentManager().popBackStack();
                edtContent.requestFocus();
            });

            // A video shows the player and the play button instead of the photo and its editing
            // tools; playback does not start until the first tap.
            if (video) {
                editPhotoCL.setVisibility(View.GONE);
                showEdit.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);

                Log.d("Constraints", "onCreateView: fideo " + video);
                videoFullScreenPlayer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                postImage.setVisibility(View.GONE);
                playBtn.setVisibility(View.VISIBLE);
                // Trace: the first tap hides the button and builds the source. Once a tap on the
                // player has paused playback (playing is true), a button tap sets playing to false
                // and resumes, or rebuilds the source if the player was released in the meantime.
                playBtn.setOnClickListener(v -> {
                        if (first) {
                            first = false;
                            playBtn.setVisibility(View.GONE);
                            buildMediaSource(Uri.parse(selectedImage));
                        } else {
                            playing = !playing;
                            if (playing) {
                                playBtn.setVisibility(View.VISIBLE);
                                pausePlayer();
                            } else {
                                playBtn.setVisibility(View.GONE);
                                if (player != null) {
                                    resumePlayer();
                            } else{
                                    buildMediaSource(Uri.parse(selectedImage));
                                }
                            }
                        }
                });

                // Acts once a tap, when the finger lifts. Returning false lets the player view
                // still receive every event.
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
            } else {
                // A photo shows the preview and the editing tools. The ratio chosen from scale is
                // applied here, and Glide loads the original file centered inside the view, with a
                // placeholder until it arrives.
                editPhotoCL.setVisibility(View.VISIBLE);
                showEdit.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                postImage.setLayoutParams(layoutParams);
                Log.d("Constraints", "onCreateView: fideo " + video);
                videoFullScreenPlayer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                playBtn.setVisibility(View.GONE);
                postImage.setVisibility(View.VISIBLE);

                RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.image);
                options.centerInside();
                Glide.with(getActivity()).setDefaultRequestOptions(options).load(selectedImage).into(postImage);
            }
            // Set for photo and video alike; it routes the post button to the media paths and
            // keeps the button enabled when the caption is empty.
            isPhoto = true;
        }
        // Opens the gallery in this fragment's container and passes the current caption as "text",
        // so the caption travels with the gallery's arguments. The transaction goes on the back
        // stack under "select".
        txtAddImage.setOnClickListener(v -> {
            Fragment selectPhotoFragment = new GalleryFragment();
            Bundle bundle = new Bundle();

            bundle.putString("title", "post");
            bundle.putString("text", edtContent.getText().toString());
            selectPhotoFragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("select").replace(R.id.fragment_container, selectPhotoFragment).commit();

        });

        // Every touch on the caption asks for the keyboard; returning false leaves cursor
        // placement and selection to the field.
        edtContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showSoftKeyboard(v);
                return false;
            }
        });

        if (isPhoto) {
            txtPost.setEnabled(true);
        }
        // Offline, only a toast appears. Online, it picks the "Videos" or "Posts" collection,
        // takes a new id from document(), which writes nothing, and fills the map that travels in
        // the result.
        txtPost.setOnClickListener(v -> {
            boolean internet = Utils.isInternetAvailable(getActivity());

            if (internet) {
                Utils.closeKeyboard(getActivity());
                String type = video ? "Videos" : "Posts";

                DocumentReference postRef = FirebaseFirestore.getInstance().collection(type).document();
                HashMap<String, Object> postMap = new HashMap<>();
                postMap.put("postid", postRef.getId());
                postMap.put("description", edtContent.getText().toString());
                postMap.put("publisher", FirebaseAuth.getInstance().getCurrentUser().getUid());
                // For a video the string from getDurationFromVideo is parsed and divided by 1000,
                // so "15000" becomes 15; for a photo the key holds the current epoch milliseconds.
                postMap.put("time", video ? (Long.parseLong(GridImageAdapter.getDurationFromVideo(selectedImage)) / 1000) : System.currentTimeMillis());
                // Encodes scale as a count: "xl" and "xxl" give 1, "lx" gives 2, "llx" gives 3,
                // and any other code, which the preview shows at 1:1, gives 0.
                int shareCount = 0;
                if (scale.equals("xl") || scale.equals("xxl"))
                    shareCount = 1;
                else if (scale.equals("lx"))
                    shareCount = 2;
                else if (scale.equals("llx"))
                    shareCount = 3;
                postMap.put("shareCount", shareCount);
                // Messages go out before the media path starts and do not depend on its outcome;
                // the id is already fixed, so the post can be named now.
                sendFcmNotification(postRef.getId());
                // An exception thrown while starting either media path is swallowed; the toast is
                // then skipped and the screen stays open.
                if (isPhoto) {
                    try {
                        if (video) {
                            returnVideoPost(postRef.getId(), postMap);
                            Toast.makeText(getActivity(), "Video uploading in background", Toast.LENGTH_LONG).show();
                        } else {
                            returnPhotoPost(postRef.getId(), postMap);
                            Toast.makeText(getActivity(), "Uploading photo in background", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // A text post returns at once: the single map is wrapped in an ArrayList under
                    // "postmap", next to the id and the "Text" title.
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", postRef.getId());
                    bundle.putString("title", "Text");
                    ArrayList<Map<String, Object>> maps = new ArrayList<>();
                    maps.add(postMap);
                    bundle.putSerializable("postmap", maps);
                    returnIntent.putExtra("post", bundle);
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                }
            } else {
                Toast.makeText(getContext(), "No internet Connection", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Always appends at the end of the text, then puts the cursor one past the old selection end.
     * From "hi" with the cursor at 2 this gives "hi#" with the cursor at 3; the new index can
     * never exceed the new length.
     */
    private void appendSymbol(String symbol) {
        int cursorOldPosition = edtContent.getSelectionEnd();
        edtContent.setText(edtContent.getText() + "" + symbol);
        //set cursor at moved position
        edtContent.setSelection(cursorOldPosition + 1);
    }


    /**
     * For videos of 1024 bytes or more, the result is returned only after compression succeeds,
     * from a listener that runs after this method has returned. Any exception thrown here is only
     * logged and leaves the screen open.
     */
    private void returnVideoPost(String id, HashMap<String, Object> postMap) {
        // Taken now: compression may end after the user has left and the fragment is detached.
        Activity activity = getActivity();
        try {
            // The thumbnail is the platform's mini frame of the video, compressed at quality 20.
            byte[] thumbData = ImageUtil.getBytesFromBitmap(getVideoThumbnail(selectedImage), 20);
            byte[] videoData = ImageUtil.getVideoBytes(new File(selectedImage));
            Intent returnIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("id", id);
            bundle.putString("title", "Videos");
            bundle.putByteArray("thumbData", thumbData);

            File f = null;
            try {
                // A random name in the app's files directory; if creation fails, f stays null and
                // the getPath call below throws into the outer catch.
                f = File.createTempFile(UUID.randomUUID().toString(), ".mp4", getActivity().getFilesDir());

            } catch (IOException e) {
                e.printStackTrace();
            }

            File videoFile = f;
            long videoLength = new File(selectedImage).length();

            // Files under 1024 bytes skip compression and return the original path as "videoData".
            if (videoLength < 1024) {
                ArrayList<Map<String, Object>> maps = new ArrayList<>();
                maps.add(postMap);
                bundle.putString("selected", selectedImage);
                bundle.putString("videoData", selectedImage);
                bundle.putSerializable("postmap", maps);
                returnIntent.putExtra("post", bundle);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            } else {
                // Quality follows the file size in bytes: under 1,536,000 gives VERY_HIGH, under
                // 2,560,000 HIGH, over 7,168,000 LOW, and anything else MEDIUM. A 5,000,000-byte
                // file fails every test and keeps MEDIUM.
                VideoQuality videoQuality = VideoQuality.MEDIUM;
                if (videoLength < (1536000)) {
                    videoQuality = VideoQuality.VERY_HIGH;
                }else if (videoLength < (2560000)) {
                    videoQuality = VideoQuality.HIGH;

                } else if (videoLength > (7168000)) {
                    videoQuality = VideoQuality.LOW;

                }
                VideoCompressor.start(selectedImage, videoFile.getPath(), new CompressionListener() {
                    @Override
                    public void onStart() {
                        // Compression start
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage("Preparing your video");
                        progressDialog.show();

                        Log.d("VideoCompression", "onStart: started");
                    }

                    @Override
                    public void onSuccess() {
                        // On Compression success
                        progressDialog.dismiss();
                        // Uses the activity captured before compression, because the fragment may
                        // be detached by now; "videoData" points at the compressed temp file.
                        ArrayList<Map<String, Object>> maps = new ArrayList<>();
                        maps.add(postMap);
                        bundle.putString("selected", selectedImage);
                        bundle.putString("videoData", videoFile.getAbsolutePath());
                        bundle.putSerializable("postmap", maps);
                        returnIntent.putExtra("post", bundle);
                        activity.setResult(Activity.RESULT_OK, returnIntent);
                        activity.finish();

                        Log.d("VideoCompression", "onSuccess: " + videoFile.length());
                    }

                    @Override
                    public void onFailure(String failureMessage) {
                        // On Failure
                        progressDialog.dismiss();

                        // On failure nothing is returned and the activity is not finished, so the
                        // composer stays open.
                        Log.d("VideoCompression", "onFailure: " + failureMessage);
                    }

                    @Override
                    public void onProgress(float v) {
                        Log.d("VideoCompression", "onProgress: " + (v));
                    }

                    @Override
                    public void onCancelled() {
                        // On Cancelled
                    }
                }, videoQuality, false, false);

            }


        } catch (Exception e) {
            Log.d("Constraints", "uploadVideoError: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when the platform cannot produce a frame or when the call throws.
     */
    public static Bitmap getVideoThumbnail(String path) {
        Bitmap thumb = null;
        try {
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
        } catch (Exception e) {
        }
        return thumb;
    }

    /**
     * Clears the shared static path when the screen closes, so the next instance takes its media
     * only from its own arguments. A screen that only stops keeps it for when the user returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (getActivity().isFinishing()) selectedImage = "";
    }


    /**
     * Off the main thread, encodes finalBitmap at quality 100 and builds a thumbnail from the
     * source file rather than the edited bitmap. The result is then built and returned on the UI
     * thread. The activity and the path are taken first, since the user may leave before encoding
     * ends, which detaches the fragment and clears selectedImage.
     */
    private void returnPhotoPost(String id, HashMap<String, Object> postMap) {
        Activity activity = getActivity();
        String image = selectedImage;

        Thread bg_loader = new Thread(new Runnable() {
            @Override
            public void run() {
                // finalBitmap is read on this worker, so it carries whatever preset and slider
                // result was last baked in.
                byte[] imageData = ImageUtil.getBytesFromBitmap(finalBitmap, 100);
                Bitmap thumbBitmap = ImageUtil.getThumbnailBitmap(image, 25);
                Log.d("Dana", "imageByteArray: " + imageData);
                Log.d("Dana", "thumbBitmap: " + thumbBitmap);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent returnIntent = new Intent();
                        // The thumbnail built by getThumbnailBitmap with argument 25 is compressed
                        // at quality 100 here, on the UI thread.
                        byte[] thumbData = ImageUtil.getBytesFromBitmap(thumbBitmap, 100);
                        Log.d("Dana", "thumbByteArray: " + imageData);
                        Bundle bundle = new Bundle();
                        // The bundle carries the id, the title, the source path, the full image
                        // bytes, the thumbnail bytes and the one-map list under "postmap".
                        bundle.putString("id", id);
                        bundle.putString("title", "Posts");
                        bundle.putString("selected", image);
                        bundle.putByteArray("imageData", imageData);
                        bundle.putByteArray("thumbData", thumbData);
                        ArrayList<Map<String, Object>> maps = new ArrayList<>();
                        maps.add(postMap);
                        bundle.putSerializable("postmap", maps);

                        returnIntent.putExtra("post", bundle);
                        activity.setResult(Activity.RESULT_OK, returnIntent);
                        activity.finish();
                    }
                });
            }
        });
        bg_loader.start();
    }

    /**
     * Asks Firestore for up to 15 "Tokens" documents whose user.followings array contains the
     * current user's id, ordered by token descending, and sends each owner an FCM message through
     * apiService. All of it runs asynchronously and every failure is swallowed, so posting never
     * waits on it or reacts to it.
     */
    private void sendFcmNotification(String postId) {
        Log.d("Constraints", "sendMessageToDepartment: sending message to selected departments.");
        try {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                FirebaseFirestore.getInstance().collection("Tokens")
                        .whereArrayContains("user.followings",firebaseUser.getUid())
                        .orderBy("token", Query.Direction.DESCENDING).limit(15).get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                    Token token = documentSnapshot.toObject(Token.class);
                                    mTokens.add(token);
                                }
                                Retrofit retrofit = new Retrofit.Builder()
                                        .baseUrl(BASE_URL)
                                        .addConverterFactory(GsonConverterFactory.create())
                                        .build();

                                for (Token token : mTokens) {
                                    Log.d("Constraints", "sendMessageToDepartment: sending to token: " + token);

                                    try {
                                        // The greeting uses the first word of the username: "first
                                        // last" gives "Hi first!", while a name without a space is
                                        // used whole.
                                        if (token.getUser().getUsername().contains(" ")) {
                                            title = "Hi " + token.getUser().getUsername().substring(0, token.getUser().getUsername().indexOf(" ")) + "!";
                                        } else {
                                            title = "Hi " + token.getUser().getUsername() + "!";
                                        }
                                    } catch (Exception e) {
                                    }
                                    try {
                                        String text = UserUtil.getCurrentUser(getActivity()).getFullname() + " just created a new post";

                                        // Data carries the sender id, the recipient uid, the
                                        // message text, the greeting, the post id, the "other"
                                        // label and the launcher icon id.
                                        Data data = new Data(FirebaseAuth.getInstance().getCurrentUser().getUid(), token.getUid(),
                                                text, title, postId, "other", R.mipmap.ic_launcher);
                                        Cloudmessage cloudmessage = new Cloudmessage(data, token.getToken());
                                        apiService.sendNotification(cloudmessage)
                                                .enqueue(new Callback<MyResponse>() {
                                                    @Override
                                                    public void onResponse(Call<MyResponse> call, Response<MyResponse> response) {
                                                        // Only an HTTP 200 reply is read, and its success
                                                        // count is not acted on.
                                                        if (response.code() == 200) {
                                                            int future = response.body().success;

                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<MyResponse> call, Throwable t) {
                                                    }
                                                });
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
            }

        } catch (Exception e) {
        }

    }

    Context context;
    /**
     * originalBitmap is only read after decoding. filteredBitmap is a fresh copy of it on each
     * preset tap and is the base onEditComplete starts from. finalBitmap is rewritten by preset
     * taps and slider releases, and it is what returnPhotoPost encodes.
     */
    Bitmap originalBitmap;
    Bitmap filteredBitmap;
    Bitmap finalBitmap;
    IEditPhotoChangeListener listener;
    List<ThumbnailItem> thumbnailItems;
    /**
     * Replaced in onCreate by the "scale" argument.
     */
    String scale = "";

    /**
     * cl_Image wraps the preview and takes the tap that toggles the filter button; editPhotoCL
     * holds the sliders.
     */
    ConstraintLayout cl_Image, editPhotoCL;
    ConstraintLayout.LayoutParams layoutParams;
    ProgressDialog dialog;
    private ThumbnailItemAdapter adapter;
    Post post;
    MCallBack mCallBack;
    ProgressDialog progressDialog;
    private Bitmap compressedImageFile;
    private Bitmap compressedThumbFile;

    /**
     * notify is set in onCreate. isPhoto marks chosen media, photo or video. editing is the toggle
     * shared by the filter button and the preview container.
     */
    boolean notify, isPhoto, editing;

    /**
     * Resets the sliders, takes a fresh copy of the original so presets never stack, and shows the
     * spinner until glideListener hides it. finalBitmap is copied from filteredBitmap after the
     * filter call, which discards any slider result it held.
     */
    @Override
    public void onFilterSelected(Filter filter) {
        resetControls();
        filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        progressBar.setVisibility(View.VISIBLE);
        Glide.with(getActivity()).load(filter.processFilter(filteredBitmap)).listener(glideListener).into(postImage);
        finalBitmap = filteredBitmap.copy(Bitmap.Config.ARGB_8888, true);

    }

    /**
     * Base host for the Retrofit builder in sendFcmNotification.
     */
    private static final String BASE_URL = "https://fcm.googleapis.com/";

    /**
     * Called only from the watcher. previousString is set first, so the setText in
     * changeTextColor, which fires the watcher again, is skipped there instead of looping.
     */
    private void checkHashnMentions(String userText) {
        previousString = userText;
        String arr[] = userText.split(" ");

        boolean added = false;
        for (String string : arr) {
            if (string.length() > 0) {
                // Word positions come from lastIndexOf on the whole text, so a tag typed twice
                // maps both times to its last occurrence: in "#a x #a" both spans become 5 to 7.
                if (string.charAt(0) == '@' || string.charAt(0) == '#') {
                    int start = userText.lastIndexOf(string);
                    int end = start + string.length();

                    textSpanList.add(new TextSpan(start, end));
                    added = true;
                } else {
                    // added reflects only the last non-empty word, so colors are reapplied only
                    // when the text ends in a tag; spans keep accumulating in textSpanList either
                    // way.
                    added = false;
                }
            }
        }
        if (added) {
            changeTextColor(userText, new SpannableStringBuilder(userText));
        }
    }

    /**
     * Sets one blue span per recorded range. A range that no longer fits the text makes setSpan
     * throw; the list and previousString are then cleared and the text is left as it was.
     * Otherwise the spanned text replaces the field and the cursor returns to its old end.
     */
    private void changeTextColor(String userText, SpannableStringBuilder str) {
        if (textSpanList.size() > 0) {
            for (TextSpan textSpan : textSpanList) {
                try {
                    str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue2)), textSpan.getStart(), textSpan.getEnd(), 0);
                } catch (Exception e) {
                    textSpanList.clear();
                    previousString = "";
                    return;
                }
            }
        }
        int selectionStart = edtContent.getSelectionEnd();
        edtContent.setText(str);
        edtContent.setSelection(selectionStart);
    }

    /**
     * Hides the spinner whether the load fails or succeeds; returning false leaves Glide to set
     * the image or its error drawable as usual.
     */
    RequestListener glideListener = new RequestListener() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            progressBar.setVisibility(View.GONE);
            return false;
        }
    };


    float selectedWidth, selectedHeight, selectedScale;
    /**
     * The three values onEditComplete bakes in together; resetControls sets them to 0, 1.0 and
     * 1.0.
     */
    int brightnessFinal;
    float saturationFinal;
    float contrastFinal;
    SeekBar brightnessSeekbar, saturationSeekbar, contrastSeekbar;
    TextView brPercent, satPercent, contPercent;

    /**
     * Maps raw progress to filter values: brightness uses the progress as is, saturation uses
     * (progress + 10) × 0.1, so 5 gives 1.5, and contrast uses progress × 0.1, so 10 gives 1.0.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        if (seekBar.getId() == R.id.brightness) {
            onBrightnessChanged(progress);
        } else if (seekBar.getId() == R.id.saturation) {
            onSaturationChanged((progress + 10) * .1f);
        } else if (seekBar.getId() == R.id.constraint) {
            onContrastChanged(progress * .1f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        onEditStarted();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing any slider bakes all three current values into finalBitmap.
        onEditComplete();
    }

    public void resetControls() {
        brightnessSeekbar.setProgress(0);
        contrastSeekbar.setProgress(10);
        saturationSeekbar.setProgress(0);
        brightnessFinal = 0;
        saturationFinal = 1.0f;
        contrastFinal = 1.0f;
    }

    /**
     * Always starts from a copy of filteredBitmap, so repeated releases do not compound:
     * brightness, then saturation, then contrast are applied once to the preset result. The new
     * finalBitmap is shown and is what a photo post encodes.
     */
    public void onEditComplete() {
        Bitmap temp = filteredBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Filter myFilter = new Filter();
        myFilter.addSubFilter(new BrightnessSubFilter(brightnessFinal));
        myFilter.addSubFilter(new SaturationSubfilter(saturationFinal));
        myFilter.addSubFilter(new ContrastSubFilter(contrastFinal));

        finalBitmap = myFilter.processFilter(temp);

        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.placeholder);
        Glide.with(context).applyDefaultRequestOptions(options).load(finalBitmap).listener(glideListener).into(postImage);
    }

    public void onEditStarted() {
    }

    /**
     * While dragging, the preview applies only this adjustment on top of finalBitmap, which
     * already carries the sliders baked in earlier; the stored value counts only when
     * onEditComplete runs. The label shows the factor truncated, so 1.5 reads "1".
     */
    public void onContrastChanged(float value) {
        contrastFinal = value;
        contPercent.setText("" + (int) value);
        Filter myFilter = new Filter();
        myFilter.addSubFilter(new ContrastSubFilter(value));
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.placeholder);
        Glide.with(context).applyDefaultRequestOptions(options).load(myFilter.processFilter(finalBitmap.copy(Bitmap.Config.ARGB_8888, true))).listener(glideListener).into(postImage);


    }

    /**
     * Uses the same preview scheme as contrast, for saturation; the label truncates too, so 1.9
     * reads "1".
     */
    public void onSaturationChanged(float value) {
        saturationFinal = value;
        satPercent.setText("" + (int) value);
        Filter myFilter = new Filter();
        myFilter.addSubFilter(new SaturationSubfilter(value));
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.placeholder);
        Glide.with(getActivity()).applyDefaultRequestOptions(options).load(myFilter.processFilter(finalBitmap.copy(Bitmap.Config.ARGB_8888, true))).listener(glideListener).into(postImage);
    }

    /**
     * Brightness is truncated to an int for both the filter and the label, and the label is
     * updated after the preview is requested.
     */
    public void onBrightnessChanged(float value) {
        this.brightnessFinal = (int) value;
        Filter myFilter = new Filter();
        myFilter.addSubFilter(new BrightnessSubFilter((int) value));
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.placeholder);
        Glide.with(getActivity()).applyDefaultRequestOptions(options).load(myFilter.processFilter(finalBitmap.copy(Bitmap.Config.ARGB_8888, true))).listener(glideListener).into(postImage);
        brPercent.setText("" + brightnessFinal);
    }

    /**
     * Keeps the post button, the text size and the tag colors in step with the caption on every
     * edit, including the setText calls made by appendSymbol and changeTextColor.
     */
    class TextChange implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            edtContent.requestFocus();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Posting is allowed with any text or with chosen media. Over 80 characters, the text
            // shrinks from size 25 to 16.
            String userText = edtContent.getText().toString();
            boolean longText = userText.length() > 80;
            if (userText.length() > 0 || isPhoto) {
                txtPost.setEnabled(true);
            } else {
                txtPost.setEnabled(false);
            }
            if (longText) {
                edtContent.setTextSize(16);
            } else {
                edtContent.setTextSize(25);
            }
            // Rescans only when the length differs from the last scanned length, the text is not
            // empty, it differs from the last colored text and it does not end with a space.
            // Typing "#tag " skips the space, and the next letter triggers the scan.
            if (userText.length() != initialStringLength && !userText.isEmpty() && !userText.equals(previousString))
                if (!userText.substring(userText.length() - 1).equals(" ")) {
                    initialStringLength = userText.length();
                    checkHashnMentions(userText);
                }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }


    /**
     * For a video, playback resumes on return whatever the playing flag says, so a clip paused by
     * a tap starts again; onPause keeps it paused while the screen is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (video) {
            resumePlayer();


        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (video) {
            pausePlayer();

        }
    }

    /**
     * Releases the player for a video so it is let go together with the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (video) {
            releasePlayer();


        }

    }

    /**
     * Tag-coloring state: the recorded span ranges, the last colored text and the length at the
     * last scan.
     */
    List<TextSpan> textSpanList = new ArrayList<>();
    String previousString = "";
    int initialStringLength = 0, intCount;
}
