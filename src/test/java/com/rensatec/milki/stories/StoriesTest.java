/*
 * Drives the story screens through seeded store documents and checks the documents, files,
 * notifications and views the app leaves behind. story() writes a real JPEG under the files
 * directory and a Story document pointing at it. home() copies a story into a post so Home's story
 * row appears, and watch() opens the viewer for one publisher. The tests then click rows, dialogs
 * and buttons and advance the main looper's clock to step through stories and ads. Each test must
 * set main before calling story() or watch(), because both read from it.
 */
package com.rensatec.milki.stories;

import static com.rensatec.milki.videos.VideoFeedsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.*;
import com.rensatec.milki.create.CreatePostTest;
import com.rensatec.milki.utils.MyTextUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;

public class StoriesTest extends MilkiTest {
    /**
     * Started at the top of each test; story() writes under its files directory and watch() uses
     * it as the intent context.
     */
    MainActivity main;
    /**
     * The viewer under test, set by watch() or built from the intent that Home started.
     */
    StoryActivity story;

    /** A story of the publisher whose image is a stored file, as the upload leaves it. */
    void story(String id, String publisher, long age, String... followers) throws Exception {
        // This is the publisher/id path the upload itself writes, so the add and delete tests can
        // check that exact file.
        File f = new File(main.getFilesDir(), "storage/Milky/Story/" + publisher + "/" + id + ".jpg");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // creator.followers holds the signed-up user only in tests where Home must treat the
        // publisher as followed; the other tests pass no followers.
        Map<String, Object> creator = new HashMap<>(), m = new HashMap<>();
        creator.put("fullname", publisher);
        creator.put("followers", Arrays.asList(followers));
        creator.put("keywords", Arrays.asList(publisher));
        m.put("storyid", id);
        m.put("publisher", publisher);
        m.put("imageurl", "file://" + f.getPath() + "?alt=media");
        // Age is in milliseconds before now. For example, 90_000 is 1.5 minutes, shown as "1m
        // ago", and 9000_000 is 2.5 hours, shown as "2h ago".
        m.put("timestart", System.currentTimeMillis() - age);
        m.put("creator", creator);
        // An empty likes list lets the heart test compare against contains(uid) and isEmpty() from
        // the first click.
        m.put("likes", new ArrayList<>());
        put("Story/" + id, m);
    }

    /**
     * A missing field comes back as an empty list, so conditions like contains(uid) can be checked
     * before any view or like is written, without a NullPointerException.
     */
    List<?> field(String path, String name) {
        List<?> l = (List<?>) doc(path).get(name);
        return l == null ? new ArrayList<>() : l;
    }

    /**
     * Reads a label of the open viewer, so story must already be set.
     */
    String text(int id) {
        return ((TextView) story.findViewById(id)).getText().toString();
    }

    /** Opens Home, whose stories row loads once the feed has a followed post (made from the story). */
    RecyclerView home(String storyId) {
        // The post copies every field of the story, including publisher and the creator's
        // followers, and adds a timestamp.
        Map<String, Object> post = new HashMap<>(doc("Story/" + storyId).getData());
        post.put("timestamp", Timestamp.now());
        put("Posts/p1", post);
        main.changeTab("Home");
        idle();
        // The row is laid out at 1080x300 so its view holders exist for
        // findViewHolderForAdapterPosition.
        return lay(main.findViewById(R.id.story_list), 1080, 300);
    }

    void watch(String userid) {
        // setup() takes the viewer through create, start and resume, and the userid extra chooses
        // whose stories play.
        story = Robolectric.buildActivity(StoryActivity.class, new Intent(main, StoryActivity.class).putExtra("userid", userid)).setup().get();
    }

    void confirm() {
        // Idling afterwards lets the click's work finish before the test asserts on it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addStoryPicksAPhotoAndUploadsIt() throws Exception {
        // Gives the picker a photo to choose.
        CreatePostTest.seedGallery();
        String uid = signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 1000, uid);
        // Position 0 is the signed-in user's own entry; tapping it shows a confirmation before the
        // picker starts.
        home("s1").findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile).performClick();
        confirm();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Request code 99 with type "story" is what routes the returned photo to the story upload.
        assertEquals(99, request.requestCode);
        assertEquals("story", request.intent.getStringExtra("type"));
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, request.intent).setup().get();
        idle();
        settings.findViewById(R.id.choose).performClick();
        until(settings::isFinishing);
        Intent result = shadowOf(settings).getResultIntent();
        String id = result.getBundleExtra("post").getString("id");
        // Hands the picker's result back to main as the system would, which starts the upload
        // checked below.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        Map<String, Object> saved = doc("Story/" + id).getData();
        assertEquals(uid, saved.get("publisher"));
        assertTrue(new File(main.getFilesDir(), "storage/Milky/Story/" + uid + "/" + id + ".jpg").exists());
        assertTrue(saved.get("imageurl").toString().contains("/Milky/Story/" + uid + "/" + id + ".jpg"));
        assertEquals(View.GONE, main.findViewById(R.id.post_progress).getVisibility());
    }

    @Test
    public void storiesPlayNewestFirstEightSecondsEachAndRecordViews() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 9000_000, uid);
        story("s2", "bob", 90_000, uid);
        // s2 is 90 s old and s1 is 2.5 h old. Position 1 is bob's entry, and the tap opens his
        // stories through an intent rather than the add flow.
        home("s2").findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.profile).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("bob", opened.getStringExtra("userid"));
        story = Robolectric.buildActivity(StoryActivity.class, opened).setup().get();
        until(() -> field("Story/s2", "views").contains(uid));
        // The row's story (s1) may be seen before the newest replaces it, so s2's time tells what plays.
        assertEquals("bob 1m ago", text(R.id.fullname) + " " + text(R.id.timestamp));
        // 8100 ms is just past one eight-second slot, so playback moves from s2 to the older s1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals("2h ago", text(R.id.timestamp));
        until(() -> field("Story/s1", "views").contains(uid));
    }

    @Test
    public void heartLikesAndUnlikesTheStory() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 1000);
        watch("bob");
        View heart = story.findViewById(R.id.like);
        // The "like" tag is taken here as the loaded, not-yet-liked state, checked before the
        // first tap.
        until(() -> "like".equals(heart.getTag()));
        heart.performClick();
        until(() -> field("Story/s1", "likes").contains(uid));
        until(() -> "1".equals(text(R.id.likes)));
        until(() -> !all("Notifications").isEmpty());
        assertEquals("liked your story", all("Notifications").getDocuments().get(0).get("text"));
        // A second tap must remove the same uid again.
        heart.performClick();
        until(() -> field("Story/s1", "likes").isEmpty());
    }

    @Test
    public void repliesGoToTheConversationWithThePublisherEachAsItsOwnMessage() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 1000);
        watch("bob");
        for (String reply : new String[]{"so cool", "again", "no creator"}) {
            // The third reply is sent after creator is nulled, to show a reply still goes out
            // without it.
            if (reply.equals("no creator")) ref("Story/s1").update("creator", null);
            idle();
            ((TextView) story.findViewById(R.id.comment_field)).setText(reply);
            story.findViewById(R.id.post_btn).performClick();
            idle();
        }
        // Messages are read under the relation id built from the signed-in user and bob.
        String rel = MyTextUtils.getRelationId("bob");
        // A set, because the order of the returned messages is not asserted.
        Set<Object> sent = new HashSet<>();
        for (DocumentSnapshot msg : await(ref("Conversations/" + rel).collection("Messages").get())) {
            sent.add(msg.get("message"));
            assertEquals("bob", msg.get("receiver"));
        }
        assertEquals(new HashSet<>(Arrays.asList("Story Reply: so cool", "Story Reply: again", "Story Reply: no creator")), sent);
        assertEquals(Arrays.asList(uid, "bob"), doc("Conversations/" + rel).get("actors"));
        assertEquals("replied to your story", all("Notifications").getDocuments().get(0).get("text"));
    }

    @Test
    public void ownerDeletesTheStoryItsFileLikesAndNotifications() throws Exception {
        String uid = signUp("Ann Lee"), id = "Qx7kStory";
        main = startMain();
        story(id, uid, 1000);
        // A notification and a like that point at the story, so the delete is checked to remove
        // them too.
        put("Notifications/n1", Collections.singletonMap("postid", id));
        put("Story/" + id + "/Likes/l1", Collections.singletonMap("postid", id));
        watch(uid);
        idle();
        story.findViewById(R.id.story_delete).performClick();
        confirm();
        assertFalse(doc("Story/" + id).exists() || doc("Notifications/n1").exists() || doc("Story/" + id + "/Likes/l1").exists());
        assertFalse(new File(main.getFilesDir(), "storage/Milky/Story/" + uid + "/" + id + ".jpg").exists());
        assertTrue(story.isFinishing());
    }

    @Test
    public void adsFillTheScreenWhenTheStoriesEndThenItCloses() throws Exception {
        signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 1000);
        watch("bob");
        // The image must load before the clock moves, or the first slot's timing would not be
        // measured from a shown story.
        until(() -> ((ImageView) story.findViewById(R.id.image)).getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(View.INVISIBLE, story.findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, story.findViewById(R.id.r_seen).getVisibility());
        // The seen count is digits with an optional dot and an optional trailing k, for example
        // "3" or "1.2k".
        assertTrue(text(R.id.seen_number).matches("[0-9.]+k?"));
        assertFalse(story.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16100)); // two ads, 8 s each
        assertTrue(story.isFinishing());
    }

    @Test
    public void ownerSeesViewsButCannotReplyAndRecordsNoView() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        story("s1", uid, 1000);
        // Two seeded viewers, so the owner's count should read "2".
        ref("Story/s1").update("views", Arrays.asList("x", "y"));
        watch(uid);
        until(() -> "2".equals(text(R.id.seen_number)));
        assertEquals(View.VISIBLE, story.findViewById(R.id.story_delete).getVisibility());
        ((TextView) story.findViewById(R.id.comment_field)).setText("me");
        story.findViewById(R.id.post_btn).performClick();
        assertEquals("You can't reply to your own story", ShadowToast.getTextOfLatestToast());
        assertTrue(all("Conversations").isEmpty());
        // Opening your own story must not add you to its views.
        assertFalse(field("Story/s1", "views").contains(uid));
    }
}
