/*
 * Tests ScreenRecordService through its binder as a client sees it. Each test binds a fresh
 * service with RecordExample's helpers and takes it through start, consent and the check dialog.
 * It then triggers one way of stopping and checks the exact callback sequence, the stop code and
 * the report JSON. Callback order is exact, so any extra or reordered callback in the service
 * breaks these lists.
 */
package com.zenvatro.flutter_screen_recording;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.zenvatro.flutter_screen_recording.RecordExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Process;
import android.os.RemoteException;

import app.core.util.SystemUtils;
import app.remote.screen.aidl.IRecordService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenEncoder.class)
public class ScreenRecordServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    final Calls calls = new Calls();
    IRecordService service;
    File dir;

    @Before
    public void bindService() throws Exception {
        service = bind(calls);
        // The start time is passed in seconds and normalized to milliseconds, which is why the
        // expected folder name uses 1700000000000 formatted in the default time zone.
        dir = new File(tmp.getRoot(), "sjlp" + SystemUtils.formatTime("yyyyMMddHHmmss", 1700000000000L));
    }

    void start(int mic) throws Exception {
        // Passing the time in seconds exercises normalizeTime; the mic choice goes in both as a
        // flag and as an int.
        service.startRecord("t", tmp.getRoot().getPath(), 10, 1700000000L, false, mic == 1, mic, "");
        idle(0);
    }

    void record(int mic) throws Exception {
        start(mic);
        grant(true);
        press(BUTTON_POSITIVE);
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle(0);
    }

    @Test
    public void recordsUntilStopRecordAndReports() throws Exception {
        record(0);
        assertEquals("屏幕录制操作开始", ShadowToast.getTextOfLatestToast());
        assertEquals(ScreenRecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Notification 100 exists right after binding, as the destroy test shows, and is expected
        // to be gone once recording runs.
        assertNull(notifications.getNotification(100));
        // A second start while recording is answered with busy 0 instead of a restart, so the list
        // holds exactly two calls.
        start(0);
        assertEquals(List.of("started " + dir, "busy 0"), calls.list);
        idle(3);
        assertTrue(service.isRecording("t") && ScreenRecordService.isActive());
        // Three idle seconds count as three elapsed seconds.
        assertEquals(3, ScreenRecordService.currentElapsedSeconds());
        ScreenRecordService rec = controller.get();
        // Thumbnail names are the absolute time of a frame: 1500 ms after the normalized start
        // gives 1700000001500.
        assertEquals(new File(dir, SystemUtils.formatTime("yyyyMMddHHmmssSSS", 1700000001500L) + ".jpg"),
                rec.getThumbnailFile(rec.startTimeMillis + 1500));

        service.stopRecord("t");
        idle(0);
        File video = new File(dir, dir.getName() + ".mp4");
        JSONObject report = new JSONObject(calls.report);
        // Concatenated so that one assertion checks file path, size, name, normalized start time
        // and the empty event array.
        assertEquals(video.getPath() + video.length() + video.getName() + "1700000000000[]", report.get("file") + ""
                + report.get("fileSize") + report.get("name") + report.get("startTime") + report.get("array"));
        // endTime is expected to be the start plus the three idle seconds, compared to the second.
        assertEquals(1700000003, report.getLong("endTime") / 1000);
        assertTrue(report.getString("report").contains("未开启VPN：通过"));
        // Indexes 2 to 4 hold progress ticks at 1, 2 and 3 seconds, and stopRecord then yields the
        // report with code 0 and no stopped call.
        assertEquals("report 0 " + calls.report, calls.list.get(5));
    }

    /**
     * A refused consent gives only stopped 10. A later start while the process looks cached is
     * stopped with 7, then gets an empty report and an error because no video was written.
     */
    @Test
    public void stopsBeforeCaptureWhenRefusedOrInBackground() throws Exception {
        start(0);
        grant(false);
        assertEquals(List.of("stopped 10"), calls.list);
        RunningAppProcessInfo info = new RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Sets this pid's importance to cached, which getMyMemoryState is expected to report, so
        // isForeground returns false.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
        start(0);
        assertEquals(List.of("stopped 10", "stopped 7", "report 7 ", "error video path is null"), calls.list);
    }

    /**
     * With mic 1 and no RECORD_AUDIO grant, the start button stays disabled, so cancel is the only
     * way out. It deletes the folder already created and sends only stopped 9, with no report.
     */
    @Test
    public void cancelDeletesFolderWithoutReport() throws Exception {
        start(1);
        grant(true);
        press(BUTTON_NEGATIVE);
        assertFalse(dir.exists());
        assertEquals(List.of("stopped 9"), calls.list);
    }

    /**
     * Progress goes both to the callback and to the text of notification 1. The recording is
     * expected to survive onUnbind, show the remaining-time toast at 5 of the 10 allowed seconds,
     * and end with code 3 plus a report.
     */
    @Test
    public void timerShowsProgressWarnsAndStopsWith3() throws Exception {
        record(0);
        idle(2);
        assertEquals("progress 2 00:00:02", calls.list.get(2));
        assertEquals("录屏录制中 00:00:02", shadowOf(notifications.getNotification(1)).getContentText());
        controller.get().onUnbind(null);
        idle(10);
        assertTrue(ShadowToast.showedToast("当前已录制0时0分5秒，剩余5秒"));
        assertEquals(List.of("stopped 3", "report 3 " + calls.report), calls.list.subList(9, 11));
    }

    @Test
    public void recorderInfoStopsWithItsCode() throws Exception {
        record(0);
        // Calls the recorder's info listener directly with what 800; the stop code and the report
        // code are expected to equal that value.
        ScreenRecordService rec = controller.get();
        ((ShadowMediaRecorder) Shadow.extract(rec.recorder)).getInfoListener().onInfo(rec.recorder, 800, 0);
        assertEquals(List.of("stopped 800", "report 800 " + calls.report), calls.list.subList(1, 3));
    }

    /**
     * The mute broadcast gives status 0 and a mic_muted record. A screen-off followed at once by
     * screen-on does not stop the recording, but a screen-off that lasts until the next tick stops
     * it with 7. Events before the first tick carry 00:00:00, and the last one carries 00:00:01.
     */
    @Test
    public void sessionEventsAreReportedAndScreenOffStopsWith7() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        record(1);
        app.getSystemService(AudioManager.class).setMicrophoneMute(true);
        broadcast(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED);
        assertEquals("status 0", calls.list.get(1));
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_ON);
        idle(1);
        broadcast(Intent.ACTION_SCREEN_OFF);
        idle(1);
        assertEquals("stopped 7", calls.list.get(4));
        assertEquals("[{\"time\":\"00:00:00\",\"event\":\"mic_muted\"},{\"time\":\"00:00:00\",\"event\":\"screen_off\"},"
                + "{\"time\":\"00:00:00\",\"event\":\"screen_on\"},{\"time\":\"00:00:01\",\"event\":\"screen_off\"}]",
                new JSONObject(calls.report).get("array").toString());
    }

    /**
     * Switching the active network to Wi-Fi stops with 14, and lastIndexOf shows that a second
     * connectivity broadcast does not stop again.
     */
    @Test
    public void wifiStopsWith14() throws Exception {
        record(0);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("stopped 14", calls.list.get(1));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(1, calls.list.lastIndexOf("stopped 14"));
    }

    @Test
    public void vpnStopsWith15() throws Exception {
        record(0);
        // Creates a real tun7 interface on the host, because isVpnActive reads the JVM's own
        // interfaces. This needs the rights to add links, and the finally block removes the
        // interface even when the broadcast fails.
        shell("ip link add tun7 type veth peer name tun7p && ip link set tun7 up && ip link set tun7p up");
        try {
            broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        } finally {
            shell("ip link del tun7");
        }
        assertEquals("stopped 15", calls.list.get(1));
    }

    static void shell(String command) throws Exception {
        // The exit code is ignored, so a failed command only shows up as a failed assertion.
        new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
    }

    /**
     * The replacement callback's onProgress throws, so the next tick sends that exception's first
     * line to its onError, and recording stops.
     */
    @Test
    public void throwingCallbackReportsErrorAndStops() throws Exception {
        record(0);
        Calls failing = new Calls() {
            @Override public void onProgress(int seconds, String text) throws RemoteException {
                throw new RemoteException("gone");
            }
        };
        service.setCallback("t", failing);
        idle(1);
        assertEquals(List.of("error android.os.RemoteException: gone"), failing.list);
        assertFalse(service.isRecording("t"));
    }

    /**
     * Right after binding, notification 100 and one receiver exist. Destroying while recording
     * still reports with code 0 and leaves no notifications or receivers behind.
     */
    @Test
    public void destroyCancelsNotificationsAndUnregisters() throws Exception {
        assertNotNull(notifications.getNotification(100));
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        record(0);
        controller.destroy();
        assertEquals("report 0 " + calls.report, calls.list.get(1));
        assertEquals(0, notifications.size());
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }
}
