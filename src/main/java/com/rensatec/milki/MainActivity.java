/*
 * Hosts the app's main screen: bottom tabs and detail screens are fragments in one container, and
 * switching between them shows one fragment and hides or removes the others rather than replacing
 * them. Two parallel lists carry the navigation state: mFragments records every fragment added
 * along with its tag, and mFragmentsTags is the back order, whose last entry is the screen on top.
 * changeTab, goTo, explore, setFullScreenFragment and gotoPostDetail add or reorder entries and
 * then call setFragmentVisibilities, while onBackPressed pops entries. The activity also runs the
 * upload panel for posts returned by the create screen, writes the user's online status and
 * messaging token to Firestore, and keeps the notification badge in sync.
 */
package com.rensatec.milki;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.rensatec.milki.chat.ChatFragment;
import com.rensatec.milki.fragments.CommentsFragment;
import com.rensatec.milki.fragments.DiscoveryFragment;
import com.rensatec.milki.fragments.ExploreFragment;
import com.rensatec.milki.fragments.ExploreVideosFragment;
import com.rensatec.milki.fragments.HomeFragment;
import com.rensatec.milki.fragments.MoreOptionsBottomSheetFragment;
import com.rensatec.milki.fragments.MyVideosFragment;
import com.rensatec.milki.fragments.NotificationFragment;
import com.rensatec.milki.fragments.RepliesFragment;
import com.rensatec.milki.fragments.SearchFragment;
import com.rensatec.milki.fragments.SimilarPostsFragment;
import com.rensatec.milki.fragments.TikTokFragment;
import com.rensatec.milki.fragments.TrendsFragment;
import com.rensatec.milki.fragments.UserProfileFragment;
import com.rensatec.milki.fragments.VideoCommentsFragment;
import com.rensatec.milki.model.FragmentTag;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.utils.DatesUtils;
import com.rensatec.milki.utils.MCallBack;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.PostUtils;
import com.rensatec.milki.utils.PreferencesUtility;
import com.rensatec.milki.utils.TimeInfo;
import com.rensatec.milki.utils.UploaderWithProgress;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements IMainConstants {

    /**
     * Bottom-bar views, paired by index with the tags list: entry i lights up when tags.get(i) is
     * the active tab. The arrays have five slots but onCreate fills only indices 0 to 3, and
     * setNavigationIcon reads only as many slots as tags has entries.
     */
    ImageView[] imageViews;
    TextView[] textViews;
    /**
     * Tab fragments are created lazily by changeTab, or reassigned by restoreFragmentView after
     * recreation. A null field means that tab hasn't been added to the container yet, and
     * changeTab uses that to decide between adding and reshowing.
     */
    Fragment homeFragment, discoverFragment,
            chatFragment, trendsFragment, searchFragment, activityFragment, watchFragment, myVideosFragment, profileFragment;
    /**
     * Detail screens. Each call to goTo, explore, setFullScreenFragment or gotoPostDetail
     * overwrites the matching field with a fresh instance, so these fields point only at the
     * newest one.
     */
    Fragment exploreFragment, videoCommentsFragment, repliesFragment, otherProfile, goFragment, similarPostsFragment;
    Fragment fullScreenFragment, commentsFragment;
    int selected;
    FirebaseUser firebaseUser;
    FirebaseAuth mAuth;
    FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * isHome is written by changeTab (true for Home, false for Trends), and onTabClicked reads it
     * to decide which of the two the home button reopens.
     */
    public static boolean isHome, isNew;
    /**
     * Back order of tags. changeTab moves an existing tag to the end instead of adding it again,
     * so a tab tag appears at most once, and onBackPressed treats the last two entries as the
     * current and the previous screen.
     */
    private List<String> mFragmentsTags = new ArrayList<>();
    /**
     * Every fragment this activity has added, paired with the tag it was added under.
     * setFragmentVisibilities walks this list to show or hide each one, so a fragment missing from
     * it is never hidden again.
     */
    private List<FragmentTag> mFragments = new ArrayList<>();
    View bottom_navigation, progressView;
    /**
     * Tab tags in bottom-bar order. Index 0 is Home, which setNavigationIcon also lights for
     * Trends and the video feeds.
     */
    List<String> tags = new ArrayList<>();
    /**
     * Count behind the badge. inboxCount replaces it with the snapshot size and setUnseenMsg adds
     * to it.
     */
    int unseen;
    private TextView txtNew;
    /**
     * Upload panel shown while a created post finishes: bar, percent text, header, retry action,
     * preview image and cancel/reload icon. resetProgress puts it back to its starting state.
     */
    ProgressBar progressBar;
    TextView txtProgress;
    TextView txtHeader, txtAction;
    ImageView imgPost, imgCancel;
    boolean back;
    /**
     * Legacy android.text clipboard service, obtained in onCreate and used only by copyPost.
     */
    private ClipboardManager clipboard;


    /**
     * Handles the result of the create screen started with request code 99 from onTabClicked. Text
     * posts are written directly by uploadPost. Any other post is handed to UploaderWithProgress,
     * and its callback drives the panel through progress, success or failure.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled results and a missing "post" bundle all leave the panel
        // untouched.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            Bundle bundle = data.getBundleExtra("post");
            if (bundle != null) {
                progressView.setVisibility(View.VISIBLE);
                // A text post carries no media, so the bar jumps straight to 75% and the cancel
                // icon is hidden. The title must be present, because equals is called on it.
                if (bundle.getString("title").equals("Text")) {
                    // The animated setProgress overload exists only from API 24 (N). Older devices
                    // set the value without animation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        progressBar.setProgress(75 , true);
                    } else {
                        progressBar.setProgress(75);

                    }

                    txtProgress.setText("75%");
                    imgCancel.setVisibility(View.GONE);

                    uploadPost(bundle);

                } else {
                    // Media posts show the selected item as a preview. The cancel icon resets the
                    // panel and calls finishUploading with true and no callback, unlike the upload
                    // call below.
                    Glide.with(this).load(bundle.getString("selected")).into(imgPost);
                    imgCancel.setVisibility(View.VISIBLE);
                    imgCancel.setOnClickListener(view -> {
                        try {
                            resetProgress();
                            Toast.makeText(this, "something went wrong, your post is removed try again", Toast.LENGTH_SHORT).show();
                            UploaderWithProgress.getInstance(this).finishUploading(null, bundle, true, null);
                        } catch (Exception ignored) {

                        }
                    });


                    // The callback may run many times. onProgress moves the bar, onSuccess routes
                    // the new post, and onError turns the panel into a retry prompt.
                    UploaderWithProgress.getInstance(this).finishUploading(null, bundle, false, new MCallBack() {
                        @Override
                        public void onSuccess(HashMap map) {
                            // Story uploads only clear the panel here. Every other title goes
                            // through showPost, which also starts by resetting the panel.
                            if (!TextUtils.equals("Story", bundle.getString("title"))) {
                                // The second argument joins videoData and selected, but showPost
                                // doesn't read that parameter. Only title and map decide what
                                // happens.
                                showPost(bundle.getString("title"), bundle.getString("videoData") + bundle.getString("selected"), map);
                            } else {
                                resetProgress();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // Failure keeps the panel visible, swaps the cancel icon for the
                            // reload image and shows "retry".
                            progressView.setVisibility(View.VISIBLE);
                            txtHeader.setText("upload failed!");
                            Glide.with(MainActivity.this).load(R.drawable.reload).into(imgCancel);
                            txtAction.setVisibility(View.VISIBLE);
                            txtAction.setText("retry");
                            txtAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Glide.with(MainActivity.this).load(R.drawable.ic_close).into(imgCancel);

                                    progressView.setVisibility(View.VISIBLE);
                                    txtAction.setVisibility(View.INVISIBLE);
                                    txtHeader.setText("Finishing up, don't exit!");
                                    progressBar.setProgress(25);
                                    // Retry re-enters this method with the same request code,
                                    // result and intent. The whole media path runs again: a new
                                    // cancel listener and a new upload with a new callback.
                                    onActivityResult(requestCode, resultCode, data);
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress, String tag) {
                            try {
                                progressView.setVisibility(View.VISIBLE);

                                // The bar never moves backwards. A lower report is replaced by the
                                // current value plus 6, so with the bar at 40 a report of 30
                                // becomes 46.
                                if (progress < progressBar.getProgress()) {
                                    progress = progressBar.getProgress() + 6;
                                }

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    progressBar.setProgress(progress, true);
                                } else {
                                    progressBar.setProgress(progress);
                                }
                                txtProgress.setText(progress + "%");

                                // Above 90 the text shows three less than the bar, so a report of
                                // 95 fills the bar to 95 but reads "92%".
                                if (progress > 90) {
                                    txtProgress.setText((progress - 3) + "%");
                                }

                                Log.d("MCallBack", "ProgressFromCallBack: " + progress);
                            } catch (Exception e) {
                                Log.d("MCallBack", "onProgressFailed: " + e.getLocalizedMessage());

                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows comments as a bottom-sheet dialog over the current screen. It is not recorded in
     * mFragments or mFragmentsTags, so the tab and back bookkeeping never sees it.
     */
    public void showComments(String title, String postId, int commentCount, Post post) {
        CommentsFragment commentsBottomSheetFragment = CommentsFragment.newInstance(title, postId, commentCount, post);
        commentsBottomSheetFragment.show(getSupportFragmentManager(), commentsBottomSheetFragment.getTag());
    }

    /**
     * Same pattern as showComments: a bottom sheet outside the activity's own fragment lists.
     */
    public void showMoreOptions(String tag, String docId, Post post) {
        MoreOptionsBottomSheetFragment fragment =
                MoreOptionsBottomSheetFragment.newInstance(tag, docId, post);
        fragment.show(getSupportFragmentManager(), fragment.getTag());
    }

    /**
     * Completes a text post and writes it to Firestore. The bundle must hold a serializable
     * "postmap" list with at least one map that has a non-null "description", plus the document
     * "id". Otherwise the cast, get(0) or toString throws here.
     */
    private void uploadPost(Bundle bundle) {
        // Only the first map of the list is used and changed in place, so the same map later
        // reaches showPost with the added fields.
        ArrayList<HashMap<String, Object>> lists = (ArrayList<HashMap<String, Object>>) bundle.getSerializable("postmap");
        HashMap<String, Object> postMap = lists.get(0);
        // The sentinel is replaced by the server's time when the write lands, so posts are ordered
        // by server time rather than device time.
        postMap.put("timestamp", FieldValue.serverTimestamp());
        try {
            postMap.put("creator", UserUtil.getCurrentUser(this));
        } catch (Exception e) {
            postMap.put("creator", UserUtil.getCurrentUser(this));
        }
        // Engagement fields start as empty arrays on every new post.
        postMap.put("likers", new ArrayList<>());
        postMap.put("commenters", new ArrayList<>());
        postMap.put("shares", new ArrayList<>());
        postMap.put("saves", new ArrayList<>());
        postMap.put("views", new ArrayList<>());
        // Keywords are added only for a non-empty description. An empty one leaves the field
        // absent rather than empty.
        if (!postMap.get("description").toString().isEmpty()) {
            postMap.put("keywords", MyTextUtils.generateSearchKeywords(postMap.get("description").toString()));
        }
        // A single '#' is enough to mark the post as tagged. The tag list itself comes from
        // MyTextUtils.getTags, and '@' is handled the same way for mentions.
        if (postMap.get("description").toString().contains("#")) {
            postMap.put("tagged", true);
            postMap.put("tags", MyTextUtils.getTags(postMap.get("description").toString()));
        }
        if (postMap.get("description").toString().contains("@")) {
            postMap.put("mentions", MyTextUtils.getMentions(postMap.get("description").toString()));
        }
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // set() on a fixed document id overwrites rather than appends, so a retry through the
        // failure handler rewrites the same post instead of creating a duplicate.
        firestore.collection("Posts").document(bundle.getString("id")).set(postMap).addOnSuccessListener(command -> {
            showPost("Text", "", postMap);
        }).addOnFailureListener(command -> {
            // A failed write shows the failed panel; retry starts over with the same bundle and
            // the same document id.
            txtHeader.setText("upload failed!");
            txtAction.setVisibility(View.VISIBLE);
            txtAction.setText("retry");
            txtAction.setOnClickListener(view -> {
                txtAction.setVisibility(View.INVISIBLE);
                uploadPost(bundle);
            });
        });

    }

    /**
     * Hides the upload panel and delivers the finished post to the screen that lists that kind of
     * post. Titles other than the four checked here only get the panel reset.
     */
    private void showPost(String title, String data, HashMap postMap) {
        resetProgress();
        Post post = PostUtils.getInstance(this).toPost(postMap);

        // Text posts go to the Trends feed. The else branch hands the post to a new TrendsFragment
        // that is never added to the container.
        if (TextUtils.equals(title, "Text")) {
            if (trendsFragment != null) {
                ((TrendsFragment) trendsFragment).getNewPost(post);
            } else {
                new TrendsFragment().getNewPost(post);
            }

        } else if (TextUtils.equals(title, "Story")) {
            // Story posts open the story viewer for the current user, so firebaseUser must be set
            // by this point.
            Intent intent = new Intent(this, StoryActivity.class);
            intent.putExtra("userid", firebaseUser.getUid());
            startActivity(intent);
        } else if (TextUtils.equals(title, "Posts")) {
            // Switching to Home first creates homeFragment if needed, so the field below is
            // non-null on every path through changeTab.
            changeTab("Home");


            if (homeFragment != null) {
                ((HomeFragment) homeFragment).getNewPost(post);
            } else {
                new HomeFragment().getNewPost(post);

            }
        } else if (TextUtils.equals(title, "Videos")) {
            // changeTab creates watchFragment when it is missing, which is why the cast on the
            // next line can rely on it.
            changeTab("watch_videos");
            ((TikTokFragment) watchFragment).getNewVideo(post);
        }
    }

    /**
     * Returns the panel to the state the next upload starts from: hidden, 15% on both bar and
     * text, and the default header. Changing these values changes where every upload begins.
     */
    private void resetProgress() {
        progressView.setVisibility(View.GONE);
        txtProgress.setText("15%");
        progressBar.setProgress(15);
        txtHeader.setText("Finishing up! don't exit.");

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A count and the back order are saved. The fragments themselves come back through the
        // FragmentManager, and a nonzero count triggers restoreFragmentView.
        outState.putInt("active_fragments", mFragments.size());
        outState.putStringArrayList("back_order", new ArrayList<>(mFragmentsTags));

    }

    /**
     * Runs after onCreate, which skipped changeTab("Trends") for a non-null bundle, so
     * restoreFragmentView is what repopulates the lists in that case.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreFragmentView(savedInstanceState);
    }

    /**
     * mFragments and the tab fields are rebuilt from the FragmentManager, which recreates the
     * fragments under their tags, and mFragmentsTags from the saved back order.
     */
    private void restoreFragmentView(Bundle savedInstanceState) {
        // When zero fragments were saved, nothing is rebuilt and the lists stay empty until the
        // next changeTab.
        if (savedInstanceState.getInt("active_fragments") > 0) {
            // Every tag any method here adds under. Only the nine tab-like tags are reassigned to
            // fields, while detail tags such as Explore or Comments go only into mFragments.
            String[] tags = {"Trends", "Home", "watch_videos", "Chat", "Profile", "Explore", "Similar", "Activity",
                    "Discovery", "Search", "followings_videos", "explore_videos", "Comments", "video_comments",
                    "Comment_replies", "Full_size_image", "Other"};
            for (String tag : tags) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    mFragments.add(new FragmentTag(fragment, tag));
                    Log.d("MainActivity", "restoreFragmentView: " + tag + " is ALIVE");
                    switch (tag) {
                        case "Trends": trendsFragment = fragment; break;
                        case "Home": homeFragment = fragment; break;
                        case "watch_videos": watchFragment = fragment; break;
                        case "Chat": chatFragment = fragment; break;
                        case "Profile": profileFragment = fragment; break;
                        case "Activity": activityFragment = fragment; break;
                        case "Discovery": discoverFragment = fragment; break;
                        case "Search": searchFragment = fragment; break;
                        case "followings_videos": myVideosFragment = fragment; break;
                    }
                }
            }
            // Back order is restored as saved, so onBackPressed works across recreation. A bundle
            // without "back_order" passes null to addAll, which throws.
            mFragmentsTags.addAll(savedInstanceState.getStringArrayList("back_order"));
            try {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                // The highlighted tab follows the first fragment the FragmentManager reports. An
                // empty list, or a tag setNavigationIcon can't handle, throws and falls back to
                // Home.
                setNavigationIcon(fragments.get(0).getTag());
            } catch (Exception e) {
                setNavigationIcon("Home");
            }
        }
    }

    /**
     * Copies plain text through the legacy clipboard. Nothing here checks or transforms the text.
     */
    public void copyPost(String text) {
        clipboard.setText(text);
    }

    /**
     * On pause the user document records offline state: "status" becomes the current epoch
     * milliseconds as a string, "lastSeen" a server timestamp, and "typingTo" is reset to "none".
     */
    @Override
    protected void onPause() {
        super.onPause();

        //update online status
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .update("status", "" + System.currentTimeMillis(),
                            "lastSeen", FieldValue.serverTimestamp(), "typingTo", "none");

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //update online status
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // On resume "status" is set back to "online", the counterpart of the millisecond value
            // written in onPause.
            FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .update("status", "online");
        }

        // The messaging token document is rewritten on every resume while a user is known,
        // independent of the once-only save in onCreate.
        if (firebaseUser != null) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            HashMap<String, Object> tokenMap = new HashMap<>();
                            tokenMap.put("uid", firebaseUser.getUid());
                            tokenMap.put("token", instanceIdResult.getToken());
                            tokenMap.put("user", UserUtil.getCurrentUser(MainActivity.this));
                            FirebaseFirestore.getInstance().collection("Tokens").document(firebaseUser.getUid()).set(tokenMap);
                        }
                    });

        }

    }

    /**
     * Keeps the badge in step with recent unseen notifications through a live query. The listener
     * is registered with this activity, so Firestore detaches it when the activity stops.
     */
    public void inboxCount() {
        try {

            // The query window starts at the start time of the day before yesterday, so older
            // unseen notifications don't count.
            TimeInfo info = DatesUtils.getBeforeYesterdayStartAndEndTime();
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                // At most 10 unseen notifications owned by the current user and newer than the
                // window start, newest first. Combining an equality filter with a range on "time"
                // needs a composite index on the Firestore side.
                FirebaseFirestore.getInstance()
                        .collection("Notifications")
                        .whereEqualTo("owner", FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .whereEqualTo("seen", false)
                        .whereGreaterThan("time", info.getStartTime())
                        .orderBy("time", Query.Direction.DESCENDING)
                        .limit(10)
                        .addSnapshotListener(this, new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(QuerySnapshot queryDocumentSnapshots,
                                                FirebaseFirestoreException e) {
                                // On a listener error the badge is hidden and unseen is left as it
                                // was.
                                if (e != null) {
                                    txtNew.setVisibility(View.GONE);
                                    return;
                                }

                                // unseen is overwritten with the snapshot size, which discards
                                // anything setUnseenMsg had added.
                                unseen = queryDocumentSnapshots.getDocuments().size();
                                if (queryDocumentSnapshots.getDocuments().isEmpty()) {
                                    txtNew.setVisibility(View.GONE);
                                    Log.d("InboxNotifications", "onEvent: size " + queryDocumentSnapshots.getDocuments().size());
                                } else if (queryDocumentSnapshots.getDocuments().size() > 9) {
                                    Log.d("InboxNotifications", "onEvent: moreThan" + queryDocumentSnapshots.getDocuments().size());
                                    txtNew.setVisibility(View.VISIBLE);
                                    txtNew.setText("9+");

                                    //update fragment view
                                    if (chatFragment != null) {
                                        ((ChatFragment) chatFragment).setUnseenNotifications(queryDocumentSnapshots.getDocuments().size());
                                    }
                                } else {
                                    // One to nine results show the exact count. ChatFragment is
                                    // updated only in the "9+" branch.
                                    txtNew.setVisibility(View.VISIBLE);
                                    txtNew.setText(queryDocumentSnapshots.getDocuments().size() + "");
                                }
                            }
                        });
            }

            // This runs before any snapshot arrives, so the badge is visible at first and then
            // hidden or filled by the first event. Any exception in this method is swallowed.
            txtNew.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }


    /**
     * Binds the views, installs the auth guard, starts the badge query, saves the messaging token
     * once, and on a fresh start opens Trends. After recreation, onRestoreInstanceState rebuilds
     * the fragment state instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        txtNew = findViewById(R.id.unread_msg_number);
        progressView = findViewById(R.id.post_progress);
        progressBar = findViewById(R.id.progressBar);
        txtProgress = findViewById(R.id.percentage);
        txtHeader = findViewById(R.id.header);
        txtAction = findViewById(R.id.action);
        imgPost = findViewById(R.id.post);
        imgCancel = findViewById(R.id.cancel);

        Milky.getInstance().addActivity(this);

        Utils.setStatusBarColor(this);
        bottom_navigation = findViewById(R.id.main_bottom);
        // Five slots are allocated, but only the four bound below are used.
        textViews = new TextView[5];
        imageViews = new ImageView[5];
        textViews[0] = findViewById(R.id.tv_home);
        textViews[1] = findViewById(R.id.tv_discover);
        textViews[2] = findViewById(R.id.tv_weixin);
        textViews[3] = findViewById(R.id.tv_profile);
        imageViews[0] = findViewById(R.id.ib_home);
        imageViews[1] = findViewById(R.id.ib_discover);
        imageViews[2] = findViewById(R.id.ib_weixin);
        imageViews[3] = findViewById(R.id.ib_profile);
        mAuth = FirebaseAuth.getInstance();
        // Obtained once so copyPost can use it without another system-service lookup.
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); //initiate user clipboard


        // Firebase calls this listener right after registration and on every sign-in change. A
        // null user sends the app to StartActivity in a new, cleared task and finishes this
        // activity.
        mAuthListener = firebaseAuth -> {
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser == null) {
                //go to start activity
                startActivity(new Intent(this, StartActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        };
        mAuth.addAuthStateListener(mAuthListener);

        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                if (!TextUtils.isEmpty(getIntent().getExtras().getString("userid"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("header", "Other");
                    bundle.putString("id", getIntent().getExtras().getString("userid"));
                    bundle.putParcelable("user", null);
                }
            }
        }

        // Read directly as well, because code later in onCreate and in onResume may run before the
        // listener has fired.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Order must match the view arrays: index 0 Home, 1 Discovery, 2 Chat, 3 Profile.
        tags.add("Home");
        tags.add("Discovery");
        tags.add("Chat");
        tags.add("Profile");
        inboxCount();

        UserUtil.getCurrentUser(this);


        // The token document is written only until the preference flag is set. The flag is set
        // inside the success callback, so a failed fetch is retried on the next onCreate.
        if (!PreferencesUtility.getInstance(this).tokenSaved()) {
            //get token if its not saved
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            HashMap<String, Object> tokenMap = new HashMap<>();
                            // This callback needs a signed-in user, because getUid is called on
                            // the current user without a null check.
                            tokenMap.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            tokenMap.put("token", instanceIdResult.getToken());
                            tokenMap.put("user", UserUtil.getCurrentUser(MainActivity.this));
                            FirebaseFirestore.getInstance().collection("Tokens")
                                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                    .set(tokenMap);
                            PreferencesUtility.getInstance(MainActivity.this).setTokenSaved(true);
                        }
                    });
        }

        // A non-null bundle means recreation: the FragmentManager restores the fragments, and
        // calling changeTab here would add a second Trends.
        if (savedInstanceState == null) {
            changeTab("Trends");
        }
    }

    /**
     * Removes the auth listener so it stops referencing this activity, and clears mFragments.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAuth.removeAuthStateListener(mAuthListener);
        mFragments.clear();
    }

    /**
     * Adds a message count to the badge. For example, with unseen at 3 a call with 2 shows "5",
     * and a call with 5 shows "8+", because the plus sign depends on this call's size being above
     * 4, not on the total.
     */
    public void setUnseenMsg(int size) {
        if (size > 0) {
            unseen = unseen + size;
            txtNew.setVisibility(View.VISIBLE);
            if (size > 4) {
                txtNew.setText(unseen + "+");
            } else {
                txtNew.setText(unseen + "");
            }
        } else {
            // Zero or a negative size hides the badge but keeps unseen unchanged.
            // changeTab("Chat") uses -1 for exactly this.
            txtNew.setVisibility(View.GONE);
        }

    }

    /**
     * Pops the back order by one screen: it shows the previous tag with the reverse animations,
     * drops the current tag, and resumes or pauses video players to match.
     */
    @Override
    public void onBackPressed() {
        try {
            // The last tag is the visible screen. With an empty list, get(-1) throws, the catch
            // swallows it, and Back does nothing.
            int count = mFragmentsTags.size();
            String currentTag = mFragmentsTags.get(count - 1);
            if (count > 1) {
                final String previousTag = mFragmentsTags.get(count - 2);
                // A video feed being returned to resumes its player before it becomes visible.
                if (previousTag.equals("watch_videos") || previousTag.equals("explore_videos")
                        || previousTag.equals("followings_videos")) {
                    if (previousTag.equals("watch_videos")) {
                        ((TikTokFragment) watchFragment).playerResume();
                    } else if (previousTag.equals("explore_videos")) {
                        ExploreVideosFragment.playerResume();
                    } else if (previousTag.equals("followings_videos")) {
                        ((MyVideosFragment) myVideosFragment).playerResume();
                    }
                }
                // This runs before the top tag is removed on the next line, so the reverse
                // animation check in setFragmentVisibilities still sees the screen being left as
                // the last tag. Leaving Full_size_image therefore gets the slide-up animation.
                setFragmentVisibilities(previousTag, true);
                // remove(Object) drops the first equal entry. Since changeTab keeps tab tags
                // unique, that is the current screen's entry.
                mFragmentsTags.remove(currentTag);
                // The video feed being left pauses its player.
                if (currentTag.equals("watch_videos") || currentTag.equals("explore_videos")
                        || currentTag.equals("followings_videos")) {
                    if (currentTag.equals("watch_videos")) {
                        ((TikTokFragment) watchFragment).playerPause();
                    } else if (currentTag.equals("explore_videos")) {
                        ExploreVideosFragment.playerPause();
                    } else if (currentTag.equals("followings_videos")) {
                        ((MyVideosFragment) myVideosFragment).playerPause();
                    }
                }
            } else if (count == 1) {
                // With only one screen left, Back falls through to the default behaviour, which
                // finishes the activity.
                super.onBackPressed();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Lights exactly one bottom-bar entry. For example, "Chat" enables index 2 and disables 0, 1
     * and 3, while "Trends" matches no entry, disables all four, and re-enables index 0 on each
     * pass so Home ends up lit.
     */
    private void setNavigationIcon(String tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tag.equals(tags.get(i))) {
                textViews[i].setEnabled(true);
                imageViews[i].setSelected(true);

            } else {
                textViews[i].setEnabled(false);
                imageViews[i].setSelected(false);

                // Trends and the three video feeds have no bar entry of their own and count as the
                // Home tab.
                if (tag.equals("Trends") || tag.equals("watch_videos") || tag.equals("followings_videos")
                        || tag.equals("explore_videos")) {
                    textViews[0].setEnabled(true);
                    imageViews[0].setSelected(true);
                }

            }

        }

    }

    /**
     * Shows the fragment tagged fragTag and hides every other one. Detail screens are removed
     * outright when the target is outside the detail set, so they don't pile up in the container.
     * reverse picks the back-navigation animations.
     */
    public void setFragmentVisibilities(final String fragTag, boolean reverse) {
        // Every registered fragment gets its own transaction: the target is shown, and each other
        // fragment is hidden or, for detail screens, removed.
        for (int i = 0; i < mFragments.size(); i++) {
            if (fragTag.equals(mFragments.get(i).getTag())) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                try {
                    // Only back navigation sets custom animations. Forward navigation from
                    // changeTab, goTo and the rest uses none here.
                    if (reverse) {
                        if (TextUtils.equals(mFragmentsTags.get(mFragmentsTags.size() - 1), "Full_size_image")) {
                            transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_out_left);

                        } else if (TextUtils.equals(fragTag, "Profile")) {
                            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

                        } else {
                            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);

                        }
                    }
                    transaction.show(mFragments.get(i).getFragment());

                    transaction.commit();
                } catch (Exception e) {
                }
            } else {
                try {
                    Fragment fragment = mFragments.get(i).getFragment();
                    String tag = mFragments.get(i).getTag();

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // A detail screen is removed only when the target lies outside
                    // {Full_size_image, Comments, Similar, Other, Explore}. Opening a profile from
                    // Comments keeps Comments hidden for Back, but going back to Home removes
                    // Comments and drops its tag.
                    if ((tag.equals("Full_size_image") || tag.equals("Explore") || tag.equals("Similar")
                            || tag.equals("Comments") || tag.equals("Other") || tag.equals("Comment_replies") ||
                            tag.equals("video_comments"))
                            && (!fragTag.equals("Full_size_image") && !fragTag.equals("Comments") &&
                            !fragTag.equals("Similar") && !fragTag.equals("Other") && !fragTag.equals("Explore"))) {
                        transaction.remove(mFragments.get(i).getFragment());
                        mFragments.remove(fragment);
                        mFragmentsTags.remove(tag);
                        transaction.commit();
                    } else {
                        // Everything else is only hidden, so tabs keep their state and scroll
                        // position between switches.
                        transaction.hide(fragment);
                        transaction.commit();
                    }

                    // Any hidden video feed pauses its player, so only the visible one can play.
                    if (tag.equals("watch_videos")) {
                        ((TikTokFragment) watchFragment).playerPause();
                    } else if (tag.equals("explore_videos")) {
                        ExploreVideosFragment.playerPause();
                    } else if (tag.equals("followings_videos")) {
                        ((MyVideosFragment) myVideosFragment).playerPause();
                    }
                } catch (Exception e) {
                }
            }
        }


        // Tabs and video feeds bring the bottom bar back and update its highlight.
        if (fragTag.equals("Home") || fragTag.equals("Trends") || fragTag.equals("Discovery") || fragTag.equals("Chat") ||
                fragTag.equals("Profile") || fragTag.equals("watch_videos") || fragTag.equals("followings_videos")
                || fragTag.equals("explore_videos")) {
            findViewById(R.id.main_bottom).setVisibility(View.VISIBLE);
            setNavigationIcon(fragTag);
        } else if (fragTag.equals("Activity") || fragTag.equals("video_comments") || fragTag.equals("Comments") || fragTag.equals("Full_size_image")
                || fragTag.equals("Search")) {

            // Full-screen detail screens hide the bar. Other detail tags such as Explore, Similar,
            // Other or Comment_replies leave it as it was.
            findViewById(R.id.main_bottom).setVisibility(View.GONE);

        }
    }


    /**
     * Click handler for the bottom-bar items, dispatched by view id.
     */
    public void onTabClicked(View v) {
        switch (v.getId()) {
            case R.id.re_chat:
                changeTab("Chat");
                break;
            case R.id.re_discover:
                changeTab("Discovery");
                break;
            case R.id.re_home:
                // The home button returns to whichever of Home or Trends was shown last, as
                // recorded in isHome.
                changeTab(isHome ? "Home" : "Trends");
                break;
            case R.id.re_profile:
                changeTab("Profile");
                break;
            case R.id.create:
                // Opens the create screen with request code 99, the code onActivityResult checks
                // for.
                startActivityForResult(new Intent(this, CreatepostActivity.class).putExtra("title", "post"), 99);

                break;

        }
    }

    /**
     * Hides the bottom bar. Nothing here tracks whether it was hidden.
     */
    public void hideBottomNavigation() {
        bottom_navigation.setVisibility(View.GONE);
    }

    public void showBottomNavigation() {
        bottom_navigation.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a top-level screen by tag. The first visit creates and adds the fragment, later visits
     * move its tag to the end of the back order, and both finish in setFragmentVisibilities.
     */
    public void changeTab(String tag) {
        Fragment fragment = null;
        boolean addFragment = false;
        switch (tag) {
            case "Home":
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    addFragment = true;
                }
                fragment = homeFragment;

                // Home and Trends share the home button, and this flag records which of them that
                // button should reopen.
                isHome = true;

                break;

            case "Trends":
                if (trendsFragment == null) {
                    trendsFragment = new TrendsFragment();
                    addFragment = true;
                }
                fragment = trendsFragment;
                isHome = false;

                break;

            case "Discovery":
                if (discoverFragment == null) {
                    discoverFragment = new DiscoveryFragment();
                    addFragment = true;
                }
                fragment = discoverFragment;

                break;

            // The search tab always opens in user-search mode, through the "title" argument set
            // when it is created.
            case "Search":
                if (searchFragment == null) {
                    searchFragment = new SearchFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "User");
                    searchFragment.setArguments(bundle);

                    addFragment = true;
                }
                fragment = searchFragment;

                break;

            case "Activity":
                if (activityFragment == null) {
                    activityFragment = new NotificationFragment();
                    addFragment = true;
                }
                fragment = activityFragment;
                break;
            // A returning video tab resumes its existing player. A new one starts it on its own.
            case "watch_videos":
                if (watchFragment == null) {
                    watchFragment = new TikTokFragment();
                    addFragment = true;
                } else {
                    ((TikTokFragment) watchFragment).playerResume();
                }
                fragment = watchFragment;
                break;
            case "Chat":
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    addFragment = true;
                }
                fragment = chatFragment;
                // Opening Chat hides the badge through setUnseenMsg's non-positive branch.
                setUnseenMsg(-1);
                break;
            case "Profile":
                if (profileFragment == null) {
                    Bundle bundle = new Bundle();
                    // A signed-in user is required the first time Profile opens, because getUid is
                    // called on the current user without a null check.
                    bundle.putString("id", FirebaseAuth.getInstance().getCurrentUser().getUid());
                    profileFragment = new UserProfileFragment();
                    profileFragment.setArguments(bundle);
                    addFragment = true;
                }
                fragment = profileFragment;

                break;
            case "followings_videos":
                if (myVideosFragment == null) {
                    myVideosFragment = new MyVideosFragment();
                    addFragment = true;
                } else {
                    ((MyVideosFragment) myVideosFragment).playerResume();
                }
                fragment = myVideosFragment;
                break;
        }
        // Tags not handled by the switch above do nothing.
        if (fragment == null) {
            return;
        }
        // New fragments get an entry in both lists. For existing ones only the back order changes.
        if (addFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment, tag);
            transaction.commit();
            mFragmentsTags.add(tag);
            mFragments.add(new FragmentTag(fragment, tag));
        } else {
            // Moving the tag to the end keeps it unique. Back from Home after Trends → Home → Chat
            // → Home returns to Chat, not to Home's first position.
            mFragmentsTags.remove(tag);
            mFragmentsTags.add(tag);
        }
        setFragmentVisibilities(tag, false);
    }

    /**
     * Opens a detail screen chosen by the bundle's "header": Similar, Other, Comment_replies,
     * video_comments or explore_videos. A fresh fragment is always created, receives the whole
     * bundle as arguments, and is added under the header as its tag.
     */
    public void goTo(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            int fragmentKind = -1;
            String tag = bundle.getString("header");
            // A missing header makes the switch on a null String throw, and the catch at the end
            // makes the call do nothing.
            switch (tag) {
                case "Similar":
                    fragmentKind = 0;
                    break;
                case "Other":
                    fragmentKind = 1;
                    break;
                case "Comment_replies":
                    fragmentKind = 2;
                    break;
                case "video_comments":
                    fragmentKind = 3;
                    break;
                case "explore_videos":
                    fragmentKind = 4;
                    break;

            }
            switch (fragmentKind) {
                case 0:
                    goFragment = new SimilarPostsFragment();
                    break;
                case 1:
                    goFragment = new UserProfileFragment();
                    break;
                case 2:
                    goFragment = new RepliesFragment();
                    break;
                case 3:
                    goFragment = new VideoCommentsFragment();
                    break;
                case 4:
                    goFragment = new ExploreVideosFragment();

                    break;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Removing the tag first means the add below puts it at the end exactly once.
            if (mFragmentsTags.contains(tag) && mFragments.size() > 1) {
                mFragmentsTags.remove(tag);
            }
            // The screen already open under this tag leaves the list and the container, wherever
            // it stands in the back order or if Back left it hidden.
            int old = mFragments.indexOf(new FragmentTag(goFragment, tag));
            if (old >= 0) {
                transaction.remove(mFragments.remove(old).getFragment());
            }
            // The whole bundle, including "header", becomes the new fragment's arguments.
            goFragment.setArguments(bundle);
            transaction.add(R.id.fragment_container, goFragment, tag);
            transaction.commit();
            // Both lists get the new entry after the commit. setFragmentVisibilities then shows it
            // and hides or removes the others.
            mFragmentsTags.add(tag);
            mFragments.add(new FragmentTag(goFragment, tag));

            setFragmentVisibilities(tag, false);

        } catch (Exception e) {
        }
    }

    /**
     * Opens a new Explore screen. data becomes the "title" argument, id becomes "id", and the
     * lowercase flag is passed under the key "chat".
     */
    public void explore(String data, String id, boolean lowercase) {
        Bundle bundle = new Bundle();
        bundle.putString("title", data);
        // For a comment-likes request the comment id is whatever follows the first space.
        // "commentlikes abc" gives "abc" and the title becomes plain "commentlikes". With no
        // space, indexOf returns -1 and the whole string becomes the id.
        if (data.contains("commentlikes")) {
            String commentId = data.substring(data.indexOf(" ") + 1);
            Log.d("IdComment", "explore: " + commentId);

            bundle.putString("commentid", commentId);
            bundle.putString("title", "commentlikes");

        }

        bundle.putString("id", id);


        bundle.putBoolean("chat", lowercase);
        // Each call builds a new ExploreFragment, and the one already open is taken out below.
        exploreFragment = new ExploreFragment();
        exploreFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tag is removed first so it is re-added at the end of the back order exactly once.
        if (mFragmentsTags.contains("Explore") && mFragments.size() > 1) {
            mFragmentsTags.remove("Explore");
        }
        // The Explore screen already open leaves the list and the container, wherever it stands
        // in the back order or if Back left it hidden.
        int old = mFragments.indexOf(new FragmentTag(exploreFragment, "Explore"));
        if (old >= 0) {
            if (mFragments.get(old).getTag().equals("explore_videos")) {
                //release video player
                ((ExploreVideosFragment) goFragment).releasePlayer();
            }
            transaction.remove(mFragments.remove(old).getFragment());
        }
        // The fragment and both list entries use the literal tag "Explore", matching the checks in
        // setFragmentVisibilities.
        transaction.add(R.id.fragment_container, exploreFragment, "Explore");
        transaction.commit();
        mFragmentsTags.add("Explore");
        mFragments.add(new FragmentTag(exploreFragment, "Explore"));

        setFragmentVisibilities("Explore", false);
    }


    /**
     * Shows an image full screen. "source" and "thumb" are read as plain objects and passed to the
     * new fragment, and the bundle also becomes its arguments.
     */
    public void setFullScreenFragment(Bundle bundle) {
        // A new instance every call, and any image screen already open is removed below.
        fullScreenFragment = new FullScreenImageFragment();
        ((FullScreenImageFragment) fullScreenFragment).setImageResource(bundle.get("source"),
                bundle.get("thumb"));
        fullScreenFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mFragmentsTags.contains("Full_size_image")) {
            mFragmentsTags.remove("Full_size_image");
        }
        // The image screen already open leaves the list and the container, wherever it stands in
        // the back order or if Back left it hidden.
        int old = mFragments.indexOf(new FragmentTag(fullScreenFragment, "Full_size_image"));
        if (old >= 0) {
            transaction.remove(mFragments.remove(old).getFragment());
        }

        // Added under "Full_size_image", the tag setFragmentVisibilities checks to hide the bottom
        // bar and onBackPressed checks to pick the slide-up animation when leaving.
        transaction.add(R.id.fragment_container, fullScreenFragment, "Full_size_image");
        transaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left);
        transaction.commit();

        mFragmentsTags.add("Full_size_image");
        mFragments.add(new FragmentTag(fullScreenFragment, "Full_size_image"));
        setFragmentVisibilities("Full_size_image", false);


    }

    /**
     * Opens a post's detail screen under the "Comments" tag, with the bundle as its arguments.
     */
    public void gotoPostDetail(Bundle bundle) {
        commentsFragment = new CommentsFragment();
        commentsFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each call adds another Comments fragment and appends another "Comments" tag, with no
        // removal step like the other detail openers.
        transaction.add(R.id.fragment_container, commentsFragment, "Comments");
        transaction.commit();
        mFragmentsTags.add("Comments");
        mFragments.add(new FragmentTag(commentsFragment, "Comments"));
        setFragmentVisibilities("Comments", false);
    }

    /**
     * The keyboard is requested only when the view actually takes focus. SHOW_IMPLICIT lets the
     * system decline if the user had dismissed it.
     */
    public void showSoftKeyboard(View editText) {
        if (editText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the keyboard from whichever view has focus. With no focused view, the window's
     * soft-input mode is set so the keyboard stays hidden instead.
     */
    public void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    static {
        // Loads the native library when the class is first initialised, before any instance
        // exists. If the library is missing, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("NativeImageProcessor");
    }
}
