/*
 * Shows one publisher's recent stories full screen as timed pages in a StoriesProgressView, then
 * plays loaded native ads through the same progress view. onCreate reads the "userid" and optional
 * "story" extras, shows the passed story at once and subscribes to Firestore for that publisher's
 * stories since yesterday. setImage loads each picture with Glide, starts or resumes the progress
 * once it is ready and records a view for other users' stories. The listener callbacks onNext and
 * onPrev move the shared counter index through storyList, and onComplete hands over to ad mode,
 * which populateUnifiedNativeAdView marks with showingAds. The owner gets view counts and
 * deletion, while other users can like or reply, and pressTime with limit separates a hold from a
 * tap.
 */
package com.rensatec.milki;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.rensatec.milki.chat.model.Message;
import com.rensatec.milki.fragments.ExploreFragment;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.Story;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.TimeInfo;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.shts.android.storiesprogressview.StoriesProgressView;

/**
 * The activity passes itself to the progress view in showUserStories, so page ends, skips and
 * reverses come back here as onNext, onPrev and onComplete.
 */
public class StoryActivity extends AppCompatActivity implements StoriesProgressView.StoriesListener {
    /**
     * Caps the Firestore query in getStories, so at most four of the publisher's stories are
     * loaded into storyList.
     */
    private static final long STORIES_PER_PAGE = 4;
    /**
     * The one progress view that runs first the story pages and then, after
     * populateUnifiedNativeAdView reconfigures it, the ad pages.
     */
    StoriesProgressView stpv;
    StoriesProgressView adStoriesProgressView;
    View reverse, skip;
    ImageView image, story_photo, story_delete, imgLike, imgPostCmt, imgReload;
    TextView story_username, seen_number, txtNew, txtLikes;
    LinearLayout r_seen;
    /**
     * Index into storyList of the story on screen, starting at 0; onNext and onPrev keep it within
     * the list, and delete, like, reply and exploreData all act on the story at this index.
     * setImage treats a value below 1 as the first story.
     */
    int counter = 0;
    int counterCounter = 0;
    /**
     * Time in milliseconds of the last press or pause, compared against limit to tell a hold from
     * a tap.
     */
    long pressTime = 0L;
    /**
     * Threshold in milliseconds: on release the touch listener returns true when the press lasted
     * longer than this, which consumes the event so the skip or reverse click does not fire.
     */
    long limit = 500L;
    FirebaseUser firebaseUser;
    /**
     * Publisher whose stories are shown, taken from the "userid" extra; it selects the query,
     * decides whether owner controls appear and forms the storage path used when deleting.
     */
    String userid;
    UnifiedNativeAdView adView;
    ProgressBar progressBar, pb_loading;
    private boolean isLoading;
    TextInputEditText edtComment;
    /**
     * Filled asynchronously by the AdLoader callback; onComplete shows index 0 and, in ad mode,
     * onNext shows index 1 and onPrev index 0.
     */
    List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    boolean videoShown;
    AdLoader adLoader;
    private RewardedAd rewardedAd;
    private TextView txtTime;
    RequestManager requestManager;
    /**
     * Story passed in the intent, shown before the Firestore query returns.
     */
    Story story;
    /**
     * False while stories play; populateUnifiedNativeAdView sets it true after restarting the
     * progress view with the ads, which changes how onNext, onPrev, onComplete and the touch
     * listener behave.
     */
    private boolean showingAds;

    boolean exit = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws when the
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_story);
        Utils.setStatusBarColor(this);
        Milky.getInstance().addActivity(this);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        requestManager = Utils.initGlide(this);
        stpv = findViewById(R.id.stories);
        adStoriesProgressView = findViewById(R.id.stories);
        image = findViewById(R.id.image);
        story_photo = findViewById(R.id.img_profile);
        story_username = findViewById(R.id.fullname);
        txtTime = findViewById(R.id.timestamp);
        adView = findViewById(R.id.nativead);
        r_seen = findViewById(R.id.r_seen);
        seen_number = findViewById(R.id.seen_number);
        story_delete = findViewById(R.id.story_delete);
        imgLike = findViewById(R.id.like);
        imgPostCmt = findViewById(R.id.post_btn);
        edtComment = findViewById(R.id.comment_field);
        txtLikes = findViewById(R.id.likes);
        txtNew = findViewById(R.id.see_more);
        progressBar = findViewById(R.id.progressBar);
        pb_loading = findViewById(R.id.pb_load_more);
        imgReload = findViewById(R.id.reload);

        // Owner-only controls start hidden and are revealed below when the viewer is the
        // publisher.
        r_seen.setVisibility(View.GONE);
        story_delete.setVisibility(View.GONE);
        story_photo.setVisibility(View.VISIBLE);

        // Ads are requested at the start so that some may have arrived by the time the last story
        // completes.
        loadNativeAds();

        if (getIntent() != null) {
            userid = getIntent().getStringExtra("userid");
            story = getIntent().getParcelableExtra("story");
            // The passed story is shown immediately so the screen is not empty while the query
            // runs; the first snapshot in getStories clears storyList and calls showUserStories
            // again with the loaded stories.
            if (story != null){
                storyList.add(story);
                showUserStories(storyList);
                progressBar.setVisibility(View.GONE);
            }
            // Runs whether or not a story was passed; with a null or empty userid it returns
            // without querying.
            getStories(userid);
        }

        // Requires the userid extra, since a null value throws here; the owner sees the seen
        // counter and the delete button.
        if (userid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
            r_seen.setVisibility(View.VISIBLE);
            story_delete.setVisibility(View.VISIBLE);
        }

        // Runs after the branch above, so the spinner shows again until setImage's Glide listener
        // or the first snapshot hides it.
        progressBar.setVisibility(View.VISIBLE);

        // bind reverse view
        reverse = findViewById(R.id.reverse);
        // A short tap steps back one page; the touch listener below also sees the gesture and, on
        // a release after a long hold, consumes it so this click does not run.
        reverse.setOnClickListener(view -> {
            stpv.reverse();
            Log.d("AnotherStory", "reverse clicked");
        });
        reverse.setOnTouchListener(onTouchListener);
        // bind skip view
        skip = findViewById(R.id.skip);
        // Same pairing as reverse: a tap advances one page, a hold only pauses and resumes.
        skip.setOnClickListener(view -> {
            Log.d("AnotherStory", "skip clicked");
            stpv.skip();
        });
        skip.setOnTouchListener(onTouchListener);

        // Typing pauses the progress so the story does not advance mid-reply; clearing the field
        // resumes it and hides the send button.
        edtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the field with setText("") also lands here, so every send both empties
                // the box and resumes the progress through the else branch.
                if (s.length() > 0) {
                    stpv.pause();
                    imgPostCmt.setVisibility(View.VISIBLE);
                    imgPostCmt.setPressed(false);
                    imgPostCmt.setColorFilter(getResources().getColor(R.color.blue2));
                } else {
                    stpv.resume();
                    imgPostCmt.setPressed(true);
                    imgPostCmt.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Opens the list of viewers of the story at counter.
        r_seen.setOnClickListener(v -> {
            exploreData("views");
        });

        // Opens the list of users who liked the story at counter.
        txtLikes.setOnClickListener(view1 -> exploreData("storylikes"));

        story_delete.setOnClickListener(view1 -> {

            // The progress stays paused while the confirmation dialog is open; only the negative
            // button or a delete failure resumes it.
            stpv.pause();
            pressTime = System.currentTimeMillis();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sure, remove this  story?");
            builder.setPositiveButton("Delete", (dialogInterface, i) -> {
                try {
                    // The storage file name is cut from the image URL, from the story id up to the
                    // first '?'; for a URL ending in abc123.jpg?alt=media and story id abc123 this
                    // gives abc123.jpg.
                    Story story = storyList.get(counter);
                    // If the story id or a '?' is not in the URL, indexOf returns -1, substring
                    // throws, and the catch removes only the Firestore data.
                    int startIndex = story.getImageurl().indexOf(story.getStoryid());
                    int lastIndex = story.getImageurl().indexOf("?");
                    String fileName = story.getImageurl().substring(startIndex, lastIndex);
                    deletePostFromStorage(fileName);
                    deletePostNotifications(story.getStoryid());
                    dialogInterface.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Fallback when the file name cannot be derived: the stored image is left and
                    // the Firestore data is still deleted.
                    deletePostNotifications(storyList.get(counter).getStoryid());
                }
            })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling resumes the progress that was paused when the delete icon
                            // was tapped.
                            dialogInterface.cancel();
                            stpv.resume();
                        }
                    });

            builder.show();
        });

        imgLike.setOnClickListener(view2 -> {
            try {
                // The tag is set by the isLiked listener: "like" means the viewer has not liked
                // yet, so addLike adds the like, otherwise it removes it. Before the first
                // snapshot the tag is null, the call throws and the tap does nothing.
                if (imgLike.getTag().equals("like")) {
                    addLike("like", storyList.get(counter).getStoryid());
                } else {
                    addLike("liked", storyList.get(counter).getStoryid());
                }
            } catch (Exception ignored) {
            }
        });

        imgPostCmt.setOnClickListener(view1 -> {
            // pressTime is stamped here so the success handler in sendReply can check how long ago
            // the tap was.
            pressTime = System.currentTimeMillis();
            stpv.pause();
            try {
                //get the comment from edittext
                String comment = edtComment.getText().toString();
                edtComment.setText("");
                // The reply is sent as a chat message with a fixed "Story Reply: " prefix, so for
                // "nice" the stored text is "Story Reply: nice".
                sendReply(storyList.get(counter), "Story Reply: " + comment);
            } catch (Exception ignored) {
            }

        });


    }

    /**
     * Shows ExploreFragment in R.id.container with the title ("views" or "storylikes"), the story
     * id at counter and chat set to false. The back stack entry is tagged storyViews or
     * storyLikes, and the story progress is paused while the fragment is on screen.
     */
    private void exploreData(String title) {
        exit = false;
        Fragment fragment = new ExploreFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("id", storyList.get(counter).getStoryid());
        args.putBoolean("chat", false);
        fragment.setArguments(args);
        String fragmentTag = title.equals("views") ? "storyViews" : "storyLikes";
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(fragmentTag).commit();
        pressTime = System.currentTimeMillis();
        stpv.pause();
    }

    /**
     * Writes a reply to the story publisher as a chat message plus a conversation summary, and
     * notifies the publisher when the message write succeeds.
     */
    private void sendReply(Story story, String message) {
        // Replying to one's own story is refused before anything is written or the field is
        // cleared.
        if (firebaseUser.getUid().equals(story.getPublisher())) {
            Toast.makeText(this, "You can't reply to your own story", Toast.LENGTH_SHORT).show();
            return;
        }

        edtComment.setText("");

        List<String> keywords = new ArrayList<>();
        // Both users' keywords are appended without removing duplicates. A story without an
        // embedded creator adds only the sender's.
        if (story.getCreator() != null) keywords.addAll(story.getCreator().getKeywords());
        keywords.addAll(UserUtil.currentUser.getKeywords());

        // messageMap becomes a document in the conversation's Messages subcollection; chatInfosMap
        // is the conversation document itself and embeds the same message as lastMessage.
        Map<String, Object> chatInfosMap = new HashMap<>();
        Map<String, Object> messageMap = new HashMap<>();
        // The same relation id serves as convId, as the conversation document id and as its id
        // field, so the message and the summary point to one conversation.
        messageMap.put("convId", MyTextUtils.getRelationId(story.getPublisher()));
        messageMap.put("sender", UserUtil.currentUser);
        messageMap.put("receiver", story.getPublisher());
        messageMap.put("message", message);
        messageMap.put("status", Message.Status.sent);
        // timestamp is filled in by the Firestore server, while msgtime is the device clock at
        // send time.
        messageMap.put("timestamp", FieldValue.serverTimestamp());
        messageMap.put("msgtime", System.currentTimeMillis());
        messageMap.put("type", Message.Type.TXT);
        // Both user ids go in actors on the message and on the conversation.
        messageMap.put("actors", Arrays.asList(firebaseUser.getUid(), story.getPublisher()));
        messageMap.put("group", false);

        chatInfosMap.put("id", MyTextUtils.getRelationId(story.getPublisher()));
        chatInfosMap.put("sender", UserUtil.currentUser);
        chatInfosMap.put("receiver", story.getCreator());
        chatInfosMap.put("lastMessage", messageMap);
        chatInfosMap.put("actors", Arrays.asList(firebaseUser.getUid(), story.getPublisher()));
        chatInfosMap.put("keywords", keywords);

        DocumentReference conversationDoc = FirebaseFirestore.getInstance().collection("Conversations")
                .document(MyTextUtils.getRelationId(story.getPublisher()));

        // Each reply is a new message document with its own id in Messages.
        conversationDoc.collection("Messages").document()
                .set(messageMap).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The conversation document is written only after the message write succeeds; set
                // without merge replaces the whole document each time, so lastMessage always holds
                // the newest reply.
                conversationDoc.set(chatInfosMap);
                Toast.makeText(StoryActivity.this, "Reply successfully added", Toast.LENGTH_SHORT).show();
                // The notification goes to userid for the story at counter when the write
                // completes, with type COMMENTSTORY.
                WriteToFirebase.getInstance(StoryActivity.this).addNotification(userid, storyList.get(counter).getStoryid(),
                        storyList.get(counter).getImageurl(), Notification.Type.COMMENTSTORY, false);
                long now = System.currentTimeMillis();
                // Resumes only when more than limit ms have passed since the tap at the send
                // button, e.g. 800 ms after it; clearing the field has already called resume
                // through the TextWatcher.
                if (limit < now - pressTime) {
                    stpv.resume();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // While the device reports connectivity the user is told and may retry with the
                // same text. A failure while offline is dropped without a message.
                if (Utils.isInternetAvailable(StoryActivity.this)) {
                    Snackbar.make(txtNew, "Something went wrong", Snackbar.LENGTH_INDEFINITE).setAction("retry", view -> sendReply(story, message))
                            .show();
                }
            }
        });

    }

    /**
     * Runs the like or unlike on a separate thread; the Firestore update itself is asynchronous
     * and the like button is refreshed by the isLiked snapshot listener, not here.
     */
    private void addLike(final String tag, final String postid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DocumentReference reference = FirebaseFirestore.getInstance().collection("Story").document(postid);
                if (tag.equals("like")) {
                    // arrayUnion adds the uid only if it is absent, so a repeated like leaves a
                    // single entry.
                    reference.update("likes", FieldValue.arrayUnion(firebaseUser.getUid()));
                    try {
                        // A failure to read the story at counter is swallowed and only the
                        // notification is skipped; the like update above has already been issued.
                        WriteToFirebase.getInstance(StoryActivity.this).addNotification(storyList.get(counter).getPublisher(), postid,
                                storyList.get(counter).getImageurl(), Notification.Type.LIKESTORY, false);
                    } catch (Exception ignored) {
                    }
                } else {
                    try {
                        // arrayRemove drops every occurrence of the uid, and the notification call
                        // is repeated with its last argument set to true.
                        reference.update("likes", FieldValue.arrayRemove(firebaseUser.getUid()));
                        WriteToFirebase.getInstance(StoryActivity.this).addNotification(storyList.get(counter).getPublisher(), postid,
                                storyList.get(counter).getImageurl(), Notification.Type.LIKESTORY, true);
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();
    }

    // hides the overlay and pauses while pressed, restores it and resumes on release
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    edtComment.setVisibility(View.INVISIBLE);
                    story_photo.setVisibility(View.INVISIBLE);
                    txtTime.setVisibility(View.INVISIBLE);
                    imgLike.setVisibility(View.INVISIBLE);
                    txtLikes.setVisibility(View.INVISIBLE);
                    story_username.setVisibility(View.INVISIBLE);
                    // The owner controls are toggled only for the owner and only during stories;
                    // in ad mode populateUnifiedNativeAdView manages r_seen and keeps the delete
                    // icon hidden.
                    if (userid.equals(firebaseUser.getUid()) && !showingAds) {
                        r_seen.setVisibility(View.INVISIBLE);
                        story_delete.setVisibility(View.INVISIBLE);
                    }
                    pressTime = System.currentTimeMillis();
                    stpv.pause();
                    // Returning false on press lets the view keep tracking the gesture, so a quick
                    // release can still become a click.
                    return false;
                case MotionEvent.ACTION_UP:
                    edtComment.setVisibility(View.VISIBLE);
                    story_photo.setVisibility(View.VISIBLE);
                    txtTime.setVisibility(View.VISIBLE);
                    imgLike.setVisibility(View.VISIBLE);
                    txtLikes.setVisibility(View.VISIBLE);
                    story_username.setVisibility(View.VISIBLE);
                    if (userid.equals(firebaseUser.getUid()) && !showingAds) {
                        r_seen.setVisibility(View.VISIBLE);
                        story_delete.setVisibility(View.VISIBLE);
                    }
                    long now = System.currentTimeMillis();
                    stpv.resume();
                    // The progress resumes on every release; the return value decides whether the
                    // click fires. Pressed at 1000 ms and released at 1700 ms gives 700 > 500, so
                    // true and no skip; released at 1300 ms gives 300, so false and the click
                    // skips or reverses.
                    return limit < now - pressTime;
            }
            // Other actions, such as moves, leave the overlay and progress as they are.
            return false;
        }
    };


    /**
     * Shared list of stories on screen; getStories refills it in place on each snapshot and
     * counter indexes into it.
     */
    private List<Story> storyList = new ArrayList<>();

    /**
     * Deletes the story at counter from Firestore with its notifications, likes and comments,
     * under a progress dialog; on success the activity finishes. If the Notifications query fails,
     * nothing further runs and the dialog stays shown.
     */
    final void deletePostNotifications(final String postid) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Deleting story..");
        dialog.show();

        // One batch gathers the notifications, likes and comments of the story. Each query runs
        // only after the previous one returns, so every delete is queued before the commit; a
        // failed likes or comments query leaves those out. Firestore caps a batch at 500 writes.
        final WriteBatch batch = FirebaseFirestore.getInstance().batch();
        FirebaseFirestore.getInstance().collection("Notifications").whereEqualTo("postid", postid).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (!task.getResult().isEmpty()) {
                            for (DocumentSnapshot snapshot : task.getResult()) {
                                batch.delete(snapshot.getReference());
                            }
                        }
                        // Likes are read only after the notifications result has been queued into
                        // the batch.
                        FirebaseFirestore.getInstance().collection("Story").document(postid).collection("Likes").get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                                        if (task.isSuccessful()) {
                                            for (DocumentSnapshot snapshot : task.getResult()) {
                                                if (!task.getResult().getDocuments().isEmpty()) {
                                                    batch.delete(snapshot.getReference());
                                                }

                                            }
                                        }
                                        // Comments are read last; a failed read here still goes on
                                        // to the commit.
                                        FirebaseFirestore.getInstance().collection("Story").document(postid).collection("Comments").get()
                                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                                        if (task.isSuccessful()) {
                                                            for (DocumentSnapshot snapshot : task.getResult()) {
                                                                if (!task.getResult().getDocuments().isEmpty()) {
                                                                    batch.delete(snapshot.getReference());
                                                                }
                                                            }
                                                        }
                                                        // The commit runs once all three queries have
                                                        // returned, and its outcome is not checked: the
                                                        // story document is deleted next either way.
                                                        batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(@NonNull Task<Void> task) {
                                                                Log.d("DeletePost", "onBatch: operation Successful");
                                                                FirebaseFirestore.getInstance().collection("Story").
                                                                        document(postid).delete().addOnSuccessListener(aVoid -> {
                                                                    dialog.dismiss();
                                                                    Snackbar.make(story_delete, "Story removed successfully", Snackbar.LENGTH_SHORT).show();
                                                                    finish();

                                                                    Log.d("DeletePost", "onComplete: operation Successful");
                                                                }).addOnFailureListener(new OnFailureListener() {
                                                                    @Override
                                                                    public void onFailure(@NonNull Exception e) {
                                                                        // On failure the paused progress restarts and the
                                                                        // retry action reruns the whole chain from the
                                                                        // Notifications query.
                                                                        stpv.resume();
                                                                        Log.d("DeletePost", "onFailure: operation failed" + e.getMessage());
                                                                        dialog.cancel();
                                                                        Snackbar.make(txtNew, "Something went wrong", Snackbar.LENGTH_INDEFINITE).setAction("retry", view -> deletePostNotifications(postid))
                                                                                .show();
                                                                    }
                                                                });

                                                            }
                                                        });


                                                    }
                                                });
                                    }
                                });

                        // Runs as soon as the Notifications query succeeds, while the Likes and
                        // Comments steps are still pending, so the dialog closes before the story
                        // document is deleted.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Called by the progress view when a page ends or skip is tapped. In ad mode it first shows
     * the second loaded ad; adCounter counts forward over both stories and ads.
     */
    @Override
    public void onNext() {
        Log.d("AnotherStory", "onNext: Ad called");
        if (showingAds)
            populateUnifiedNativeAdView(nativeAds.get(1), adView);
        adCounter++;

        // In ad mode the story index is no longer advanced once adCounter exceeds nativeAds.size()
        // - 2, for example any value above 0 with two ads; adCounter also grew during the stories,
        // so this return is usually reached at once.
        if (showingAds && adCounter > nativeAds.size() - 2) {
            return;
        }

        // At the last story the index is not advanced: with four stories, counter 3 is above 2 and
        // returns, while counter 2 moves on to 3.
        if (counter > storyList.size() - 2) {
            return;
        }

        // A spinner or reload button left from the previous story's load is hidden before the next
        // one loads.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        if (imgReload.getVisibility() == View.VISIBLE) {
            imgReload.setVisibility(View.GONE);
        }
        try {
            counter++;
            Story mediaItem = storyList.get(counter);
            // If the story has no embedded creator this log line throws, and the catch skips the
            // image, like and time updates, though counter has already moved. The publisher header
            // is not refreshed because every story in the list belongs to the same publisher.
            Log.d("AnotherStory", "onPrev: " + mediaItem.getCreator().getUsername());
            setImage(mediaItem);
            isLiked(mediaItem.getStoryid());
            txtTime.setText(DatesUtils.getTimeAgo(mediaItem.getTimestart(), this));
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirror of onNext: in ad mode shows the first ad, decrements adCounter, and moves counter
     * back unless it is already at 0.
     */
    @Override
    public void onPrev() {
        Log.d("AnotherStory", "onPrev: Ad called");
        if (showingAds)
            populateUnifiedNativeAdView(nativeAds.get(0), adView);
        adCounter--;
        if (counter - 1 < 0) return;
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        if (imgReload.getVisibility() == View.VISIBLE) {
            imgReload.setVisibility(View.GONE);
        }
        try {
            counter--;
            Story mediaItem = storyList.get(counter);
            Log.d("AnotherStory", "onPrev: " + mediaItem.getCreator().getUsername());
            setImage(mediaItem);
            txtTime.setText(DatesUtils.getTimeAgo(mediaItem.getTimestart(), this));
            isLiked(mediaItem.getStoryid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Attaches the press-and-hold handling to the progress view itself as well as to the skip
        // and reverse areas.
        stpv.setOnTouchListener(onTouchListener);
    }

    @Override
    public void onComplete() {
        // The publisher photo is hidden whether the activity hands over to ads or finishes.
        story_photo.setVisibility(View.INVISIBLE);
        // After the last story, the first loaded ad takes over the progress view. Once ads have
        // played (showingAds is true), or if none loaded, the next completion closes the activity.
        if (!showingAds && !nativeAds.isEmpty()) {
            populateUnifiedNativeAdView(nativeAds.get(0), adView);
        } else {
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Releases the progress view before the activity is torn down.
        stpv.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The story timer stops while the activity is not in front and onResume restarts it;
        // failures in either call are ignored.
        try {
            stpv.pause();
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            stpv.resume();
        } catch (Exception ignored) {
        }
        super.onResume();
    }

    /**
     * Subscribes to the publisher's recent stories; with a null or empty id it returns and only
     * the story passed in the intent, if any, is shown.
     */
    private void getStories(final String userid) {
        if (userid == null) {
            Log.d("Blessed", "getStories: null " + userid);
            return;
        }
        if (userid.isEmpty()) {
            Log.d("Blessed", "getStories: empty " + userid);
            return;
        }
        // only the first snapshot starts the stories
        final boolean[] show = {true};

        // The start time of the returned TimeInfo is the lower bound for timestart in the query
        // below.
        TimeInfo info = DatesUtils.getYesterdayStartAndEndTime();

        // Only this publisher's stories that started after yesterday's start time are returned,
        // newest first, at most STORIES_PER_PAGE (4). An equality filter combined with a range
        // and order on timestart needs a composite index in Firestore.
        FirebaseFirestore.getInstance().collection("Story").whereEqualTo("publisher", userid)
                .whereGreaterThan("timestart", info.getStartTime())
                .orderBy("timestart", Query.Direction.DESCENDING).limit(STORIES_PER_PAGE)
                .addSnapshotListener(this, new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException e) {

                        // Errors are ignored, leaving the current list and screen as they are.
                        if (e == null) {
                            progressBar.setVisibility(View.GONE);
                            // The list is cleared and refilled from each snapshot, so the story
                            // passed in the intent stays only if the query returns it too.
                            storyList.clear();
                            for (DocumentSnapshot snapshot : value) {
                                Story story = snapshot.toObject(Story.class);
                                Log.d("Forgiven", "onSuccess: " + story.getPublisher());
                                storyList.add(story);
                            }
                            // This is the local flag, not the field showingAds. Later snapshots refill
                            // storyList in place without resetting the progress view, and counter
                            // keeps indexing the refreshed list. If the first snapshot is empty,
                            // showUserStories returns early and later snapshots do not start the
                            // stories.
                            if (show[0]) {
                                showUserStories(storyList);
                                show[0] = false;
                            }

                        }
                    }
                });

    }

    /**
     * Configures the progress view for the list and shows the story at counter. The guard checks
     * the field while the body reads the parameter; both callers pass the field, so they are the
     * same list.
     */
    private void showUserStories(final List<Story> storyList) {
        if (this.storyList.isEmpty()) return;
        // storyid is read outside the try, so an out-of-range counter throws to the caller.
        String storyid = storyList.get(counter).getStoryid();
        try {
            // One segment per story, each running 8000 ms, so four stories take 32 seconds without
            // taps.
            stpv.setStoriesCount(storyList.size());
            stpv.setStoryDuration(8000L);
            stpv.setStoriesListener(this);
            // The header is set once per call from the story at counter.
            setUserInfo(storyList.get(counter).getPublisher(), storyList.get(counter).getCreator());
            setImage(storyList.get(counter));
            txtTime.setText(DatesUtils.getTimeAgo(storyList.get(counter).getTimestart(), this));
            isLiked(storyid);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the creator embedded in the story when present; otherwise userInfo fetches the User
     * document for the publisher id.
     */
    private void setUserInfo(final String userid, User creator) {
        try {
            if (creator != null) {

                Glide.with(getApplicationContext()).load(creator.getImageurl()).centerInside().into(story_photo);
                story_username.setText(creator.getFullname());
            } else {
                userInfo(userid);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Listens to the story document and keeps the like button, like count and, for the owner, the
     * seen count current. Each call adds another listener scoped to the activity, and all of them
     * write into the same views.
     */
    private void isLiked(final String postid) {
        FirebaseFirestore.getInstance().collection("Story").document(postid)
                .addSnapshotListener(this, new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot value, FirebaseFirestoreException e) {

                        if (e != null) return;
                        try {
                            Story story = value.toObject(Story.class);
                            // The tag written here is what the like button's click handler reads
                            // to choose like or unlike.
                            if (story.getLikes().contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                                imgLike.setTag("liked");
                                imgLike.setColorFilter(getResources().getColor(R.color.red_nice));
                            } else {
                                imgLike.setTag("like");
                                imgLike.setColorFilter(getResources().getColor(R.color.semiWhite));
                            }
                            // With zero likes the counter is hidden rather than showing 0.
                            if (story.getLikes().size() > 0) {
                                txtLikes.setText("" + story.getLikes().size());
                            } else {
                                txtLikes.setVisibility(View.GONE);
                            }

                            // Only the publisher sees the view count; an empty or missing views
                            // list leaves the text unchanged.
                            if (story.getPublisher().equals(firebaseUser.getUid())) {
                                if (story.getViews() != null) {
                                    if (story.getViews().size() > 0) {
                                        seen_number.setText("" + story.getViews().size());
                                    }
                                }

                            }
                        } catch (Exception ignored) {

                        }
                    }
                });

    }

    /**
     * Loads the story image into the full-screen view and drives the progress view from the
     * outcome: a failure offers a reload, a success resumes the progress and records a view.
     */
    private void setImage(final Story source) {
        // On the first story the progress stays paused until the image is ready, when
        // onResourceReady starts it.
        if (counter < 1) {
            pressTime = System.currentTimeMillis();
            stpv.pause();
        }

        // RGB_565 stores 2 bytes per pixel instead of 4, halving the memory of large story images.
        RequestOptions options = new RequestOptions().format(DecodeFormat.PREFER_RGB_565).centerInside();

        RequestListener listener = new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                imgReload.setVisibility(View.VISIBLE);
                // The reload button retries the same story and shows the spinner while it loads.
                imgReload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        imgReload.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        setImage(source);
                    }
                });
                long now = System.currentTimeMillis();
                stpv.resume();
                // A true return tells Glide the failure was handled, so no error drawable is
                // applied to the image view.
                return now > pressTime;

            }

            @Override
            public boolean onResourceReady(
                    Object resource,
                    Object model,
                    Target target,
                    DataSource dataSource,
                    boolean isFirstResource
            ) {

                // The progress starts at index 0 only after the first image is ready; returning to
                // the first story or reloading it calls startStories again.
                if (counter < 1) {
                    stpv.startStories(counter);
                }
                progressBar.setVisibility(View.GONE);
                imgReload.setVisibility(View.GONE);
                if (stpv != null) {
                    stpv.resume();
                }

                // A view is recorded only for viewers other than the publisher and only when their
                // uid is not yet in the story's views, or the list is missing.
                if (!source.getPublisher().equals(firebaseUser.getUid())) {
                    if (!source.getPublisher().equals(firebaseUser.getUid())) {

                        if (source.getViews() != null) {
                            if (!source.getViews().contains(firebaseUser.getUid())) {
                                WriteToFirebase.getInstance(StoryActivity.this);
                                WriteToFirebase.addView("Story", source.getStoryid());
                            }
                        } else {
                            WriteToFirebase.getInstance(StoryActivity.this);
                            WriteToFirebase.addView("Story", source.getStoryid());
                        }
                    }
                }
                // Returning false lets Glide put the loaded image into the view.
                return false;
            }
        };


        // The thumbnail request shows the smaller thumbnail, or the full URL when none exists,
        // until the main image arrives; the listener is attached only to the main request.
        Glide.with(this).setDefaultRequestOptions(options).load(source.getImageurl())
                .thumbnail(Glide.with(this).load(source.getThumbnail() != null ? source.getThumbnail() : source.getImageurl())).listener(listener).into(image);
    }

    /**
     * Fallback header for stories without an embedded creator; a failed read or missing document
     * leaves the photo and name empty.
     */
    private void userInfo(String publisher) {
        FirebaseFirestore.getInstance().collection("User").document(publisher).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot snapshot) {
                try {
                    final User user = snapshot.toObject(User.class);

                    Glide.with(getApplicationContext()).load(user.getImageurl()).centerInside().into(story_photo);

                    story_username.setText(user.getFullname());
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * Removes the story image at Milky/Story/<userid>/<filename> in Firebase Storage. The result
     * is only logged, and the Firestore deletion does not wait for it.
     */
    private void deletePostFromStorage(final String filename) {


        final StorageReference photoRef = FirebaseStorage.getInstance().getReference("Milky").child("Story").child(userid).child(filename);
        Log.d("PostViewholder", "deleteAttachmentFromStorage: removing from storage: " + photoRef);
        photoRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(@NonNull Void aVoid) {
                Log.d("PostViewholder", "onSuccess: SUCCESSFULLY deleted file: " + filename);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("PostViewholder", "onSuccess: FAILED to delete file: " + filename);
                Log.d("PostViewholder", "onSuccess: FAILED to delete file: " + e.getLocalizedMessage());
            }
        });
    }


    /**
     * Incremented by onNext and decremented by onPrev throughout the session, across both stories
     * and ads.
     */
    int adCounter;

    /**
     * Requests up to two native ads in the background; each arriving ad is appended to nativeAds
     * unless it is already there, and load failures are only logged. If building the loader
     * throws, nativeAds stays empty and onComplete simply finishes.
     */
    void loadNativeAds() {
        try {

            Log.d("Home", "NativeAds: called");

            adLoader = new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX").forUnifiedNativeAd(
                    unifiedNativeAd -> {

                        if (!nativeAds.contains(unifiedNativeAd)) {
                            nativeAds.add(unifiedNativeAd);
                        }
                        Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + unifiedNativeAd.getAdvertiser());
                        adLoader.isLoading();
                    }).withAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.d("HomeAds", "onUnifiedNativeAdLoaded: " + loadAdError.getMessage());
                    if (adLoader.isLoading()) {

                    } else {
                        if (showingAds) {

                        }
                    }


                }
            }).build();

            // The second argument is the maximum number of ads to load in this request; they
            // arrive one by one, and onComplete uses whatever has arrived by then.
            adLoader.loadAds(new AdRequest.Builder().build(), 2);

        } catch (Exception e) {

        }
    }

    /**
     * Binds an ad's assets to views inside the ad layout, reusing the story layout's ids, and
     * shows random like and view counts. The first call also restarts the progress view with one
     * page per loaded ad.
     */
    private void populateUnifiedNativeAdView(UnifiedNativeAd ad, UnifiedNativeAdView adView) {
        story_delete.setVisibility(View.INVISIBLE);

        // Asset views are looked up inside adView, so the headline, icon and price take the places
        // of the name, photo and like count.
        adView.setHeadlineView(adView.findViewById(R.id.fullname));
        adView.setBodyView(adView.findViewById(R.id.post));
        adView.setMediaView(adView.findViewById(R.id.media_view));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.img_profile));
        adView.setPriceView(adView.findViewById(R.id.likes));

        // Some assets are guaranteed to be in every UnifiedNativeAd.
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        adView.getMediaView().setMediaContent(ad.getMediaContent());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (ad.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.getBody());
        }

        if (ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        }

        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((CircleImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (ad.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(ad.getPrice());
        }

        // random counters shown with the ad
        Random random = new Random();
        // views falls in 0 to 11999 and likes in 0 to 6399.
        int views = random.nextInt(12000);
        int likes = random.nextInt(6400);


        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(1);

        // The verified badge is shown when the random like count is below 3000.
        ImageView verified = findViewById(R.id.verified);

        if (likes < 3000) {
            verified.setVisibility(View.VISIBLE);
        } else {
            verified.setVisibility(View.GONE);
        }

        String likeCounter;
        // Counts above 1000 are shown in thousands with at most one decimal: 4530 becomes 4.53 and
        // is formatted as 4.5k. Exactly 1000 takes the else branch and uses the locale's grouping,
        // e.g. 1,000 in an English locale.
        if (likes > 1000) {
            likeCounter = format.format(likes / 1000f) + "k";
            txtLikes.setText(likeCounter);
        } else {
            likeCounter = "" + format.format(likes);
            txtLikes.setText(likeCounter);
        }

        if (views > 1000) {
            likeCounter = format.format(views / 1000f) + "k";
            seen_number.setText(likeCounter);
        } else {
            likeCounter = "" + format.format(views);
            seen_number.setText(likeCounter);
        }

        // The seen counter is shown in ad mode for every viewer, not only the owner.
        r_seen.setVisibility(View.VISIBLE);


        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(ad);
        // The comment box, story image and delete icon are hidden so the ad fills the screen.
        edtComment.setVisibility(View.INVISIBLE);
        image.setVisibility(View.INVISIBLE);
        story_delete.setVisibility(View.INVISIBLE);

        // Already in ad mode the progress view runs on, so after the last ad onComplete finishes.
        if (showingAds) return;
        // The progress view is rebuilt with one segment per loaded ad, each 8000 ms long.
        stpv.destroy();
        stpv.setStoriesCount(nativeAds.size());
        stpv.setStoryDuration(8000L);
        // The skip and reverse clicks are set again with the same actions as in onCreate; the
        // touch listener set there stays attached.
        skip.setOnClickListener(view -> {
            Log.d("AnotherStory", "skip clicked");
            stpv.skip();
        });
        reverse.setOnClickListener(view -> {
            Log.d("AnotherStory", "skip clicked");
            stpv.reverse();
        });


        stpv.startStories();
        // showingAds switches onNext, onPrev and onComplete into ad mode.
        showingAds = true;
    }

}
