/*
 * Appends a line with a millisecond timestamp, the numeric level and the message. The file is
 * opened and closed on every call, and synchronized keeps lines from threads in this process from
 * interleaving. A write failure is only logged to logcat.
 */
package app.trace.file;

import android.util.Log;

import app.core.util.SystemUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 文件日志，写到缓存目录下的screen_record.log
 */
public class FileLog {
    public static synchronized void write(String msg, int level) {
        File file = new File(System.getProperty("java.io.tmpdir"), "screen_record.log");
        String time = SystemUtils.formatTime("yyyy-MM-dd HH:mm:ss.SSS", System.currentTimeMillis());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + level + " " + msg + "\n");
        } catch (IOException e) {
            Log.w("FileLog", e);
        }
    }
}
