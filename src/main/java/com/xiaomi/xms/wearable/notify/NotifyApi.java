/*
 * Sends a notification with a title and body to the node named by nodeId through the client's
 * proxy handle. The outcome reaches the caller's Result either as the service's Status when its
 * callback fires, or as a Status with code -1 if the call itself throws.
 */
package com.xiaomi.xms.wearable.notify;

import android.content.Context;
import android.os.RemoteException;

import com.xiaomi.xms.wearable.BaseApi;
import com.xiaomi.xms.wearable.Status;

public class NotifyApi extends BaseApi {
    public NotifyApi(Context context) {
        super(context);
    }

    public void sendNotify(String nodeId, String title, String content, Result<Status> result) {
        NotificationData data = new NotificationData(title, content);
        try {
            // Any exception or error thrown here is printed and reported to result as a failure.
            apiClient.proxyHandle.sendNotify(nodeId, data, new INotifyCallback.Stub() {
                @Override
                public void padding() throws RemoteException {

                }

                @Override
                public void onResult(Status status) throws RemoteException {
                    result.onResult(status);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            // String.valueOf yields the text "null" when the throwable carries no message.
            result.onResult(new Status(-1, String.valueOf(e.getMessage())));
        }
    }
}
