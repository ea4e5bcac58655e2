// Stand-in for the wearable SDK and the band (in-process, no device): written from the callers in this project.
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IWearAppInstalledCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IWearAppInstalledCallback";

    abstract class Stub extends Binder implements IWearAppInstalledCallback {
        public Stub() { attachInterface(this, DESCRIPTOR); }

        public IBinder asBinder() { return this; }

        /** In-process only: gives back the callback object itself; a binder of another process gives null. */
        public static IWearAppInstalledCallback asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IWearAppInstalledCallback ? (IWearAppInstalledCallback) local : null;
        }
    }
}
