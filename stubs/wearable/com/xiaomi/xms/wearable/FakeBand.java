// Stand-in for the wearable SDK and the band (in-process, no device): written from the callers in this project.
package com.xiaomi.xms.wearable;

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
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.notify.INotifyCallback;
import com.xiaomi.xms.wearable.notify.NotificationData;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The phone-side wearable service with one connected band behind it. Every call answers at once on
 * the caller's thread. The band keeps what it receives; a test reads it and speaks as the band.
 */
public class FakeBand extends IWearableInterface.Stub {
    public final Node node = new Node("band-1", "手环");
    /** Messages the band received, as UTF-8 text, in arrival order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Notifications shown on the band. */
    public final List<NotificationData> notifications = new CopyOnWriteArrayList<>();
    /** Paths of the band app launched. */
    public final List<String> launched = new CopyOnWriteArrayList<>();
    private final Set<IMessageListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Starts true, so the band counts as connected with no pairing or connection step.
     */
    private volatile boolean connected = true;

    /** false: no band is connected; getConnectedNodes answers no node and every send fails. */
    public void setConnected(boolean connected) { this.connected = connected; }

    /** The band sends a message to the phone: every listener added with addListener gets it. */
    public void deliverFromBand(String message) throws RemoteException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        // Listeners run on the caller's thread, one after another, unlike the binder delivery of
        // the real service; if one listener throws, the ones after it get nothing.
        for (IMessageListener l : listeners) l.onMessageReceived(node.id, data);
    }

    private Status reach(String nodeId) {
        if (!connected) return new Status(1, "手环未连接");
        // Only the id "band-1" is reachable, so any other id fails with code 2 even while
        // connected.
        if (!node.id.equals(nodeId)) return new Status(2, "未知设备 " + nodeId);
        return new Status(0, "ok");
    }

    @Override
    public void getConnectedNodes(INodeCallback callback) throws RemoteException {
        callback.onResult(connected ? Collections.singletonList(node) : Collections.<Node>emptyList());
    }

    @Override
    public void addListener(String nodeId, IMessageListener listener, IMessageCallback callback) throws RemoteException {
        Status s = reach(nodeId);
        if (s.isSuccess()) listeners.add(listener);
        callback.onResult(s);
    }

    @Override
    public void sendMessage(String nodeId, byte[] data, IMessageCallback callback) throws RemoteException {
        Status s = reach(nodeId);
        if (s.isSuccess()) received.add(new String(data, StandardCharsets.UTF_8));
        callback.onResult(s);
    }

    @Override
    public void sendNotify(String nodeId, NotificationData notificationData, INotifyCallback callback) throws RemoteException {
        Status s = reach(nodeId);
        if (s.isSuccess()) notifications.add(notificationData);
        callback.onResult(s);
    }

    @Override
    public void launchWearApp(String nodeId, String path, IWearAppLaunchedCallback callback) throws RemoteException {
        Status s = reach(nodeId);
        if (s.isSuccess()) launched.add(path);
        callback.onResult(s);
    }

    // Not called by this app; the stand-in has no answer for them.
    @Override
    public int getServiceApiLevel() { throw new UnsupportedOperationException(); }

    @Override
    public void checkPermission(String nodeId, Permission permission, IPermissionCheckCallback callback) { throw new UnsupportedOperationException(); }

    @Override
    public void checkPermissions(String nodeId, Permission[] permissions, IPermissionsCheckCallback callback) { throw new UnsupportedOperationException(); }

    @Override
    public void requestPermission(String nodeId, Permission[] permissions, IPermissionCallback callback) { throw new UnsupportedOperationException(); }

    @Override
    public void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback) { throw new UnsupportedOperationException(); }

    @Override
    public void query(String nodeId, DataItem dataItem, IDataCallback callback) { throw new UnsupportedOperationException(); }

    @Override
    public void subscribe(String nodeId, DataItem dataItem, IDataListener listener) { throw new UnsupportedOperationException(); }

    @Override
    public void unsubscribe(String nodeId, DataItem dataItem) { throw new UnsupportedOperationException(); }

    /**
     * Because this throws, a listener added by addListener stays in listeners for the life of the
     * FakeBand and gets every later deliverFromBand.
     */
    @Override
    public void removeListener(String nodeId, IMessageCallback callback) { throw new UnsupportedOperationException(); }

    @Override
    public void setServiceConnectedListener(IServiceConnectedListener listener) { throw new UnsupportedOperationException(); }
}
