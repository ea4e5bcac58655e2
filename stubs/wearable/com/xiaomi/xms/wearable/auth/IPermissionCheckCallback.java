// Stand-in for the wearable SDK and the band (in-process, no device): written from the callers in this project.
package com.xiaomi.xms.wearable.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Unlike the AIDL interface it imitates, this declares no method and its Stub has no onTransact.
 */
public interface IPermissionCheckCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.xms.wearable.auth.IPermissionCheckCallback";

    abstract class Stub extends Binder implements IPermissionCheckCallback {
        public Stub() { attachInterface(this, DESCRIPTOR); }

        public IBinder asBinder() { return this; }

        /** In-process only: gives back the callback object itself; a binder of another process gives null. */
        public static IPermissionCheckCallback asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPermissionCheckCallback ? (IPermissionCheckCallback) local : null;
        }
    }
}
