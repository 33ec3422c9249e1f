package com.velralio.movies.data.models;

import java.util.List;

/**
 * A film as the server sends it (id, owner, name, duration, views, thumbnail URL, access type and
 * its clips) together with the local fields of its database row: row id, local id, start and end
 * clip, clip ids and the count of clips not yet viewed.
 */
public class Film {

    /**
     * The user's relation to a film. value() is the text the server and the film table use for
     * accessType, for example "AUTHOR".
     */
    public enum AccessTypes {
        AUTHOR,
        COAUTHOR,
        SHARED;

        public String value() {
            return name();
        }
    }

    private Long id;

    private Long dbId;

    private Long localId;

    private Long userId;

    private String username;

    private String name;

    private Integer duration;

    private Integer views;

    private String thumbPath;

    /**
     * File ids of the thumbnail and of the owner's avatar, as contest films carry them.
     */
    private Long thumbnail;

    private Long avatar;

    private String accessType;

    private Long start;

    private Long end;

    private Integer recentCount;

    private List<Long> clipIds;

    private List<Clip> clipsList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getViews() {
        return views;
    }

    public void setViews(Integer views) {
        this.views = views;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public Long getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Long thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Long getAvatar() {
        return avatar;
    }

    public void setAvatar(Long avatar) {
        this.avatar = avatar;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public Integer getRecentCount() {
        return recentCount;
    }

    public void setRecentCount(Integer recentCount) {
        this.recentCount = recentCount;
    }

    public List<Long> getClipIds() {
        return clipIds;
    }

    public void setClipIds(List<Long> clipIds) {
        this.clipIds = clipIds;
    }

    public List<Clip> getClipsList() {
        return clipsList;
    }
}
