/*
 * Holds an upload stage label with bytes sent, total bytes and percent complete, stored exactly as
 * the caller passes them.
 */
package com.company;

/**
 * Progress info for upload.
 */
class UploadProgress {
    final String stage;
    final long bytesUploaded;
    final long totalBytes;
    final int percentComplete;

    UploadProgress(String stage, long bytesUploaded, long totalBytes, int percentComplete) {
        this.stage = stage;
        this.bytesUploaded = bytesUploaded;
        this.totalBytes = totalBytes;
        this.percentComplete = percentComplete;
    }
}
