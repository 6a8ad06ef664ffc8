package com.zenvatro.flutter_screen_recording;

import android.app.ActivityOptions.LaunchCookie;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

/**
 * Stand-in for the system's screen-capture grant: the projection token of an allowed capture.
 */
public class ProjectionGrant extends IMediaProjection.Stub {
    private IMediaProjectionCallback callback;
    private LaunchCookie launchCookie;
    private int taskId = -1;

    public static Intent resultIntent() {
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ProjectionGrant());
    }

    @Override public void start(IMediaProjectionCallback callback) { this.callback = callback; }
    @Override public void stop() throws RemoteException { callback.onStop(); }
    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { this.callback = callback; }
    /**
     * Ignores the argument and keeps the callback, while the system's projection removes it on
     * unregister.
     */
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
    @Override public LaunchCookie getLaunchCookie() { return launchCookie; }
    @Override public void setLaunchCookie(LaunchCookie cookie) { launchCookie = cookie; }
    @Override public int getTaskId() { return taskId; }
    @Override public void setTaskId(int id) { taskId = id; }
    @Override public boolean isValid() { return true; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
