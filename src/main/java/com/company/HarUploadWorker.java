package com.company;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a HAR file in the background, showing its progress on a progress bar and, when one is
 * given, a status field. The cancel button is enabled while the upload runs; the caller wires it
 * to {@link #cancel(boolean)}. Callers subclass it anonymously and override {@link #done()}, so
 * its own members are private and named unlike the dialog's.
 */
public class HarUploadWorker extends SwingWorker<DCAIHarUploader.UploadResult, UploadProgress> {

    private static final Logger log = LoggerFactory.getLogger(HarUploadWorker.class);

    private final File workerHarFile;
    private final String workerUserId;
    private final String workerProjectId;
    private final String workerExcludePatterns;
    private final JProgressBar workerBar;
    private final JTextField workerStatusField;
    private final JButton workerCancelButton;

    /**
     * @param metadata unused, always null
     * @param statusLabel may be null: only the bar then shows progress
     */
    public HarUploadWorker(File harFile, String userId, String projectId, Object metadata, String excludePatterns,
                           JProgressBar progressBar, JTextField statusLabel, JButton cancelButton) {
        this.workerHarFile = harFile;
        this.workerUserId = userId;
        this.workerProjectId = projectId;
        this.workerExcludePatterns = excludePatterns;
        this.workerBar = progressBar;
        this.workerStatusField = statusLabel;
        this.workerCancelButton = cancelButton;
        if (cancelButton != null) {
            cancelButton.setEnabled(true);
        }
    }

    @Override
    protected DCAIHarUploader.UploadResult doInBackground() throws Exception {
        log.debug("Uploading {} for project {}", workerHarFile, workerProjectId);
        // A null tier lets the uploader send its default ("free").
        return DCAIHarUploader.uploadHarFile(workerHarFile, workerUserId, workerProjectId, null,
                workerExcludePatterns, new DCAIHarUploader.UploadProgressListener() {
                    @Override
                    public void onProgress(String message, long bytesTransferred, long totalBytes, int percentComplete) {
                        publish(new UploadProgress(message, bytesTransferred, totalBytes, percentComplete));
                    }

                    @Override
                    public void onStageChange(String stage) {
                        log.debug("Upload stage: {}", stage);
                    }
                });
    }

    /**
     * Shows the latest progress: a percentage on the bar, or an indeterminate bar while the
     * percentage is unknown (-1, waiting for the server).
     */
    @Override
    protected void process(List<UploadProgress> chunks) {
        if (isCancelled() || chunks.isEmpty()) {
            return;
        }
        UploadProgress p = chunks.get(chunks.size() - 1);
        if (workerBar != null) {
            if (p.percentComplete >= 0) {
                workerBar.setIndeterminate(false);
                workerBar.setValue(p.percentComplete);
                workerBar.setString(p.percentComplete + "%");
            } else {
                workerBar.setIndeterminate(true);
                workerBar.setString(p.stage + "...");
            }
        }
        if (workerStatusField != null) {
            workerStatusField.setText(String.format("Uploading %s: %s (%d / %d KB)", workerHarFile.getName(),
                    p.stage, p.bytesUploaded / 1024, p.totalBytes / 1024));
        }
    }

    @Override
    protected void done() {
        if (workerCancelButton != null) {
            workerCancelButton.setEnabled(false);
        }
    }
}
