/*
 * Tracks whether the screen is on through a receiver that registers itself when constructed.
 * isForeground combines that flag with this process's importance. The check methods run one of two
 * callbacks depending on the answer.
 */
package app.core.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 记录屏幕亮灭，判断应用是否在前台
 */
public class AppStateReceiver extends BroadcastReceiver {
    /**
     * Starts true because no broadcast has arrived yet; only SCREEN_OFF sets it false.
     */
    public boolean screenOn = true;

    public AppStateReceiver(Context context) {
        context.registerReceiver(this, screenFilter());
    }

    static IntentFilter screenFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        screenOn = !Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
    }

    public boolean isForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // Fills info with this process's current importance.
        ActivityManager.getMyMemoryState(info);
        return screenOn && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public void checkBeforeStart(Context context, Runnable foreground, Runnable background) {
        (isForeground() ? foreground : background).run();
    }

    public void checkWhileRecording(Context context, Runnable background, Runnable foreground) {
        // Same decision with the parameters swapped, so background runs whenever the app is not
        // foreground.
        checkBeforeStart(context, foreground, background);
    }
}
