/*
 * Pairs a text label with a list of time intervals and makes the pair Parcelable. The label is
 * written before the list, and the Parcel constructor reads them back in the same order, so
 * changing one side without the other breaks unparceling.
 */
package com.velralio.clipeditor.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class LabeledTimeIntervals  implements Parcelable{

    /**
     * The empty-string default is overwritten by both constructors, so a null label can still come
     * from a caller or from readString.
     */
    public String label = "";
    public List<EditorResult.TimeInterval> timeIntervals;

    public LabeledTimeIntervals(String label, List<EditorResult.TimeInterval> timeIntervals) {
        this.label = label;
        this.timeIntervals = timeIntervals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(label);
        parcel .writeList(timeIntervals);
    }

    protected LabeledTimeIntervals(Parcel in) {
        label = in.readString();
        // A new list is needed here because readList fills a list rather than returning one.
        timeIntervals=new ArrayList<>();
        in.readList( timeIntervals,EditorResult.TimeInterval.class.getClassLoader());

    }

    public static final Creator<LabeledTimeIntervals> CREATOR = new Creator<LabeledTimeIntervals>() {
        public LabeledTimeIntervals createFromParcel(Parcel in) {
            return new LabeledTimeIntervals(in);
        }

        public LabeledTimeIntervals[] newArray(int size) {
            return new LabeledTimeIntervals[size];
        }
    };
}
