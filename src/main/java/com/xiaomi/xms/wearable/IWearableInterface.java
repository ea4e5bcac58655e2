/*
 * Connects a client to a wearable service across Android Binder, either directly in the same
 * process or by marshalling each call into Parcels. The interface lists fifteen calls keyed by
 * node id; Stub is the service side, whose onTransact reads the arguments of each incoming
 * transaction code and calls the matching method, and Proxy is the client side, which writes those
 * arguments in the same order and sends them to the remote binder. Default gives a do-nothing
 * implementation. _Parcel holds the null-marker encoding that both sides use for single Parcelable
 * arguments. Proxy and onTransact must agree on every code, on the argument order and on
 * DESCRIPTOR, or calls land on the wrong method or fail the token check.
 */
package com.xiaomi.xms.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.auth.IPermissionCallback;
import com.xiaomi.xms.wearable.auth.IPermissionCheckCallback;
import com.xiaomi.xms.wearable.auth.IPermissionsCheckCallback;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.message.IMessageListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.IDataCallback;
import com.xiaomi.xms.wearable.node.IDataListener;
import com.xiaomi.xms.wearable.node.INodeCallback;
import com.xiaomi.xms.wearable.node.IWearAppInstalledCallback;
import com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback;
import com.xiaomi.xms.wearable.notify.INotifyCallback;
import com.xiaomi.xms.wearable.notify.NotificationData;

/**
 * Apart from getServiceApiLevel, every method returns void. Whatever a call produces can only come
 * back through the callback or listener binder passed in, and every call except getServiceApiLevel
 * and unsubscribe passes one.
 */
public interface IWearableInterface
extends IInterface {
    /**
     * Both ends must use this exact string: Proxy writes it as the interface token, onTransact
     * enforces it, Stub's constructor registers it, and asInterface looks it up. Changing it on
     * one side alone makes every call from the other side fail the token check.
     */
    public static final String DESCRIPTOR = "com.xiaomi.xms.wearable.IWearableInterface";

    public void addListener(String nodeId, IMessageListener listener, IMessageCallback callback) throws RemoteException;

    public void checkPermission(String nodeId, Permission permission, IPermissionCheckCallback callback) throws RemoteException;

    public void checkPermissions(String nodeId, Permission[] permissions, IPermissionsCheckCallback callback) throws RemoteException;

    public void getConnectedNodes(INodeCallback callback) throws RemoteException;

    /**
     * This is the only call whose value travels back in the reply itself, as an int that Proxy
     * reads after the exception header.
     */
    public int getServiceApiLevel() throws RemoteException;

    public void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback) throws RemoteException;

    public void launchWearApp(String nodeId, String path, IWearAppLaunchedCallback callback) throws RemoteException;

    public void query(String nodeId, DataItem dataItem, IDataCallback callback) throws RemoteException;

    public void removeListener(String nodeId, IMessageCallback callback) throws RemoteException;

    public void requestPermission(String nodeId, Permission[] permissions, IPermissionCallback callback) throws RemoteException;

    public void sendMessage(String nodeId, byte[] data, IMessageCallback callback) throws RemoteException;

    public void sendNotify(String nodeId, NotificationData notificationData, INotifyCallback callback) throws RemoteException;

    public void setServiceConnectedListener(IServiceConnectedListener listener) throws RemoteException;

    public void subscribe(String nodeId, DataItem dataItem, IDataListener listener) throws RemoteException;

    /**
     * This is the only call with no binder argument. A caller learns nothing beyond whether the
     * transaction returned without an exception.
     */
    public void unsubscribe(String nodeId, DataItem dataItem) throws RemoteException;

    /**
     * Every method does nothing and getServiceApiLevel reports 0, so code holding a Default can
     * call the whole interface without a live service behind it.
     */
    public static class Default
    implements IWearableInterface {
        @Override
        public void addListener(String nodeId, IMessageListener iMessageListener, IMessageCallback iMessageCallback) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // A Default has no binder, so it cannot be written into a Parcel as a real remote
            // object.
            return null;
        }

        @Override
        public void checkPermission(String nodeId, Permission permission, IPermissionCheckCallback iPermissionCheckCallback) throws RemoteException {
        }

        @Override
        public void checkPermissions(String nodeId, Permission[] permissions, IPermissionsCheckCallback iPermissionsCheckCallback) throws RemoteException {
        }

        @Override
        public void getConnectedNodes(INodeCallback iNodeCallback) throws RemoteException {
        }

        @Override
        public int getServiceApiLevel() throws RemoteException {
            // Zero is simply the int default. No service is consulted.
            return 0;
        }

        @Override
        public void isWearAppInstalled(String nodeId, IWearAppInstalledCallback iWearAppInstalledCallback) throws RemoteException {
        }

        @Override
        public void launchWearApp(String nodeId, String path, IWearAppLaunchedCallback iWearAppLaunchedCallback) throws RemoteException {
        }

        @Override
        public void query(String nodeId, DataItem dataItem, IDataCallback iDataCallback) throws RemoteException {
        }

        @Override
        public void removeListener(String nodeId, IMessageCallback iMessageCallback) throws RemoteException {
        }

        @Override
        public void requestPermission(String nodeId, Permission[] permissions, IPermissionCallback iPermissionCallback) throws RemoteException {
        }

        @Override
        public void sendMessage(String nodeId, byte[] data, IMessageCallback iMessageCallback) throws RemoteException {
        }

        @Override
        public void sendNotify(String nodeId, NotificationData notificationData, INotifyCallback iNotifyCallback) throws RemoteException {
        }

        @Override
        public void setServiceConnectedListener(IServiceConnectedListener iServiceConnectedListener) throws RemoteException {
        }

        @Override
        public void subscribe(String nodeId, DataItem dataItem, IDataListener iDataListener) throws RemoteException {
        }

        @Override
        public void unsubscribe(String nodeId, DataItem dataItem) throws RemoteException {
        }
    }

    /**
     * Service-side base class: a subclass supplies the fifteen methods, and Binder delivers remote
     * calls to onTransact, which decodes them into those methods.
     */
    public static abstract class Stub
    extends Binder
    implements IWearableInterface {
        /**
         * These codes are the wire identity of each method. They need not follow declaration
         * order, but Proxy and onTransact share them, so a peer built with a different numbering
         * would reach the wrong method with misread arguments. A new method needs a code not yet
         * used.
         */
        static final int TRANSACTION_addListener = 12;
        static final int TRANSACTION_checkPermission = 2;
        static final int TRANSACTION_checkPermissions = 3;
        static final int TRANSACTION_getConnectedNodes = 5;
        /**
         * Binder's FIRST_CALL_TRANSACTION is 1, so codes 1 to 15 all sit inside the user call
         * range that onTransact checks for an interface token.
         */
        static final int TRANSACTION_getServiceApiLevel = 1;
        static final int TRANSACTION_isWearAppInstalled = 6;
        static final int TRANSACTION_launchWearApp = 7;
        static final int TRANSACTION_query = 8;
        static final int TRANSACTION_removeListener = 13;
        static final int TRANSACTION_requestPermission = 4;
        static final int TRANSACTION_sendMessage = 11;
        static final int TRANSACTION_sendNotify = 15;
        static final int TRANSACTION_setServiceConnectedListener = 14;
        static final int TRANSACTION_subscribe = 9;
        static final int TRANSACTION_unsubscribe = 10;

        public Stub() {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on it return the
            // stub itself, so in-process callers skip Parcels entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Otherwise it returns the local object when the binder
         * lives in this process, and a new Proxy wrapping the binder when it does not.
         */
        public static IWearableInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // For a binder from another process this returns null, and the code falls through to
            // build a Proxy.
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IWearableInterface) {
                return (IWearableInterface) iInterface;
            }
            // Each call wraps the binder in a fresh Proxy; nothing is cached here.
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads its arguments in exactly the order the matching Proxy method wrote them,
         * calls the method, then writes the no-exception header. If the method throws,
         * writeNoException is never reached and the exception leaves onTransact. The flags value
         * is only passed on to Binder for unhandled codes.
         */
        public boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range carry an interface token.
            // System codes such as the interface query arrive without one, so checking them would
            // fail. A mismatched token makes enforceInterface throw before any argument is read.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // The interface query is answered below with the descriptor alone, with no exception
            // header. This is the only reply that has no such header.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    default: {
                        // Codes this interface does not define go to Binder, which handles its own
                        // system codes and otherwise reports the transaction as not handled.
                        return super.onTransact(code, parcel, reply, flags);
                    }
                    case TRANSACTION_sendNotify: {
                        // The order is nodeId string, then a NotificationData with its null
                        // marker, then the callback binder. Proxy.sendNotify writes the same three
                        // in the same order.
                        this.sendNotify(parcel.readString(), _Parcel.readTypedObject(parcel, NotificationData.CREATOR), INotifyCallback.Stub.asInterface(parcel.readStrongBinder()));
                        // Proxy.readException consumes this header. It must come before any result
                        // data in the reply.
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_setServiceConnectedListener: {
                        // There is no node id here: the only argument is the listener binder.
                        this.setServiceConnectedListener(IServiceConnectedListener.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_removeListener: {
                        this.removeListener(parcel.readString(), IMessageCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_addListener: {
                        // The listener binder comes first and the callback binder second. Swapping
                        // them would hand each object to the wrong parameter.
                        this.addListener(parcel.readString(), IMessageListener.Stub.asInterface(parcel.readStrongBinder()), IMessageCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_sendMessage: {
                        // createByteArray reads the length prefix that writeByteArray wrote, so a
                        // null array sent as length -1 arrives as null.
                        this.sendMessage(parcel.readString(), parcel.createByteArray(), IMessageCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_unsubscribe: {
                        // A DataItem with its null marker is read, and no binder follows it, which
                        // matches the two arguments Proxy.unsubscribe writes.
                        this.unsubscribe(parcel.readString(), _Parcel.readTypedObject(parcel, DataItem.CREATOR));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_subscribe: {
                        this.subscribe(parcel.readString(), _Parcel.readTypedObject(parcel, DataItem.CREATOR), IDataListener.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_query: {
                        this.query(parcel.readString(), _Parcel.readTypedObject(parcel, DataItem.CREATOR), IDataCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_launchWearApp: {
                        // Two strings in a row: node id first, then path. Only their position
                        // tells them apart.
                        this.launchWearApp(parcel.readString(), parcel.readString(), IWearAppLaunchedCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_isWearAppInstalled: {
                        this.isWearAppInstalled(parcel.readString(), IWearAppInstalledCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_getConnectedNodes: {
                        this.getConnectedNodes(INodeCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_requestPermission: {
                        // createTypedArray reads an element count and then each element with its
                        // own presence marker, which is the layout Proxy's writeTypedArray
                        // produces.
                        this.requestPermission(parcel.readString(), parcel.createTypedArray(Permission.CREATOR), IPermissionCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_checkPermissions: {
                        this.checkPermissions(parcel.readString(), parcel.createTypedArray(Permission.CREATOR), IPermissionsCheckCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    case TRANSACTION_checkPermission: {
                        // A single Permission goes through _Parcel's null marker, while
                        // checkPermissions above carries an array of them.
                        this.checkPermission(parcel.readString(), _Parcel.readTypedObject(parcel, Permission.CREATOR), IPermissionCheckCallback.Stub.asInterface(parcel.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    }
                    // getServiceApiLevel's code has no body of its own. It leaves the switch and reaches the
                    // statements below, which run getServiceApiLevel. This is the only call whose
                    // result travels back in reply, as an int written after the no-exception
                    // marker.
                    case TRANSACTION_getServiceApiLevel: 
                }
                // The parameter code is reused to hold the returned level, since its value is no
                // longer needed once the switch has been left.
                code = this.getServiceApiLevel();
                reply.writeNoException();
                reply.writeInt(code);
                return true;
            }
            // The interface query sends back the descriptor, so a peer can confirm which interface
            // this binder serves.
            reply.writeString(DESCRIPTOR);
            return true;
        }

        private static class Proxy
        implements IWearableInterface {
            /**
             * This is the binder of the remote Stub. All calls go through it, and asBinder hands
             * it back out.
             */
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public void addListener(String nodeId, IMessageListener iMessageListener, IMessageCallback iMessageCallback) throws RemoteException {
                // Both Parcels come from the platform pool and go back to it in the finally block,
                // including when transact or readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token has to come first, because the service's enforceInterface reads it
                    // before any argument.
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    parcel.writeStrongInterface(iMessageListener);
                    parcel.writeStrongInterface(iMessageCallback);
                    // Flags 0 makes this a two-way call: the thread waits until onTransact on the
                    // other side has filled reply.
                    this.mRemote.transact(TRANSACTION_addListener, parcel, reply, 0);
                    // This rethrows an exception that the service wrote into the reply. A clean
                    // reply just passes the no-exception header.
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * Returning the wrapped binder rather than this object means a proxy written into
             * another Parcel sends the original remote handle.
             */
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void checkPermission(String nodeId, Permission permission, IPermissionCheckCallback iPermissionCheckCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    // The null marker comes first, so a null permission costs one int and the
                    // service side reads it back as null.
                    _Parcel.writeTypedObject(parcel, permission, 0);
                    parcel.writeStrongInterface(iPermissionCheckCallback);
                    this.mRemote.transact(TRANSACTION_checkPermission, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void checkPermissions(String nodeId, Permission[] permissions, IPermissionsCheckCallback iPermissionsCheckCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    // The platform writes the array length, or -1 for a null array, and then each
                    // element behind its own presence marker.
                    parcel.writeTypedArray(permissions, 0);
                    parcel.writeStrongInterface(iPermissionsCheckCallback);
                    this.mRemote.transact(TRANSACTION_checkPermissions, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void getConnectedNodes(INodeCallback iNodeCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // This call carries only the token and the callback binder, which is the one
                    // value onTransact reads for this code.
                    parcel.writeStrongInterface(iNodeCallback);
                    this.mRemote.transact(TRANSACTION_getConnectedNodes, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public int getServiceApiLevel() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    // After the token no arguments are written. The call exists only for the int
                    // that comes back.
                    this.mRemote.transact(TRANSACTION_getServiceApiLevel, parcel, reply, 0);
                    reply.readException();
                    // This read must follow readException, because the service writes the int
                    // after the no-exception header.
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            /**
             * This answers from the constant on the client side and sends no interface query
             * transaction.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void isWearAppInstalled(String nodeId, IWearAppInstalledCallback iWearAppInstalledCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    parcel.writeStrongInterface(iWearAppInstalledCallback);
                    this.mRemote.transact(TRANSACTION_isWearAppInstalled, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void launchWearApp(String nodeId, String path, IWearAppLaunchedCallback iWearAppLaunchedCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    // The path is written after nodeId, which is the order onTransact reads the
                    // two strings in.
                    parcel.writeString(path);
                    parcel.writeStrongInterface(iWearAppLaunchedCallback);
                    this.mRemote.transact(TRANSACTION_launchWearApp, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void query(String nodeId, DataItem dataItem, IDataCallback iDataCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    _Parcel.writeTypedObject(parcel, dataItem, 0);
                    parcel.writeStrongInterface(iDataCallback);
                    this.mRemote.transact(TRANSACTION_query, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void removeListener(String nodeId, IMessageCallback iMessageCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    parcel.writeStrongInterface(iMessageCallback);
                    this.mRemote.transact(TRANSACTION_removeListener, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void requestPermission(String nodeId, Permission[] permissions, IPermissionCallback iPermissionCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    parcel.writeTypedArray(permissions, 0);
                    parcel.writeStrongInterface(iPermissionCallback);
                    this.mRemote.transact(TRANSACTION_requestPermission, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void sendMessage(String nodeId, byte[] data, IMessageCallback iMessageCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    // A null data array is written as length -1 and comes out as null on the
                    // service side.
                    parcel.writeByteArray(data);
                    parcel.writeStrongInterface(iMessageCallback);
                    this.mRemote.transact(TRANSACTION_sendMessage, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void sendNotify(String nodeId, NotificationData notificationData, INotifyCallback iNotifyCallback) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    _Parcel.writeTypedObject(parcel, notificationData, 0);
                    parcel.writeStrongInterface(iNotifyCallback);
                    this.mRemote.transact(TRANSACTION_sendNotify, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void setServiceConnectedListener(IServiceConnectedListener iServiceConnectedListener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeStrongInterface(iServiceConnectedListener);
                    this.mRemote.transact(TRANSACTION_setServiceConnectedListener, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void subscribe(String nodeId, DataItem dataItem, IDataListener iDataListener) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    _Parcel.writeTypedObject(parcel, dataItem, 0);
                    parcel.writeStrongInterface(iDataListener);
                    this.mRemote.transact(TRANSACTION_subscribe, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void unsubscribe(String nodeId, DataItem dataItem) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    parcel.writeString(nodeId);
                    _Parcel.writeTypedObject(parcel, dataItem, 0);
                    // No binder is written after the DataItem, so nothing on this call can report
                    // back beyond the exception header.
                    this.mRemote.transact(TRANSACTION_unsubscribe, parcel, reply, 0);
                    reply.readException();
                    return;
                }
                finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }

    }

    /**
     * Holds the null-marker encoding for one Parcelable. Its members are private but still
     * reachable from Stub and Proxy, because all of them sit inside the same top-level interface.
     */
    public static class _Parcel {
        /**
         * This must mirror writeTypedObject: it reads one int and calls the creator only when that
         * int is non-zero. For example, a stream holding 0 yields null and consumes just four
         * bytes.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        /**
         * A non-null value is written as 1 followed by the object's own fields, while null is
         * written as a single 0. Writing the object without the marker would make readTypedObject
         * take its first field for the marker.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                // The flags value is passed to the object unchanged; every caller in this
                // interface passes 0.
                value.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

}
