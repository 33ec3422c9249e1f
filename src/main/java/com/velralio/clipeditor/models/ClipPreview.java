/*
 * Carries a preview thumbnail bitmap with its list of time intervals between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor must stay in step: the bitmap goes first,
 * then the interval list, and both are read back in that order.
 */
package com.velralio.clipeditor.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class ClipPreview implements Parcelable {
    public Bitmap thumbnail;
    public List<EditorResult.TimeInterval> timeIntervals;

    public ClipPreview(Bitmap thumbnail, List<EditorResult.TimeInterval> timeIntervals) {
        this.thumbnail = thumbnail;
        this.timeIntervals = timeIntervals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(thumbnail, flags);
        parcel.writeList(timeIntervals);
    }

    protected ClipPreview(Parcel in) {
        thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        timeIntervals = new ArrayList<>();
        // Reads into a fresh ArrayList because readList fills an existing list instead of
        // returning one. The TimeInterval class loader lets it rebuild those elements.
        in.readList(timeIntervals, EditorResult.TimeInterval.class.getClassLoader());
    }

    public static final Creator<ClipPreview> CREATOR = new Creator<ClipPreview>() {
        public ClipPreview createFromParcel(Parcel in) {
            return new ClipPreview(in);
        }

        public ClipPreview[] newArray(int size) {
            return new ClipPreview[size];
        }
    };
}
