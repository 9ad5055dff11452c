package com.rensatec.milki.videos;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.MilkiTest;
import com.rensatec.milki.R;
import com.rensatec.milki.fragments.VideoCommentsFragment;
import com.rensatec.milki.model.Post;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCommentsTest extends MilkiTest {
    private MainActivity main;

    private RecyclerView open(String... comments) {
        put("Videos/v1", VideoFeedsTest.video("v1", "bob", 1000, "clip"));
        Map<String, Object> bob = new HashMap<>();
        bob.put("username", "bob");
        put("User/bob", bob);
        for (int i = 0; i < comments.length; i++) {
            Map<String, Object> c = new HashMap<>();
            c.put("comment", comments[i]);
            c.put("commentid", "c" + i);
            c.put("postid", "v1");
            c.put("publisher", "bob");
            c.put("timestamp", new Timestamp(100 + i, 0));
            c.put("replies", new ArrayList<>());
            put("Videos/v1/Comments/c" + i, c);
        }
        main = startMain();
        Post video = new Post();
        video.setPostid("v1");
        video.setPublisher("bob");
        video.setPostimage("file:///videos/v1.mp4");
        Bundle b = new Bundle();
        b.putString("header", "video_comments");
        b.putString("title", "comments");
        b.putParcelable("video", video);
        b.putString("id", "v1");
        main.goTo(b);
        assertTrue(shown(main) instanceof VideoCommentsFragment);
        RecyclerView rv = main.findViewById(R.id.recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static String text(RecyclerView rv, int i) {
        return ((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_content)).getText().toString();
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
        ((TextView) main.findViewById(R.id.comment_field)).setText("nice @bob #cool");
        main.findViewById(R.id.post_btn).performClick();
        idle();
        List<DocumentSnapshot> saved = await(ref("Videos/v1").collection("Comments").get()).getDocuments();
        assertEquals("nice @bob #cool", saved.get(0).get("comment"));
        assertEquals(uid, saved.get(0).get("publisher"));
        assertTrue(((List<?>) doc("Videos/v1").get("commenters")).contains(uid));
        DocumentSnapshot n = all("Notifications").getDocuments().get(0);
        assertEquals("bob", n.get("owner"));
        assertEquals("commented on your video", n.get("text"));
    }

    @Test
    public void repliesToAVideoComment() {
        String uid = signUp("Ann Lee");
        RecyclerView rv = open("first");
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reply).performClick();
        ((TextView) main.findViewById(R.id.comment_field)).setText("thanks");
        main.findViewById(R.id.post_btn).performClick();
        idle();
        List<?> replies = (List<?>) doc("Videos/v1/Comments/c0").get("replies");
        Map<?, ?> reply = (Map<?, ?>) replies.get(0);
        assertEquals("thanks", reply.get("comment"));
        assertEquals(uid, reply.get("publisher"));
        assertEquals("Reply added succesfully", ShadowToast.getTextOfLatestToast());
    }
}
