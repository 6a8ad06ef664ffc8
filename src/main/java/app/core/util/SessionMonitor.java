/*
 * Registers on the service when constructed for screen on and off broadcasts, plus mic mute
 * changes when audio is on. Each event is added to records with the last time text given to
 * updateTime. A mic change is also forwarded to the service as status 0 when muted and 1 when
 * unmuted. stop unregisters at most once.
 */
package app.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zenvatro.flutter_screen_recording.ScreenRecordService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制中记录亮屏、熄屏和麦克风静音的变化
 */
public class SessionMonitor extends BroadcastReceiver {
    public final List<JSONObject> records = new ArrayList<>();
    private final ScreenRecordService service;
    /**
     * Events that arrive before the first updateTime call carry 00:00:00.
     */
    private String time = "00:00:00";
    private boolean registered = true;

    public SessionMonitor(ScreenRecordService service, boolean audioEnabled) {
        this.service = service;
        IntentFilter filter = AppStateReceiver.screenFilter();
        if (audioEnabled) {
            filter.addAction(AudioManager.ACTION_MICROPHONE_MUTE_CHANGED);
        }
        service.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getAction();
        if (AudioManager.ACTION_MICROPHONE_MUTE_CHANGED.equals(event)) {
            // The broadcast carries no mute state, so the current state is read back from
            // AudioManager.
            boolean muted = context.getSystemService(AudioManager.class).isMicrophoneMute();
            event = muted ? "mic_muted" : "mic_unmuted";
            service.notifyStatus(muted ? 0 : 1);
        } else {
            event = Intent.ACTION_SCREEN_OFF.equals(event) ? "screen_off" : "screen_on";
        }
        try {
            // put throws JSONException only for null keys or non-finite numbers, and neither can
            // occur here.
            records.add(new JSONObject().put("time", time).put("event", event));
        } catch (JSONException ignored) {
        }
    }

    public void updateTime(String text) {
        time = text;
        // Each time update also replaces the text of notification 1.
        SystemUtils.showNotification(service, 1, "录屏录制中 " + text);
    }

    public void stop() {
        // The flag prevents a second unregisterReceiver, which would throw
        // IllegalArgumentException.
        if (registered) {
            registered = false;
            service.unregisterReceiver(this);
        }
    }
}
