package com.zenvatro.flutter_screen_recording;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the device's video encoder: on stop it writes the output file and registers its duration.
 */
@Implements(MediaRecorder.class)
public class ShadowScreenEncoder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void stop() {
        super.stop();
        String duration = String.valueOf(SystemClock.uptimeMillis() - startedAt);
        // Writes only a line of size and elapsed time to the output path, where a real
        // MediaRecorder writes encoded video.
        try (FileWriter writer = new FileWriter(getOutputPath())) {
            writer.write(getVideoWidth() + "x" + getVideoHeight() + " " + duration + "ms");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
    }
}
