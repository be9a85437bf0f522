/*
 * Describes content parsed from JSON: id, type, source, url and an external flag. The TYPE_
 * constants name the type strings. String fields default to empty text when missing. External is
 * true for a JSON true or the number 1, through the base getBoolean. Parceling writes the base
 * JSON, the four strings, then external as a single byte, and the Parcel constructor reads them
 * back in that same order.
 */
package com.zenvebex.proximity.model.adv;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvebex.proximity.model.RemoteObject;

import org.json.JSONObject;

public class Content extends RemoteObject implements Parcelable {

    public static final String TYPE_HTML = "html";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_CUSTOM = "custom";
    public static final String TYPE_LINK = "link";

    private final String id;
    private final String type;
    private final String source;
    private final String url;
    private final boolean external;

    public Content(JSONObject json) {
        super(json);
        this.id = super.getString("id");
        this.type = super.getString("type");
        this.source = super.getString("source");
        this.url = super.getString("url");
        this.external = super.getBoolean("external");
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    public boolean isExternal() {
        return external;
    }

    private Content(Parcel in) {
        super(in);
        this.id = in.readString();
        this.type = in.readString();
        this.source = in.readString();
        this.url = in.readString();
        // Any non-zero byte reads back as true, matching the 1 or 0 written below.
        this.external = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(source);
        dest.writeString(url);
        // External travels as one byte: 1 for true, 0 for false.
        dest.writeByte((byte) (external ? 1 : 0));
    }

    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
}
