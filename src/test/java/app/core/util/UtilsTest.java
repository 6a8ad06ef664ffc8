/*
 * Robolectric tests for the pure helpers: timestamp normalizing, duration formatting, video size
 * scaling and the report-file fallback.
 */
package app.core.util;

import static org.junit.Assert.*;

import android.util.DisplayMetrics;

import app.core.record.ScreenRecorder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timesAndVideoSizes() {
        assertEquals(1700000000123L, SystemUtils.normalizeTime(1700000000123L));
        assertEquals("27:46:40", RecordTimer.formatDuration(100000));
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = 2560;
        metrics.heightPixels = 1441;
        // The shorter side 1441 scales to 720, and 2560 scales to 1279, which is cut to the even
        // 1278.
        assertArrayEquals(new int[]{1278, 720}, ScreenRecorder.getVideoSize(metrics));
        metrics.widthPixels = 481;
        // The shorter side 481 is under 720, so the scale stays 1 and only evenness applies: 480
        // and 1440.
        assertArrayEquals(new int[]{480, 1440}, ScreenRecorder.getVideoSize(metrics));
    }

    @Test
    public void reportFallsBackToReportPath() throws Exception {
        // report.txt is never created, so readReport falls back to the second path; with null,
        // nothing is readable and the result is empty.
        File report = new File(tmp.getRoot(), "report.txt"), other = tmp.newFile();
        Files.writeString(other.toPath(), "other");
        assertEquals("other", ReportUtils.readReport(report, other.getPath()));
        assertEquals("", ReportUtils.readReport(report, null));
    }
}
