/*
 * Drives ScreenRecordService end to end under Robolectric through its AIDL binder. bind creates
 * the service and sets a Calls callback, startRecord asks for capture, grant answers the consent
 * activity, and press clicks the check dialog. idle advances the paused main looper so posted work
 * and timers run. The helpers are static and share controller so that ScreenRecordServiceTest can
 * reuse them. They must run in this order, because each one takes what the previous one queued.
 */
package com.zenvatro.flutter_screen_recording;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import app.core.util.RecordLauncher;
import app.remote.screen.aidl.IRecordCallback;
import app.remote.screen.aidl.IRecordService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The calling app's part, under Robolectric: binds the service, records the screen and prints the report.
 * mvn -q test -Dtest=RecordExample -Ddir=/tmp/rec -Dmax=30 -Dseconds=5 -Dmic=0
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenEncoder.class)
public class RecordExample {
    /**
     * Stores each callback as a short string in arrival order, so a test can compare the whole
     * sequence at once. onReport also keeps the raw report JSON for parsing.
     */
    public static class Calls extends IRecordCallback.Stub {
        final List<String> list = new ArrayList<>();
        String report;

        void add(String call) {
            System.out.println(call);
            list.add(call);
        }

        @Override public void onRecordingBusy(int records, int code, String msg) { add("busy " + records); }
        @Override public void onStopped(int code) { add("stopped " + code); }
        @Override public void onReport(String data, int code) { report = data; add("report " + code + " " + data); }
        @Override public void onStarted(String dir) { add("started " + dir); }
        @Override public void onProgress(int seconds, String text) throws RemoteException { add("progress " + seconds + " " + text); }
        @Override public void onStatus(int status) { add("status " + status); }
        /**
         * Keeps only the first line, so an error carrying a stack trace compares as one fixed
         * string.
         */
        @Override public void onError(String message) { add("error " + message.split("\n")[0]); }
    }

    /**
     * Set by bind and used later to reach or destroy the service object; being static, it holds
     * only the most recently bound service.
     */
    static ServiceController<ScreenRecordService> controller;

    static IRecordService bind(IRecordCallback callback) throws Exception {
        controller = Robolectric.buildService(ScreenRecordService.class).create();
        // onBind is called directly, and asInterface on a binder in the same process returns the
        // stub itself, so every call runs synchronously on the test thread.
        IRecordService service = IRecordService.Stub.asInterface(controller.get().onBind(new Intent()));
        service.setCallback("example", callback);
        return service;
    }

    static void grant(boolean allow) {
        // Pending main-looper work runs first, so the launch of the consent activity has happened
        // before it is read.
        idle(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Replays that intent into a real PermissionActivity, whose onCreate asks for the capture
        // intent; the test answers that request directly.
        Activity activity = Robolectric.buildActivity(RecordLauncher.PermissionActivity.class, started).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // On allow, the data carries a ProjectionGrant token that MediaProjectionManager turns
        // into a projection. On refusal, the null data leads to the stop with code 10.
        shadowOf(activity).receiveResult(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                allow ? ProjectionGrant.resultIntent() : null);
    }

    /**
     * Clicks a button on the most recently shown dialog, which at this point is expected to be the
     * check dialog.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(0);
    }

    static void idle(long seconds) {
        // idleFor moves the looper clock forward and runs everything that falls due, while idle(0)
        // runs only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void record() throws Exception {
        // System properties let a command line choose the mic, output dir, max value and run
        // length; the defaults run for 5 seconds without the mic.
        int mic = Integer.getInteger("mic", 0);
        if (mic == 1) {
            // Granted up front so the dialog's permission check passes and its start button is
            // enabled.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        Calls calls = new Calls();
        IRecordService service = bind(calls);
        service.startRecord("example", System.getProperty("dir", System.getProperty("java.io.tmpdir")),
                Integer.getInteger("max", 30), System.currentTimeMillis(), false, mic == 1, mic, "");
        grant(true);
        press(DialogInterface.BUTTON_POSITIVE);
        idle(Integer.getInteger("seconds", 5));
        // The recording may already have ended during idle, so stopRecord is only sent while it
        // still runs.
        if (service.isRecording("example")) {
            service.stopRecord("example");
            idle(0);
        }
    }
}
