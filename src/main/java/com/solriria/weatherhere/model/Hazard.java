/*
 * Represents one weather alert: a title, a link to details, a type, and a severity level that also
 * chooses the color resource used to draw it. setLevelFromText derives the level from words in the
 * alert text, setLevel keeps level and color in step, and getColor resolves the stored resource
 * through the caller's Resources.
 */
package com.solriria.weatherhere.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import res.Colors;

public class Hazard implements Parcelable {
    private String title;
    private String detailsUrl;
    private String type;
    private AlertLevel level;
    public enum AlertLevel {
        WARNING, WATCH, ADVISORY, SPECIAL_MESSAGE
    }
    /**
     * Keeps the default color until a level is set.
     */
    private int colorResId = Colors.hazardDefault;

    public Hazard() {
    }

    /**
     * Reads fields in writeToParcel's order; type is not restored, so it is null after
     * unparcelling.
     */
    private Hazard(Parcel in) {
        title = in.readString();
        detailsUrl = in.readString();
        level = (AlertLevel) in.readSerializable();
        colorResId = in.readInt();
    }

    public static final Creator<Hazard> CREATOR = new Creator<Hazard>() {
        @Override
        public Hazard createFromParcel(Parcel in) {
            return new Hazard(in);
        }

        @Override
        public Hazard[] newArray(int size) {
            return new Hazard[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The kind of hazard, by which later updates of one alert are merged; not parcelled. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public void setDetailsUrl(String detailsUrl) {
        this.detailsUrl = detailsUrl;
    }

    public int getColor(Resources res) {
        return res.getColor(colorResId);
    }

    /**
     * level must be non-null, because switching on a null enum throws NullPointerException; the
     * default branch shares SPECIAL_MESSAGE's color.
     */
    public void setLevel(AlertLevel level) {
        this.level = level;
        switch (level) {
            case WARNING:
                colorResId = Colors.hazardWarning;
                break;
            case WATCH:
                colorResId = Colors.hazardWatch;
                break;
            case ADVISORY:
                colorResId = Colors.hazardAdvisory;
                break;
            case SPECIAL_MESSAGE:
            default:
                colorResId = Colors.hazardSpecialMessage;
                break;
        }
    }

    public void setLevelFromText(String hazardText) {
        if (hazardText != null) {
            // Checked case-insensitively in the order watch, warning, advisory, so text containing
            // both "watch" and "warning" becomes WATCH; any other text gives SPECIAL_MESSAGE, and
            // null changes nothing.
            if (hazardText.toLowerCase().contains("watch")) {
                setLevel(AlertLevel.WATCH);
            } else if (hazardText.toLowerCase().contains("warning")) {
                setLevel(AlertLevel.WARNING);
            } else if (hazardText.toLowerCase().contains("advisory")) {
                setLevel(AlertLevel.ADVISORY);
            } else {
                setLevel(AlertLevel.SPECIAL_MESSAGE);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(detailsUrl);
        // The enum is written as a Serializable, so a null level is written and read back as null.
        dest.writeSerializable(level);
        dest.writeInt(colorResId);
    }
}
