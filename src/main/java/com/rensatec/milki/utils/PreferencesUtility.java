/*
 * Wraps the app's default SharedPreferences with typed getters and setters. These cover flags
 * (first run, unlocked version, saved token, data saver, dark mode, notifications), privacy and
 * last-seen strings, per-key timestamps, and a list of recently seen post ids. The preferences
 * handle and the Context are static, so every instance reads and writes the same store. Setters
 * use apply(), which writes to disk asynchronously while reads see the new value at once.
 */
package com.rensatec.milki.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public final class PreferencesUtility implements IPrefrenceConstants {

    private static final String FIRST_TIME = "is_first_time";
    private static final String FULL_UNLOCKED = "full_version_unlocked";
    private static final String LAST_POSTS = "last_posts";
    private static final String TOKEN_SAVED = "token_saved";
    private static PreferencesUtility sInstance = null;
    /**
     * Static, so constructing any new PreferencesUtility replaces the store that every instance
     * uses.
     */
    private static SharedPreferences mPreferences = null;
    private ConnectivityManager connManager = null;
    private static Context context = null;
    public PreferencesUtility(Context context) {
        PreferencesUtility.context = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    /**
     * Lazily creates one instance from the application Context, so an Activity passed in is not
     * held.
     */
    public final static PreferencesUtility getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreferencesUtility(context.getApplicationContext());
        }
        return sInstance;
    }
    public boolean fullUnlocked(){
        return mPreferences.getBoolean(FULL_UNLOCKED, false);
    }
    public boolean tokenSaved(){
        return mPreferences.getBoolean(TOKEN_SAVED, false);
    }
    /**
     * Each boolean flag reads as false until its setter has written it.
     */
    public boolean firstTime(){
        return mPreferences.getBoolean(FIRST_TIME, false);
    }
    public void setFirstTime(boolean value){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(FIRST_TIME, value);
        editor.apply();
    }
    public void setFullUnlocked(boolean unlocked){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(FULL_UNLOCKED, unlocked);
        editor.apply();
    }
    public void setTokenSaved(boolean tokenSaved){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(TOKEN_SAVED, tokenSaved);
        editor.apply();
    }
    /**
     * Stores the ids as one comma-joined string, so [a, b] becomes "a,b". Null or empty input
     * writes nothing, so the earlier list stays.
     */
    public void setLastSeenPosts(List<String> lastPosts){
        if (lastPosts == null) return;
        if (lastPosts.isEmpty()) return;

        StringBuilder ids = new StringBuilder();
        for (String id : lastPosts){
            ids.append(id + ",");
        }
        // Drops the trailing comma the loop leaves, e.g. "a,b," becomes "a,b".
        ids.deleteCharAt(ids.lastIndexOf(","));

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(LAST_POSTS, ids.toString());
        editor.apply();
    }
    /**
     * The listener is registered on the shared store, so it hears writes to any key made through
     * any instance.
     */
    public void setOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }
    private void setSortOrder(String key, String value) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.apply();

    }
    public final String getArtistSortOrder() {
        return mPreferences.getString("", "");
    }
    /**
     * Data saver and dark mode each use their own fixed key and default to off.
     */
    public boolean getDatasaverOn() {
        return mPreferences.getBoolean("pref_data_saver", false);
    }
    public void setDatasaverChanged(boolean newDataSaver) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("pref_data_saver", newDataSaver);
        editor.apply();
    }
    public boolean getDarkmodeEnabled() {
        return mPreferences.getBoolean("pref_dark_mode", false);
    }
    public void setDarkmodeChanged(boolean newDarkmode) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("pref_dark_mode", newDarkmode);
        editor.apply();
    }
    /**
     * Defaults to "Public" until setLastSeen stores a status.
     */
    public String getLastSeen() {
        return mPreferences.getString("pref_last_seen", "Public");
    }
    /**
     * Returns the time stored under key, or the start of today from DatesUtils when nothing is
     * stored.
     */
    public long getLastTime(String key){
        long todayStartTime = DatesUtils.getTodayStartAndEndTime().getStartTime();
        return mPreferences.getLong(key, todayStartTime);
    }
    public void setLastTime(long time, String key){
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(key, time);
        editor.apply();
    }
    /**
     * Reverses setLastSeenPosts by splitting on commas. The empty check matters because splitting
     * "" would give one empty id instead of an empty list.
     */
    public List<String> getLastPosts() {
        String posts = mPreferences.getString(LAST_POSTS, "");
        if (posts.isEmpty()) return new ArrayList<>();
        List<String> postsList = new ArrayList<>();
        for (String id : posts.split(",")){
            postsList.add(id);
        }
        return postsList;
    }
    public void setLastSeen(String status) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("pref_last_seen", status);
        editor.apply();
    }
    /**
     * Defaults to "Friends" until setPrivacy stores a level.
     */
    public String getPrivacy() {
        return mPreferences.getString("pref_discoverability", "Friends");
    }
    public void setPrivacy(String level) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("pref_discoverability", level);
        editor.apply();
    }
    /**
     * Both notification switches default to off.
     */
    public boolean getPostNotificationsEnabled() {
        return mPreferences.getBoolean("pref_post_notifications", false);
    }
    public void setPostNotificationChanged(boolean postNotifications) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("pref_post_notifications", postNotifications);
        editor.apply();
    }
    public boolean getChatNotificationEnabled() {
        return mPreferences.getBoolean("pref_chat_notifications", false);
    }
    public void setChatNotificationChanged(boolean chatNotifications) {
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("pref_chat_notifications", chatNotifications);
        editor.apply();
    }
    /**
     * Returns false when the stored flag is off. When the inner flag is off, it returns true only
     * on an active Wi-Fi network, fetching ConnectivityManager on first need and caching it.
     * Otherwise it returns true.
     */
    public boolean loadArtistAndAlbumImages() {
        if (mPreferences.getBoolean("", true)) {
            if (!mPreferences
                    .getBoolean("", true)) {
                if (connManager == null) {
                    connManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                final NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                return activeNetwork != null
                        && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }
            return true;
        }
        return false;
    }
}
