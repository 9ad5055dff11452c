package com.rensatec.milki.stories;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatec.milki.ActivitySettings;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.MilkiTest;
import com.rensatec.milki.R;
import com.rensatec.milki.StoryActivity;
import com.rensatec.milki.create.CreatePostTest;
import com.rensatec.milki.utils.MyTextUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class StoriesTest extends MilkiTest {
    MainActivity main;
    StoryActivity story;

    /** A story of the publisher whose image is a stored file, as the upload leaves it. */
    void story(String id, String publisher, long age, String... followers) throws Exception {
        File f = new File(main.getFilesDir(), "storage/Milky/Story/" + publisher + "/" + id + ".jpg");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Map<String, Object> creator = new HashMap<>();
        creator.put("id", publisher);
        creator.put("fullname", publisher);
        creator.put("followers", Arrays.asList(followers));
        creator.put("keywords", Arrays.asList(publisher));
        Map<String, Object> m = new HashMap<>();
        m.put("storyid", id);
        m.put("publisher", publisher);
        m.put("imageurl", "file://" + f.getPath() + "?alt=media");
        m.put("timestart", System.currentTimeMillis() - age);
        m.put("creator", creator);
        m.put("likes", new ArrayList<>());
        put("Story/" + id, m);
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    List<?> field(String path, String name) {
        idle();
        List<?> l = (List<?>) doc(path).get(name);
        return l == null ? new ArrayList<>() : l;
    }

    RecyclerView row;

    /** Opens Home, whose stories row loads once the feed has a followed post (made from the story). */
    void openHome(String storyId) {
        Map<String, Object> post = new HashMap<>(doc("Story/" + storyId).getData());
        post.put("timestamp", com.google.firebase.Timestamp.now());
        put("Posts/p1", post);
        main.changeTab("Home");
        idle();
        row = main.findViewById(R.id.story_list);
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 1080, 300);
    }

    void watch(String userid) {
        story = Robolectric.buildActivity(StoryActivity.class, new Intent(main, StoryActivity.class).putExtra("userid", userid)).setup().get();
    }

    @Test
    public void storiesPlayNewestFirstEightSecondsEachAndRecordViews() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 2000, uid);
        story("s2", "bob", 1000, uid);
        openHome("s2");
        row.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.profile).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("bob", opened.getStringExtra("userid"));
        story = Robolectric.buildActivity(StoryActivity.class, opened).setup().get();
        until(() -> field("Story/s2", "views").contains(uid));
        assertEquals("bob", ((TextView) story.findViewById(R.id.fullname)).getText().toString());
        assertTrue(field("Story/s1", "views").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        until(() -> field("Story/s1", "views").contains(uid));
    }

    @Test
    public void heartLikesAndUnlikesTheStory() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 1000);
        watch("bob");
        View heart = story.findViewById(R.id.like);
        until(() -> "like".equals(heart.getTag()));
        heart.performClick();
        until(() -> field("Story/s1", "likes").contains(uid));
        until(() -> "1".equals(((TextView) story.findViewById(R.id.likes)).getText().toString()));
        assertEquals("liked your story", all("Notifications").getDocuments().get(0).get("text"));
        heart.performClick();
        until(() -> field("Story/s1", "likes").isEmpty());
    }

    @Test
    public void replyGoesToTheConversationWithThePublisher() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 1000);
        watch("bob");
        ((TextView) story.findViewById(R.id.comment_field)).setText("so cool");
        story.findViewById(R.id.post_btn).performClick();
        idle();
        String rel = MyTextUtils.getRelationId("bob");
        Map<String, Object> msg = doc("Conversations/" + rel + "/Messages/" + rel).getData();
        assertEquals("Story Reply: so cool", msg.get("message"));
        assertEquals("bob", msg.get("receiver"));
        assertEquals(Arrays.asList(uid, "bob"), doc("Conversations/" + rel).get("actors"));
        assertEquals("replied to your story", all("Notifications").getDocuments().get(0).get("text"));
    }

    @Test
    public void ownerDeletesTheStoryItsFileAndNotifications() throws Exception {
        String uid = signUp("Ann Lee");
        main = startMain();
        story("Qx7kStory", uid, 1000);
        Map<String, Object> n = new HashMap<>();
        n.put("postid", "Qx7kStory");
        put("Notifications/n1", n);
        put("Story/Qx7kStory/Likes/l1", n);
        watch(uid);
        idle();
        story.findViewById(R.id.story_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(doc("Story/Qx7kStory").exists());
        assertFalse(doc("Notifications/n1").exists() || doc("Story/Qx7kStory/Likes/l1").exists());
        assertFalse(new File(main.getFilesDir(), "storage/Milky/Story/" + uid + "/Qx7kStory.jpg").exists());
        assertTrue(story.isFinishing());
    }

    @Test
    public void anAdFillsTheScreenWhenTheStoriesEnd() throws Exception {
        signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 1000);
        watch("bob");
        until(() -> story.findViewById(R.id.image).getVisibility() == View.VISIBLE && ((android.widget.ImageView) story.findViewById(R.id.image)).getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(View.INVISIBLE, story.findViewById(R.id.image).getVisibility());
        assertEquals(View.VISIBLE, story.findViewById(R.id.r_seen).getVisibility());
        assertTrue(((TextView) story.findViewById(R.id.seen_number)).getText().toString().matches("[0-9.]+k?"));
        assertFalse(story.isFinishing());
    }

    @Test
    public void addStoryPicksAPhotoAndUploadsIt() throws Exception {
        CreatePostTest.seedGallery();
        String uid = signUp("Ann Lee");
        main = startMain();
        story("s1", "bob", 1000, uid);
        openHome("s1");
        row.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(99, request.requestCode);
        assertEquals("story", request.intent.getStringExtra("type"));
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, request.intent).setup().get();
        idle();
        settings.findViewById(R.id.choose).performClick();
        until(settings::isFinishing);
        Intent result = shadowOf(settings).getResultIntent();
        String id = result.getBundleExtra("post").getString("id");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        Map<String, Object> saved = doc("Story/" + id).getData();
        assertEquals(uid, saved.get("publisher"));
        assertTrue(new File(main.getFilesDir(), "storage/Milky/Story/" + uid + "/" + id + ".jpg").exists());
        assertTrue(saved.get("imageurl").toString().contains("/Milky/Story/" + uid + "/" + id + ".jpg"));
    }
}
