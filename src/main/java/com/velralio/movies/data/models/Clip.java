/*
 * Models one clip as returned by the movie endpoints and as it is used locally: id plus localId
 * and dbID, media paths, recipients and playback flags. Some accessors add defaults instead of
 * returning the raw field: getDuration, isAutoDelete, and isFileExist, which also looks for a copy
 * under MediaPaths.clipDir. The String overload of setSendToIds parses a JSON array into the
 * recipient list, and compareTo orders clips by upload date.
 */
package com.velralio.movies.data.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velralio.chat.storage.MediaPaths;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Because Clip is Serializable, every field type here must stay serializable for Java
 * serialization of a Clip to keep working.
 */
public class Clip implements Serializable, Comparable<Clip> {

    private Long id;

    private Long localId;

    private Long dbID;

    private String type;

    private Long userId;

    private String username;

    private Integer duration;

    private Integer size;

    private Integer views;

    private Boolean autoDelete;

    private Long uploadDate;

    private boolean selected;

    private String mediaThumb;

    private String mediaPath;

    private List<Long> sendToIds;

    private int isEdited;

    private boolean isManualMode;

    private boolean isMuted;

    private boolean viewed;

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        this.isMuted = muted;
    }

    public boolean isManualMode() {
        return isManualMode;
    }

    public void setManualMode(boolean manualMode) {
        this.isManualMode = manualMode;
    }

    public int getIsEdited() {
        return isEdited;
    }

    public void setIsEdited(int edited) {
        isEdited = edited;
    }

    public Long getDbID() {
        return dbID;
    }

    public void setDbID(Long dbID) {
        this.dbID = dbID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Falls back to 5000 when the duration is null or 0. For example, a null duration reports 5000
     * and a duration of 3000 reports 3000. Since it never returns null, callers can unbox the
     * result directly.
     */
    public Integer getDuration() {
        if (duration == null || duration == 0) {
            return 5000;
        }
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getViews() {
        return views;
    }

    public void setViews(Integer views) {
        this.views = views;
    }

    /**
     * Returns the raw value, which may be null. isAutoDelete gives the same answer with null
     * treated as false.
     */
    public Boolean getAutoDelete() {
        return autoDelete;
    }

    public boolean isAutoDelete() {
        if (autoDelete == null) {
            return false;
        }

        return autoDelete;
    }

    public void setAutoDelete(Boolean autoDelete) {
        this.autoDelete = autoDelete;
    }

    public Long getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Long uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getMediaThumb() {
        return mediaThumb;
    }

    public void setMediaThumb(String mediaThumb) {
        this.mediaThumb = mediaThumb;
    }

    public List<Long> getSendToIds() {
        return sendToIds;
    }

    public void setSendToIds(List<Long> sendToIds) {
        this.sendToIds = sendToIds;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    /**
     * Checks the stored mediaPath first. Otherwise it builds a file name from the id and type: id
     * 42 with type VIDEO gives clipDir + 42.mp4, and any other type gives .jpg. The fallback calls
     * type.equals, so type must be non-null whenever mediaPath is empty or absent on disk.
     */
    public boolean isFileExist() {
        if (!TextUtils.isEmpty(mediaPath) && (new File(mediaPath).exists())) {
            return true;
        }

        return (new File(MediaPaths.clipDir + getId() + (type.equals("VIDEO") ? ".mp4" : ".jpg"))).exists();
    }

    /**
     * For example, the text [3,7] replaces sendToIds with a new list holding 3 and 7. Null or
     * empty text leaves the current list untouched, and so does text that is not a JSON array. If
     * an element cannot be read as a long, the new list keeps only the ids parsed before it.
     */
    public void setSendToIds(String sendTo) {

        if (TextUtils.isEmpty(sendTo)) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(sendTo);
            sendToIds = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                sendToIds.add(jsonArray.getLong(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders clips by uploadDate ascending, so sorting puts older clips first. If either date is
     * null, the two clips count as equal and the sort decides their relative order.
     */
    @Override
    public int compareTo(@NonNull Clip clip) {

        if (getUploadDate() != null && clip.getUploadDate() != null) {
            return getUploadDate().compareTo(clip.getUploadDate());
        }

        return 0;
    }
}
