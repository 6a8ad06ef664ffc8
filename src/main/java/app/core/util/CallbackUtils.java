/*
 * Sends error text to an optional IRecordCallback: a null callback is skipped, and a
 * RemoteException from the call is logged, not thrown. Exceptions are sent as their full stack
 * trace text.
 */
package app.core.util;

import android.os.RemoteException;

import app.core.log.Logger;
import app.remote.screen.aidl.IRecordCallback;

public class CallbackUtils {
    public static void reportError(IRecordCallback callback, String message) {
        if (callback == null) {
            return;
        }
        try {
            callback.onError(message);
        } catch (RemoteException e) {
            Logger.logException(e);
        }
    }

    public static void reportException(IRecordCallback callback, Exception e) {
        reportError(callback, Logger.stackTrace(e));
    }
}
