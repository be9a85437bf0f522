/*
 * Models a message parsed from JSON: format, rule and campaign ids, title, message text, an
 * attachment, a list of actions, a delay, content and an event. The constructor reads each value
 * once into final fields. It builds Attachment, Content and Event from nested objects, so none of
 * them is null even when the JSON lacks them. Two instances are equal when their wrapped JSON text
 * matches. The Parcel pair writes the base JSON and then each field in a fixed order, which the
 * Parcel constructor reads back identically.
 */
package com.zenvebex.proximity.model.adv;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvebex.proximity.model.RemoteObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Adv extends RemoteObject implements Parcelable {

    /**
     * Known values for format. A missing format reads as FORMAT_STANDARD.
     */
    public static final int FORMAT_STANDARD = 1;
    public static final int FORMAT_RICH = 2;

    private final int format;
    private final String ruleId;
    private final String campaignId;
    private final String title;
    private final String message;
    private final Attachment attachment;
    private final List<Action> actions;
    private final int delay;
    private final Content content;
    private final Event event;

    public Adv(JSONObject json) {
        super(json);
        this.format = super.getInt("format", FORMAT_STANDARD);
        this.ruleId = super.getString("ruleId");
        this.campaignId = super.getString("campaignId");
        this.title = super.getString("title");
        this.message = super.getString("message");
        this.attachment = new Attachment(super.getJSONObject("attachment"));
        this.actions = new ArrayList<>();
        // Only object entries in "actions" become Action instances. Entries of other types are
        // dropped.
        for (JSONObject o : super.getJSONObjectArrayList("actions")) {
            actions.add(new Action(o));
        }
        // Stored as the JSON value times 1000. For example, "delay": 5 gives 5000, and a missing
        // delay gives 0.
        this.delay = super.getInt("delay") * 1000;
        this.content = new Content(super.getJSONObject("content"));
        this.event = new Event(super.getJSONObject("event"));
    }

    public int getFormat() {
        return format;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public List<Action> getActions() {
        return actions;
    }

    public int getDelay() {
        return delay;
    }

    public Content getContent() {
        return content;
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the serialized JSON text of both wrapped objects rather than the parsed fields.
        return this == o || o instanceof Adv && this.getData().toString().equals(((Adv) o).getData().toString());

    }

    @Override
    public int hashCode() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Actions use the typed-list pair
     * with Action.CREATOR.
     */
    protected Adv(Parcel in) {
        super(in);
        this.format = in.readInt();
        this.ruleId = in.readString();
        this.campaignId = in.readString();
        this.title = in.readString();
        this.message = in.readString();
        this.attachment = in.readParcelable(Attachment.class.getClassLoader());
        this.actions = in.createTypedArrayList(Action.CREATOR);
        this.delay = in.readInt();
        this.content = in.readParcelable(Content.class.getClassLoader());
        this.event = in.readParcelable(Event.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(format);
        dest.writeString(ruleId);
        dest.writeString(campaignId);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeParcelable(attachment, flags);
        // Must stay paired with createTypedArrayList(Action.CREATOR) in the Parcel constructor.
        dest.writeTypedList(actions);
        dest.writeInt(delay);
        dest.writeParcelable(content, flags);
        dest.writeParcelable(event, flags);
    }

    public static final Parcelable.Creator<Adv> CREATOR = new Parcelable.Creator<Adv>() {
        public Adv createFromParcel(Parcel in) {
            return new Adv(in);
        }

        public Adv[] newArray(int size) {
            return new Adv[size];
        }
    };
}
