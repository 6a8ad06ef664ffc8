package app.remote.screen.aidl;

interface IRecordCallback {
    void onRecordingBusy(int records, int code, String message);
    void onStopped(int code);
    void onReport(String data, int code);
    void onStarted(String dir);
    void onProgress(int seconds, String text);
    void onStatus(int status);
    void onError(String message);
}
