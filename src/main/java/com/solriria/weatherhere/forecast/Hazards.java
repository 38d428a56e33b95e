/*
 * Holds hazard information for a forecast: a summary, a text body and a growing list of entries.
 * Entries are added one at a time and shown as a bulleted block. loadAsync gives the object, a
 * handler and a callback to a HazardFetcher and starts it. Entries, summary and text are parcelled
 * in a fixed order; the loading flag is not parcelled and starts false after a read.
 */
package com.solriria.weatherhere.forecast;

import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;

public class Hazards implements Parcelable {
    AtomicBoolean loading = new AtomicBoolean(false);
    String summary;
    String text;
    private String[] entries;

    public Hazards(String summary) {
        this.summary = summary;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private Hazards(Parcel parcel) {
        entries = parcel.createStringArray();
        summary = parcel.readString();
        text = parcel.readString();
    }

    /**
     * Copies into an array one longer on each call, so n additions copy O(n²) elements; duplicates
     * and nulls are kept as given.
     */
    final void addEntry(String entry) {
        if (entries == null) {
            entries = new String[]{entry};
        } else {
            String[] newEntries = new String[entries.length + 1];
            System.arraycopy(entries, 0, newEntries, 0, entries.length);
            newEntries[newEntries.length - 1] = entry;
            entries = newEntries;
        }
    }

    /**
     * Returns "" when no entry was added; otherwise a header line, then one "*"-prefixed line per
     * entry.
     */
    public String toDisplayString() {
        if (entries == null) {
            return "";
        }
        String text = "Hazards:\n";
        for (String entry : entries) {
            text += "*" + entry + "\n";
        }
        return text;
    }

    public void loadAsync(final Handler handler, Runnable callback) {
        new HazardFetcher(this, handler, callback).start();
    }

    /**
     * Removes h3 headings together with their content. Each newline pass turns three newlines into
     * two, so a run of six goes to 4, 3, then 2 over the three passes.
     */
    final String stripHtml(String text) {
        return text.replaceAll("<pre>", "").replaceAll("</pre>", "").replaceAll("<hr />", "").replaceAll("<br />", "").replaceAll("<h3>([^<]*)</h3>", "").replaceAll("\n\n\n", "\n\n").replaceAll("\n\n\n", "\n\n").replaceAll("\n\n\n", "\n\n");
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(entries);
        dest.writeString(summary);
        dest.writeString(text);
    }

    public static final Parcelable.Creator CREATOR = new HazardsCreator();
}
