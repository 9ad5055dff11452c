/*
 * Shows the live messages of one conversation in ascending order, sends text messages into it, and
 * plays voice messages for the adapter. The conversation id comes from the intent or is derived
 * from the other user's id. onStart attaches a Firestore listener that refills the shared messages
 * list and marks the other user's last message seen, and onStop removes it. One MediaPlayer serves
 * all voice rows, with playingId, paused and the static isPlaying and isBuffering flags recording
 * which row it belongs to and its state.
 */
package com.rensatec.milki.chat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.rensatec.milki.Milky;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.adapter.MessagesRecyclerAdapter;
import com.rensatec.milki.chat.model.Message;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One-to-one chat: the live messages of Conversations/{id} and a text box to send more.
 */
public class MessageActivity extends AppCompatActivity implements MessagesRecyclerAdapter.PlayVoice {

    /**
     * Static, so they are shared by every instance of this activity. pausePlayer and releasePlayer
     * clear both.
     */
    public static boolean isPlaying, isBuffering;
    /**
     * userid is the other participant's uid and id is the Conversations document id.
     */
    String userid, id;
    /**
     * Comes from the intent or from User/{userid}. While it is null, the send button does nothing.
     */
    User user;
    TextView txtName;
    RecyclerView recyclerView;
    MessagesRecyclerAdapter adapter;
    /**
     * The same list object the adapter was built with, so it is refilled in place and never
     * replaced.
     */
    List<Message> messages = new ArrayList<>();
    MediaPlayer player;
    /**
     * Message id the current player belongs to, or null when there is no player.
     */
    String playingId;
    /**
     * Set by pausePlayer so the next onPlayVoice can tell that the tap came right after a pause.
     */
    boolean paused;
    Handler handler = new Handler();
    ListenerRegistration registration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBarColor(this);
        setContentView(R.layout.activity_message);
        Milky.getInstance().addActivity(this);
        UserUtil.getCurrentUser(this);

        userid = getIntent().getStringExtra("userid");
        id = getIntent().getStringExtra("id");
        // With no id in the intent, the id is derived from the other user's id.
        if (id == null) id = MyTextUtils.getRelationId(userid);
        user = getIntent().getParcelableExtra("user");

        txtName = findViewById(R.id.username);
        recyclerView = findViewById(R.id.recycler_view);
        EditText edtMessage = findViewById(R.id.text_send);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacks from the end so the newest message sits at the bottom when the list is shorter
        // than the screen.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessagesRecyclerAdapter(this, user != null ? user.getUsername() : "", messages, Utils.initGlide(this), this);
        recyclerView.setAdapter(adapter);

        if (user != null) {
            txtName.setText(user.getFullname());
        } else {
            // Runs only when the intent carried no user. Sending stays blocked until this load
            // fills user.
            FirebaseFirestore.getInstance().collection("User").document(userid).get().addOnSuccessListener(doc -> {
                user = doc.toObject(User.class);
                if (user != null) txtName.setText(user.getFullname());
            });
        }

        findViewById(R.id.btn_send).setOnClickListener(v -> {
            String text = edtMessage.getText().toString().trim();
            // Both users must be loaded, because their profiles and keywords are copied into the
            // stored documents.
            if (text.isEmpty() || user == null || UserUtil.currentUser == null) return;
            edtMessage.setText("");
            sendMessage(text);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mData is static: take it back from a chat opened on top of this one.
        adapter.loadFirstMessages(messages);
        // Ascending order makes the last list element the newest message, which the seen check and
        // the scroll both rely on.
        registration = FirebaseFirestore.getInstance().collection("Conversations").document(id).collection("Messages")
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .addSnapshotListener((value, error) -> {
                    if (value == null) return;
                    // Each snapshot holds the full query result, so the list is rebuilt, not
                    // appended to.
                    messages.clear();
                    for (DocumentSnapshot doc : value) {
                        messages.add(doc.toObject(Message.class));
                    }
                    // The inbox draws a chat bold until its last message, when it is ours to read, is seen. The
                    // stored last message is marked only while it is the other user's: ours may be written ahead of its message.
                    Message last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
                    if (last != null && !last.isDirect())
                        FirebaseFirestore.getInstance().collection("Conversations").document(id).get().addOnSuccessListener(c -> {
                            if (userid.equals(c.get("lastMessage.sender.id"))) c.getReference().update("lastMessage.status", Message.Status.seen);
                        });
                    adapter.notifyDataSetChanged();
                    // Keeps the newest message in view after each update.
                    if (!messages.isEmpty()) recyclerView.scrollToPosition(messages.size() - 1);
                });
    }

    private void sendMessage(String text) {
        // Requires a signed-in user.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentReference conversationDoc = FirebaseFirestore.getInstance().collection("Conversations").document(id);

        // The keywords of both participants are stored on the conversation document.
        List<String> keywords = new ArrayList<>();
        keywords.addAll(user.getKeywords());
        keywords.addAll(UserUtil.currentUser.getKeywords());

        Map<String, Object> messageMap = new HashMap<>();
        messageMap.put("convId", id);
        messageMap.put("sender", UserUtil.currentUser);
        messageMap.put("receiver", userid);
        messageMap.put("message", text);
        messageMap.put("status", Message.Status.sent);
        // timestamp is filled by the server and drives the ordering, while msgtime keeps the
        // sending device's clock in milliseconds.
        messageMap.put("timestamp", FieldValue.serverTimestamp());
        messageMap.put("msgtime", System.currentTimeMillis());
        messageMap.put("type", Message.Type.TXT);
        // Both uids, sender first, on the message and on the conversation alike.
        messageMap.put("actors", Arrays.asList(uid, userid));
        messageMap.put("group", false);

        Map<String, Object> chatInfosMap = new HashMap<>();
        chatInfosMap.put("id", id);
        chatInfosMap.put("sender", UserUtil.currentUser);
        chatInfosMap.put("receiver", user);
        chatInfosMap.put("lastMessage", messageMap);
        chatInfosMap.put("actors", Arrays.asList(uid, userid));
        chatInfosMap.put("keywords", keywords);

        // The conversation is written first, so the receiver's open chat marks it seen after it lands.
        conversationDoc.set(chatInfosMap)
                .addOnSuccessListener(v -> conversationDoc.collection("Messages").add(messageMap))
                .addOnFailureListener(e -> Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());
    }

    public void copy(int adapterPosition) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Reads the adapter's static list by position, so the position must index the rows shown
        // right now.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", MessagesRecyclerAdapter.mData.get(adapterPosition).getMessage()));
    }

    public void showImageFullSize(String urlOrPath, String thumbnailUrl) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        // The thumbnail request shows until the full image arrives. Tapping the image closes the
        // dialog.
        Utils.initGlide(this).load(urlOrPath).thumbnail(Utils.initGlide(this).load(thumbnailUrl)).into(imageView);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        dialog.show();
    }

    public void pausePlayer() {
        // A preparing player cannot be paused, so it is released. playingId is kept, and paused
        // tells the next tap on that row to stay stopped.
        if (isBuffering) {
            player.release();
            player = null;
            paused = true;
        } else if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
        isPlaying = false;
        isBuffering = false;
    }

    /**
     * The holder pauses before calling, so a tap on the playing (or buffering) row leaves it paused; a
     * tap on a paused row resumes it; any other row starts a new player.
     */
    @Override
    public void onPlayVoice(File file, String pathOrUrl, String messageId, ImageView playOrPause, TextView lengthView, LinearLayout loadingView, SeekBar seekBar) {
        // Example: a tap on playing row A. The holder calls pausePlayer first, so justPaused is
        // true and the branch only redraws the play icon. The next tap on A finds paused false and
        // a player that is not null, so it resumes. A row released while buffering has a null
        // player, so its second tap builds a new one.
        boolean justPaused = paused;
        paused = false;
        if (messageId.equals(playingId) && (justPaused || player != null)) {
            if (!justPaused) {
                player.start();
                isPlaying = true;
                showProgress(seekBar);
            }
            showPlayState(playOrPause, loadingView);
            return;
        }
        // Any other row drops the old player before a new one is made for this message.
        releasePlayer();
        playingId = messageId;
        player = new MediaPlayer();
        // Stays buffering until onPrepared fires, and pausePlayer uses this flag to decide whether
        // to release or pause.
        isBuffering = true;
        player.setOnPreparedListener(mp -> {
            isBuffering = false;
            isPlaying = true;
            mp.start();
            // Duration in milliseconds shown as m:ss. For example, 75000 ms gives 75000 / 60000 =
            // 1 and 75 % 60 = 15, so "1:15".
            lengthView.setText(String.format("%d:%02d", mp.getDuration() / 60000, mp.getDuration() / 1000 % 60));
            showPlayState(playOrPause, loadingView);
            showProgress(seekBar);
        });
        player.setOnCompletionListener(mp -> {
            // The player is kept after completion, so a later tap on the same row calls start
            // again, and MediaPlayer then plays from the beginning.
            isPlaying = false;
            seekBar.setProgress(0);
            showPlayState(playOrPause, loadingView);
        });
        try {
            player.setDataSource(pathOrUrl);
            player.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            showPlayState(playOrPause, loadingView);
            Toast.makeText(this, "Can't play this voice message", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPlayState(ImageView playOrPause, LinearLayout loadingView) {
        loadingView.setVisibility(View.GONE);
        playOrPause.setVisibility(View.VISIBLE);
        playOrPause.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void showProgress(SeekBar seekBar) {
        // Captured so the loop stops once a new player replaces this one, or once playback stops.
        MediaPlayer current = player;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (current != player || !isPlaying) return;
                // Scales the position to 0–99, with max(1, …) keeping the divisor above zero. For
                // example, 30000 ms of 60000 gives 2,970,000 / 60000 = 49.
                seekBar.setProgress(current.getCurrentPosition() * 99 / Math.max(1, current.getDuration()));
                handler.postDelayed(this, 500);
            }
        }, 500);
    }

    private void releasePlayer() {
        if (player != null) player.release();
        player = null;
        // With no playingId, the next tap on any row builds a fresh player.
        playingId = null;
        isPlaying = false;
        isBuffering = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removed while the activity is stopped, and onStart registers a new listener.
        registration.remove();
        pausePlayer();
        // Cleared so that after returning, the first tap on the paused row resumes it instead of
        // being read as a pause.
        paused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the MediaPlayer when the activity is destroyed.
        releasePlayer();
    }
}
