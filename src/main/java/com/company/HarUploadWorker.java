package com.company;

import java.io.File;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class HarUploadWorker extends SwingWorker<DCAIHarUploader.UploadResult, UploadProgress> {
    public HarUploadWorker(File harFile, String userId, String projectId, Object metadata, String excludePatterns,
                           JProgressBar progressBar, JTextField statusLabel, JButton cancelButton) {
    }
    @Override
    protected DCAIHarUploader.UploadResult doInBackground() throws Exception { throw new UnsupportedOperationException("TODO"); }
}
