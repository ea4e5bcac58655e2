// Stand-in for the wearable SDK and the band (in-process, no device): written from the callers in this project.
package com.xiaomi.xms.wearable.notify;

import android.os.Parcel;
import android.os.Parcelable;

/** A notification shown on the band: NotifyApi builds it from a title and a text. */
public class NotificationData implements Parcelable {
    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        public NotificationData createFromParcel(Parcel in) { return new NotificationData(in.readString(), in.readString()); }

        public NotificationData[] newArray(int size) { return new NotificationData[size]; }
    };

    public final String title;
    public final String content;

    public NotificationData(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public int describeContents() { return 0; }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(content);
    }
}
