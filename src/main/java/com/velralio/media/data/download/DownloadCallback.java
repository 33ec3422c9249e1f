/*
 * Receives the stages of one music download: start, byte progress, saved path, failure.
 */
package com.velralio.media.data.download;

public interface DownloadCallback {
    void onDownloadStart();
    void onDownloadProgress(long bytes);
    void onDownloadComplete(String savedPath);
    void onDownloadError();
}
