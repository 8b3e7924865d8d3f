/*
 * Compile-time stand-in for the vendor framework's IWindowManager, which adds
 * getLatestDispatchKeytime() to AOSP 15's. Only javac sees it: at run time the framework's own
 * IWindowManager is loaded (Robolectric's here), so that call cannot run in this host.
 */
package android.view;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWindowManager extends IInterface {
    long getLatestDispatchKeytime() throws RemoteException;

    abstract class Stub extends android.os.Binder implements IWindowManager {
        public static IWindowManager asInterface(IBinder obj) {
            throw new RuntimeException("Stub!");
        }
    }
}
