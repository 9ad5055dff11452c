// Stand-in for StoriesProgressView (not served here): a row of progress bars, one per story; the current bar
// fills over the story duration on the main looper, then the listener hears onNext, or onComplete after the last.
package jp.shts.android.storiesprogressview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the current bar by its own frame loop. Tick reposts itself every 16 ms on the main looper
 * until the elapsed time reaches the story duration, then next fills that bar. Next either starts
 * the following bar and calls onNext, or clears the current index and calls onComplete. Pause adds
 * the time run so far to elapsedMs, so resume continues partway through the story. Reverse on the
 * first story restarts it without calling onPrev.
 */
public class StoriesProgressView extends LinearLayout {
    private static final int MAX = 1000;
    private static final long FRAME_MS = 16;

    public interface StoriesListener {
        void onNext();

        void onPrev();

        void onComplete();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ProgressBar> bars = new ArrayList<>();
    private final Runnable tick = this::tick;
    private StoriesListener storiesListener;
    private long storyDuration = 2000;
    private int current = -1;
    private boolean running;
    private long elapsedMs, resumedAt;

    public StoriesProgressView(Context context) {
        this(context, null);
    }

    public StoriesProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoriesProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public void setStoriesCount(int storiesCount) {
        destroy();
        removeAllViews();
        bars.clear();
        int gap = (int) (2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < storiesCount; i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(MAX);
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(gap, 0, gap, 0);
            addView(bar, lp);
            bars.add(bar);
        }
    }

    public void setStoryDuration(long duration) {
        storyDuration = duration;
    }

    public void setStoriesListener(StoriesListener storiesListener) {
        this.storiesListener = storiesListener;
    }

    public void startStories() {
        startStories(0);
    }

    public void startStories(int from) {
        if (from >= 0 && from < bars.size()) {
            start(from);
        }
    }

    private void start(int index) {
        handler.removeCallbacks(tick);
        current = index;
        for (int i = 0; i < bars.size(); i++) {
            bars.get(i).setProgress(i < index ? MAX : 0);
        }
        elapsedMs = 0;
        running = true;
        resumedAt = SystemClock.uptimeMillis();
        handler.post(tick);
    }

    private void tick() {
        long elapsed = elapsedMs + SystemClock.uptimeMillis() - resumedAt;
        if (elapsed >= storyDuration) {
            next();
        } else {
            // With the default 2000 ms duration, 500 ms elapsed gives 500 * 1000 / 2000 = 250 of
            // the bar's 1000 steps.
            bars.get(current).setProgress((int) (elapsed * MAX / storyDuration));
            handler.postDelayed(tick, FRAME_MS);
        }
    }

    private void next() {
        bars.get(current).setProgress(MAX);
        if (current + 1 < bars.size()) {
            start(current + 1);
            if (storiesListener != null) storiesListener.onNext();
        } else {
            destroy();
            if (storiesListener != null) storiesListener.onComplete();
        }
    }

    public void skip() {
        if (current >= 0) {
            next();
        }
    }

    public void reverse() {
        if (current < 0) {
            return;
        }
        if (current > 0) {
            start(current - 1);
            if (storiesListener != null) storiesListener.onPrev();
        } else {
            start(0);
        }
    }

    public void pause() {
        if (running) {
            elapsedMs += SystemClock.uptimeMillis() - resumedAt;
            running = false;
            handler.removeCallbacks(tick);
        }
    }

    public void resume() {
        if (current >= 0 && !running) {
            running = true;
            resumedAt = SystemClock.uptimeMillis();
            handler.post(tick);
        }
    }

    public void destroy() {
        handler.removeCallbacks(tick);
        running = false;
        current = -1;
    }
}
