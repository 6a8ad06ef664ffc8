/*
 * Asks the user for screen-capture consent through a helper activity started from the running
 * ScreenRecordService. It then hands the resulting MediaProjection to ScreenRecordService, or
 * stops the service with code 10 when no projection comes back.
 */
package app.core.util;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.zenvatro.flutter_screen_recording.ScreenRecordService;

/**
 * 申请录屏权限，得到后交给ScreenRecordService
 */
public class RecordLauncher {
    public static final RecordLauncher instance = new RecordLauncher();

    public void launch() {
        ScreenRecordService service = ScreenRecordService.instance;
        // The activity is started from a service, so FLAG_ACTIVITY_NEW_TASK is required.
        service.startActivity(new Intent(service, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Request code 1 is never checked in onActivityResult; any result is treated as the
            // consent answer.
            startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 1);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A refused request and a null projection both end in stopWithCode(10).
            MediaProjection projection = resultCode == RESULT_OK
                    ? getSystemService(MediaProjectionManager.class).getMediaProjection(resultCode, data) : null;
            if (projection == null) {
                ScreenRecordService.stopWithCode(10);
            } else {
                // An empty callback is registered first, because recent Android versions require a
                // projection to have a callback before it can create a virtual display.
                projection.registerCallback(new MediaProjection.Callback() {}, null);
                ScreenRecordService.onProjectionReady(projection);
            }
            finish();
        }
    }
}
