/*
 * Plays one video at a time in a scrolled list, sharing a single player and a single PlayerView
 * across all rows. When scrolling settles, playVideo picks the target row, stops and detaches
 * whatever was playing, and prepares the new row's URL through a cache-backed data source. The
 * player listener then moves the surface into that row's media_container on the first READY state
 * and hides its thumbnail. holder, playPosition and playUrl describe the current row;
 * resetVideoView clears all three together, whether the row is switched, scrolled off or the
 * player is released.
 */
package com.rensatec.milki.custom;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.rensatec.milki.Milky;
import com.rensatec.milki.adapter.VideoPlayerViewHolder;
import com.rensatec.milki.model.MediaObject;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Full-screen video feed. One player plays the row that is in view; its view moves into that
 * row's media_container and covers the thumbnail once the video is ready.
 */
public class VideoPlayerRecyclerView extends RecyclerView {
    /**
     * Indexed by adapter position: playVideo reads the URL at the visible layout position, and any
     * position at or past the list's size is skipped.
     */
    private ArrayList<MediaObject> mediaObjects = new ArrayList<>();
    /**
     * Built once and moved between rows; it must be detached before it is added to another
     * container, because a view can have only one parent.
     */
    private PlayerView videoSurfaceView;
    /**
     * Null until playVideo first reaches a playable row, and null again after releasePlayer.
     */
    private SimpleExoPlayer videoPlayer;
    /**
     * Row whose media_container receives the surface; null whenever nothing is current, and the
     * player listener ignores events then.
     */
    private VideoPlayerViewHolder holder;
    /**
     * Together with playUrl, lets playVideo skip a restart when the idle event fires again on the
     * row already playing.
     */
    private int playPosition = NO_POSITION;
    private String playUrl;
    /**
     * Shared by every row, and applied again when a new player is built, so muting outlives both
     * row switches and releasePlayer.
     */
    private boolean muted;

    public VideoPlayerRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public VideoPlayerRecyclerView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        videoSurfaceView = new PlayerView(context);
        videoSurfaceView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only the idle state triggers a switch, so a fling does not prepare a video for
                // each row it passes.
                if (newState == SCROLL_STATE_IDLE) playVideo();
            }
        });
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // Only the playing row's detachment matters; pausing and then resetting clears
                // playPosition, so scrolling back to that row prepares it again.
                if (holder != null && holder.itemView == view) {
                    pausePlayer();
                    resetVideoView();
                }
            }
        });
    }

    /**
     * Replaces the list reference without starting playback; the next playVideo call reads from
     * it.
     */
    public void setMediaObjects(ArrayList<MediaObject> mediaObjects) {
        this.mediaObjects = mediaObjects;
    }

    public void playVideo() {
        // Assumes a LinearLayoutManager; any other manager type makes this cast throw.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager == null) return;
        int target = layoutManager.findFirstCompletelyVisibleItemPosition();
        // With rows taller than the list, no row is fully visible mid-scroll, so the first partly
        // visible row is used instead.
        if (target == NO_POSITION) target = layoutManager.findFirstVisibleItemPosition();
        if (target == NO_POSITION || target >= mediaObjects.size()) return;
        String url = mediaObjects.get(target).getMedia_url();
        // Same row, same URL and a live player: playback continues untouched.
        if (target == playPosition && Objects.equals(url, playUrl) && videoPlayer != null) return;
        View child = layoutManager.findViewByPosition(target);
        // The old holder is reset before it is replaced, so its thumbnail comes back and its
        // progress bar is hidden.
        pausePlayer();
        resetVideoView();
        // After the reset, a row that is not laid out or has no VideoPlayerViewHolder tag leaves
        // nothing playing.
        if (child == null || !(child.getTag() instanceof VideoPlayerViewHolder)) return;
        holder = (VideoPlayerViewHolder) child.getTag();
        playPosition = target;
        playUrl = url;
        if (videoPlayer == null) initPlayer();
        // Set again each time a row becomes current; the toggle flips the shared flag and dims the
        // icon to 0.4 while muted.
        holder.volumeControl.setOnClickListener(v -> {
            muted = !muted;
            videoPlayer.setVolume(muted ? 0f : 1f);
            v.setAlpha(muted ? 0.4f : 1f);
        });
        holder.volumeControl.setAlpha(muted ? 0.4f : 1f);
        // Stays visible until the listener sees READY.
        holder.progressBar.setVisibility(VISIBLE);
        Context context = getContext();
        // Reads go through Milky.simpleCache and fall back to a network source with a "Milki" user
        // agent.
        CacheDataSourceFactory dataSourceFactory = new CacheDataSourceFactory(Milky.simpleCache,
                new DefaultDataSourceFactory(context, Util.getUserAgent(context, "Milki")));
        // Preparing a new source drops the previous one on the same player.
        videoPlayer.prepare(new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url)));
        videoPlayer.setPlayWhenReady(true);
    }

    private void initPlayer() {
        Context context = getContext();
        videoPlayer = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).build();
        videoPlayer.setVolume(muted ? 0f : 1f);
        videoSurfaceView.setPlayer(videoPlayer);
        videoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (holder == null) return;
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        holder.progressBar.setVisibility(VISIBLE);
                        break;
                    case Player.STATE_READY:
                        holder.progressBar.setVisibility(GONE);
                        // The surface is added only when it has no parent, so a rebuffer followed
                        // by READY on the same row does not add it twice.
                        if (videoSurfaceView.getParent() == null) {
                            holder.media_container.addView(videoSurfaceView);
                            holder.thumbnail.setVisibility(GONE);
                        }
                        break;
                    case Player.STATE_ENDED:
                        // Rewinding while playWhenReady stays true makes the video loop.
                        videoPlayer.seekTo(0);
                        break;
                }
            }
        });
    }

    private void resetVideoView() {
        if (videoSurfaceView.getParent() != null) {
            ((ViewGroup) videoSurfaceView.getParent()).removeView(videoSurfaceView);
        }
        if (holder != null) {
            holder.thumbnail.setVisibility(VISIBLE);
            holder.progressBar.setVisibility(GONE);
            holder = null;
        }
        // Cleared even when no holder was set, so the next playVideo never takes the skip path.
        playPosition = NO_POSITION;
        playUrl = null;
    }

    public void pausePlayer() {
        if (videoPlayer != null) videoPlayer.setPlayWhenReady(false);
    }

    public void resumePlayer() {
        // Without a current row, for example after it was scrolled off, resuming would play with
        // no visible surface, so nothing happens.
        if (videoPlayer != null && holder != null) videoPlayer.setPlayWhenReady(true);
    }

    public void releasePlayer() {
        if (videoPlayer != null) {
            // Set to null after release so the next playVideo builds a fresh player through
            // initPlayer.
            videoPlayer.release();
            videoPlayer = null;
        }
        resetVideoView();
    }
}
