/*
 * Holds the settings for one FFmpeg run: the command string and its type, the input, output and
 * temporary canvas paths, a list of labeled time intervals, a list of ids, flags for deletion and
 * sound, and a second sound command with its own output path. It is a plain holder filled through
 * the constructor or setters and passed between components as a Parcel. writeToParcel and the
 * Parcel constructor must list the fields in the same order, since a Parcel is read back by
 * position.
 */
package com.velralio.media.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velralio.clipeditor.models.LabeledTimeIntervals;

import java.util.ArrayList;
import java.util.List;

public class FFMpegExecuteConf implements Parcelable {

    /**
     * The fields are package-private, so other classes in this package can read and change them
     * without the accessors.
     */
    String command;

    int commandType;

    String inputPath;

    String outputPath;

    String tempCanvasPath;

    List<LabeledTimeIntervals> tempCanvasPathList;

    boolean chboxSendTo;

    List<Long> idList;

    boolean isAutoDeleteEnabled;

    int imageToVideoDuration;

    boolean isDeleteSource;

    boolean isClipHasSound;

    String ffmpegSoundCommand;

    String addedSoundOutputPath;

    /**
     * Both lists are stored by reference, so changes the caller makes later show through the
     * getters.
     */
    public FFMpegExecuteConf(String command, int commandType, String inputPath, String outputPath, String tempCanvasPath, List<LabeledTimeIntervals> tempCanvasPathList, boolean chboxSendTo, List<Long> idList, boolean isAutoDeleteEnabled, int imageToVideoDuration, boolean isDeleteSource, boolean isClipHasSound, String ffmpegSoundCommand, String addedSoundOutputPath) {
        this.command = command;
        this.commandType = commandType;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.tempCanvasPath = tempCanvasPath;
        this.tempCanvasPathList = tempCanvasPathList;
        this.chboxSendTo = chboxSendTo;
        this.idList = idList;
        this.isAutoDeleteEnabled = isAutoDeleteEnabled;
        this.imageToVideoDuration = imageToVideoDuration;
        this.isDeleteSource = isDeleteSource;
        this.isClipHasSound = isClipHasSound;
        this.ffmpegSoundCommand = ffmpegSoundCommand;
        this.addedSoundOutputPath = addedSoundOutputPath;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public String getInputPath() {
        return inputPath;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getTempCanvasPath() {
        return tempCanvasPath;
    }

    public void setTempCanvasPath(String tempCanvasPath) {
        this.tempCanvasPath = tempCanvasPath;
    }

    public List<LabeledTimeIntervals> getTempCanvasPathList() {
        return tempCanvasPathList;
    }

    public void setTempCanvasPathList(List<LabeledTimeIntervals> tempCanvasPathList) {
        this.tempCanvasPathList = tempCanvasPathList;
    }

    public boolean isChboxSendTo() {
        return chboxSendTo;
    }

    public void setChboxSendTo(boolean chboxSendTo) {
        this.chboxSendTo = chboxSendTo;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public boolean isAutoDeleteEnabled() {
        return isAutoDeleteEnabled;
    }

    /**
     * The setter names drop the is prefix but write the same fields that the is getters read.
     */
    public void setAutoDeleteEnabled(boolean autoDeleteEnabled) {
        isAutoDeleteEnabled = autoDeleteEnabled;
    }

    public int getImageToVideoDuration() {
        return imageToVideoDuration;
    }

    public void setImageToVideoDuration(int imageToVideoDuration) {
        this.imageToVideoDuration = imageToVideoDuration;
    }

    public boolean isDeleteSource() {
        return isDeleteSource;
    }

    public void setDeleteSource(boolean deleteSource) {
        isDeleteSource = deleteSource;
    }

    public boolean isClipHasSound() {
        return isClipHasSound;
    }

    public void setClipHasSound(boolean clipHasSound) {
        isClipHasSound = clipHasSound;
    }

    public String getFfmpegSoundCommand() {
        return ffmpegSoundCommand;
    }

    public void setFfmpegSoundCommand(String ffmpegSoundCommand) {
        this.ffmpegSoundCommand = ffmpegSoundCommand;
    }

    public String getAddedSoundOutputPath() {
        return addedSoundOutputPath;
    }

    public void setAddedSoundOutputPath(String addedSoundOutputPath) {
        this.addedSoundOutputPath = addedSoundOutputPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.command);
        parcel.writeInt(this.commandType);
        parcel.writeString(this.inputPath);
        parcel.writeString(this.outputPath);
        parcel.writeString(this.tempCanvasPath);
        // writeTypedList lets each LabeledTimeIntervals flatten itself; a null list is read back
        // as null.
        parcel.writeTypedList(this.tempCanvasPathList);
        // Each boolean goes out as a single byte, 1 for true and 0 for false, and any non-zero
        // byte reads back as true.
        parcel.writeByte(this.chboxSendTo ? (byte) 1 :(byte) 0);
        // writeList stores each Long as a tagged value; a null list comes back as an empty
        // ArrayList, because the reader always creates one before filling it.
        parcel.writeList(this.idList);
        parcel.writeByte(this.isAutoDeleteEnabled ? (byte) 1 : (byte) 0);
        parcel.writeInt(this.imageToVideoDuration);
        parcel.writeByte(this.isDeleteSource ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.isClipHasSound ? (byte) 1 : (byte) 0);
        parcel.writeString(this.ffmpegSoundCommand);
        parcel.writeString(this.addedSoundOutputPath);
    }

    protected FFMpegExecuteConf(Parcel in) {
        this.command = in.readString();
        this.commandType = in.readInt();
        this.inputPath = in.readString();
        this.outputPath = in.readString();
        this.tempCanvasPath = in.readString();
        // Uses the element CREATOR to rebuild each LabeledTimeIntervals, matching writeTypedList
        // above.
        this.tempCanvasPathList = in.createTypedArrayList(LabeledTimeIntervals.CREATOR);
        this.chboxSendTo = in.readByte() != 0;
        // readList fills an existing list, so one is created here; the class loader lets the
        // values be restored as Long.
        this.idList = new ArrayList<>();
        in.readList(this.idList, Long.class.getClassLoader());
        this.isAutoDeleteEnabled = in.readByte() != 0;
        this.imageToVideoDuration = in.readInt();
        this.isDeleteSource = in.readByte() != 0;
        this.isClipHasSound = in.readByte() != 0;
        this.ffmpegSoundCommand = in.readString();
        this.addedSoundOutputPath = in.readString();
    }

    /**
     * Lets Android recreate the object from a parcel through the protected constructor, and
     * allocate typed arrays of it.
     */
    public static final Creator<FFMpegExecuteConf> CREATOR = new Creator<FFMpegExecuteConf>() {
        @Override
        public FFMpegExecuteConf createFromParcel(Parcel source) {
            return new FFMpegExecuteConf(source);
        }

        @Override
        public FFMpegExecuteConf[] newArray(int size) {
            return new FFMpegExecuteConf[size];
        }
    };
}
