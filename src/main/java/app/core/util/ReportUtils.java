/*
 * Helpers for the recording report: one wraps event records into a JSONArray, and the other
 * returns the UTF-8 text of the first readable file among two candidates.
 */
package app.core.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class ReportUtils {
    public static JSONArray toJsonArray(List<JSONObject> records) {
        return new JSONArray(records);
    }

    public static String readReport(File reportFile, String reportPath) {
        // reportFile is tried first. A null reportPath becomes a null entry that the loop skips,
        // and a read error moves on to the next candidate. If neither file is readable, the result
        // is an empty string.
        for (File file : new File[]{reportFile, reportPath == null ? null : new File(reportPath)}) {
            try {
                if (file != null && file.isFile()) {
                    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
                }
            } catch (IOException ignored) {
            }
        }
        return "";
    }
}
