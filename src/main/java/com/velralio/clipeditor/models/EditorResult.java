package com.velralio.clipeditor.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One text overlay as TextEditActivity returns it under "text" and ClipEditorActivity keeps it:
 * the text with its font, colours, border and the intervals in which it is shown. visible is also
 * the editor's record of whether the text is currently shown at full alpha.
 */
public final class EditorResult implements Parcelable {
    public int id;
    public boolean visible;
    public String text;
    /**
     * Asset path of the typeface, e.g. "fonts/Stripy-Reg.ttf".
     */
    public String font;
    public int textColor;
    public int borderWidth;
    public int borderColor;
    public int backgroundColor;
    /**
     * Milliseconds from the start of the clip.
     */
    public List<TimeInterval> timeIntervals;

    public EditorResult(int id, boolean visible, String text, String font, int textColor, int borderWidth,
                        int borderColor, int backgroundColor, List<TimeInterval> timeIntervals) {
        this.id = id;
        this.visible = visible;
        this.text = text;
        this.font = font;
        this.textColor = textColor;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.backgroundColor = backgroundColor;
        this.timeIntervals = timeIntervals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the read order in the Parcel constructor.
        parcel.writeInt(id);
        parcel.writeByte((byte) (visible ? 1 : 0));
        parcel.writeString(text);
        parcel.writeString(font);
        parcel.writeInt(textColor);
        parcel.writeInt(borderWidth);
        parcel.writeInt(borderColor);
        parcel.writeInt(backgroundColor);
        parcel.writeList(timeIntervals);
    }

    protected EditorResult(Parcel in) {
        id = in.readInt();
        visible = in.readByte() != 0;
        text = in.readString();
        font = in.readString();
        textColor = in.readInt();
        borderWidth = in.readInt();
        borderColor = in.readInt();
        backgroundColor = in.readInt();
        timeIntervals = new ArrayList<>();
        in.readList(timeIntervals, TimeInterval.class.getClassLoader());
    }

    public static final Creator<EditorResult> CREATOR = new Creator<EditorResult>() {
        public EditorResult createFromParcel(Parcel in) {
            return new EditorResult(in);
        }

        public EditorResult[] newArray(int size) {
            return new EditorResult[size];
        }
    };

    /**
     * A span of playback in milliseconds, from start to end.
     */
    public static final class TimeInterval implements Parcelable {
        public int start;
        public int end;

        public TimeInterval(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(start);
            parcel.writeInt(end);
        }

        protected TimeInterval(Parcel in) {
            start = in.readInt();
            end = in.readInt();
        }

        public static final Creator<TimeInterval> CREATOR = new Creator<TimeInterval>() {
            public TimeInterval createFromParcel(Parcel in) {
                return new TimeInterval(in);
            }

            public TimeInterval[] newArray(int size) {
                return new TimeInterval[size];
            }
        };
    }
}
