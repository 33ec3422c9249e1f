/*
 * Holds a music category's id and name as read-only values and moves them through a Parcel. Its
 * only constructor reads from a Parcel, so the values are always set outside the getters.
 */
package com.velralio.media.data.models;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicCategory implements Parcelable{

    private Long categoryId;
    private String categoryName;

    public Long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null id distinct from any number, so a missing id survives the round
        // trip as null.
        dest.writeValue(this.categoryId);
        dest.writeString(this.categoryName);
    }

    protected MusicCategory(Parcel in) {
        this.categoryId = (Long) in.readValue(Long.class.getClassLoader());
        this.categoryName = in.readString();
    }

    public static final Creator<MusicCategory> CREATOR = new Creator<MusicCategory>() {
        @Override
        public MusicCategory createFromParcel(Parcel source) {
            return new MusicCategory(source);
        }

        @Override
        public MusicCategory[] newArray(int size) {
            return new MusicCategory[size];
        }
    };
}
