/*
 * Reads a media file's duration in milliseconds from its container metadata, and swallows any
 * failure into 0, including a missing file or a value that does not parse as a long.
 */
package app.core.media;

import android.media.MediaMetadataRetriever;

public class MediaUtils {
    /** 视频时长(ms)，读不到时为0 */
    public static long getDuration(String path) {
        // The retriever is closed by try-with-resources on every path, including the early
        // returns.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        }
    }
}
