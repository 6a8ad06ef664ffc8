/*
 * Runs one screen-recording session as a bound Android service. Clients use the binder to start,
 * stop, poll and register a callback, and every outcome goes back through that callback. A start
 * request stores its settings and posts a foreground check. Once a MediaProjection arrives through
 * onProjectionReady, startCapture creates a virtual display, a ScreenRecorder and a one-second
 * timer, then shows a check dialog whose dismissal calls beginRecording. Every stop path (client,
 * timer, recorder info, network change, failed check) ends in stopCapture, which tears down in a
 * fixed order and may send a JSON report. The static instance field lets the static entry points
 * reach the live service.
 */
package com.zenvatro.flutter_screen_recording;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import app.core.log.Logger;
import app.core.media.MediaUtils;
import app.core.record.ScreenRecorder;
import app.core.util.AppStateReceiver;
import app.core.util.CallbackUtils;
import app.core.util.RecordCheckDialog;
import app.core.util.RecordLauncher;
import app.core.util.RecordTimer;
import app.core.util.ReportUtils;
import app.core.util.SessionMonitor;
import app.core.util.SystemUtils;
import app.remote.screen.aidl.IRecordCallback;
import app.remote.screen.aidl.IRecordService;
import app.trace.file.FileLog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONStringer;

/**
 * 执行录屏
 */
public class ScreenRecordService extends Service {

    public String saveDir; // 视频存放目录
    /**
     * Start time after SystemUtils.normalizeTime. It names the output directory and file, is sent
     * as startTime in the report, and is the base for thumbnail and end times.
     */
    public long timeOffset;  // 录制开始时间
    public RecordTimer timer; // 计时类
    /**
     * Wall-clock time taken right after recorder.start(), used only to compute elapsed seconds and
     * thumbnail offsets, never written to the report.
     */
    public long startTimeMillis;  // 起始时间
    /**
     * Length limit given to both ScreenRecorder and RecordTimer; onTick stops the session once
     * fewer than two seconds of it remain.
     */
    public int maxDuration = 0;  // 最大录屏时间
    public String reportPath;  // 报告路径
    public boolean micEnabled;  // 录音开关
    /**
     * Only the value 1 turns audio on when capture starts, see onProjectionReady; it is also
     * copied into the report.
     */
    public int micStatus = 0;  // 麦克风状态
    public ScreenRecorder recorder;  // 录制类
    public IRecordCallback callback;  // 回调对象，用于回调录制结果
    public boolean recording;  // 是否正在录制
    public String filePath; // 视频路径
    public MediaProjection projection;

    public AppStateReceiver stateReceiver;
    public VirtualDisplay virtualDisplay;
    /**
     * Set in onCreate and cleared in onDestroy or an idle onUnbind; while it is null, the static
     * entry points do nothing.
     */
    public static ScreenRecordService instance;
    /**
     * Created on the thread that builds the service, the main thread, so posted work runs there
     * and not on binder threads.
     */
    public final Handler handler = new Handler();
    /**
     * Non-null only while a session with the mic disabled is running; stopCapture unregisters it
     * and sets it to null, so onDestroy never unregisters it twice.
     */
    public NetworkReceiver connectivityReceiver;
    public SessionMonitor sessionMonitor;

    /**
     * Remote interface returned from onBind; its calls arrive on binder threads, which is why
     * start and stop work is posted to handler.
     */
    public final IRecordService.Stub binder = new IRecordService.Stub() {

        /**
         * 调用录制服务的主函数
         * @param saveDir 视频保存路径
         * @param startTimeMillis 开始时间
         */
        @Override
        public int startRecord(String caller, String saveDir, int maxDuration, long startTimeMillis,
                           boolean option, boolean micEnabled,int micStatus,String reportPath) {

            // Returns 0 whether the request is refused as busy or accepted, so callers learn the
            // outcome only through the callback methods.
            String msg = String.format(Locale.CHINESE, "Dir=%s, Duration=%d, Time=%d, Mic=%d",
                    saveDir, maxDuration, startTimeMillis, micStatus); // 日志
            Logger.info(msg);
            FileLog.write(msg, Log.DEBUG);
            // 如果当前正在录制，则返回0
            if (recording) {
                try {
                    if (callback == null) {
                        Logger.warn("ScreenRecordService.callback is null...");
                    } else {
                        // Count of records held by the session monitor, or 0 when there is no
                        // monitor or no list yet.
                        int recordCount = sessionMonitor == null || sessionMonitor.records == null ?
                                0 : sessionMonitor.records.size();
                        callback.onRecordingBusy(recordCount, 0, "");
                    }
                } catch (RemoteException e) {
                    Logger.logException(e);
                }

                return 0;
            }

            // Settings are stored before the verify step runs, because startCapture and
            // beginRecording later read them from these fields.
            ScreenRecordService.this.saveDir = saveDir;
            ScreenRecordService.this.maxDuration = maxDuration;
            ScreenRecordService.this.timeOffset = SystemUtils.normalizeTime(startTimeMillis);
            ScreenRecordService.this.micEnabled = micEnabled;
            ScreenRecordService.this.micStatus = micStatus;
            ScreenRecordService.this.reportPath = reportPath;

            // Swaps the idle notification (id 100, posted in onCreate) for the recording
            // notification (id 1); onDestroy cancels both.
            SystemUtils.cancelNotification(ScreenRecordService.this, 100); // 关闭通知
            SystemUtils.showNotification(ScreenRecordService.this, 1, "录屏录制中");

            handler.post(() -> startVerify()); // 开始验证，根据验证的情况判断是否开始进行录制
            return 0;
        }

        /**
         * 是否处于正在录制的状态
         */
        @Override
        public boolean isRecording(String caller) {
            return recording;
        }

        /**
         * 设置监听器
         * @param listener
         */
        @Override
        public void setCallback(String caller, IRecordCallback listener) {
            callback = listener;
        }

        /**
         * 结束录制
         */
        @Override
        public void stopRecord(String caller) {
            // A stop request while idle is ignored, so no report is sent.
            if(isRecording(caller)) {
                handler.post(() -> stopFromHandler());
            }
        }

        /**
         * 在handler中结束录制
         */
        private void stopFromHandler() {
            // Notifies through the report only (code 0); unlike stopWithCode, no onStopped
            // callback is sent.
            stopCapture(true, 0);
        }

        /**
         * 开始进行验证，验证当前是否满足录制的条件
         */
        private void startVerify() {
            // The first lambda runs when the check passes and launches RecordLauncher, which is
            // expected to lead to onProjectionReady; the second ends the session with code 7.
            stateReceiver.checkBeforeStart(getApplicationContext(),
                    // Fg
                    () -> RecordLauncher.instance.launch(),
                    // Bg
                    () -> stopWithCode(7)
            );
        }
    };

    /**
     * Static stop entry used by the timer, the recorder info listener, the network receiver and
     * the verify step. It first reports the code through onStopped, then tears down through
     * stopCapture with notify on. Code 1 is the only one not logged as a failure, and code 10
     * reports without stopping.
     */
    public static void stopWithCode(int code){
        if (instance == null) {
            Logger.warn("ScreenRecordService is null...");
            return;
        }

        try {
            if (instance.callback == null) {
                Logger.warn("ScreenRecordService.callback is null...");

            } else {
                // 回调录制的结果
                instance.callback.onStopped(code);
            }
        } catch (RemoteException e) {
            // On a callback failure, handleRemoteError already stops with code 11; the stopCapture
            // below then runs a second time on the cleared fields.
            instance.handleRemoteError(e);
        }

        if (code != 1){
            String msg = "screen fail. code : " + code;
            Logger.error(msg);
            FileLog.write(msg,Log.DEBUG);
        }

        if (code != 10) {
            instance.stopCapture(true, code);
        }
    }

    public static boolean isActive(){
        return instance != null && instance.recording;
    }

    /**
     * 获取录制时间
     * @return
     */
    public static int currentElapsedSeconds(){
        // Measured from wall-clock time, so it reads 0 when no service exists and grows from
        // startTimeMillis otherwise.
        return instance == null ? 0 : instance.getElapsedSeconds();
    }

    /**
     * 绑定服务时返回binder
     * @return
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("ScreenRecordService onBind",toString());
        return binder;
    }

    /**
     * The idle notification id 100 is shown here and replaced in startRecord.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        stateReceiver = new AppStateReceiver(this);

        SystemUtils.showNotification(this,100,"使用录屏功能");
    }

    /**
     * 结束录制时的操作
     */
    @Override
    public void onDestroy() {
        // Both notification ids are cancelled, whichever stage the session reached.
        SystemUtils.cancelNotification(this,100);
        SystemUtils.cancelNotification(this,1);

        Logger.debug("ScreenRecordService onDestroy",toString());
        super.onDestroy();

        // 如果当前处于正在录制中，作为保护措施，还是要进行一次录制的结束操作
        if(recording) {
            // Runs only if the service is destroyed mid-session; a normal stop has already cleared
            // recording, so this is skipped.
            stopCapture(true,0);
        }

        instance = null;
        unregisterReceiver(stateReceiver);

        // 如果注册了网络变化的广播
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // While a session is running, instance is kept so static stops can still find the service
        // after the client unbinds.
        if (!recording) { // 录制中的服务仍需结束录制
            instance = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * 结束录制的时候就会朝这里走
     * @param notify
     * @param code
     */
    public void stopCapture(boolean notify,int code){
        // Tears down in a fixed order: background helper, timer, monitor, network receiver,
        // recorder, virtual display, projection, foreground state, optional report, then stopSelf.
        // Each step checks for null, so it can run again after a stop or be called before capture
        // started.
        Logger.warn("screen stop ... code: " + code); // for debug
        ScreenRecorder.stopBackground(this);  // 停止后台

        if(timer != null) {
            timer.cancel();
        }

        // Cleared early so canStart, isActive and onDestroy see the session as over even if later
        // steps throw.
        recording = false;

        if (sessionMonitor != null) {
            sessionMonitor.stop();
        }

        if (connectivityReceiver != null) { // 注销本次录制的网络广播
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        // 如果已经开始录制了,才要进行录制的结束操作
        if (recorder != null) {
            // The recorder is stopped before its virtual display loses its surface and is
            // released, so it stops while the display still feeds it.
            recorder.stop();  // 结束录制对象
            recorder = null;
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }

        // 停止投屏
        if (projection != null) {
            projection.stop();
        }

        // Set to null even when it was already null, so onProjectionReady must supply a new
        // projection for every session.
        projection = null;
        stopForeground(true); // 结束前台服务

        // 需要通知时发送录制报告
        if (notify) {
            // notify=false (failed check, callback error) sends no report, and code 9 from
            // beginRecording sends none either.
            if (code != 9) { // code为9时不发送报告
                sendReport(code);
            }
        }

        stopSelf();
    }

    /**
     * Builds a .jpg path next to the video, named by the session clock at time. For example, with
     * startTimeMillis 1000 and time 6000, the offset is timeOffset plus 5000. If filePath has no
     * '/', index is 0 and the name has no directory.
     */
    public File getThumbnailFile(long time){
        int index = filePath.lastIndexOf('/') + 1;
        long offset = time - startTimeMillis + timeOffset;
        return new File(String.format("%s%s.jpg",filePath.substring(0,index),
                SystemUtils.formatTime("yyyyMMddHHmmssSSS",offset)
        ));
    }

    /**
     * 在录屏结束后通过回调发送录屏报告
     * @param code
     */
    public final void sendReport(int code){
        try {
            // Each failed check on the file still calls notifyResult with an empty report and the
            // stop code, then sends a separate error description.
            if (TextUtils.isEmpty(filePath)) {
                notifyResult("", code);
                CallbackUtils.reportError(callback, "video path is null");
                return;
            }

            File videoFile = new File(filePath);
            if (!videoFile.exists()) {
                notifyResult("",code);
                CallbackUtils.reportError(callback, "video file no exits. " + filePath);
                return;
            }

            if (videoFile.length() == 0) {
                notifyResult("", code);
                CallbackUtils.reportError(callback,"video file is empty. " + filePath);
                return;
            }

            // Any exception while building, including one from sessionMonitor being null, goes to
            // reportException, and onReport is not called.
            JSONStringer jb = new JSONStringer();
            jb.object()
                    .key("micStatus").value(micStatus)
                    .key("file").value(filePath)
                    .key("fileSize").value(videoFile.length())
                    .key("name").value(videoFile.getName())
                    .key("startTime").value(getStartTime())
                    .key("endTime").value(SystemUtils.normalizeTime(getEndTimeMillis()))
                    .key("array").value(ReportUtils.toJsonArray(sessionMonitor.records))
            ;

            // Resolves to report.txt inside the video's own directory; ReportUtils.readReport also
            // receives reportPath from the start request.
            File reportFile = new File(videoFile.getParent(), "/report.txt");
            jb.key("report").value(ReportUtils.readReport(reportFile, reportPath));

            jb.endObject();
            notifyResult(jb.toString(), code); // 回调录制结果
        } catch (Exception e) {
            CallbackUtils.reportException(callback,e);
        }
    }

    /**
     * 回调录制的结果
     * @throws RemoteException
     */
    public final void notifyResult(String reportData,int code) throws RemoteException {
        // With no callback the report is dropped; RemoteException propagates to the caller, where
        // sendReport catches it.
        if(callback != null){
            callback.onReport(reportData,code);
        }
    }

    /**
     * 开始进行录制
     */
    @SuppressLint("WrongConstant")
    public final void startCapture(boolean audioEnabled){
        // 准备录制视频的存储路径和名称
        String nameTime = SystemUtils.formatTime("yyyyMMddHHmmss",timeOffset);
        // Directory and file share one 14-digit stamp formatted from timeOffset:
        // saveDir/sjlp<stamp>/sjlp<stamp>.mp4.
        File dataDir = new File(saveDir,"sjlp" + nameTime);
        dataDir.mkdirs();
        File localVideo = new File(dataDir,String.format("sjlp%s.mp4",nameTime));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        // Uses the real screen metrics, including system bars, and lets ScreenRecorder choose the
        // encoded width and height.
        int[] widthHeight = ScreenRecorder.getVideoSize(displayMetrics);
        int width = widthHeight[0], height = widthHeight[1];

        // Created with no surface; recorder.prepare receives this display, and stopCapture
        // detaches the surface before releasing it.
        virtualDisplay = projection.createVirtualDisplay("Screen", width, height, displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null);

        filePath =  localVideo.getPath();

        FileLog.write(String.format(Locale.CHINESE,"Prepare path=%s, width=%d, height=%d",
                filePath,width,height),Log.DEBUG);

        // 准备录制器
        try {
            recorder = new ScreenRecorder(width, height, filePath,maxDuration);
            // Every info event from the recorder ends the session, with the info "what" value
            // passed on as the stop code.
            recorder.setOnInfoListener((mr, what, extra) -> stopWithCode(what)); // 录屏监听
            recorder.prepare(audioEnabled, virtualDisplay); // 准备录制
        } catch (IOException e) {
            String errMsg = Logger.stackTrace(e);
            Logger.error(errMsg);
            FileLog.write(errMsg,Log.DEBUG);
            // Calls stopCapture through stopWithCode with recording still false and recorder
            // possibly set, so the partial display and recorder are torn down.
            stopWithCode(2); // 结束录制
            return;
        }

        // Set before the check dialog, so beginRecording's canStart sees true unless something has
        // stopped capture in the meantime.
        recording = true;

        sessionMonitor = new SessionMonitor(this,audioEnabled);

        recorder.start();  // 开始录制
        // Taken after recorder.start(), so elapsed seconds do not include the prepare time.
        startTimeMillis = System.currentTimeMillis();

        // 设置定时逻辑
        timer = new RecordTimer() {
            @Override
            public void onTick(int elapsedSeconds) {
                // Example: maxDuration 300 at tick 245 gives remaining 55, a multiple of 5, so the
                // toast shows 0 h 4 min 5 s and 55 s left. At tick 299, remaining is 1 and the
                // session stops with code 3.
                int remaining = maxDuration - elapsedSeconds;  // 剩余录制时间

                // 录制时间剩余
                if (remaining > 0 && remaining < 60 && remaining % 5 == 0) {
                    int hours = elapsedSeconds / 3600;
                    int minutes = elapsedSeconds % 3600 / 60;
                    int seconds = elapsedSeconds % 60;

                    String msg = String.format(Locale.CHINESE, "当前已录制%d时%d分%d秒，剩余%d秒",
                            hours, minutes, seconds, remaining);
                    SystemUtils.showToast(getApplicationContext(), msg);

                } else if (remaining <= 1){  // 录制结束
                    stopWithCode(3);
                }

                // 获取录制时间
                int currentElapsedSeconds = getElapsedSeconds();
                // Progress uses wall-clock elapsed time, not the timer's count, and is sent to
                // both the session monitor and the callback.
                String elapsedTimeText = RecordTimer.formatDuration(currentElapsedSeconds);

                // 更新录制时间
                if(sessionMonitor != null) {
                    sessionMonitor.updateTime(elapsedTimeText);
                }

                // After the progress update, the foreground/background state is checked on every
                // tick, and a move to the background stops with code 7.
                try {
                    // 回调录制时间
                    if (callback != null) {
                        callback.onProgress(currentElapsedSeconds,elapsedTimeText);
                    }
                } catch (RemoteException e) {
                    handleRemoteError(e);
                }

                // 检查前后台状态
                stateReceiver.checkWhileRecording(ScreenRecordService.this, () -> stopWithCode(7), () -> {});
            }
        };

        // 开始定时
        timer.start(maxDuration, 1);

        // The dialog is given the session directory, so the listener below can delete it if the
        // check fails.
        showCheckDialog(localVideo.getParent());
    }

    /**
     * 展示录屏检查对话框
     * @param path
     */
    public final void showCheckDialog(String path) {
        // Recording is already running at this point; the dialog only decides whether it is kept.
        showVerifyDialog(path, this, ()->beginRecording());
    }

    /**
     * 展示检查对话框，对话框关闭后执行confirm
     * @param dir
     * @param target
     * @param confirm
     */
    public final void showVerifyDialog(String dir, ScreenRecordService target, final Runnable confirm) {
        // 检查未通过时结束录制并删除视频目录
        RecordCheckDialog.OnCheckListener listener =  (dialog, start) -> {
            // A failed check stops silently (no report) and deletes the whole session directory,
            // including the partly written video.
            if (!start) {
                target.stopCapture(false,0);

                // 删除本地视频所在目录
                File videoFile = new File(target.filePath);
                FileLog.write("Screend Check Fail." + target.filePath,Log.DEBUG);
                SystemUtils.deleteFile(videoFile.getParentFile(),true);
            }
        };

        RecordCheckDialog dialog = new RecordCheckDialog(target,dir,target.micEnabled);

        dialog.setup(target.getStartTime(),listener);

        // confirm runs on every dismissal, pass or fail; after a failed check, recording is false,
        // so beginRecording goes to stopWithCode(9).
        dialog.setOnDismissListener((dismissedDialog) -> confirm.run());
        dialog.show();
    }

    /**
     * 开始进行录制
     */
    private void beginRecording() {
        // canStart returns the recording flag, so this branch runs only while capture is still
        // live.
        if (canStart("")) {
            try {
                File file = new File(filePath);
                if (callback != null) {
                    callback.onStarted(file.getParentFile().getPath());
                }
            } catch (RemoteException e) {
                Logger.logException(e);
            }

            SystemUtils.showToast(this, "屏幕录制操作开始");

            ScreenRecorder.startBackground(this); // 启动后台服务

            // The network watch runs only for sessions with the mic disabled.
            if (!micEnabled) {
                connectivityReceiver = new NetworkReceiver(this);
            }
        } else {
            stopWithCode(9);
        }
    }

    /**
     * 投屏权限获取后开始录屏
     * @param mp
     */
    public static void onProjectionReady(MediaProjection mp) {
        // Called once projection permission is granted; with no live service the projection is not
        // stored or stopped here.
        ScreenRecordService ins = ScreenRecordService.instance;

        if(ins == null) {
            return;
        }

        ins.projection = mp;
        // Audio is chosen by micStatus == 1, not by micEnabled, which only controls the network
        // watch and the dialog.
        ins.startCapture(ins.micStatus == 1);
    }

    /**
     * 检查是否允许开始录制
     * @param caller
     * @return
     */
    public final boolean canStart(String caller) {
        // A local call on the stub, so this returns the recording field; the RemoteException
        // branch only satisfies the interface signature.
        try {
            return binder.isRecording(caller);
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * 返回录像时长
     * @return
     */
    public final int getElapsedSeconds() {
        // Integer seconds rounded down; before the first start, startTimeMillis is 0, which gives
        // the whole epoch time.
        return (int) ((System.currentTimeMillis() - startTimeMillis) / 1000);
    }

    /**
     * 结束时间
     * @return
     */
    public final long getEndTimeMillis() {
        // Adds the duration MediaUtils reads from the video file to timeOffset, so start and end
        // in the report share the same base.
        return MediaUtils.getDuration(this.filePath) + this.timeOffset;
    }

    /**
     * 通知录屏状态
     * @param status 录屏状态
     */
    public void notifyStatus(int status) {
        // With no callback, the status is dropped.
        if(callback == null) {
            return;
        }

        try {
            callback.onStatus(status);
        } catch (RemoteException e) {
            CallbackUtils.reportException(callback,e);
        }
    }

    /**
     * 回调出错时上报错误并结束录屏
     * @param e
     */
    public final void handleRemoteError(RemoteException e) {
        // Stops without a report (notify false), using code 11.
        CallbackUtils.reportException(callback,e);
        stopCapture(false, 11);
    }

    /**
     * 监听网络变化，连上wifi或开启vpn时结束录屏
     */
    public static class NetworkReceiver extends BroadcastReceiver {
        /**
         * Registers itself in the constructor, so creating one starts the watch; stopCapture and
         * onDestroy unregister it.
         */
        public NetworkReceiver(Context context) {
            super();
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action fails the equals check below, so nothing happens.
            String action = intent == null ? null : intent.getAction();
            Logger.verbose("screen record，NetworkBroadcast", action);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                int netType = SystemUtils.getNetworkType(context);
                // Wi-Fi is checked first: if Wi-Fi and a VPN are both active, the stop code is 14.
                // Because the connectivity broadcast is sticky, registering can deliver the
                // current state at once, so a session that starts on Wi-Fi may stop right away.
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    Logger.log("terminate screen record，for reason wifi open");
                    stopWithCode(14);
                } else if (RecordCheckDialog.isVpnActive()) {
                    // Reached only on a connection other than Wi-Fi, and only while a VPN is
                    // active; code 15 is passed on to the callback.
                    Logger.log("terminate screen record ，for reason vpn open");
                    stopWithCode(15);
                }
            }
        }
    }

    /**
     * Returns the normalized start time (timeOffset), not the wall-clock startTimeMillis.
     */
    public long getStartTime() {
        return this.timeOffset;
    }

}
