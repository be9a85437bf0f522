/*
 * Represents an action parsed from JSON: an id, a text, and a Content built from the nested
 * "content" object, which is an empty Content when absent. The JSON constructor reads each value
 * once into final fields. The Parcel pair writes the base JSON first, then id, text and content,
 * and reads them back in that same order.
 */
package com.zenvebex.proximity.model.adv;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvebex.proximity.model.RemoteObject;

import org.json.JSONObject;

public class Action extends RemoteObject implements Parcelable {

    private final String actionId;
    private final String text;
    private final Content content;

    public Action(JSONObject json) {
        super(json);
        this.actionId = super.getString("id");
        this.text = super.getString("text");
        this.content = new Content(super.getJSONObject("content"));
    }

    public String getActionId() {
        return actionId;
    }

    public String getText() {
        return text;
    }

    public Content getContent() {
        return content;
    }

    /**
     * Order must mirror writeToParcel: base JSON, id, text, then the Content parcelable.
     */
    private Action(Parcel in) {
        super(in);
        this.actionId = in.readString();
        this.text = in.readString();
        this.content = in.readParcelable(Content.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(actionId);
        dest.writeString(text);
        dest.writeParcelable(content, flags);
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
