/*
 * Describes an event read from a JSON object: its type, whether it is an enter, and place and area
 * ids. Missing strings become empty text. Enter follows the base getBoolean rule, so a JSON true
 * or the number 1 sets it. The Parcel pair writes the base JSON, type, enter as a byte, placeId
 * and areaId, and reads them back in that order.
 */
package com.zenvebex.proximity.model.adv;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvebex.proximity.model.RemoteObject;

import org.json.JSONObject;

public class Event extends RemoteObject implements Parcelable {

    private final String type;
    private final boolean enter;
    private final String placeId;
    private final String areaId;

    public Event(JSONObject json) {
        super(json);
        this.type = super.getString("type");
        this.enter = super.getBoolean("enter");
        this.placeId = super.getString("placeId");
        this.areaId = super.getString("areaId");
    }

    public String getType() {
        return type;
    }

    public boolean isEnter() {
        return enter;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getAreaId() {
        return areaId;
    }

    private Event(Parcel in) {
        super(in);
        this.type = in.readString();
        // Mirrors the byte written for enter: non-zero means true.
        this.enter = in.readByte() != 0;
        this.placeId = in.readString();
        this.areaId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeByte((byte) (enter ? 1 : 0));
        dest.writeString(placeId);
        dest.writeString(areaId);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
