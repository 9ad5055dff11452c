/*
 * Feeds a RecyclerView from a shared list of Chat items, where each item's own view type picks one
 * of three rows: a horizontal strip of online users, a native ad, or a conversation.
 * onCreateViewHolder inflates the layout for that type, and each holder's setData casts
 * Chat.getData() to the payload it expects: a List of User, a UnifiedNativeAd or a Conversation.
 * Conversation rows show the other participant and the last message, and read them from Firestore
 * when the Conversation lacks them. Those rows keep their listener registrations so that a rebind
 * can stop the old ones first. The hide and delete actions remove items from the same list that
 * addItem and setData change, and the listeners and taps cast the context to Activity or
 * MainActivity.
 */
package com.rensatec.milki.chat.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.chat.adapter.viewholder.ChatViewHolder;
import com.rensatec.milki.chat.model.Chat;
import com.rensatec.milki.chat.model.Conversation;
import com.rensatec.milki.chat.model.Message;
import com.rensatec.milki.custom.JustifyTextView;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.DatesUtils;

import java.util.List;

/**
 * The inner holders are non-static, so they read data, context, requestManager and firebaseUser
 * straight from this adapter instance.
 */
public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatViewHolder> {
    /**
     * These are the values expected from Chat.getViewtype(). Only 0 and 5 are checked, so any
     * other value is drawn as a conversation row.
     */
    public static final int VIEW_TYPE_ONLINE = 0;
    public static final int VIEW_TYPE_CHAT = 1;
    public static final int VIEW_TYPE_AD = 5;
    RequestManager requestManager;
    FirebaseUser firebaseUser;
    /**
     * One counter is shared by all rows. It goes up each time a row binds a received message whose
     * status is still sent.
     */
    int unreadCount;
    private List<Chat> data;
    private Context context;

    public ChatRecyclerAdapter(Context context, List<Chat> data, RequestManager manager) {
        this.context = context;
        this.requestManager = manager;
        this.data = data;
        // The signed-in user is read once, here. Every later getUid call uses this snapshot, and
        // it throws if no user was signed in when the adapter was built.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        LayoutInflater inflater = LayoutInflater.from(context);

        // For example, a Chat with viewtype 5 gets nativead_user_item, while viewtype 1 or 3 falls
        // through to conversation_item.
        if (viewType == VIEW_TYPE_ONLINE) {
            view = inflater.inflate(R.layout.stories_page, parent, false);
            return new ChatRecyclerAdapter.ChatOnlineViewHolder(view, requestManager);
        } else if (viewType == VIEW_TYPE_AD) {
            view = inflater.inflate(R.layout.nativead_user_item, parent, false);
            return new NativeAdViewHolder(view);
        } else {

            view = inflater.inflate(R.layout.conversation_item, parent, false);
            return new ChatRecyclerAdapter.ChatListViewHolder(view);
        }


    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {

        // Conversation rows rebuild their root so that it holds only the container. The existing
        // children are removed before the container is added back, because addView throws if the
        // view still has a parent at that point.
        if (holder instanceof ChatRecyclerAdapter.ChatListViewHolder) {
            ViewGroup row = (ViewGroup) holder.itemView;
            if (row.getChildCount() > 0) {
                row.removeAllViews();
            }
            if (row.getParent() != null) {
                ((ViewGroup) row.getParent()).removeView(((ChatListViewHolder) holder).container);
            }
            row.addView(((ChatListViewHolder) holder).container);
        }

        // Every holder type receives the Chat at this position. If an item's view type and payload
        // disagree, the cast inside setData throws. Only the conversation row catches that.
        holder.setData(data.get(position));
    }


    @Override
    public int getItemViewType(int position) {
        // The row kind comes from the item itself, so reordering the list also reorders the row
        // kinds.
        return data.get(position).getViewtype();
    }

    /**
     * Rebinds every visible row. Each conversation row then drops its Firestore listeners and
     * registers new ones.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Appends the item and redraws every row. If the list refuses the add, for example because it
     * cannot be modified, the exception is swallowed and the adapter shows the old contents.
     */
    public void addItem(Chat chat) {
        try {
            data.add(chat);
            notifyDataSetChanged();
        } catch (Exception ignored) {

        }

    }

    /**
     * Only the reference is replaced and no redraw is requested, so the screen keeps showing the
     * old items until refresh is called.
     */
    public void setData(List<Chat> data) {
        this.data = data;
    }

    @Override
    public int getItemCount() {
        // The empty check returns the same 0 that size() would.
        return data.isEmpty() ? 0 : data.size();
    }

    /**
     * Holds the row with the "Online" title, a "see more" link and a horizontal list of users.
     */
    public class ChatOnlineViewHolder extends ChatViewHolder {

        private RecyclerView mRecycler;
        private TextView title;
        private TextView txtAll;
        RequestManager manager;

        public ChatOnlineViewHolder(@NonNull View itemView, RequestManager manager) {
            super(itemView);
            this.manager = manager;
            title = itemView.findViewById(R.id.item_title);
            txtAll = itemView.findViewById(R.id.see_more);
            mRecycler = itemView.findViewById(R.id.recycler_list);
        }

        @Override
        public void setData(Chat chat) {

            title.setText("Online");
            // The link's context is cast to MainActivity, so this row works only inside that
            // activity. The link opens the "actives" explore view for the current user.
            txtAll.setOnClickListener(v -> {
                ((MainActivity) txtAll.getContext())
                        .explore("actives", firebaseUser.getUid(), true);
            });
            // The cast is unchecked. A payload holding other element types fails only later, when
            // OnlineUsersAdapter reads the elements.
            List<User> onlineUsers = (List<User>) chat.getData();

            // Each bind builds a new inner adapter and layout manager, which replace the ones set
            // by the previous bind of this holder.
            OnlineUsersAdapter adapter = new OnlineUsersAdapter(context,
                    onlineUsers, manager);

            // Fixed size tells the inner list that its own size does not depend on how many users
            // it shows.
            mRecycler.setHasFixedSize(true);
            mRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            mRecycler.setAdapter(adapter);
            mRecycler.setNestedScrollingEnabled(false);
        }
    }

    /**
     * The root view of this row is itself the native ad view that the ad SDK tracks.
     */
    public class NativeAdViewHolder extends ChatViewHolder {
        public UnifiedNativeAdView adView;

        public UnifiedNativeAdView getAdView() {
            return adView;
        }

        public NativeAdViewHolder(@NonNull View ad) {
            super(ad);
            // The constructor casts the root, so nativead_user_item must have a
            // UnifiedNativeAdView as its root, or creation throws.
            adView = (UnifiedNativeAdView) ad;
        }

        @Override
        public void setData(Chat chat) {
            UnifiedNativeAd unifiedNativeAd = (UnifiedNativeAd) chat.getData();
            // When there is no ad, nothing is changed, so the views keep whatever a previous bind
            // put in them.
            if (unifiedNativeAd != null) {
                populateUnifiedNativeAdView(unifiedNativeAd, adView);
            }
        }

        @SuppressLint("SetTextI18n")
        private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {


            adView.setMediaView(adView.findViewById(R.id.ad_media));
            // The fullname view is registered as both headline and advertiser. When an advertiser
            // is present, its text replaces the headline. When it is null, the view stays shown
            // with the headline.
            adView.setHeadlineView(adView.findViewById(R.id.fullname));
            adView.setBodyView(adView.findViewById(R.id.post));
            adView.setMediaView(adView.findViewById(R.id.img_post));
            adView.setIconView(adView.findViewById(R.id.img_profile));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setAdvertiserView(adView.findViewById(R.id.fullname));

            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

            adView.getMediaView()
                    .setMediaContent(nativeAd.getMediaContent());

            // A missing body or call to action is hidden with INVISIBLE, which keeps its space in
            // the layout. A missing icon uses GONE and collapses its space.
            if (nativeAd.getBody() == null)
                adView.getBodyView().setVisibility(View.INVISIBLE);
            else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((JustifyTextView) adView.getBodyView())
                        .setText(nativeAd.getBody());
            }

            if (nativeAd.getCallToAction() == null)
                adView.getCallToActionView()
                        .setVisibility(View.INVISIBLE);
            else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);

            } else {
                ((ImageView) adView.getIconView())
                        .setImageDrawable(nativeAd.getIcon().getDrawable());

                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView()
                        .setVisibility(View.VISIBLE);

            } else {
                ((TextView) adView.getAdvertiserView())
                        .setText(nativeAd.getAdvertiser());

                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }


            // The ad is attached only after every view has been registered and filled.
            adView.setNativeAd(nativeAd);

        }
    }

    /**
     * Holds one conversation row. The holder is reused for other conversations as the list
     * scrolls.
     */
    public class ChatListViewHolder extends ChatViewHolder {
        public ConstraintLayout container;
        /**
         * This is the other participant. It is null until it is resolved, and until then the row
         * tap does nothing because its exception is swallowed.
         */
        User opposite;
        Conversation conversation;
        private TextView txtName;
        private TextView txtContent;
        private TextView txtTime;
        private RoundedImageView imgProfile;
        private ImageView imgOnline;
        private ImageView imgVer;
       
        Button imgStatus;
        private TextView txtUnreadCount;
        private View view;
        // The listeners of the conversation this row shows, stopped when the row is bound again.
        ListenerRegistration userRegistration, msgRegistration;


        public ChatListViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            container = itemView.findViewById(R.id.parent_layout);
            txtName = itemView.findViewById(R.id.username);
            txtContent = itemView.findViewById(R.id.last_message);
            txtTime = itemView.findViewById(R.id.time);
            imgProfile = itemView.findViewById(R.id.user_image);
            imgStatus = itemView.findViewById(R.id.status);
            imgOnline = itemView.findViewById(R.id.online);
            imgVer = itemView.findViewById(R.id.verified);
            txtUnreadCount = itemView.findViewById(R.id.unread_msg_number);
        }

        public void setData(Chat chat) {
            try {
                conversation = (Conversation) chat.getData();
                // The old registrations are removed before anything else. Without this, the
                // listeners of a recycled row's previous conversation would keep writing into
                // these views.
                if (userRegistration != null)
                    userRegistration.remove();
                if (msgRegistration != null)
                    msgRegistration.remove();

                if (conversation != null) {

                    // When the Conversation can give the other participant, the row is filled at
                    // once. When it returns null, the user document is listened to instead.
                    opposite = conversation.otherParticipant(firebaseUser.getUid());


                    if (opposite != null) {
                        try {
                            txtName.setText(opposite.getFullname());
                            // Glide loads the photo into the rounded image view, using the
                            // RequestManager that was passed to the adapter.
                            requestManager.load(opposite.getImageurl()).into(imgProfile);
                            if (opposite.isVerified())
                                imgVer.setVisibility(View.VISIBLE);
                            else imgVer.setVisibility(View.INVISIBLE);
                        } catch (Exception ignored) {

                        }
                    } else {
                        // The conversation id joins both uids, so without ours it is the other's.
                        userRegistration = FirebaseFirestore.getInstance()
                                .collection("User")
                                .document(conversation.getId().replace(firebaseUser.getUid(), ""))
                                .addSnapshotListener((Activity) context, new EventListener<DocumentSnapshot>() {
                                    // The listener is tied to the Activity, so Firestore stops it
                                    // when the Activity stops. On success, the snapshot's user
                                    // replaces opposite and fills the name, photo, online dot and
                                    // verified badge. On error, these are redrawn from the earlier
                                    // opposite. If no snapshot has arrived yet, opposite is null
                                    // and the exception is swallowed. A missing document gives a
                                    // null user, and that exception is swallowed the same way.
                                    @Override
                                    public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {
                                        try {
                                            if (e == null) {
                                                User user = snapshot.toObject(User.class);
                                                opposite = user;
                                                txtName.setText(user.getFullname());
                                                requestManager.load(user.getImageurl()).into(imgProfile);
                                                // The literal is on the left, so a null status shows
                                                // the dot as hidden instead of throwing.
                                                if ("online".equals(user.getStatus())) {
                                                    imgOnline.setVisibility(View.VISIBLE);
                                                    Log.d("ChatRecycler", "onEvent: " + user.getStatus());
                                                } else {
                                                    Log.d("ChatRecycler", "onEvent: " + user.getStatus());
                                                    imgOnline.setVisibility(View.INVISIBLE);
                                                }
                                                if (user.isVerified())
                                                    imgVer.setVisibility(View.VISIBLE);
                                                else imgVer.setVisibility(View.INVISIBLE);
                                            } else {
                                                txtName.setText(opposite.getFullname());
                                                requestManager.load(opposite.getImageurl()).into(imgProfile);
                                                if ("online".equals(opposite.getStatus())) {
                                                    imgOnline.setVisibility(View.VISIBLE);
                                                    Log.d("ChatRecycler", "onEvent: " + opposite.getStatus());
                                                } else {
                                                    Log.d("ChatRecycler", "onEvent: " + opposite.getStatus());
                                                    imgOnline.setVisibility(View.INVISIBLE);
                                                }
                                                if (opposite.isVerified())
                                                    imgVer.setVisibility(View.VISIBLE);
                                                else imgVer.setVisibility(View.INVISIBLE);
                                            }
                                        } catch (Exception ignored) {

                                        }
                                    }
                                });
                    }
                    if (conversation != null) {
                        // A last message stored on the Conversation is drawn at once. Otherwise
                        // the newest message is looked up by conversation id.
                        if (conversation.getLastMessage() != null) {
                            setLastMessage(conversation.getLastMessage());
                        } else {
                            setMsgData(conversation.getId());
                        }
                    }

                }

                // A tap resets the bold unread style to plain and opens MessageActivity. It passes
                // the conversation id, the other user's id and the User object. An unresolved
                // opposite makes the tap a no-op.
                itemView.setOnClickListener(v -> {
                    try {
                        txtName.setTypeface(Typeface.DEFAULT);
                        txtContent.setTypeface(Typeface.DEFAULT);
                        txtTime.setTypeface(Typeface.DEFAULT);
                        txtContent.setTextColor(context.getResources().getColor(R.color.textAlt));
                        txtContent.setTextColor(context.getResources().getColor(R.color.mainText));
                        Intent intent = new Intent(context, MessageActivity.class);
                        intent.putExtra("id", conversation.getId());
                        intent.putExtra("userid", opposite.getId());
                        intent.putExtra("user", opposite);
                        Log.d("Forgiven", "setData: passId " + opposite.getId());
                        context.startActivity(intent);
                    } catch (Exception ignored) {

                    }
                });

                // A long press opens the delete, mute and hide menu and consumes the event, so the
                // normal tap does not fire as well.
                itemView.setOnLongClickListener(v1 -> {
                    onMoreClicked(v1);
                    return true;
                });

                // Tapping the photo hands MainActivity a bundle with the user's id, the User and
                // the header "Other".
                imgProfile.setOnClickListener(v1 -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", opposite.getId());
                    bundle.putParcelable("user", opposite);
                    bundle.putString("header", "Other");
                    ((MainActivity) context).goTo(bundle);
                });

            } catch (Exception ignored) {
            }
        }

        /**
         * Listens to one user document in the Users collection and shows the name, the photo with
         * a placeholder while it loads, and the online dot from isOnline. No registration is kept
         * and the listener is not tied to the Activity.
         */
        private void setUserInfo(String userId) {
            FirebaseFirestore.getInstance()
                    .collection("Users")
                    .document(userId)
                    .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                        @Override
                        public void onEvent(@Nullable DocumentSnapshot snapshot, @Nullable FirebaseFirestoreException e) {


                            User user = snapshot.toObject(User.class);
                            txtName.setText(user.getFullname());
                            RequestOptions options = new RequestOptions()
                                    .placeholder(R.drawable.image_placeholder);

                            Glide.with(context).load(user.getImageurl()).apply(options).into(imgProfile);
                            imgOnline.setVisibility(user.isOnline() ? View.VISIBLE : View.INVISIBLE);
                        }
                    });
        }

        /**
         * Sets up a collection-group query across every Messages subcollection, filtered by convId
         * and sorted by ascending timestamp. limitToLast(1) keeps only the newest message. The
         * listener is tied to the Activity and its registration is kept, so the next bind can
         * remove it.
         */
        private void setMsgData(String convId) {
            if (convId == null || convId.isEmpty())
                return;

            msgRegistration = FirebaseFirestore.getInstance()
                    .collectionGroup("Messages")
                    .whereEqualTo("convId", convId)
                    .orderBy("timestamp", Query.Direction.ASCENDING)
                    .limitToLast(1)
                    .addSnapshotListener((Activity) context, (queryDocumentSnapshots, e) -> {
                        Log.d("ChatRecycler", "setMsgData: " + queryDocumentSnapshots + " Error " + e);
                        // A failed query or an empty result keeps the current text.
                        if (queryDocumentSnapshots == null || queryDocumentSnapshots.isEmpty())
                            return;

                        Message message = null;

                        // The loop keeps the last document it reads. With the limit of 1, that is
                        // the only document in the result.
                        for (QueryDocumentSnapshot q :
                                queryDocumentSnapshots) {
                            message = q.toObject(Message.class);
                        }

                        setLastMessage(message);
                    });

        }

        /**
         * The message must not be null, because it is read right away. Messages marked direct get
         * the "You:" prefix in the digest, so they are treated as the current user's own.
         */
        private void setLastMessage(Message message) {

            String digest = getMessageDigest(message, context);

            txtContent.setText(digest);

            txtTime.setText(DatesUtils.getTimeAgo(message.msgtime, itemView.getContext()));

            // For received messages, the sent-status button is hidden and the unread marker is
            // shown. A sent status makes the row bold and black. A seen status returns it to plain
            // and hides the marker. Other statuses, such as delivered, leave the style from the
            // previous bind.
            if (!message.isDirect()) {

                imgStatus.setVisibility(View.GONE);
                txtUnreadCount.setVisibility(View.VISIBLE);
                try {
                    if (message.getStatus().equals(Message.Status.sent)) {
                        unreadCount++;

                        txtName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        txtContent.setTextColor(context.getResources().getColor(R.color.colorBlack));
                        txtContent.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        txtTime.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        txtTime.setTextColor(context.getResources().getColor(R.color.colorBlack));

                    } else if (message.getStatus().equals(Message.Status.seen)) {
                        txtName.setTypeface(Typeface.DEFAULT);
                        txtContent.setTypeface(Typeface.DEFAULT);
                        txtTime.setTypeface(Typeface.DEFAULT);
                        txtContent.setTextColor(context.getResources().getColor(R.color.textAlt));
                        txtContent.setTextColor(context.getResources().getColor(R.color.mainText));
                        txtUnreadCount.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ignored) {

                }


            } else {
                txtUnreadCount.setVisibility(View.GONE);
                imgStatus.setVisibility(View.VISIBLE);
                // Each case changes only one of the two flags, and the other keeps its value from
                // an earlier bind. For example, seen followed by delivered leaves the button both
                // selected and activated.
                switch (message.getStatus()) {
                    case sent:
                        imgStatus.setSelected(false);
                        break;

                    case delivered:
                        imgStatus.setActivated(true);

                        break;
                    case seen:
                        imgStatus.setSelected(true);
                        break;

                    case failed:
                        imgStatus.setActivated(false);
                        break;
                    default:
                        imgStatus.setSelected(false);
                        break;
                }
            }
        }

        /**
         * Builds the menu each time. Delete asks for confirmation before calling deleteChat. Mute
         * and hide set their field to the current uid. Hide also removes the row from the list at
         * once, without waiting for the write to finish.
         */
        public void onMoreClicked(View v) {

            PopupMenu popup = new PopupMenu(context, v);

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.delete:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Delete chat");
                        builder.setMessage(R.string.delete_message);
                        builder.setNegativeButton("No", (di, i) -> di.cancel());
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteChat(conversation);
                            }
                        });
                        builder.show();

                        return true;
                    case R.id.mute:
                        FirebaseFirestore.getInstance()
                                .collection("Conversations")
                                .document(conversation.getId())
                                .update("mute", firebaseUser.getUid());
                        Toast.makeText(context, "Chat muted!", Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.hide:
                        FirebaseFirestore.getInstance()
                                .collection("Conversations")
                                .document(conversation.getId())
                                .update("hidden", firebaseUser.getUid());
                        data.remove(getAdapterPosition());
                        notifyItemRemoved(getAdapterPosition());
                        Toast.makeText(context, "Chat hidden!", Toast.LENGTH_SHORT).show();
                        return true;
                    default:
                        return false;
                }
            });
            popup.inflate(R.menu.conv_menu);
            popup.show();
        }

        /**
         * Removes the current uid from the conversation's actors array. Only after the write
         * succeeds is the item removed from the list. The removal happens only while the holder
         * still has an adapter position.
         */
        final void deleteChat(Conversation conversation) {
            FirebaseFirestore.getInstance()
                    .collection("Conversations")
                    .document(conversation.getId())
                    .update("actors", FieldValue.arrayRemove(FirebaseAuth.getInstance().getCurrentUser().getUid()))
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                if (getAdapterPosition() != RecyclerView.NO_POSITION)
                                    data.remove(getAdapterPosition());
                                notifyItemRemoved(getAdapterPosition());
                                Toast.makeText(context, "Successfully deleted", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "Unstable Internet: ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }

        /**
         * Builds the preview text for a message. A missing type is written back to the message as
         * TXT. LOCATION gives an empty preview, and an unknown type leaves the preview empty as
         * well.
         */
        private String getMessageDigest(Message message, Context cxt) {
            String last = "";

            if (message.getType() == null)
                message.setType(Message.Type.TXT);

            try {
                switch (message.getType()) {
                    case TXT:
                        last = message.getMessage();
                        break;
                    case LOCATION:
                        break;
                    case IMAGE:

                        Message.MsgBody body = message.getBody();
                        // A received digest is formatted below, so a % in the name is escaped.
                        last = getString(cxt, R.string.msg_picture)
                                + (message.isDirect() ? body.getFileName() : String.valueOf(body.getFileName()).replace("%", "%%"));
                        break;
                    case VIDEO:
                        last = getString(cxt, R.string.msg_video);
                        break;
                    case VOICE:
                        last = getString(cxt, R.string.msg_voice_msg);
                        break;
                    case FILE:
                        last = getString(cxt, R.string.file);
                        break;
                    default:
                        System.err.println("error, unknow type");
                        break;

                }
            } catch (Exception ignored) {

            }

            // For a received non-text message, the preview is run through String.format with the
            // other user's name as the only argument, or an empty string if the name is unknown.
            // Own messages get the "You: " prefix instead, so own text "hi" becomes "You: hi".
            if (!message.isDirect()) {
                if (message != null && message.getType() != Message.Type.TXT) {
                    last = String.format(last, opposite != null ? opposite.getFullname() : "");
                }
            } else {
                last = "You: " + last;
            }

            return last;
        }

        /**
         * Resolves a string resource through the given context's resources.
         */
        String getString(Context cxt, int r) {
            return cxt.getResources().getString(r);
        }

    }
}
