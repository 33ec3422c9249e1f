package com.velralio.profile.data.models;

/**
 * Reply to a file upload: the server id of the stored file and when it was stored.
 */
public class FileModel {

    private Long id;

    private Long uploadedDate;

    public Long getId() {
        return id;
    }

    public Long getUploadedDate() {
        return uploadedDate;
    }
}
