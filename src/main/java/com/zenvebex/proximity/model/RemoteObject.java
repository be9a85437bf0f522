/*
 * Wraps one JSONObject and reads typed values from it with lenient defaults. Callers get empty
 * text, zero, NaN, an empty array or an empty object instead of an exception when a field is
 * missing or has the wrong type. The public constructors fall back to an empty object on null,
 * empty or unparseable input. Nested objects and arrays can be read back as further RemoteObject
 * instances, which wrap the same nested JSONObject the parent holds. For Parcel transport the
 * whole object travels as its JSON text, and subclasses append their own fields after it.
 */
package com.zenvebex.proximity.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenvebex.proximity.util.TimeUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteObject implements Parcelable {

    /**
     * Initialized here so the copy and JSONObject constructors still hold an empty object when
     * passed null.
     */
    private JSONObject json = new JSONObject();

    public RemoteObject() {
        this.json = new JSONObject();
    }

    /**
     * Shares the other instance's JSONObject rather than copying it, so changes made through
     * either wrapper are seen by both.
     */
    public RemoteObject(RemoteObject remoteObject) {
        if (remoteObject != null) {
            this.json = remoteObject.json;
        }
    }

    public RemoteObject(JSONObject json) {
        if (json != null) {
            this.json = json;
        }
    }

    public RemoteObject(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                this.json = new JSONObject(json);
            } catch (JSONException e1) {
                this.json = new JSONObject();
            }
        } else {
            this.json = new JSONObject();
        }
    }

    public JSONObject getData() {
        return json;
    }

    /**
     * Returns the top-level keys. An object with no keys gives an empty list, because names() is
     * null in that case.
     */
    public List<String> getFields() {
        List<String> out = new ArrayList<String>();
        if (json.names() != null) {
            for (int i = 0; i < json.names().length(); i++) {
                String field = json.names().optString(i);
                if (field != null) {
                    out.add(field);
                }
            }
        }
        return out;
    }

    public String toJSONString() {
        return json.toString();
    }

    public int length() {
        return json.length();
    }

    /**
     * True only when the field exists, is not JSON null, and its string form is non-empty. For
     * example, "" gives false, while 0 gives true because it reads as "0".
     */
    public boolean has(String field) {
        return !json.isNull(field) && !TextUtils.isEmpty(json.optString(field, ""));
    }

    /**
     * Missing or non-numeric fields read as 0.
     */
    public int getInt(String field) {
        return json.optInt(field);
    }

    public int getInt(String field, int defaultValue) {
        return json.optInt(field, defaultValue);
    }

    /**
     * A missing or non-numeric field yields NaN, not null.
     */
    public Float getFloat(String field) {
        return new Float(json.optDouble(field));
    }

    public Float getFloat(String field, Float defaultValue) {
        return new Float(json.optDouble(field, defaultValue));
    }

    public Integer getInteger(String field) {
        return json.optInt(field);
    }

    public Integer getInteger(String field, int defaultValue) {
        return json.optInt(field, defaultValue);
    }

    public int getColor(String field) {
        return getColor(field, Color.TRANSPARENT);
    }

    /**
     * Accepts any string Color.parseColor understands. An empty, missing or unparseable value
     * returns defaultValue.
     */
    public int getColor(String field, int defaultValue) {
        String value = json.optString(field, "");
        if (!TextUtils.isEmpty(value)) {
            try {
                return Color.parseColor(value);
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    public Double getDouble(String field) {
        return json.optDouble(field);
    }

    public Double getDouble(String field, Double defaultValue) {
        return json.optDouble(field, defaultValue);
    }

    public String getString(String field) {
        return getString(field, "");
    }

    /**
     * Checks isNull first so a JSON null returns defaultValue rather than the text "null". Other
     * non-string values come back as their string form.
     */
    public String getString(String field, String defaultValue) {
        if (json.isNull(field)) {
            return defaultValue;
        } else {
            return json.optString(field, defaultValue);
        }
    }

    public boolean getBoolean(String field) {
        return getBoolean(field, false);
    }

    /**
     * True when the field is boolean true or the integer 1. When the field is missing or not a
     * boolean, optBoolean falls back to defaultValue, so a value of 2 reads as defaultValue.
     */
    public boolean getBoolean(String field, boolean defaultValue) {
        return json.optBoolean(field, defaultValue) || json.optInt(field) == 1;
    }

    public URL getUrl(String field) {
        return getUrl(field, null);
    }

    /**
     * A JSON null or missing field returns defaultValue. A present value that is not a well-formed
     * URL returns null instead.
     */
    public URL getUrl(String field, URL defaultValue) {
        if (json.isNull(field)) {
            return defaultValue;
        } else {
            String o = json.optString(field, "");
            URL url = null;
            try {
                url = new URL(o);
            } catch (MalformedURLException e) {
                url = null;
            }
            return url;
        }
    }

    /**
     * Empty or missing values return null. Parsing goes to TimeUtils.dateParse here, while
     * getDateTime below uses TimeUtils.parse.
     */
    public Date getDate(String field) {
        String value = json.optString(field, null);
        if (!TextUtils.isEmpty(value)) {
            return TimeUtils.dateParse(value);
        } else {
            return null;
        }
    }

    public Date getDateTime(String field) {
        String value = json.optString(field, null);
        if (!TextUtils.isEmpty(value)) {
            return TimeUtils.parse(value);
        } else {
            return null;
        }
    }

    /**
     * Never returns null. A missing or non-array field gives a fresh empty array that is not
     * attached to the wrapped object.
     */
    public JSONArray getArray(String field) {
        JSONArray array = json.optJSONArray(field);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Non-numeric elements become 0, so the result always has the same length as the source array.
     */
    public int[] getIntegerArray(String field) {
        JSONArray array = json.optJSONArray(field);
        if (array != null) {
            int[] out = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                out[i] = array.optInt(i);
            }
            return out;
        } else {
            return new int[0];
        }
    }

    /**
     * Non-numeric elements become NaN, keeping the result the same length as the source array.
     */
    public double[] getDoubleArray(String field) {
        JSONArray array = json.optJSONArray(field);
        if (array != null) {
            double[] out = new double[array.length()];
            for (int i = 0; i < array.length(); i++) {
                out[i] = array.optDouble(i);
            }
            return out;
        } else {
            return new double[0];
        }
    }

    public ArrayList<Object> getArrayList(String field) {
        ArrayList<Object> out = new ArrayList<Object>();
        JSONArray array = json.optJSONArray(field);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Object o = array.opt(i);
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    public ArrayList<String> getStringArrayList(String field) {
        ArrayList<String> out = new ArrayList<String>();
        JSONArray array = json.optJSONArray(field);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String o = array.optString(i);
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    public ArrayList<Integer> getIntegerArrayList(String field) {
        ArrayList<Integer> out = new ArrayList<Integer>();
        JSONArray array = json.optJSONArray(field);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                out.add(array.optInt(i));
            }
        }
        return out;
    }

    public JSONObject getJSONObject(String field) {
        JSONObject object = json.optJSONObject(field);
        return object == null ? new JSONObject() : object;
    }

    /**
     * Elements that are not objects are dropped, so positions in the result may not line up with
     * the source array.
     */
    public ArrayList<JSONObject> getJSONObjectArrayList(String field) {
        ArrayList<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray array = json.optJSONArray(field);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    /**
     * A missing field passes null to the constructor, which keeps a fresh empty object.
     */
    public RemoteObject getRemoteObject(String field) {
        return new RemoteObject(json.optJSONObject(field));
    }

    /**
     * Same filtering as getJSONObjectArrayList, but each object is wrapped, and the wrapper shares
     * that element's JSONObject.
     */
    public ArrayList<RemoteObject> getRemoteObjectArrayList(String field) {
        ArrayList<RemoteObject> out = new ArrayList<RemoteObject>();
        JSONArray array = json.optJSONArray(field);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    out.add(new RemoteObject(o));
                }
            }
        }
        return out;
    }

    /**
     * Reads back the JSON text written by writeToParcel. Subclasses then read their own fields, so
     * both sides must keep the same order.
     */
    protected RemoteObject(Parcel in) {
        try {
            this.json = new JSONObject(in.readString());
        } catch (JSONException e) {
            this.json = new JSONObject();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written. Subclass writeToParcel methods call this first and then
        // append their extra fields.
        dest.writeString(json.toString());
    }

    public static final Parcelable.Creator<RemoteObject> CREATOR = new Parcelable.Creator<RemoteObject>() {
        public RemoteObject createFromParcel(Parcel in) {
            return new RemoteObject(in);
        }

        public RemoteObject[] newArray(int size) {
            return new RemoteObject[size];
        }
    };
}
