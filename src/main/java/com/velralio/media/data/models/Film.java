/*
 * Describes a film made of clips, with a name, an id, an optional soundtrack with start and end
 * times, audio and video volumes, an original-audio flag and a list of FFmpeg parameters. It is
 * written to and read from a Parcel, with the fields in a fixed order shared by writeToParcel and
 * the Parcel constructor. The params list is held only in memory and is not parcelled.
 */
package com.velralio.media.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velralio.movies.data.models.Clip;

import java.util.ArrayList;
import java.util.List;

public class Film implements Parcelable{

    private long id;
    private String name;
    private List<Clip> clips;
    private String soundtrackPath;

    private boolean isOriginalAudioAvailable;

    private long soundtrackStartMillis;

    private long soundtrackEndMillis;

    private double audioVolume;
    private double videoVolume;

    /**
     * Initialized here, so a Film built by either constructor starts with an empty, non-null list.
     */
    private List<FFMpegParams> params = new ArrayList<>();

    /**
     * Leaves clips, name and soundtrackPath null until the setters fill them.
     */
    public Film(){
    }

    /**
     * Reads the fields in the order writeToParcel writes them, clips first and id last; params
     * keeps the empty list from its initializer.
     */
    public Film(Parcel in) {
        this.clips = new ArrayList<>();
        // readList fills the list it is given, so an empty one is created first; the class loader
        // lets the Clip values be rebuilt.
        in.readList(this.clips, Clip.class.getClassLoader());
        this.soundtrackPath = in.readString();
        this.name = in.readString();
        this.isOriginalAudioAvailable = in.readByte() != 0;
        this.soundtrackStartMillis = in.readLong();
        this.soundtrackEndMillis = in.readLong();
        this.audioVolume = in.readDouble();
        this.videoVolume = in.readDouble();
        this.id = in.readLong();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSoundtrackPath() {
        return soundtrackPath;
    }

    public void setSoundtrackPath(String soundtrackPath) {
        this.soundtrackPath = soundtrackPath;
    }

    public List<Clip> getClips() {
        return clips;
    }

    public void setClips(List<Clip> clips) {
        this.clips = clips;
    }

    /**
     * Derived from soundtrackPath: any non-null path counts as available music, with no separate
     * flag.
     */
    public boolean isBackgroundMusicAvailable() {
        return soundtrackPath != null;
    }

    public boolean isOriginalAudioAvailable() {
        return isOriginalAudioAvailable;
    }

    public void setOriginalAudioAvailable(boolean originalAudioAvailable) {
        isOriginalAudioAvailable = originalAudioAvailable;
    }

    public long getSoundtrackStartMillis() {
        return soundtrackStartMillis;
    }

    public void setSoundtrackStartMillis(long soundtrackStartMillis) {
        this.soundtrackStartMillis = soundtrackStartMillis;
    }

    public long getSoundtrackEndMillis() {
        return soundtrackEndMillis;
    }

    public void setSoundtrackEndMillis(long soundtrackEndMillis) {
        this.soundtrackEndMillis = soundtrackEndMillis;
    }

    public List<FFMpegParams> getParams() {
        return params;
    }

    public void setParams(List<FFMpegParams> params) {
        this.params = params;
    }

    public double getAudioVolume() {
        return audioVolume;
    }

    public void setAudioVolume(double audioVolume) {
        this.audioVolume = audioVolume;
    }

    public double getVideoVolume() {
        return videoVolume;
    }

    public void setVideoVolume(double videoVolume) {
        this.videoVolume = videoVolume;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each clip as a tagged value, which readList in the Parcel constructor
        // rebuilds with the Clip class loader.
        dest.writeList(this.clips);
        dest.writeString(this.soundtrackPath);
        dest.writeString(this.name);
        dest.writeByte(this.isOriginalAudioAvailable ? (byte) 1 : (byte) 0);
        dest.writeLong(this.soundtrackStartMillis);
        dest.writeLong(this.soundtrackEndMillis);
        dest.writeDouble(this.audioVolume);
        dest.writeDouble(this.videoVolume);
        // id is written last, so it must also stay last in the Parcel constructor.
        dest.writeLong(this.id);
    }

    public static final Creator<Film> CREATOR = new Creator<Film>() {
        @Override
        public Film createFromParcel(Parcel source) {
            return new Film(source);
        }

        @Override
        public Film[] newArray(int size) {
            return new Film[size];
        }
    };
}
