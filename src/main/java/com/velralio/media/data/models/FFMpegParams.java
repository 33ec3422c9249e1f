/*
 * Carries the parameters for processing one clip with FFmpeg: the clip, a music path with start
 * and end-length values, whether the clip has sound, an output path, a position and a processing
 * flag. Values come in through the full constructor, or through the setters after the empty
 * constructor. The object flattens to a Parcel, and subclasses extend it by appending their own
 * fields after these.
 */
package com.velralio.media.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velralio.movies.data.models.Clip;

public class FFMpegParams implements Parcelable{

    private Clip clip;
    private String musicPath;
    private boolean isClipHasSound;
    private long mMusicStart;
    /**
     * Both music values are stored as given, with no range or ordering checks between them.
     */
    private long mMusicEndLenght;
    private String outputPath;
    private int position;
    private boolean isNeedProcessing;

    public FFMpegParams(Clip clip,
                        String musicPath,
                        boolean isClipHasSound,
                        long mMusicStart,
                        long mMusicEndLenght,
                        String outputPath,
                        int position,
                        boolean isNeedProcessing) {
        this.clip = clip;
        this.musicPath = musicPath;
        this.isClipHasSound = isClipHasSound;
        this.mMusicStart = mMusicStart;
        this.mMusicEndLenght = mMusicEndLenght;
        this.outputPath = outputPath;
        this.position = position;
        this.isNeedProcessing = isNeedProcessing;
    }

    /**
     * Leaves every field at its default (null clip and paths, false flags, zero numbers) until the
     * setters fill them.
     */
    public FFMpegParams(){

    }

    public Clip getClip() {
        return clip;
    }

    public void setClip(Clip clip) {
        this.clip = clip;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public boolean isClipHasSound() {
        return isClipHasSound;
    }

    public void setClipHasSound(boolean clipHasSound) {
        isClipHasSound = clipHasSound;
    }

    /**
     * The accessors drop the m prefix of the field names.
     */
    public long getMusicStart() {
        return mMusicStart;
    }

    public void setMusicStart(long mMusicStart) {
        this.mMusicStart = mMusicStart;
    }

    public long getMusicEndLenght() {
        return mMusicEndLenght;
    }

    public void setMusicEndLenght(long mMusicEndLenght) {
        this.mMusicEndLenght = mMusicEndLenght;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isNeedProcessing() {
        return isNeedProcessing;
    }

    public void setNeedProcessing(boolean needProcessing) {
        isNeedProcessing = needProcessing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order differs from the declaration order: flags, then numbers, then strings,
        // with the clip last; the Parcel constructor must read in the same sequence.
        dest.writeByte(this.isClipHasSound ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isNeedProcessing ? (byte) 1 : (byte) 0);
        dest.writeInt(this.position);
        dest.writeLong(this.mMusicStart);
        dest.writeLong(this.mMusicEndLenght);
        dest.writeString(this.musicPath);
        dest.writeString(this.outputPath);
        // The clip is written with Java serialization, which requires Clip to be Serializable and
        // restores it as a new copy.
        dest.writeSerializable(this.clip);

    }

    /**
     * Protected so that a subclass can let this constructor read the base fields first and then
     * continue with its own.
     */
    protected FFMpegParams(Parcel in) {
        this.isClipHasSound = in.readByte() != 0;
        this.isNeedProcessing = in.readByte() != 0;
        this.position = in.readInt();
        this.mMusicStart = in.readLong();
        this.mMusicEndLenght = in.readLong();
        this.musicPath = in.readString();
        this.outputPath = in.readString();
        this.clip = ((Clip) in.readSerializable());
    }
}
