// Stand-in for the wearable SDK and the band (in-process, no device): written from the callers in this project.
package com.xiaomi.xms.wearable;

import android.content.Context;

/** One client per process; its proxyHandle is the in-process band service (a test reaches it as band). */
public class ApiClient {
    /**
     * Unlike the SDK client, this never connects to a service.
     */
    private static ApiClient instance;

    public final FakeBand band = new FakeBand();
    public final IWearableInterface proxyHandle = band;

    /**
     * The context is ignored; no service connection is made with it.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) instance = new ApiClient();
        return instance;
    }
}
