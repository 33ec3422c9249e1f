/*
 * Keeps the latest captured photo or video, its paths, thumbnails and camera details in one shared
 * instance reached through getInstance, so every caller sees the same values. The three persisted
 * paths are read memory-first. Each getter returns the field when it is non-null and otherwise
 * loads its key from PreferenceStore. Each setter updates both the field and the store.
 */
package com.velralio.movies.data.models;

import android.graphics.Bitmap;

import com.velralio.db.PreferenceStore;

import java.util.List;

/**
 * Process-wide holder for the most recent capture. Only the data path, trim path and overlay are
 * written through to PreferenceStore. Every other field lives in memory only and returns to its
 * default, such as null, false or 0, when the process restarts.
 */
public class CapturedData {

    /**
     * Created eagerly when the class loads. getInstance builds a new one only if this field is
     * null.
     */
    private static CapturedData ourInstance = new CapturedData();
    private Bitmap capturedData;
    private int capturedDataFilter;
    private String capturedDataPath;
    private String capturedThumbPath;
    private String capturedDataPathForTrim;
    private String capturedOverlay;
    private String capturedDataDirectory;
    private boolean isVideo;
    private boolean isVideoFromBackCamera;
    private List<Bitmap> capturedVideoThumbList;
    private String capturedReporterDataPath;
    private boolean isReporterModeOn;
    private String backCameraRotation;
    private String frontCameraRotation;

    public boolean isVideoLandscape() {
        return isVideoLandscape;
    }

    public void setVideoLandscape(boolean videoLandscape) {
        isVideoLandscape = videoLandscape;
    }

    private boolean isVideoLandscape;

    /**
     * Preference keys for the three persisted paths. Renaming a key makes values saved under the
     * old name unreachable, since the getters look up only the current key.
     */
    private final String DATA_PATH = "data_path";
    private final String DATA_PATH_TRIM = "data_path_trim";
    private final String DATA_PATH_OVERLAY = "data_path_overlay";

    /**
     * Returns the shared instance and creates it first if the field is null, so callers never
     * receive null.
     */
    public static CapturedData getInstance() {
        if (ourInstance != null) {
            return ourInstance;
        }
        ourInstance = new CapturedData();
        return ourInstance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private CapturedData() {
    }

    public int getCapturedDataFilter() {
        return capturedDataFilter;
    }

    public void setCapturedDataFilter(int capturedDataFilter) {
        this.capturedDataFilter = capturedDataFilter;
    }

    public Bitmap getCapturedData() {
        return capturedData;
    }

    public void setCapturedData(Bitmap capturedData) {
        this.capturedData = capturedData;
    }

    /**
     * After a restart capturedOverlay is null, so this reads back whatever the last
     * setCapturedOverlay call saved in PreferenceStore. If nothing was saved, it returns the
     * empty-string default.
     */
    public String getCapturedOverlay() {
        if (capturedOverlay != null) {
            return capturedOverlay;
        }
        return PreferenceStore.getInstance().loadString(DATA_PATH_OVERLAY, "");
    }

    /**
     * Writes memory and store together. If null is passed, the field stays null, and the next get
     * falls through to whatever PreferenceStore then holds for the key.
     */
    public void setCapturedOverlay(String capturedOverlay) {
        this.capturedOverlay = capturedOverlay;
        PreferenceStore.getInstance().saveString(DATA_PATH_OVERLAY, capturedOverlay);
    }

    public String getCapturedDataPath() {
        if (capturedDataPath != null) {
            return capturedDataPath;
        }
        return PreferenceStore.getInstance().loadString(DATA_PATH, "");
    }

    /**
     * Uses the same memory-then-store lookup as getCapturedDataPath but under a separate key, so
     * the trim path can differ from the main data path.
     */
    public String getCapturedDataPathForTrim() {
        if (capturedDataPathForTrim != null) {
            return capturedDataPathForTrim;
        }
        return PreferenceStore.getInstance().loadString(DATA_PATH_TRIM, "");
    }

    /**
     * Not persisted, unlike the data path. After a restart this reads null even when
     * getCapturedDataPath still returns a saved path.
     */
    public String getCapturedDataDirectory() {
        return capturedDataDirectory;
    }

    public void setCapturedDataDirectory(String capturedDataDirectory) {
        this.capturedDataDirectory = capturedDataDirectory;
    }

    /**
     * Updating only the field would be lost on restart. The store write keeps getCapturedDataPath
     * returning this path afterwards.
     */
    public void setCapturedDataPath(String capturedDataPath) {
        this.capturedDataPath = capturedDataPath;
        PreferenceStore.getInstance().saveString(DATA_PATH, capturedDataPath);
    }

    public void setCapturedDataPathForTrim(String capturedDataPathForTrim) {
        this.capturedDataPathForTrim = capturedDataPathForTrim;
        PreferenceStore.getInstance().saveString(DATA_PATH_TRIM, capturedDataPathForTrim);
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public boolean isVideoFromBackCamera() {
        return isVideoFromBackCamera;
    }

    public void setVideoFromBackCamera(boolean videoFromBackCamera) {
        isVideoFromBackCamera = videoFromBackCamera;
    }

    public String getCapturedThumbPath() {
        return capturedThumbPath;
    }

    public void setCapturedThumbPath(String capturedThumbPath) {
        this.capturedThumbPath = capturedThumbPath;
    }

    /**
     * Holds the caller's list itself, not a copy. Its bitmaps stay in memory until the list is
     * replaced.
     */
    public List<Bitmap> getCapturedVideoThumbList() {
        return capturedVideoThumbList;
    }

    public void setCapturedVideoThumbList(List<Bitmap> capturedVideoThumbList) {
        this.capturedVideoThumbList = capturedVideoThumbList;
    }

    public String getCapturedReporterDataPath() {
        return capturedReporterDataPath;
    }

    public void setCapturedReporterDataPath(String capturedReporterDataPath) {
        this.capturedReporterDataPath = capturedReporterDataPath;
    }

    public boolean isReporterModeOn() {
        return isReporterModeOn;
    }

    public void setReporterModeOn(boolean reporterModeOn) {
        isReporterModeOn = reporterModeOn;
    }

    public String getBackCameraRotation() {
        return backCameraRotation;
    }

    public void setBackCameraRotation(String backCameraRotation) {
        this.backCameraRotation = backCameraRotation;
    }

    public String getFrontCameraRotation() {
        return frontCameraRotation;
    }

    public void setFrontCameraRotation(String frontCameraRotation) {
        this.frontCameraRotation = frontCameraRotation;
    }

}
