package com.velralio.media.data.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A soundtrack: a track of the music catalogue (id, name, url, duration in milliseconds and size
 * in bytes, as the server sends them) or a device audio file, whose url is a local path. selected
 * is the list's selection flag and is not part of the reply.
 */
public class Music implements Parcelable {

    private Long id;
    private String name;
    private String url;
    private Long duration;
    private Long size;
    private boolean selected;

    public Music() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps null numbers as null.
        dest.writeValue(this.id);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeValue(this.duration);
        dest.writeValue(this.size);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    protected Music(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.url = in.readString();
        this.duration = (Long) in.readValue(Long.class.getClassLoader());
        this.size = (Long) in.readValue(Long.class.getClassLoader());
        this.selected = in.readByte() != 0;
    }

    public static final Creator<Music> CREATOR = new Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel source) {
            return new Music(source);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };
}
