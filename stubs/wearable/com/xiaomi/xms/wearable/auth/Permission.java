// Stand-in for the wearable SDK and the band (in-process, no device): written from the callers in this project.
package com.xiaomi.xms.wearable.auth;

import android.os.Parcel;
import android.os.Parcelable;

/** Named by IWearableInterface's permission calls, which nothing here makes; it carries no field. */
public class Permission implements Parcelable {
    public static final Creator<Permission> CREATOR = new Creator<Permission>() {
        public Permission createFromParcel(Parcel in) { return new Permission(); }

        public Permission[] newArray(int size) { return new Permission[size]; }
    };

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags) { }
}
