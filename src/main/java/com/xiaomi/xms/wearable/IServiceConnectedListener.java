/*
 * Binder interface with no methods beyond asBinder: Stub is the local binder side, Proxy wraps a
 * remote IBinder, and asInterface picks between them. Both sides identify themselves by
 * DESCRIPTOR, which Stub attaches when constructed and returns for the interface query
 * transaction.
 */
package com.xiaomi.xms.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceConnectedListener extends IInterface {

    static public abstract class Stub extends Binder implements IServiceConnectedListener {

        private static class Proxy implements IServiceConnectedListener {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }

        public static IServiceConnectedListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Returns the local object when this binder was attached under DESCRIPTOR in this
            // process; otherwise wraps the binder in a Proxy.
            IInterface queryLocalInterface = iBinder.queryLocalInterface(IServiceConnectedListener.DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IServiceConnectedListener)) {
                return new Proxy(iBinder);
            }
            return (IServiceConnectedListener) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only the interface query transaction is answered here, by writing DESCRIPTOR; every
            // other code goes to Binder's default handling.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString(IServiceConnectedListener.DESCRIPTOR);
            return true;
        }

        public Stub() {
            // Attaching under DESCRIPTOR is what lets queryLocalInterface in asInterface find this
            // local object.
            attachInterface(this, IServiceConnectedListener.DESCRIPTOR);
        }
    }

    class Default implements IServiceConnectedListener {
        public IBinder asBinder() {
            return null;
        }
    }

    static final String DESCRIPTOR = "com.xiaomi.xms.wearable.IServiceConnectedListener";

}
