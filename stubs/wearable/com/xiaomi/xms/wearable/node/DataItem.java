// Stand-in for the wearable SDK and the band (in-process, no device): written from the callers in this project.
package com.xiaomi.xms.wearable.node;

import android.os.Parcel;
import android.os.Parcelable;

/** Named by IWearableInterface's query/subscribe calls, which nothing here makes; it carries no field. */
public class DataItem implements Parcelable {
    public static final Creator<DataItem> CREATOR = new Creator<DataItem>() {
        public DataItem createFromParcel(Parcel in) { return new DataItem(); }

        public DataItem[] newArray(int size) { return new DataItem[size]; }
    };

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags) { }
}
