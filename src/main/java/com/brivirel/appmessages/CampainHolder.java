/*
 * Holds one campaign, built either from the server's JSON or from a Parcel, so it can travel in
 * intents and messages between the handler thread and AppMessagesActivity.
 */
package com.brivirel.appmessages;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign from the messages server: shown when the event counter reaches eventRuns, with the
 * title, text and button that AppMessagesActivity shows and the link its button opens.
 */
public class CampainHolder implements Parcelable {

    int id;
    MessageType type;
    int eventRuns;
    String title;
    String text;
    String button;
    String url;

    /**
     * id, type and eventRuns are required: a missing one makes getInt or getString throw
     * JSONException, and an unknown type name makes valueOf throw IllegalArgumentException. The
     * text fields use optString and do not throw.
     */
    CampainHolder(JSONObject campaign) throws JSONException {

        id = campaign.getInt("id");
        type = MessageType.valueOf(campaign.getString("type"));
        eventRuns = campaign.getInt("eventRuns");
        title = campaign.optString("title");
        text = campaign.optString("text");
        button = campaign.optString("button");
        url = campaign.optString("url");
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added or moved in
     * one must be changed the same way in the other.
     */
    private CampainHolder(Parcel in) {

        id = in.readInt();
        type = MessageType.valueOf(in.readString());
        eventRuns = in.readInt();
        title = in.readString();
        text = in.readString();
        button = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        // The type travels by its enum name and comes back through valueOf.
        dest.writeString(type.name());
        dest.writeInt(eventRuns);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(button);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CampainHolder> CREATOR = new Creator<CampainHolder>() {
        @Override
        public CampainHolder createFromParcel(Parcel in) {
            return new CampainHolder(in);
        }

        @Override
        public CampainHolder[] newArray(int size) {
            return new CampainHolder[size];
        }
    };
}
