/*
 * Static helpers for the recording code: timestamp normalizing and formatting, low-importance
 * notifications on one channel, toasts, file deletion and the active network type.
 */
package app.core.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtils {
    private static final String CHANNEL = "screen_record";

    public static long normalizeTime(long time) {
        // Values below 10^12 are taken as seconds and converted to milliseconds, so 1700000000
        // becomes 1700000000000. 1700000000123 is already milliseconds and is returned unchanged.
        return time < 1000000000000L ? time * 1000 : time;
    }

    public static String formatTime(String pattern, long millis) {
        // A new SimpleDateFormat is made per call because instances are not thread-safe; the
        // default time zone applies.
        return new SimpleDateFormat(pattern, Locale.CHINESE).format(new Date(millis));
    }

    public static void showNotification(Context context, int id, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating an existing channel again only updates its name, so calling this before every
        // notify is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "录屏", NotificationManager.IMPORTANCE_LOW));
        // Posting with the same id replaces the earlier notification instead of adding another.
        manager.notify(id, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online).setContentText(text).build());
    }

    public static void cancelNotification(Context context, int id) {
        context.getSystemService(NotificationManager.class).cancel(id);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void deleteFile(File file, boolean recursive) {
        // listFiles returns null for a plain file or an unreadable directory, so both fall through
        // to deleting just this file. Delete results are ignored, so a non-empty directory stays
        // when recursive is false.
        File[] children = recursive ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteFile(child, true);
            }
        }
        file.delete();
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Returns -1 without an active network; otherwise returns a ConnectivityManager TYPE_
        // value such as TYPE_WIFI.
        return info == null ? -1 : info.getType();
    }
}
