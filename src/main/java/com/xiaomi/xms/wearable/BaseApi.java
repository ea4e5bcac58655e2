/*
 * Keeps the ApiClient returned by ApiClient.getInstance for the given context and declares generic
 * Result and Callback interfaces for handing back results or a failure Status.
 */
package com.xiaomi.xms.wearable;

import android.content.Context;

public class BaseApi {

    public interface Result<T> {
        void onResult(T result);
    }

    public interface Callback<T> {
        void onSuccess(T result);
        void onFailure(Status status);
    }

    public final ApiClient apiClient;

    public BaseApi(Context context) {
        this.apiClient = ApiClient.getInstance(context);
    }
}
