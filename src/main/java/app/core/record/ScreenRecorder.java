/*
 * Configures a MediaRecorder to encode a VirtualDisplay's frames into an MPEG-4 file, and holds
 * static helpers that pick an even-sized video resolution and start or stop a service. prepare
 * sets the sources, format, encoders, size and output in the order MediaRecorder accepts them,
 * then attaches the recorder's input surface to the display. Recording itself still needs a later
 * start() call.
 */
package app.core.record;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;

import java.io.IOException;

public class ScreenRecorder extends MediaRecorder {
    private final int width, height, maxDuration;
    private final String path;

    public ScreenRecorder(int width, int height, String path, int maxDuration) {
        this.width = width;
        this.height = height;
        this.path = path;
        this.maxDuration = maxDuration;
    }

    public void prepare(boolean audio, VirtualDisplay display) throws IOException {
        if (audio) {
            setAudioSource(AudioSource.MIC);
        }
        setVideoSource(VideoSource.SURFACE);
        setOutputFormat(OutputFormat.MPEG_4);
        setVideoEncoder(VideoEncoder.H264);
        if (audio) {
            setAudioEncoder(AudioEncoder.AAC);
        }
        setVideoSize(width, height);
        setOutputFile(path);
        // maxDuration is in seconds and MediaRecorder takes milliseconds, so 30 becomes 30000.
        setMaxDuration(maxDuration * 1000);
        prepare();
        // getSurface is only usable after prepare(), which is why the display is attached last.
        display.setSurface(getSurface());
    }

    public static int[] getVideoSize(DisplayMetrics metrics) {
        int width = metrics.widthPixels, height = metrics.heightPixels;
        // Scales so the shorter side is at most 720 and never enlarges, then clears the low bit so
        // both sides are even: 2560x1441 gives 1278x720.
        float scale = Math.min(1f, 720f / Math.min(width, height));
        return new int[]{(int) (width * scale) & ~1, (int) (height * scale) & ~1};
    }

    /**
     * The intent targets context.getClass(), so the context passed must be the service itself.
     */
    public static void startBackground(Context context) {
        context.startService(new Intent(context, context.getClass()));
    }

    public static void stopBackground(Context context) {
        context.stopService(new Intent(context, context.getClass()));
    }
}
