/*
 * Shows one user's profile: a header with name, counts, avatar and four photos, follow and message
 * buttons, and a body that switches between posts, saves, shares, a video grid and a strip of
 * followers. onCreate settles profileid from the arguments or the signed-in user. onCreateView
 * binds the views, sets up the own-profile or other-profile buttons, and attaches a live listener
 * on User/profileid that redraws the header and follow button on each change, then loads the first
 * page of posts. Scroll listeners on the two lists fetch further pages through the shared query
 * field and the lastDocument and videoLastDocument cursors. Lists already loaded are kept in
 * fields, so reopening them from the popup menu reuses them, and the Firestore listeners are
 * removed on pause and stop and the profile one re-added on resume.
 */
package com.rensatec.milki.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rensatec.milki.ActivitySettings;
import com.rensatec.milki.CreatepostActivity;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.adapter.BlogPostAdapter;
import com.rensatec.milki.adapter.HorizontalAdapter;
import com.rensatec.milki.adapter.MyVideosAdapter;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.custom.ExpandableLayout;
import com.rensatec.milki.model.Bookmark;
import com.rensatec.milki.model.Friendship;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Notification;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State is shared through fields: each loader fills a list and sets a cursor, and the scroll
 * listeners and getPaginatedPosts read those fields later to decide whether and where to fetch
 * more.
 */
public class UserProfileFragment extends Fragment  {


    private static final String TAG = "UserProfileFragment";
    /**
     * Holds posts, saves or shares in a vertical list; onViewCreated gives it its linear layout
     * manager.
     */
    RecyclerView recyclerView;
    TextView bio, location, username, fullname;
    RoundedImageView imgProfile;
    View btnBack;
    View btnFind;
    View btnSettings;
    View errorView;
    TextView txtMore;
    LinearLayout btnMore;
    TextView posts, followers, following;
    Button btnFollow, btnMessage;
    Context context;
    FirebaseUser firebaseUser;
    /**
     * Id of the profile shown, taken from the "id" argument (an empty string when the key is
     * absent) or else the signed-in uid; every query and the own-profile checks compare against
     * it.
     */
    String profileid;
    RequestManager requestManager;
    /**
     * Shows videos only, in the three-column grid getUserVideos sets up.
     */
    RecyclerView gridView;
    /**
     * Horizontal strip that getFriends fills with users who follow profileid.
     */
    RecyclerView recyclerViewFriends;
    ExpandableLayout expandableLayout;
    ImageView slide, img;
    ProgressBar progressBar;
    LinearLayout viewCreations;
    LinearLayout viewFollowings;
    LinearLayout viewFollowers;
    ImageView imgVer;
    /**
     * user is the parcel passed in or, failing that, the first snapshot, and is what the follow
     * actions write into Relationships; userContent is replaced on every snapshot and is what
     * photo taps read.
     */
    User user, userContent;
    ImageView firstPhoto, secondPhoto, thirdPhoto, fourthPhoto;
    private ListenerRegistration userListenerRegistration;
    /** The profile document's listener, added again on resume after pause removed it. */
    private EventListener<DocumentSnapshot> userListener;
    private AppBarLayout appBarLayout;
    /**
     * Rebuilt whenever the shown list changes; getPaginatedPosts notifies whichever adapter is
     * current.
     */
    BlogPostAdapter adapter;
    private ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Posts, saves and shares are kept in separate lists so switching between them in the menu can
     * reuse what was loaded.
     */
    List<HomeTimeline> userPosts = new ArrayList<>();
    List<HomeTimeline> userSaves = new ArrayList<>();
    List<HomeTimeline> userShares = new ArrayList<>();
    /**
     * Users shown in the friends strip, cleared and refilled by each getFriends result.
     */
    List<User> userFollowings = new ArrayList<>();
    /**
     * Last popup item chosen; checkSelected marks it and btnMore closes the friends strip first
     * when it was the users item.
     */
    private MenuItem selected;
    /**
     * True while saves or shares are shown; getPaginatedPosts reads it to parse each page as
     * bookmarks and to append to the open saves or shares list instead of userPosts.
     */
    private boolean notPost;
    /** The saves or shares collection shown, whose list getPaginatedPosts extends. */
    private String shownLocation;
    /**
     * Cursor of the page request already sent; the posts scroll listener skips while lastDocument
     * still equals it, so repeated scroll events at the bottom do not ask for the same page twice.
     */
    private DocumentSnapshot tempSnap;
    private ListenerRegistration postsListenerRegistration;
    /**
     * Page size for posts, saves and shares; a page with fewer documents than this marks the end
     * of that list.
     */
    private final int POSTS_PER_PAGE = 7;
    /**
     * Set when the last page of the current posts, saves or shares list has arrived; blocks
     * further paging until a loader resets it.
     */
    boolean isLastpage;
    boolean isLastVideo;
    /**
     * Last document of the most recent full page, used with startAfter for the next page; null
     * means nothing more to fetch.
     */
    private DocumentSnapshot lastDocument;
    /** The cursor each saves or shares list was left at, so a list shown again pages on from its own end. */
    private final Map<String, DocumentSnapshot> lastDocuments = new HashMap<>();
    /**
     * The query last built by getUserPosts or getUserSavesOrShares; paging reads this field, and
     * the video scroll listener only requires it to be non-null.
     */
    Query query;
    List<Post> userVideos = new ArrayList<>();
    HorizontalAdapter friendsAdapter;
    MyVideosAdapter videosAdapter;
    List<String> listedIds = new ArrayList<>();
    /**
     * Evaluated once at construction, while listedIds is still empty, so it starts at 0.
     */
    int listedIdsSize = listedIds.size();
    DocumentSnapshot videoTempSnap;
    /**
     * Cursor for the next page of videos; null once a short page has come back.
     */
    DocumentSnapshot videoLastDocument;
    boolean savesLast;
    /**
     * Post ids whose view this session has already recorded, added only after the write succeeds,
     * so updatePostSeen does not repeat a successful write.
     */
    List<String> seenPosts = new ArrayList<>();

    /**
     * A public no-argument constructor lets the framework recreate the fragment; the profile to
     * show travels in the arguments Bundle instead.
     */
    public UserProfileFragment() {

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // firebaseUser stays null when no one is signed in, and without arguments profileid then
        // stays null as well.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        }

        // The host activity is captured here and reused later for dialogs, colours and
        // notifications.
        context = getActivity();
        requestManager = Utils.initGlide(context);

        // With arguments present, the parcelled "user" lets the header draw before Firestore
        // answers; profileid comes only from the "id" key, even if a user is also signed in.
        if (getArguments() != null) {
            user = getArguments().getParcelable("user");
            Log.d("ProfileMe", "onCreate: " + getArguments().getString("id"));
            profileid = getArguments().getString("id", "");
        } else if (firebaseUser != null) {
            profileid = firebaseUser.getUid();
        }


    }

    /**
     * Starts the shimmer again and swaps the profile registration for a fresh one with the same
     * userListener; the registration field is never nulled by onPause, so after a pause the null
     * check still passes and the listener comes back.
     */
    @Override
    public void onResume() {
        if (mShimmerViewContainer != null) {
            mShimmerViewContainer.startShimmer();
        }
        if (userListenerRegistration != null) {
            userListenerRegistration.remove();
            userListenerRegistration = FirebaseFirestore.getInstance().collection("User").document(profileid).addSnapshotListener(userListener);
        }
        super.onResume();
    }

    /**
     * Builds the screen and starts loading: the header first from the passed parcel, then from the
     * live document, then the first posts page.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        recyclerView = view.findViewById(R.id.timeline);
        appBarLayout = view.findViewById(R.id.bar);
        btnBack = view.findViewById(R.id.back_btn);
        progressBar = view.findViewById(R.id.progressBar);
        errorView = view.findViewById(R.id.error_view);
        btnFind = view.findViewById(R.id.find);
        btnSettings = view.findViewById(R.id.settings);
        fullname = view.findViewById(R.id.fullname);
        imgVer = view.findViewById(R.id.verified);
        username = view.findViewById(R.id.username);
        gridView = view.findViewById(R.id.gridView);
        bio = view.findViewById(R.id.biography);
        location = view.findViewById(R.id.location);
        imgProfile = view.findViewById(R.id.avatar);
        firstPhoto = view.findViewById(R.id.photo_one);
        secondPhoto = view.findViewById(R.id.photo_two);
        thirdPhoto = view.findViewById(R.id.photo_three);
        fourthPhoto = view.findViewById(R.id.photo_four);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        viewCreations = view.findViewById(R.id.creation);
        viewFollowers = view.findViewById(R.id.follower);
        viewFollowings = view.findViewById(R.id.following);
        // The creations, followers and followings blocks and the find button all route to onClick,
        // which turns the view id into an explore type.
        viewCreations.setOnClickListener(this::onClick);
        viewFollowings.setOnClickListener(this::onClick);
        viewFollowers.setOnClickListener(this::onClick);
        btnFind.setOnClickListener(this::onClick);
        posts = view.findViewById(R.id.posts);
        followers = view.findViewById(R.id.followers);
        following = view.findViewById(R.id.followings);
        btnFollow = view.findViewById(R.id.btn_follow);
        btnMessage = view.findViewById(R.id.btn_message);
        txtMore = view.findViewById(R.id.more);
        btnMore = view.findViewById(R.id.view_more);
        img = view.findViewById(R.id.img);
        slide = view.findViewById(R.id.slide);
        expandableLayout = view.findViewById(R.id.friends);
        recyclerViewFriends = view.findViewById(R.id.recycler_list);
        // The parcel is drawn as if from cache, so photos without a URL show the plain placeholder
        // instead of the post placeholder.
        if (user != null) {
            setUserInformations(user, true);
        }

        // Stays hidden until the first posts result makes it visible.
        recyclerView.setVisibility(View.INVISIBLE);
        // If firebaseUser or profileid is null the comparison throws, the catch swallows it and
        // neither button setup runs.
        try {
            if (profileid.equals(firebaseUser.getUid())) {
                setProfileMe();
            }else {
                setOtherProfile();
            }
        }catch (Exception ignored) {}

        // Only another user's profile needs the friends strip; it loads once here, and the users
        // menu item loads it again only while the list is still empty.
        if (firebaseUser != null && !profileid.equals(firebaseUser.getUid()) && userFollowings.isEmpty()) {
            getFriends();
        }


        // Live listener on the profile document. Every change redraws the header, and userContent
        // keeps the latest copy for photo taps.
        userListenerRegistration =FirebaseFirestore.getInstance().collection("User").document(profileid)
                .addSnapshotListener(userListener = (documentSnapshot, e) -> {
                    // A null error means documentSnapshot holds the profile; user is only filled
                    // when no parcel came in, while the header gets this snapshot's own copy plus
                    // whether it came from cache.
                    if (e == null) {
                       userContent = documentSnapshot.toObject(User.class);
                       if (user == null) user = userContent;
                        setUserInformations(documentSnapshot.toObject(User.class),documentSnapshot.getMetadata().isFromCache());
                    }else {
                        Log.d("Profile", "getUserInformation: " + e.getLocalizedMessage());
                    }
                });

        // The argument is compared to "yes" inside getUserPosts, so passing profileid takes the
        // listener branch there, which builds the query and loads the first page.
        getUserPosts(profileid);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // canScrollVertically(1) asks about downward scrolling, so false means the last
                // item is fully in view.
                Boolean isBottom = !view.canScrollVertically(1);

                    // An upward swipe collapses the app bar and lets it lift while scrolling.
                    if (dy < 0) {
                        appBarLayout.setExpanded(false);
                        appBarLayout.setLiftOnScroll(true);
                    }

                // A page is fetched only with a cursor and a query, at the bottom, before the last
                // page, and when the cursor is not already in flight. Example: after the first
                // page lastDocument is the 7th post and tempSnap is null, so a request goes out
                // and tempSnap becomes that post; later bottom events are skipped until the reply
                // moves lastDocument to the 14th post.
                if (lastDocument != null) {
                    if (query != null) {
                        if (isBottom && !isLastpage && !lastDocument.equals(tempSnap)) {
                            // The progress bar shows only for a downward scroll; getPaginatedPosts
                            // hides it when its request completes.
                            if (dy > 0) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            getPaginatedPosts(query, lastDocument);
                        }
                    }
                }
            }
        });

        // Unlike the posts list, the grid expands the app bar again when scrolled downward and
        // collapses it when scrolled upward.
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);


               boolean isBottom = !view.canScrollVertically(1);

                if (dy < 0) {

                    appBarLayout.setExpanded(false);
                    appBarLayout.setLiftOnScroll(true);
                }else {

                    appBarLayout.setExpanded(true);
                    appBarLayout.setLiftOnScroll(false);
                }

                // Videos page on their own cursor and end flag; the shared query field only has to
                // be non-null here, since getPaginatedVideos builds its own query.
                if (videoLastDocument != null) {
                    if (query != null) {
                        if (isBottom && !isLastVideo && !videoLastDocument.equals(videoTempSnap)) {
                            progressBar.setVisibility(View.VISIBLE);
                            getPaginatedVideos(videoLastDocument);
                        }
                    }
                }
            }
        });
        // Opens the content menu; picking an item loads and shows the matching list.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An open friends strip is closed before the menu appears so it does not sit above
                // the list about to be shown.
                if (selected != null) {
                    if (selected.getItemId() == R.id.users) {
                        if (expandableLayout.isExpanded()) {
                            expandableLayout.collapse(true);
                        }
                    }
                }
                slide.setImageResource(R.drawable.slide_up);
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.getMenuInflater().inflate(R.menu.profile_options, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        // The title of the chosen item becomes the menu button's label, and the
                        // hidden error view is cleared before the new list loads.
                        selected = menuItem;
                        txtMore.setText("" + menuItem.getTitle());
                        slide.setImageResource(R.drawable.slide_down);
                        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
                            errorView.setVisibility(View.GONE);
                        }
                        switch (menuItem.getItemId()) {

                            // Posts go through the listener branch of getUserPosts again, which
                            // replaces any earlier posts listener.
                            case R.id.post:
                                notPost = false;
                                getUserPosts(profileid);
                                return true;
                            // Saves and shares set notPost first so any later paging parses
                            // bookmarks and extends the right list.
                            case R.id.save:
                                notPost = true;
                                getUserSavesOrShares("Saves");
                                return true;
                            case R.id.share:
                                notPost = true;
                                getUserSavesOrShares("Shares");
                                return true;
                            // Users toggles the friends strip rather than changing the list, and
                            // loads followers only if none are held yet.
                            case R.id.users:
                                if (!expandableLayout.isExpanded()) {
                                    slide.setImageResource(R.drawable.slide_up);
                                    expandableLayout.expand();
                                }else {
                                    slide.setImageResource(R.drawable.slide_down);
                                    expandableLayout.collapse();
                                }
                                if (userFollowings.isEmpty()) {
                                    getFriends();
                                }
                                return true;
                            // Videos switch to the grid; getUserVideos removes the posts listener
                            // itself.
                            case R.id.video:
                                getUserVideos();
                                return true;
                        }
                        // Any other item is still reported as handled.
                        return true;
                    }
                });

                // On one's own profile the saves entry shows and the users entry hides; on another
                // profile it is the other way round.
                if (profileid.equals(firebaseUser.getUid())) {
                    popupMenu.getMenu().findItem(R.id.users).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.save).setVisible(true);
                }else {
                    popupMenu.getMenu().findItem(R.id.users).setVisible(true);
                    popupMenu.getMenu().findItem(R.id.save).setVisible(false);
                }
                // Marks the previous choice before showing the menu; on the first open nothing is
                // marked.
                checkSelected(popupMenu, selected);
                popupMenu.show();
            }
        });


        btnSettings.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), ActivitySettings.class).putExtra("title", "settings"));
        });


        return view;
    }

    /**
     * Only the selected id becomes checkable and checked; the other four are made non-checkable.
     * All five ids must exist in the inflated menu, since findItem gives null for an unknown id
     * and the next call would then throw.
     */
    private void checkSelected(PopupMenu popupMenu, MenuItem selected) {


        int[] menus = {R.id.post, R.id.video, R.id.users, R.id.share, R.id.save};

        if (selected != null) {

            txtMore.setText("" + selected.getTitle());
            for (int menu: menus) {
                if (menu == selected.getItemId()) {
                    popupMenu.getMenu().findItem(menu).setCheckable(true);
                    popupMenu.getMenu().findItem(menu).setChecked(true);
                }else {
                    popupMenu.getMenu().findItem(menu).setCheckable(false);
                    popupMenu.getMenu().findItem(menu).setChecked(false);
                }
            }
        }
    }

    /**
     * Sets up another user's profile: follow, back and friends strip become visible, and every
     * follow action is keyed off the tag setRelationship stores on btnFollow.
     */
    private void setOtherProfile() {
        btnFollow.setVisibility(View.VISIBLE);
        btnFind.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        expandableLayout.setVisibility(View.VISIBLE);
        btnMore.setTag("other");
        txtMore.setText("More");
        // friendsAdapter is created around userFollowings here; getFriends later fills that list
        // and sets this adapter again.
        friendsAdapter = new HorizontalAdapter(getContext(), new HomeTimeline<User>(userFollowings,0));
        recyclerViewFriends.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerViewFriends.setHasFixedSize(true);
        recyclerViewFriends.setAdapter(friendsAdapter);
        // The cast assumes the host activity is a MainActivity.
        btnBack.setOnClickListener(v -> ((MainActivity) getActivity()).onBackPressed());
        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getContext(), MessageActivity.class);
                // The chat is opened with a relation id derived from profileid plus the raw user
                // id.
                intent.putExtra("id", MyTextUtils.getRelationId(profileid));
                intent.putExtra("userid", profileid);
                getContext().startActivity(intent);

            }
        });

        // The tag chooses the action: "follow" creates the relationship, "friend" or "following"
        // asks to unfollow, and any other tag, which setRelationship sets as "followed", follows
        // back to make the pair friends. Nothing happens on one's own profile or before user is
        // loaded.
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!profileid.equals(firebaseUser.getUid()) && user != null) {
                    if (TextUtils.equals("follow", btnFollow.getTag().toString())) {
                        // The button looks pressed right away, before any write finishes.
                        btnFollow.setPressed(true);
                        btnFollow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                        // The relationship document id is derived from the profile user's id
                        // through MyTextUtils.getRelationId.
                        DocumentReference relationshipRef = FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils.getRelationId(user.getId()));
                        Map<String, Object> relationships = new HashMap<>();
                        relationships.put("followed", user);
                        relationships.put("follower", UserUtil.getCurrentUser(getContext()));
                        // actors holds both ids; timestamp is set by the server, time is the
                        // device clock in milliseconds, and friends starts false until the other
                        // side follows back.
                        relationships.put("actors", Arrays.asList(user.getId(), FirebaseAuth.getInstance().getCurrentUser().getUid()));
                        relationships.put("timestamp", FieldValue.serverTimestamp());
                        relationships.put("time", System.currentTimeMillis());
                        relationships.put("friends", false);

                        // addOnCompleteListener runs on success or failure alike; arrayUnion adds
                        // each id only if it is absent, and the live profile listener then redraws
                        // the button through setRelationship.
                        relationshipRef.set(relationships).addOnCompleteListener(task -> {

                            FirebaseFirestore.getInstance().collection("User").document(user.getId()).update("followers", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()));
                            FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("followings", FieldValue.arrayUnion(user.getId()));
                            WriteToFirebase.getInstance(context).addNotification(user.getId(), user.getId(), "started following you",
                                    Notification.Type.FOLLOWER, false);

                            btnFollow.setPressed(true);
                            // The colour lookup is guarded here because this callback can arrive
                            // after the fragment has lost its activity.
                            if (context != null) {
                                btnFollow.setTextColor(context.getResources().getColor(R.color.colorBlack));
                            }

                        });
                    } else if (TextUtils.equals("friend", btnFollow.getTag().toString()) || TextUtils.equals("following", btnFollow.getTag().toString())) {

                        // Unfollowing needs confirmation; No only cancels the dialog.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setTitle("Unfollow " + user.getFullname());


                        alertDialog.setPositiveButton("Yes", (dialog, which) -> {

                            // The two arrays lose the ids as soon as Yes is pressed and again
                            // after the relationship read succeeds; arrayRemove of an absent value
                            // leaves the array as it was.
                            FirebaseFirestore.getInstance().collection("User").document(user.getId()).update("followers", FieldValue.arrayRemove(FirebaseAuth.getInstance().getCurrentUser().getUid()));
                            FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("followings", FieldValue.arrayRemove(user.getId()));
                            FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils.getRelationId(user.getId())).get().addOnCompleteListener(task -> {

                                if (task.isSuccessful()) {
                                    // A one-way follow deletes the relationship document. For
                                    // friends, the document stays with friends set to false and
                                    // the other side as the follower, because it still follows.
                                    if (!task.getResult().toObject(Friendship.class).isFriends()) {
                                        task.getResult().getReference().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    // Same text and type as the follow notification,
                                                    // with the final flag true instead of false.
                                                    WriteToFirebase.getInstance(context).addNotification(user.getId(), user.getId(), "started following you",
                                                            Notification.Type.FOLLOWER, true);
                                                }
                                            }
                                        });
                                    }else {
                                        // The roles swap: the profile user becomes the follower
                                        // and the signed-in user the followed one.
                                        task.getResult().getReference().update("friends", false, "follower", user, "followed", UserUtil.getCurrentUser(context));
                                    }
                                    FirebaseFirestore.getInstance().collection("User").document(user.getId()).update("followers", FieldValue.arrayRemove(FirebaseAuth.getInstance().getCurrentUser().getUid()));
                                    FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("followings", FieldValue.arrayRemove(user.getId()));
                                }
                            });

                        });

                        alertDialog.setNegativeButton("No", (dialog, which) -> {
                            dialog.cancel();
                        });


                        alertDialog.show();


                    }else  if (!TextUtils.equals("friend", btnFollow.getTag().toString()) && !TextUtils.equals("following", btnFollow.getTag().toString())) {
                        btnFollow.setVisibility(View.GONE);

                        DocumentReference relationshipRef = FirebaseFirestore.getInstance().collection("Relationships").document(MyTextUtils.getRelationId(user.getId()));

                        FirebaseFirestore.getInstance().collection("User").document(user.getId()).update("followers", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()));
                        FirebaseFirestore.getInstance().collection("User").document(FirebaseAuth.getInstance().getCurrentUser().getUid()).update("followings", FieldValue.arrayUnion(user.getId()));
                        relationshipRef.update("friends", true, "newtime", Timestamp.now()).addOnCompleteListener(task -> {
                            WriteToFirebase.getInstance(getActivity()).addNotification(user.getId(), user.getId(), "followed you back, you became friends now", Notification.Type.FRIEND, false);

                            btnFollow.setVisibility(View.GONE);
                        });
                    }
                }
            }
        });
    }

    private void setRelationship(boolean followsMe, boolean IfollowThem) {
        try {
            if (!followsMe && !IfollowThem) {
                btnFollow.setVisibility(View.VISIBLE);
                btnFollow.setActivated(false);
                btnFollow.setText("Follow");
                btnFollow.setTextColor(getContext().getResources().getColor(R.color.white));
                btnMessage.setBackground(getContext().getResources().getDrawable(R.drawable.button_black));
                btnMessage.setTextColor(getContext().getResources().getColor(R.color.colorBlack));
                btnFollow.setTag("follow");
            } else if (followsMe && IfollowThem) {
                btnFollow.setActivated(true);
                btnFollow.setTextColor(getContext().getResources().getColor(R.color.colorBlack));
                btnMessage.setBackground(getContext().getResources().getDrawable(R.drawable.blue_button));
                btnMessage.setTextColor(getContext().getResources().getColor(R.color.white));
                btnFollow.setText("Friends");
                btnFollow.setTag("friend");
            } else if (IfollowThem && !followsMe) {
                btnFollow.setActivated(true);
                btnFollow.setTextColor(getContext().getResources().getColor(R.color.colorBlack));
                btnFollow.setText("Following");
                btnFollow.setTag("following");
                btnMessage.setBackground(getContext().getResources().getDrawable(R.drawable.blue_button));
                btnMessage.setTextColor(getContext().getResources().getColor(R.color.white));
            } else if (followsMe && !IfollowThem) {
                btnFollow.setActivated(false);
                btnFollow.setTextColor(getContext().getResources().getColor(R.color.white));
                btnMessage.setBackground(getContext().getResources().getDrawable(R.drawable.button_black));
                btnMessage.setTextColor(getContext().getResources().getColor(R.color.colorBlack));
                btnFollow.setText("Follow Back");
                btnFollow.setTag("followed");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * On one's own profile the message button becomes Edit Profile, opening settings with title
     * "edit", and the follow button and friends strip are hidden.
     */
    private void setProfileMe() {
        btnFind.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.GONE);
        btnMessage.setText("Edit Profile");
        btnFollow.setVisibility(View.GONE);
        expandableLayout.setVisibility(View.GONE);
        btnMore.setTag("saves");
        txtMore.setText("Videos");
        img.setImageResource(R.drawable.saved);

        btnMessage.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), ActivitySettings.class).putExtra("title", "edit"));
        });
    }


    /**
     * Each photo view passes its key in the profilePhotos map, or "avatar" for the profile image,
     * to showOrAddPhoto.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);

        imgProfile.setOnClickListener(v -> showOrAddPhoto("avatar"));
        firstPhoto.setOnClickListener(v -> showOrAddPhoto("firstphoto"));
        secondPhoto.setOnClickListener(v -> showOrAddPhoto("secondphoto"));
        thirdPhoto.setOnClickListener(v -> showOrAddPhoto("thirdphoto"));
        fourthPhoto.setOnClickListener(v -> showOrAddPhoto("fourthphoto"));
    }

    /**
     * Reads the latest snapshot in userContent; before the first snapshot it is null, the lookup
     * throws and the catch makes the tap do nothing. A null, empty or "default" URL lets the owner
     * add that photo in settings and shows others a toast; any other URL opens MainActivity's
     * full-screen viewer with isPost false.
     */
    private void showOrAddPhoto(String image) {
        try {
            String imageurl = "";
            if (image.equals("avatar")) {
                imageurl = userContent.getImageurl();
            }else {
                imageurl = userContent.getProfilePhotos().get(image);
            }

            if (imageurl == null || imageurl.isEmpty() || imageurl.equals("default")) {
                if (profileid.equals(firebaseUser.getUid())) {
                    startActivity(new Intent(getActivity(), ActivitySettings.class).putExtra("title", "addphoto").putExtra("type", image));
                }else {
                    Toast.makeText(getContext(), "Error loading photo or No photo", Toast.LENGTH_SHORT).show();
                }
            }else {
                Bundle bundle = new Bundle();
                bundle.putString("source", imageurl);
                bundle.putBoolean("isPost", false);
                ((MainActivity) getActivity()).setFullScreenFragment(bundle);
            }
        }catch (Exception ignored) {}
    }

    /**
     * Only the followings, followers and find ids produce a type; any other id, such as the
     * creations block, leaves type empty and nothing opens. The find case is last, so it needs no
     * break.
     */
    public void onClick(View view) {
        String type = "";
        switch (view.getId()) {

            case R.id.following:
                type = "followings";
                break;
            case R.id.follower:
                type = "followers";
                break;
            case R.id.find:
                type = "suggestions";
        }
        if (!type.isEmpty()) {
            ((MainActivity) getActivity()).explore(type, profileid, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The profile listener is added again in onResume; the posts listener comes back when posts
        // are chosen again or the view is recreated.
        if (userListenerRegistration != null) {
            userListenerRegistration.remove();
        }
        if (postsListenerRegistration != null) {
            postsListenerRegistration.remove();
        }
    }

    /**
     * Removes the same registrations as onPause; the fields keep their objects, which is what lets
     * onResume re-add the profile listener.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (userListenerRegistration != null) {
            userListenerRegistration.remove();
        }
        if (postsListenerRegistration != null) {
            postsListenerRegistration.remove();
        }
    }

    /**
     * A null user, such as a missing document, changes nothing. Bio is only written when
     * non-empty, so old text stays otherwise, while location hides when empty.
     */
    private void setUserInformations(User user, boolean isFromCache) {

        Log.d(TAG, "setUserInformations: started");

        if (user != null) {

            username.setText("@" + user.getUsername());

            if (user.isVerified()) {
                imgVer.setVisibility(View.VISIBLE);
            }else {
                imgVer.setVisibility(View.INVISIBLE);
            }
            fullname.setText(user.getFullname());
            if (!TextUtils.isEmpty(user.getBio())) {
                bio.setText(user.getBio());
            }
            if (!TextUtils.isEmpty(user.getLocation())) {
                location.setText("" + user.getLocation());
                location.setVisibility(View.VISIBLE);
            }else {
                location.setVisibility(View.GONE);
            }

            // Counts above 1000 are shown in thousands with at most two decimals: 1534 followers
            // gives 1.534, formatted as "1.53k", while exactly 1000 stays "1000".
            DecimalFormat numberFormat = new DecimalFormat();
            numberFormat.setMaximumFractionDigits(2);
            if (user.getFollowers() != null) {
                if (user.getFollowers().size() > 1000) {
                    followers.setText(numberFormat.format(user.getFollowers().size()/(float) 1000) + "k");
                } else {
                    followers.setText("" + user.getFollowers().size());
                }
            }

            if (user.getFollowings() != null) {
                if (user.getFollowings().size() > 1000) {
                    following.setText(numberFormat.format(user.getFollowings().size()/(float) 1000) + "k");
                } else {
                    following.setText("" + user.getFollowings().size());
                }
            }

            // The avatar comes first; a null profilePhotos or thumbProfilePhotos map throws inside
            // this try, so the photos after the failing call are skipped and the stack trace is
            // printed.
            try {
                setProfileImages("avatar", user.getImageurl(), user.getThumbnail(), imgProfile, isFromCache);
                setProfileImages("firstphoto", user.getProfilePhotos().get("firstphoto"), user.getThumbProfilePhotos().get("firstphoto"), firstPhoto, isFromCache);
                setProfileImages("secondphoto", user.getProfilePhotos().get("secondphoto"), user.getThumbProfilePhotos().get("secondphoto"), secondPhoto, isFromCache);
                setProfileImages("thirdphoto", user.getProfilePhotos().get("thirdphoto"), user.getThumbProfilePhotos().get("thirdphoto"), thirdPhoto, isFromCache);
                setProfileImages("fourthphoto", user.getProfilePhotos().get("fourthphoto"), user.getThumbProfilePhotos().get("fourthphoto"), fourthPhoto, isFromCache);
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.d("UserProfile", "getUserInformation: " + user.getFollowings());

            // For another user, followsMe means their followings hold my uid and IfollowThem means
            // their followers do. Example: followers holding my uid with followings empty gives
            // setRelationship(false, true), shown as "Following". A null followings list throws,
            // the catch hides it, and the button keeps its last state.
            if(user.getFollowers() != null) {
                try {
                    if (!TextUtils.equals(firebaseUser.getUid(), user.getId())) {
                        if (!user.getFollowers().isEmpty() && user.getFollowers().contains(firebaseUser.getUid())) {
                            if (user.getFollowings().contains(firebaseUser.getUid())) {
                                setRelationship(true,true);
                            }else {
                                setRelationship(false,true);
                            }
                        }else {
                            if (user.getFollowings().contains(firebaseUser.getUid())) {
                                setRelationship(true,false);
                            }else {
                                setRelationship(false,false);
                            }
                        }
                    }
                }catch (Exception ignored){}
            }
        }
    }

    /**
     * A non-empty source loads in RGB_565 with a placeholder, showing the thumbnail request until
     * the full image arrives. An empty source resets only the avatar; a null source shows the post
     * placeholder for server data and the plain placeholder for cached data. Any exception is
     * swallowed and leaves the view unchanged.
     */
    private void setProfileImages(String action, String source, String thumbnail, ImageView imageView, boolean isFromCache) {

        RequestOptions options = new RequestOptions().format(DecodeFormat.PREFER_RGB_565).placeholder(R.drawable.image_placeholder);
        try {
            if (source != null) {
                if (!source.isEmpty()) {
                    Glide.with(imageView.getContext()).setDefaultRequestOptions(options).load(source).thumbnail(Glide.with(getActivity()).load(thumbnail)).into(imageView);
                }else if (action.equalsIgnoreCase("avatar")) {
                    Glide.with(getActivity()).load(R.drawable.placeholder).into(imageView);
                }
            }else {
                if (!isFromCache) {
                    Glide.with(getActivity()).load(R.drawable.post_placeholder).into(imageView);
                }else {
                    Glide.with(getActivity()).load(R.drawable.placeholder).into(imageView);
                }
            }
        }catch (Exception ignore){}
    }

    /**
     * "yes" with posts already held reuses userPosts and rebuilds only the query; anything else
     * starts a snapshot listener on the first page. The listener is tied to the activity, so
     * Firestore detaches it when that activity stops.
     */
    private void getUserPosts(String isfromselectfunc) {


        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);
        // Old rows are removed before either branch shows the list again.
        recyclerView.removeAllViews();

        List<Post> temp = new ArrayList<>();

        if (TextUtils.equals(isfromselectfunc, "yes") && !userPosts.isEmpty())  {
            query = FirebaseFirestore.getInstance().collection("Posts").whereEqualTo("publisher", profileid).orderBy("timestamp", Query.Direction.DESCENDING).limit(POSTS_PER_PAGE);

            adapter = new BlogPostAdapter(getActivity(), userPosts, requestManager);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            recyclerView.setVisibility(View.VISIBLE);

            mShimmerViewContainer.stopShimmer();
            mShimmerViewContainer.setVisibility(View.GONE);
        }else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    query = FirebaseFirestore.getInstance().collection("Posts").whereEqualTo("publisher", profileid).orderBy("timestamp", Query.Direction.DESCENDING).limit(POSTS_PER_PAGE);

                    // At most one posts listener stays registered, since each new one replaces the
                    // last.
                    if (postsListenerRegistration != null) postsListenerRegistration.remove();
                    postsListenerRegistration = query.addSnapshotListener(getActivity(), new EventListener<QuerySnapshot>() {

                        @Override
                        public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                            if (error == null) {

                                try {
                                    // userPosts is cleared right after in any case, so each event
                                    // leaves the list holding only this snapshot's posts.
                                    if (!temp.isEmpty() && !userPosts.isEmpty()) {
                                        userPosts.removeAll(temp);
                                    }
                                }catch (Exception e) {
                                    userPosts.clear();
                                }

                                temp.clear();
                                userPosts.clear();

                                for (DocumentSnapshot snapshot: value) {
                                    try {

                                        Post post = snapshot.toObject(Post.class);
                                        temp.add(post);
                                        userPosts.add(new HomeTimeline(post, 1));

                                        // Each post shown on another user's profile records the
                                        // viewer's uid in its views array.
                                        updatePostSeen(post, snapshot);

                                    }catch (Exception ignored) {}
                                }
                                // View changes are posted to the UI thread because this listener
                                // was registered from a background thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mShimmerViewContainer.stopShimmer();
                                        mShimmerViewContainer.setVisibility(View.GONE);
                                        recyclerView.setVisibility(View.VISIBLE);
                                        if (!userPosts.isEmpty()) {
                                            errorView.setVisibility(View.GONE);

                                            // A full first page of 7 is labelled "10+"; a shorter
                                            // page shows its real count.
                                            if (userPosts.size() == POSTS_PER_PAGE) {
                                                posts.setText("10+");
                                            }else {
                                                posts.setText("" + userPosts.size());
                                            }

                                            adapter = new BlogPostAdapter(getActivity(), userPosts, requestManager);
                                            recyclerView.setAdapter(adapter);
                                            adapter.notifyDataSetChanged();
                                        }else {

                                            // An empty result clears whichever list is visible,
                                            // shows 0 and the "posts" empty state.
                                            if (recyclerView != null && recyclerView.getVisibility() == View.VISIBLE) {
                                                recyclerView.removeAllViews();
                                            }
                                            if (gridView != null && gridView.getVisibility() == View.VISIBLE) {
                                                gridView.removeAllViews();
                                            }
                                            posts.setText("0");
                                            setErrorView(1, "posts");
                                        }
                                        listedIdsSize = listedIds.size();
                                    }
                                });

                                // A page shorter than 7 ends paging; a full one sets the cursor to
                                // its last document, for example 7 documents give index 6.
                                int index = value.getDocuments().size() -1;

                                if (temp.size() < POSTS_PER_PAGE) {

                                    isLastpage = true;
                                    lastDocument = null;
                                }else {
                                    isLastpage = false;
                                    lastDocument = value.getDocuments().get(index);
                                }
                            }else {
                                // On error the shimmer stops and the connection-style error view
                                // shows the message, whose refresh button calls getUserPosts
                                // again.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mShimmerViewContainer.stopShimmer();
                                        mShimmerViewContainer.setVisibility(View.GONE);
                                        setErrorView(0,error.getLocalizedMessage());
                                        Log.d("Profiles", "not successful: " + error.getLocalizedMessage());
                                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Runs only when viewing someone else's profile. The uid is added with arrayUnion unless the
     * views array already holds it or seenPosts lists the post; the three branches differ only in
     * a null or empty views array. seenPosts gets the id only on success, so a failed write is
     * tried again on the next snapshot.
     */
    private void updatePostSeen(Post post, DocumentSnapshot snapshot) {

        if (!TextUtils.equals(profileid, firebaseUser.getUid())) {
            if (post.getViews() != null) {
                Log.d("Forgiven", "onComplete: Views not null");
                if (!post.getViews().isEmpty()) {
                    Log.d("Forgiven", "onComplete: Views not empty");
                    if (!post.getViews().contains(firebaseUser.getUid()) && !seenPosts.contains(post.getPostid())) {
                        Log.d("Forgiven", "onComplete: Views not contains");
                        snapshot.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid())).addOnSuccessListener(unused ->
                                seenPosts.add(post.getPostid()));
                    }
                } else if (!seenPosts.contains(post.getPostid())) {
                    snapshot.getReference().update("views", FieldValue.arrayUnion(firebaseUser.getUid())).addOnSuccessListener(unused ->
                            seenPosts.add(post.getPostid()));
                }
            } else if (!seenPosts.contains(post.getPostid())){
                snapshot.getReference().update("views",FieldValue.arrayUnion(firebaseUser.getUid())).addOnSuccessListener(unused ->
                        seenPosts.add(post.getPostid()));
            }
        }
    }

    private void getUserSavesOrShares(String location) {
        // The posts listener would put posts back in the list while saves or shares are shown.
        if (postsListenerRegistration != null) postsListenerRegistration.remove();
        notPost = true;
        shownLocation = location;
        progressBar.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.GONE);
        recyclerView.removeAllViews();
        // A new list starts with paging allowed again; the cursor check in the scroll listener
        // still blocks it when the stored cursor is null.
        isLastpage = false;
        // Bookmarks for this user live in the collection named by location, newest first, 7 at a
        // time; this becomes the query getPaginatedPosts pages through.
        query = FirebaseFirestore.getInstance().collection(location).whereEqualTo("uid", profileid).orderBy("timestamp", Query.Direction.DESCENDING).limit(POSTS_PER_PAGE);

        // A list already loaded resumes from its stored cursor. Example: saves loaded 7 and stored
        // the 7th document, so scrolling to the bottom after reopening fetches saves 8 to 14.
        if ((!userShares.isEmpty() && location.equalsIgnoreCase("Shares")) || (!userSaves.isEmpty() && location.equalsIgnoreCase("Saves"))) {
            lastDocument = lastDocuments.get(location);

            if (location.equalsIgnoreCase("Saves")) {
                adapter = new BlogPostAdapter(getActivity(), userSaves, requestManager);
            }else {
                adapter = new BlogPostAdapter(getActivity(), userShares, requestManager);
            }
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }else {

            List<Post> temp = new ArrayList<>();

            // On a first load each document is read as a Bookmark and its post goes to the list
            // for this location; a document that fails to read is skipped.
            query.get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    for (DocumentSnapshot snapshot :task.getResult()) {
                        try {
                            Bookmark bookmark = snapshot.toObject(Bookmark.class);
                            Log.d("Saves", "onComplete: " + bookmark.getPost().getDescription());
                            if (location.equalsIgnoreCase("Saves")) {
                                userSaves.add(new HomeTimeline(bookmark.getPost(), 1));
                            }else {
                                userShares.add(new HomeTimeline(bookmark.getPost(), 1));
                            }
                            temp.add(bookmark.getPost());
                        }catch (Exception ignored) {}
                    }

                    // The saves empty state shows only when both the saves and shares lists are
                    // empty.
                    if (userSaves.isEmpty() && userShares.isEmpty()) {
                        setErrorView(1, "saves");
                    }else {
                        recyclerView.setVisibility(View.VISIBLE);
                        if (location.equalsIgnoreCase("Saves")) {
                            adapter = new BlogPostAdapter(getActivity(), userSaves, requestManager);

                        }else {
                            adapter = new BlogPostAdapter(getActivity(), userShares, requestManager);
                        }
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        // The cursor rule matches the posts loader, and the result, null or not,
                        // is stored under this location for later reopening.
                        int index = task.getResult().getDocuments().size() -1;
                        if (temp.size() < POSTS_PER_PAGE) {

                            isLastpage = true;
                            lastDocument = null;
                        }else {
                            lastDocument = task.getResult().getDocuments().get(index);
                        }
                        lastDocuments.put(location, lastDocument);
                    }
                }else {
                    // A failed query shows the connection-style error view with the exception's
                    // message.
                    setErrorView(0,task.getException().getLocalizedMessage());
                }
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Shows the videos grid and removes the posts listener so it stops refilling the hidden list.
     */
    private void getUserVideos() {

        List<Post> temp = new ArrayList<>();
        if (postsListenerRegistration != null) postsListenerRegistration.remove();
        gridView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        gridView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        gridView.setHasFixedSize(true);

        // Videos already held are shown again without a query.
        if (!userVideos.isEmpty()) {
            videosAdapter = new MyVideosAdapter(getActivity(), userVideos, requestManager);
            gridView.setAdapter(videosAdapter);
            videosAdapter.notifyDataSetChanged();
            gridView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }else {
            // The first batch is up to 12 of the user's videos, newest first.
            FirebaseFirestore.getInstance().collection("Videos").whereEqualTo("publisher", profileid).orderBy("timestamp", Query.Direction.DESCENDING).limit(12).get().addOnCompleteListener(
                    new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {

                                for (DocumentSnapshot snapshot: task.getResult()) {
                                        Post post = snapshot.toObject(Post.class);
                                        temp.add(post);
                                        userVideos.add(post);
                                }

                                progressBar.setVisibility(View.GONE);
                                gridView.setVisibility(View.VISIBLE);

                                // An empty result from cache shows the connection-style view; an
                                // empty server result uses label "Videos", which takes
                                // setErrorView's non-posts branch.
                                if (userVideos.isEmpty()) {
                                    if (task.getResult().getMetadata().isFromCache()) {
                                        setErrorView(0, "No videos to show");
                                    }else {
                                        setErrorView(1, "Videos");
                                    }
                                }else {
                                    videosAdapter = new MyVideosAdapter(getActivity(), userVideos, requestManager);
                                    gridView.setAdapter(videosAdapter);

                                    int index = task.getResult().getDocuments().size() -1;

                                    // The end test compares with POSTS_PER_PAGE (7), not the 12
                                    // fetched: 9 videos set the cursor to the 9th and allow
                                    // paging, while 5 mark the last page.
                                    if (temp.size() < POSTS_PER_PAGE) {

                                        isLastVideo = true;
                                        videoLastDocument = null;
                                    }else {
                                        try {
                                            isLastVideo = false;
                                            videoLastDocument = task.getResult().getDocuments().get(index);
                                            Log.d("MainRepository", "LastDocument: " + index);
                                        }catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }else {
                                progressBar.setVisibility(View.GONE);
                                gridView.setVisibility(View.VISIBLE);
                                setErrorView(0, task.getException().getLocalizedMessage());
                                Log.d("MyVideos", "onComplete: " + task.getException().getLocalizedMessage());
                            }
                        }
                    }
            );
        }
    }

    /**
     * Fetches the next 12 videos after the given cursor and appends them to the grid. The method
     * returns videoLastDocument as set at its start, which is the cursor passed in, because the
     * request completes later.
     */
    public DocumentSnapshot getPaginatedVideos(DocumentSnapshot documentSnapshot) {

        try {
            videoLastDocument = documentSnapshot;
            ArrayList<Post> temp = new ArrayList<>();
            ArrayList<Post> newVideos = new ArrayList<>();
            // Index of the current last video, taken before the append; with 12 held it is 11.
            int postStart = userVideos.size() -1;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    FirebaseFirestore.getInstance()
                            .collection("Videos")
                            .whereEqualTo("publisher", profileid)
                            .orderBy("timestamp", Query.Direction.DESCENDING)
                            .startAfter(documentSnapshot).limit(12).get().addOnCompleteListener(task -> {

                        // The progress bar hides whatever the outcome; a failure marks the last
                        // video page so scrolling stops asking.
                        progressBar.setVisibility(View.GONE);
                        if (!task.isSuccessful()) {
                            Log.e("ChatFragment", "onEvent: Listen failed.", task.getException());
                            isLastVideo = true;
                            return;
                        }

                        for (QueryDocumentSnapshot snapshot: task.getResult()) {
                            Post post = snapshot.toObject(Post.class);
                            temp.add(post);
                            Log.d("MoreToWatch", "run: " + post.getPublisher());
                            newVideos.add(post);
                        }

                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The append and adapter refresh run on the UI thread;
                                    // scrolling to postStart + 1 brings the first new video, index
                                    // 12 in the example, into view.
                                    userVideos.addAll(newVideos);
                                    videosAdapter.mapVideos(userVideos);
                                    videosAdapter.notifyDataSetChanged();
                                    videosAdapter.notifyItemRangeInserted(postStart, userVideos.size());
                                    gridView.scrollToPosition(postStart + 1);
                                    gridView.setVisibility(View.VISIBLE);
                                }
                            });
                        }catch (Exception ignored){}

                        int index = task.getResult().getDocuments().size() -1;

                        // Fewer than 12 results end video paging; otherwise the last document
                        // becomes the next cursor.
                        if (temp.size() < 12) {
                            isLastVideo = true;
                            videoLastDocument = null;
                        }else {
                            isLastVideo = false;
                            videoLastDocument =task.getResult().getDocuments().get(index);
                        }
                    });
                }
            }).start();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return videoLastDocument;
    }


    /**
     * Loads up to 9 users whose followers array holds profileid into the friends strip. The
     * signed-in user and the users they already follow are left out, and a document that fails to
     * read, or a null UserUtil.currentUser, skips just that entry.
     */
    private void getFriends() {

        // Only users whose followers array contains profileid match, at most 9 per request.
        FirebaseFirestore.getInstance()
                .collection("User").whereArrayContains("followers",profileid)
                .orderBy("followers", Query.Direction.DESCENDING)
                .limit(9).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // The list is cleared first so repeated calls do not stack duplicates.
                            userFollowings.clear();
                            for (DocumentSnapshot snapshot: task.getResult()) {
                                try {
                                    User user = snapshot.toObject(User.class);
                                    if (!user.getId().equals(firebaseUser.getUid()) && !UserUtil.currentUser.getFollowings().contains(user.getId())) {
                                        userFollowings.add(user);
                                    }
                                }catch (Exception ignored){}
                            }
                            // friendsAdapter exists only after setOtherProfile, which onCreateView
                            // runs before it calls this for another user's profile.
                            recyclerViewFriends.setAdapter(friendsAdapter);
                            friendsAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }


    /**
     * type 1 is an empty list; any other type is treated as a connection error, with label used
     * as the message text. The refresh button reloads posts, and only while the internet is
     * reachable.
     */
    @SuppressLint("NonConstantResourceId")
    private void setErrorView(int type, String label) {

        // Error and empty states take the list's place.
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        TextView title = errorView.findViewById(R.id.title);
        TextView message = errorView.findViewById(R.id.message);
        TextView refresh = errorView.findViewById(R.id.refresh);
        ImageView error = errorView.findViewById(R.id.error);


        // The connection branch's refresh reloads posts only, whatever list failed.
        if (type != 1) {
            title.setText("No Internet Connection");
            message.setText(label);
            refresh.setText("Refresh");
            error.setImageResource(R.drawable.nointernet);

            refresh.setOnClickListener(view -> {
                if (Utils.isInternetAvailable(getActivity())) {

                    getUserPosts(profileid);
                }
            });
        }else {
            // On one's own empty posts list the button opens CreatepostActivity through the
            // activity with request code 99; on others' profiles the button is hidden.
            if ("posts".equalsIgnoreCase(label)) {
                title.setText("No posts yet, List empty");
                if (profileid.equals(firebaseUser.getUid())) {
                    message.setText("When you post,share or save, you will see it here");
                    refresh.setVisibility(View.VISIBLE);
                    refresh.setText("Create post");
                    error.setImageResource(R.drawable.custom);

                    refresh.setOnClickListener(v -> getActivity().startActivityForResult(new Intent(getContext(), CreatepostActivity.class).putExtra("title", "post"), 99));
                }else {
                    message.setText("when they post, you will see it here");
                    refresh.setVisibility(View.GONE);
                }
            }else {
                // Every label other than "posts" gets the saves text and no button.
                error.setImageResource(R.drawable.notishare);
                title.setText("No posts saved yet, List empty");
                message.setText("When you bookmark,or save posts you will see it here");
                refresh.setVisibility(View.GONE);
            }
        }
    }

   /**
    * Loads the page after cursor, using the query last built by the posts, saves or shares
    * loader. The returned cursor is the value before this request completes.
    */
   private DocumentSnapshot getPaginatedPosts(Query query, DocumentSnapshot cursor) {

       Log.d("getMorePosts", " gettingPaginatedPosts: called "+ cursor);
       // Recording the cursor as in flight is what the scroll listener's equality check relies on.
       this.tempSnap = cursor;
       Log.d("getMorePosts", " gettingPaginatedPosts: called fresh data");
       List<Post> temp = new ArrayList<>();
       List<HomeTimeline> newItems = new ArrayList<>();

       // Index of the last post before this page, taken before the append; with 7 posts it is 6.
       int postStart = userPosts.size() -1;
       this.query.startAfter(cursor).limit(POSTS_PER_PAGE).get().addOnCompleteListener(task -> {

           progressBar.setVisibility(View.GONE);
           if (task.isSuccessful()) {

               for (DocumentSnapshot snapshot: task.getResult()) {
                   try {

                       // notPost decides the parse; both branches wrap items with type 2, unlike
                       // the type 1 of first pages.
                       if (notPost) {
                           Bookmark bookmark = snapshot.toObject(Bookmark.class);
                           Log.d("Saves", "onComplete: " + bookmark.getPost().getDescription());
                           temp.add(bookmark.getPost());
                           newItems.add(new HomeTimeline(bookmark.getPost(), 2));

                       }else {
                           Post post = snapshot.toObject(Post.class);
                           Log.d("getMorePosts", "post "+ post.getDescription());
                           temp.add(post);
                           newItems.add(new HomeTimeline(post, 2));
                           notPost = false;
                       }

                   }catch (Exception ignored) {

                       // A document that cannot be read as a post is read as a bookmark
                       Bookmark bookmark = snapshot.toObject(Bookmark.class);
                       Log.d("Saves", "onComplete: " + bookmark.getPost().getDescription());
                       temp.add(bookmark.getPost());
                       newItems.add(new HomeTimeline(bookmark.getPost(), 2));
                       notPost = true;
                   }
               }
               Log.d("getMorePosts", " Temp List notPost: " + notPost);
               Log.d("getMorePosts", " Temp List " + temp.size());
               Log.d("getMorePosts", " Full List " + userPosts.size());

               // Recorded before the append so the range notification starts at the old end of the
               // open saves or shares list.
               List<HomeTimeline> opened = "Shares".equalsIgnoreCase(shownLocation) ? userShares : userSaves;
               // With 7 saves held, savesStart is 6 and a full page brings the list to 14.
               int savesStart = opened.size() -1;

               // notPost may have been switched by the catch above, so it picks the list only
               // after all documents are read.
               if (notPost) {
                   opened.addAll(newItems);
               }else {
                   userPosts.addAll(newItems);
               }

               adapter.notifyDataSetChanged();
               // The range starts at the old last index and counts the new total, so with 7 posts
               // and 7 new ones it is (6, 14).
               adapter.notifyItemRangeInserted(notPost ? savesStart :postStart, notPost ? opened.size() :userPosts.size());

               if (!notPost) {
                   // Exactly 14 posts, two full pages, are labelled "20+"; any other count is
                   // shown as is.
                   if (userPosts.size() == 14) {
                       posts.setText("20+");
                   }else {
                       posts.setText("" + userPosts.size());
                   }
                }

               int index = task.getResult().getDocuments().size() -1;

               // A short page ends paging; a full page moves the cursor to its last document and
               // leaves isLastpage unchanged.
               if (temp.size() < POSTS_PER_PAGE) {
                   isLastpage = true;
                   lastDocument = null;
               }else {
                   lastDocument = (task.getResult().getDocuments().get(index));
               }
               // Saves and shares keep their own cursor, so reopening one pages on from where it
               // stopped.
               if (notPost) lastDocuments.put(shownLocation, lastDocument);
           }else {
               // On failure the cursor stays equal to tempSnap, so the scroll listener does not
               // request the same page again.
               Toast.makeText(getContext(), "" + task.getException(), Toast.LENGTH_SHORT).show();
           }
       });
        // The request is still running here, so this returns the cursor as it was when the method
        // was called.
        return lastDocument;
    }
}
