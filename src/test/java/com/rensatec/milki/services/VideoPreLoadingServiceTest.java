/*
 * One test follows the video feed handing its video URLs to VideoPreLoadingService: two local clip
 * files are seeded as videos, the watch_videos tab is opened, the started service intent is
 * captured and onHandleIntent runs on a worker thread that first prepares a Looper. The test then
 * waits until Milky.simpleCache holds every byte of both clips and checks that the worker ends
 * within five seconds and no thread is left running service code.
 */
package com.rensatec.milki.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.rensatec.milki.*;
import com.rensatec.milki.videos.VideoFeedsTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class VideoPreLoadingServiceTest extends MilkiTest {

    @Test
    public void feedHandsItsVideosToTheServiceWhichCachesThemAndStops() throws Exception {
        signUp("Ann Lee");
        MainActivity main = startMain();
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            File f = new File(main.getFilesDir(), "clip" + i + ".mp4");
            // The sizes differ by one byte, 1000 and 1001, so a cached byte count tells which clip
            // it belongs to.
            Files.write(f.toPath(), new byte[1000 + i]);
            Map<String, Object> v = VideoFeedsTest.video("v" + i, "bob", 1000 + i, "clip");
            v.put("postimage", urls[i] = "file://" + f.getPath());
            put("Videos/v" + i, v);
        }
        main.changeTab("watch_videos");
        idle();
        Intent intent = shadowOf(main.getApplication()).getNextStartedService();
        assertTrue(intent.getStringArrayListExtra("video_list").contains(urls[1]));
        VideoPreLoadingService service = Robolectric.buildService(VideoPreLoadingService.class, intent).create().get();
        Thread worker = new Thread(() -> {
            Looper.prepare();
            service.onHandleIntent(intent);
        });
        worker.start();
        VideoFeedsTest.until(() -> Milky.simpleCache.getCachedBytes(urls[0], 0, -1) == 1000
                && Milky.simpleCache.getCachedBytes(urls[1], 0, -1) == 1001);
        worker.join(5000);
        assertFalse(worker.isAlive());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // Splitting at the dollar sign maps nested or anonymous classes back to the
                // service class name.
                assertNotEquals(VideoPreLoadingService.class.getName(), e.getClassName().split("\\$")[0]);
            }
        }
        assertEquals(1001, Milky.simpleCache.getCachedBytes(urls[1], 0, -1));
    }
}
