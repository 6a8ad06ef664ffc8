/*
 * Builds a dialog that cannot be cancelled, shown before recording, which checks that no VPN-like
 * interface is up and, when the mic is used, that RECORD_AUDIO is granted. setup must be called
 * before show: it runs the checks, builds the message and wires both buttons. onStart then enables
 * the start button only if every check passed. Start writes the check text to report.txt in dir
 * and then notifies the listener with true; cancel notifies it with false.
 */
package app.core.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import app.core.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 录屏前的检查：没有VPN，开启录音时有录音权限
 */
public class RecordCheckDialog extends AlertDialog {
    public interface OnCheckListener {
        void onCheck(RecordCheckDialog dialog, boolean start);
    }

    private final String dir;
    private final boolean micEnabled;
    private boolean passed;

    public RecordCheckDialog(Context context, String dir, boolean micEnabled) {
        super(context);
        this.dir = dir;
        this.micEnabled = micEnabled;
        // An overlay window type lets the dialog show from a service context over other apps; it
        // requires the draw-over-other-apps permission.
        getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        setCancelable(false);
    }

    public void setup(long startTime, OnCheckListener listener) {
        // With the mic off, the permission check is skipped and counts as passed.
        boolean noVpn = !isVpnActive(), granted = !micEnabled || getContext().checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        passed = noVpn && granted;
        String checks = "开始时间：" + SystemUtils.formatTime("yyyy-MM-dd HH:mm:ss", startTime)
                + "\n未开启VPN：" + result(noVpn) + (micEnabled ? "\n录音权限：" + result(granted) : "");
        setTitle("录屏检查");
        setMessage(checks);
        setButton(BUTTON_POSITIVE, "开始", (dialog, which) -> {
            try (FileWriter writer = new FileWriter(new File(dir, "report.txt"))) {
                writer.write(checks);
            } catch (IOException e) {
                Logger.logException(e);
            }
            // The listener is told to start even if writing report.txt failed.
            listener.onCheck(this, true);
        });
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> listener.onCheck(this, false));
    }

    private static String result(boolean passed) {
        return passed ? "通过" : "未通过";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Buttons exist only after the dialog is created, so they are enabled here and not in
        // setup.
        getButton(BUTTON_POSITIVE).setEnabled(passed);
    }

    public static boolean isVpnActive() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any interface that is up and named with tun, ppp or pptp counts as a VPN. A
                // failure while listing interfaces gives false.
                if (ni.isUp() && ni.getName().matches("(tun|ppp|pptp).*")) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }
}
