package com.rensatec.milki.videos;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.*;
import com.rensatec.milki.fragments.VideoCommentsFragment;
import com.rensatec.milki.model.Post;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

public class VideoCommentsTest extends MilkiTest {
    private MainActivity main;

    private RecyclerView open(String... comments) {
        put("Videos/v1", VideoFeedsTest.video("v1", "bob", 1000, "clip"));
        put("User/bob", Collections.singletonMap("username", "bob"));
        for (int i = 0; i < comments.length; i++) {
            Map<String, Object> c = new HashMap<>();
            c.put("comment", comments[i]);
            c.put("commentid", "c" + i);
            c.put("postid", "v1");
            c.put("publisher", "bob");
            c.put("timestamp", new Timestamp(100 + i, 0));
            put("Videos/v1/Comments/c" + i, c);
        }
        main = startMain();
        Post video = new Post();
        video.setPostid("v1");
        video.setPublisher("bob");
        Bundle b = new Bundle();
        b.putString("header", "video_comments");
        b.putParcelable("video", video);
        b.putString("id", "v1");
        main.goTo(b);
        assertTrue(shown(main) instanceof VideoCommentsFragment);
        return VideoFeedsTest.lay(main.findViewById(R.id.recycler_view), 1080, 1920);
    }

    private static String text(RecyclerView rv, int i) {
        return ((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_content)).getText().toString();
    }

    private void send(String text) {
        ((TextView) main.findViewById(R.id.comment_field)).setText(text);
        main.findViewById(R.id.post_btn).performClick();
        idle();
    }

    @Test
    public void listsTheVideosCommentsOldestFirst() {
        signUp("Ann Lee");
        RecyclerView rv = open("first", "second");
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("first", text(rv, 0));
        assertEquals("second", text(rv, 1));
    }

    @Test
    public void postsACommentOnTheVideoAndTellsItsOwner() {
        String uid = signUp("Ann Lee");
        open();
        send("nice @bob #cool");
        DocumentSnapshot saved = await(ref("Videos/v1").collection("Comments").get()).getDocuments().get(0);
        assertEquals("nice @bob #cool", saved.get("comment"));
        assertEquals(uid, saved.get("publisher"));
        assertTrue(((List<?>) doc("Videos/v1").get("commenters")).contains(uid));
        DocumentSnapshot n = all("Notifications").getDocuments().get(0);
        assertEquals("bob", n.get("owner"));
        assertEquals("commented on your video", n.get("text"));
    }

    @Test
    public void repliesToAVideoComment() {
        String uid = signUp("Ann Lee");
        open("first").findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reply).performClick();
        send("thanks");
        Map<?, ?> reply = (Map<?, ?>) ((List<?>) doc("Videos/v1/Comments/c0").get("replies")).get(0);
        assertEquals("thanks", reply.get("comment"));
        assertEquals(uid, reply.get("publisher"));
        assertEquals("Reply added succesfully", ShadowToast.getTextOfLatestToast());
    }
}
