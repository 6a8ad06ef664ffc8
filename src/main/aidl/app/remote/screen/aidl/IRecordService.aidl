package app.remote.screen.aidl;

import app.remote.screen.aidl.IRecordCallback;

interface IRecordService {
    int startRecord(String caller, String saveDir, int maxDuration, long startTimeMillis, boolean option,
            boolean micEnabled, int micStatus, String reportPath);
    boolean isRecording(String caller);
    void setCallback(String caller, IRecordCallback listener);
    void stopRecord(String caller);
}
