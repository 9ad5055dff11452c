/*
 * Collects small Android helpers: status-bar colour, keyboard hiding, Glide access, a connectivity
 * check, and the text pipeline that turns #tags and @mentions into tappable links. setTags finds
 * each tag or mention with one regex and attaches a ClickableSpan. On a tap, the span hands the
 * word to openTag, which either opens the Similar screen or looks the user up in Firestore, and
 * then navigates through MainActivity. getTopTenIds and getPostsByTag return new lists and leave
 * their input unchanged.
 */
package com.rensatec.milki.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Matches a # or @ followed by one or more characters that are not whitespace, # or @, so
     * "#a#b" yields two matches, #a and #b.
     */
    private static final Pattern TAG_OR_MENTION = Pattern.compile("[#@][^\\s#@]+");

    public static void setStatusBarColor(Activity activity) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    public static void closeKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever view in the window
        // has focus.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static RequestManager initGlide(Context context) {
        return Glide.with(context);
    }

    public static boolean isInternetAvailable(Context context) {
        // With no active network getActiveNetworkInfo returns null, which reads as offline.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isInternetAvailable(context);
    }

    /**
     * Shows text with clickable #tags (similar posts) and @mentions (the profile). The video rows
     * prefix the post's description (whole or its first 120 characters) with "video", which is
     * dropped; every other text is shown whole. A truncated text ends with "...See more", drawn in gray.
     */
    public static void setTags(Context context, Post post, TextView textView, boolean truncated, String text) {
        // A null post or description becomes empty, which turns off the prefix check below.
        String description = post == null || post.getDescription() == null ? "" : post.getDescription();
        // "video" is cut only when the text after those five characters starts with the
        // description's first 120 characters: "videoHello world" with description "Hello world"
        // becomes "Hello world".
        if (!description.isEmpty() && text.startsWith("video")
                && text.startsWith(description.substring(0, Math.min(120, description.length())), 5)) {
            text = text.substring(5);
        }
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = TAG_OR_MENTION.matcher(text);
        while (matcher.find()) {
            String word = matcher.group();
            // Each match gets its own span, and word is captured per match, so every tap opens its
            // own tag or mention.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Taps do nothing unless the context is MainActivity, because navigation goes
                    // through its goTo and changeTab.
                    if (context instanceof MainActivity) {
                        openTag((MainActivity) context, post, word);
                    }
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Not calling super keeps the blue colour but leaves out ClickableSpan's
                    // default underline.
                    ds.setColor(ContextCompat.getColor(context, R.color.blue2));
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // lastIndexOf picks the final occurrence, so only the trailing "...See more" is grayed, up
        // to the end of the text.
        int more = text.lastIndexOf("...See more");
        if (truncated && more >= 0) {
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)),
                    more, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
        // ClickableSpans receive taps only with LinkMovementMethod set on the TextView.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void openTag(MainActivity activity, Post post, String word) {
        Bundle bundle = new Bundle();
        // A tag opens the Similar screen, keeping the # in the id and passing the post along.
        if (word.startsWith("#")) {
            bundle.putString("header", "Similar");
            bundle.putString("title", "tags");
            bundle.putString("id", word);
            bundle.putParcelable("post", post);
            activity.goTo(bundle);
            return;
        }
        // Strips the @ and asks for one user with exactly that username; with no match the loop
        // runs zero times and nothing opens.
        FirebaseFirestore.getInstance().collection("User").whereEqualTo("username", word.substring(1)).limit(1).get()
                .addOnSuccessListener(snapshot -> {
                    for (DocumentSnapshot document : snapshot.getDocuments()) {
                        User user = document.toObject(User.class);
                        // A mention of the signed-in user switches to the Profile tab instead of
                        // opening an Other screen.
                        if (user.getId().equals(FirebaseAuth.getInstance().getUid())) {
                            activity.changeTab("Profile");
                        } else {
                            bundle.putString("header", "Other");
                            bundle.putString("id", user.getId());
                            bundle.putParcelable("user", user);
                            activity.goTo(bundle);
                        }
                    }
                });
    }

    /**
     * The first ten ids (a whereIn batch); the list itself is left as it is.
     */
    public static List<String> getTopTenIds(List<String> ids) {
        // Copies the sublist so later changes to ids do not reach the result; fewer than ten ids
        // are all returned, and an empty list returns empty.
        return new ArrayList<>(ids.subList(0, Math.min(10, ids.size())));
    }

    public static List<Post> getPostsByTag(String tag, List<Post> posts) {
        List<Post> result = new ArrayList<>();
        for (Post post : posts) {
            // Plain substring match, so the tag "#cat" also matches a description containing
            // "#catalog".
            if (post.getDescription() != null && post.getDescription().contains(tag)) {
                result.add(post);
            }
        }
        return result;
    }
}
