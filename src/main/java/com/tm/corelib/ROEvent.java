package com.tm.corelib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * An event for the host app, e.g. a notification with its texts. Parcelable, as it travels in
 * the delayed-event alarm intent.
 */
public final class ROEvent implements Parcelable {

    public enum ROEventType { NOTIFICATION }

    private ROEventType type;
    private String tickerText;
    private String title;
    private String summary;
    private String content;
    private boolean toneEnabled;

    public ROEvent() {
    }

    public void setType(ROEventType type) { this.type = type; }
    public void setNotificationTickerText(String text) { this.tickerText = text; }
    public void setNotificationTitle(String title) { this.title = title; }
    public void setNotificationSummary(String summary) { this.summary = summary; }
    public void setEventContent(String content) { this.content = content; }
    public void setNotificationToneEnabled(boolean enabled) { this.toneEnabled = enabled; }

    public ROEventType getType() { return type; }
    public String getNotificationTickerText() { return tickerText; }
    public String getNotificationTitle() { return title; }
    public String getNotificationSummary() { return summary; }
    public String getEventContent() { return content; }
    public boolean isNotificationToneEnabled() { return toneEnabled; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ROEvent)) {
            return false;
        }
        ROEvent e = (ROEvent) o;
        return type == e.type && toneEnabled == e.toneEnabled && Objects.equals(tickerText, e.tickerText)
                && Objects.equals(title, e.title) && Objects.equals(summary, e.summary)
                && Objects.equals(content, e.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, tickerText, title, summary, content, toneEnabled);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeString(tickerText);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(content);
        dest.writeInt(toneEnabled ? 1 : 0);
    }

    public static final Parcelable.Creator<ROEvent> CREATOR = new Parcelable.Creator<ROEvent>() {
        @Override
        public ROEvent createFromParcel(Parcel in) {
            ROEvent e = new ROEvent();
            int t = in.readInt();
            e.type = (t < 0) ? null : ROEventType.values()[t];
            e.tickerText = in.readString();
            e.title = in.readString();
            e.summary = in.readString();
            e.content = in.readString();
            e.toneEnabled = in.readInt() == 1;
            return e;
        }

        @Override
        public ROEvent[] newArray(int size) {
            return new ROEvent[size];
        }
    };
}
