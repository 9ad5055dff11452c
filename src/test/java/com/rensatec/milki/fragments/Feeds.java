package com.rensatec.milki.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.rensatec.milki.MilkiTest;
import com.rensatec.milki.adapter.NativeAdViewHolder;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Seeding and reading helpers of the feed tests. */
abstract class Feeds extends MilkiTest {
    static final long NOW = System.currentTimeMillis();

    void follow(String me, String them) {
        ref("User/" + them).update("followers", FieldValue.arrayUnion(me));
        ref("User/" + me).update("followings", FieldValue.arrayUnion(them));
        idle();
    }

    User user(String uid) {
        return doc("User/" + uid).toObject(User.class);
    }

    /** A Posts document as MainActivity.uploadPost writes the composer's map; extra: key, value pairs. */
    String post(String uid, String text, long ms, Object... extra) {
        String id = db.collection("Posts").document().getId();
        Map<String, Object> m = new HashMap<>();
        m.put("postid", id);
        m.put("description", text);
        m.put("publisher", uid);
        m.put("time", ms);
        m.put("shareCount", 0);
        m.put("timestamp", new Timestamp(new Date(ms)));
        m.put("creator", user(uid));
        for (String k : new String[]{"likers", "commenters", "shares", "saves", "views"}) m.put(k, new ArrayList<>());
        m.put("keywords", MyTextUtils.generateSearchKeywords(text));
        if (text.contains("#")) {
            m.put("tagged", true);
            m.put("tags", MyTextUtils.getTags(text));
        }
        for (int i = 0; i < extra.length; i += 2) m.put((String) extra[i], extra[i + 1]);
        put("Posts/" + id, m);
        return id;
    }

    /** Lays the list out big enough for every row (and nested row) to bind, then reads the texts of views with this id. */
    static List<String> texts(ViewGroup list, int id) {
        settle();
        int big = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY);
        list.measure(big, big);
        list.layout(0, 0, 20000, 20000);
        List<String> out = new ArrayList<>();
        collect(list, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    static int ads(RecyclerView list) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof NativeAdViewHolder) n++;
        return n;
    }

    /** Lets the screens' worker threads finish and runs what they post to the main thread. */
    static void settle() {
        for (int i = 0, calm = 0; i < 50 && calm < 10; i++) {
            calm = shadowOf(Looper.getMainLooper()).isIdle() ? calm + 1 : 0;
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Pulls the list down, as the user's swipe does. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    /** Shows half the rows and scrolls down by dy: a little for the feeds that page near the end, far for those that page at it. */
    static void scrollOn(ViewGroup list, int dy) {
        texts(list, 0);
        int h = list.getChildAt(list.getChildCount() - 1).getBottom() / 2;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, h);
        list.scrollBy(0, dy);
        settle();
    }
}
