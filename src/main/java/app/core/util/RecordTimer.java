/*
 * Calls onTick every interval seconds on the main looper until the elapsed time reaches total. One
 * shared Runnable is reposted each time, so cancel removes whichever tick is pending.
 */
package app.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * 在主线程上定时回调
 */
public abstract class RecordTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private int total, interval, elapsed;

    public abstract void onTick(int elapsedSeconds);

    public void start(int totalSeconds, int intervalSeconds) {
        total = totalSeconds;
        interval = intervalSeconds;
        elapsed = 0;
        handler.postDelayed(tick, interval * 1000L);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
    }

    private void tick() {
        elapsed += interval;
        // The next tick is posted before onTick runs, so an onTick that calls cancel still stops
        // the timer. With total 10 and interval 3, ticks fire at 3, 6, 9 and 12, and then stop.
        if (elapsed < total) {
            handler.postDelayed(tick, interval * 1000L);
        }
        onTick(elapsed);
    }

    public static String formatDuration(int seconds) {
        // Hours do not wrap at 24: 100000 seconds gives 27:46:40.
        return String.format(Locale.CHINESE, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
