/*
 * Extends the base FFmpeg parameters with audio and video volume, video and music durations and a
 * trimMusic string, and keeps the whole set Parcelable. The subclass writes its own fields after
 * the base fields and reads them back in the same order, with the base Parcel constructor
 * consuming its share first.
 */
package com.velralio.media.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velralio.movies.data.models.Clip;

public class ClipFFMpegParams extends FFMpegParams implements Parcelable{

    private double audioVolume;
    private double videoVolume;

    private long videoDuration;
    private int musicDuration;

    private String trimMusic;

    public ClipFFMpegParams(Clip clip,
                            String musicPath,
                            boolean isClipHasSound,
                            long mMusicStart,
                            long mMusicEndLenght,
                            String outputPath,
                            int position,
                            boolean isNeedProcessing,
                            double audioVolume, double videoVolume, long videoDuration, int musicDuration, String trimMusic) {
        // The first eight arguments go unchanged to the base class; only the last five are kept
        // here.
        super(clip, musicPath, isClipHasSound, mMusicStart, mMusicEndLenght, outputPath, position, isNeedProcessing);
        this.audioVolume = audioVolume;
        this.videoVolume = videoVolume;
        this.videoDuration = videoDuration;
        this.musicDuration = musicDuration;
        this.trimMusic = trimMusic;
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

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public int getMusicDuration() {
        return musicDuration;
    }

    public void setMusicDuration(int musicDuration) {
        this.musicDuration = musicDuration;
    }

    public String getTrimMusic() {
        return trimMusic;
    }

    public void setTrimMusic(String trimMusic) {
        this.trimMusic = trimMusic;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must be written first, because the Parcel constructor lets super(in)
        // read them before the fields below.
        super.writeToParcel(dest, flags);
        dest.writeDouble(this.audioVolume);
        dest.writeDouble(this.videoVolume);
        dest.writeLong(this.videoDuration);
        // videoDuration is a long and musicDuration an int, so their write and read calls differ;
        // changing either type on one side only shifts every later read.
        dest.writeInt(this.musicDuration);
        dest.writeString(this.trimMusic);
    }

    /**
     * Reads exactly the sequence writeToParcel wrote; any new field has to be appended at the same
     * position in both methods.
     */
    protected ClipFFMpegParams(Parcel in) {
        super(in);
        this.audioVolume = in.readDouble();
        this.videoVolume = in.readDouble();
        this.videoDuration = in.readLong();
        this.musicDuration = in.readInt();
        this.trimMusic = in.readString();
    }

    /**
     * Rebuilds instances through the protected Parcel constructor; describeContents is inherited
     * from the base class, which returns 0.
     */
    public static final Creator<ClipFFMpegParams> CREATOR = new Creator<ClipFFMpegParams>() {
        @Override
        public ClipFFMpegParams createFromParcel(Parcel source) {
            return new ClipFFMpegParams(source);
        }

        @Override
        public ClipFFMpegParams[] newArray(int size) {
            return new ClipFFMpegParams[size];
        }
    };
}
