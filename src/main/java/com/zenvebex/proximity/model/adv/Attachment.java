/*
 * Holds an attachment's type and source strings read from a JSON object, both empty when absent.
 * TYPE_IMAGE is the only type value named here. For Parcel transport it writes the base JSON text
 * followed by type and source.
 */
package com.zenvebex.proximity.model.adv;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvebex.proximity.model.RemoteObject;

import org.json.JSONObject;

public class Attachment extends RemoteObject implements Parcelable {

    public static final String TYPE_IMAGE = "image";

    private final String type;
    private final String source;

    public Attachment(JSONObject json) {
        super(json);
        this.type = super.getString("type");
        this.source = super.getString("source");
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    /**
     * Reads the base JSON, then type and source, matching the order in writeToParcel.
     */
    private Attachment(Parcel in) {
        super(in);
        this.type = in.readString();
        this.source = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(source);
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
