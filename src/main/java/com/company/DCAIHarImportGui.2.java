package com.company;

import io.garsavan.jmeter.har.HarForJMeter;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import org.apache.jmeter.exceptions.IllegalUserActionException;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.apache.jmeter.gui.util.EscapeDialog;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the dialog's action handler. Each action command is a separate branch, and at most one
 * of them matches a given event.
 */
public class DCAIHarImportGui extends AbstractAction implements ActionListener, UnsharedComponent, MenuCreator, Serializable {
    private static final Logger log = LoggerFactory.getLogger(DCAIHarImportGui.class);

    private EscapeDialog messageDialog;
    private JTextField fileHarInTextField;
    private JTextField fileJmxOutTextField;
    private JTextField fileRecordOutTextField;
    private JTextField externalFileInfoInField;
    private JTextField txnMarkersInField;
    private JTextField pauseBetweenUrlTextField;
    private JTextField pageStartNumberTextField;
    private JTextField samplerStartNumberTextField;
    private JCheckBox isAddPauseCheckbox;
    private JCheckBox isRemoveCookieCheckbox;
    private JCheckBox isRemoveCacheRequestHeaderCheckbox;
    private JCheckBox isUseLrwrTransactionNameCheckbox;
    private JCheckBox isAddResultTreeRecordCheckbox;
    private JCheckBox isWebSocketPDoornboschCheckbox;
    private JCheckBox isEnableAssertionsCheckbox;
    private JCheckBox isEnableCorrelationCheckbox;
    private JComboBox<String> assertionStrictnessCombo;

    // Action buttons, status and upload progress
    private JButton btConvert;
    private JButton btConvertAndLoad;
    private JButton btPrepareHar;
    private JButton btIngest;
    private JTextField labelStatus;
    private JProgressBar uploadProgressBar;
    private JButton btCancelUpload;

    // HAR quality pre-flight result
    private volatile String lastHarQualityGrade;
    private volatile String lastHarQualityMessage;
    
    /**
     * Holds metadata from HAR upload for UDV (Settings block) injection.
     * Stored separately from external body upload (dcai.har.* properties).
     */
    private static class UploadMetadata {
        final String userId;
        final String projectId;       // Derived from input filename
        final String fileName;        // Uploaded HAR filename
        final String harId;           // Backend HAR ID from upload response
        final String storagePath;     // Storage path from upload response
        final boolean success;        // Whether upload succeeded
        final String errorMessage;    // Error message if upload failed
        
        /**
         * This constructor always marks the upload successful with no error message.
         */
        UploadMetadata(String userId, String projectId, String fileName, String harId, String storagePath) {
            this(userId, projectId, fileName, harId, storagePath, true, null);
        }
        
        UploadMetadata(String userId, String projectId, String fileName, String harId, String storagePath, boolean success, String errorMessage) {
            this.userId = userId;
            this.projectId = projectId;
            this.fileName = fileName;
            this.harId = harId;
            this.storagePath = storagePath;
            this.success = success;
            this.errorMessage = errorMessage;
        }
        
        /**
         * An error instance has null fileName, harId and storagePath, so callers must check
         * success before using them.
         */
        static UploadMetadata error(String userId, String projectId, String errorMessage) {
            return new UploadMetadata(userId, projectId, null, null, null, false, errorMessage);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
        String action = event.getActionCommand();
        // This stays null unless the Convert try block throws. It is checked after that block.
        Exception ee = null;
        
        // Menu Action
        if (action.equals("ACTION_MENU_TOOL_DCAI")) {
            try {
                this.doAction(event);
            } catch (IllegalUserActionException e1) {
                e1.printStackTrace();
            }
        }
        
        // GUI Action
        if (action.equals("ACTION_CONVERT") || action.equals("ACTION_CONVERT_LOAD")) {

            String fileHarIn = this.fileHarInTextField.getText();
            File harFile = new File(fileHarIn);
            if (!harFile.canRead()) {
                this.labelStatus.setText("Please select a valid HAR or SAZ file using the Browse button above");
                this.labelStatus.setForeground(Color.RED);
                return;
            }

            // Block conversion if no domains are selected
            if (blockIfNoDomainsSelected()) {
                return;
            }

            // An empty result means no CSV is used. A non-empty path must be readable, or
            // conversion stops before anything is generated.
            String externalFileInfoIn = resolveExternalTransactionInfoCsv(fileHarIn);
            if (!externalFileInfoIn.isEmpty()) {
                File externalCsvFile = new File(externalFileInfoIn);
                if (!externalCsvFile.canRead()) {
                    this.labelStatus.setText("Tool HAR Convertor Finished KO, CAN'T READ CSV externalFileInfoIn = " + externalFileInfoIn);
                    this.labelStatus.setForeground(Color.RED);
                    return;
                }
            }
                
            String fileJmxOut = this.fileJmxOutTextField != null ? this.fileJmxOutTextField.getText() : "";
            String recordXmlOut = this.fileRecordOutTextField != null ? this.fileRecordOutTextField.getText() : "";
            String regexFilterInclude = "";
            String regexFilterExclude = updateExcludeFilterFromDomains();
            
            if (fileJmxOut.trim().isEmpty()) {
                // build a default value
                fileJmxOut = fileHarIn.substring(0,fileHarIn.lastIndexOf(".")) + ".jmx" ;
            }
            if (regexFilterInclude.trim().isEmpty()) {
                // build a default value
                regexFilterInclude = "";
            }
            
            boolean useTimersSimular = this.isAddPauseCheckbox != null ? this.isAddPauseCheckbox.isSelected() : true;
            // An absent field defaults to "5000". Empty text leaves the value at 0. Non-numeric
            // text, or a number outside the int range, is logged and becomes 0.
            String createNewTransactionAfterRequestMsString = this.pauseBetweenUrlTextField != null ? this.pauseBetweenUrlTextField.getText() : "5000";
            long createNewTransactionAfterRequestMs = 0;
            if (!createNewTransactionAfterRequestMsString.isEmpty()){
                try {
                    createNewTransactionAfterRequestMs = Integer.parseInt(createNewTransactionAfterRequestMsString);
                    if (useTimersSimular && createNewTransactionAfterRequestMs > 0) {
                        useTimersSimular = true;
                    }
                } catch (Exception err) {
                    log.warn("Error parsing long parameter , value = "+createNewTransactionAfterRequestMsString+", set to 0");
                    createNewTransactionAfterRequestMs = 0;
                }
            } 
            
            // Empty, non-numeric, zero or negative input all end up as 1. For example "0", "-3"
            // and "abc" each give 1, while "7" stays 7.
            String pageNumberStartString = this.pageStartNumberTextField != null ? this.pageStartNumberTextField.getText() : "1";
            int pageNumberStart = 1;
            if (!pageNumberStartString.isEmpty()){
                try {
                    pageNumberStart = Integer.parseInt(pageNumberStartString);
                } catch (Exception err) {
                    log.warn("Error parsing int parameter , value = "+pageNumberStartString+", set to 1");
                    pageNumberStart = 1;
                }
            } 
            if (pageNumberStart <= 0) {
                pageNumberStart = 1;
            }
            
            // The same rule as the page start applies: anything unparsable or not positive becomes
            // 1.
            String samplerNumberStartString = this.samplerStartNumberTextField != null ? this.samplerStartNumberTextField.getText() : "1";
            int samplerNumberStart = 1;
            if (!samplerNumberStartString.isEmpty()){
                try {
                    samplerNumberStart = Integer.parseInt(samplerNumberStartString);
                } catch (Exception err) {
                    log.warn("Error parsing int parameter , value = "+samplerNumberStartString+", set to 1");
                    samplerNumberStart = 1;
                }
            } 
            if (samplerNumberStart <= 0) {
                samplerNumberStart = 1;
            }
            
            boolean isRemoveCookieHeader = this.isRemoveCookieCheckbox != null ? this.isRemoveCookieCheckbox.isSelected() : true;
            boolean isRemoveCacheRequestHeader = this.isRemoveCacheRequestHeaderCheckbox != null ? this.isRemoveCacheRequestHeaderCheckbox.isSelected() : true;
            boolean isAddResultTreeRecord = this.isAddResultTreeRecordCheckbox != null ? this.isAddResultTreeRecordCheckbox.isSelected() : true;
            boolean isUseLrwrTransactionName = this.isUseLrwrTransactionNameCheckbox != null ? this.isUseLrwrTransactionNameCheckbox.isSelected(): false;
            boolean isWebSocketPDoornbosch = this.isWebSocketPDoornboschCheckbox != null ? this.isWebSocketPDoornboschCheckbox.isSelected(): false;
            boolean isEnableAssertions = this.isEnableAssertionsCheckbox != null ? this.isEnableAssertionsCheckbox.isSelected() : true;
            boolean isEnableCorrelation = this.isEnableCorrelationCheckbox != null ? this.isEnableCorrelationCheckbox.isSelected() : false;
            // Only the combo value "AI-Enhanced" gives "strict". Any other value, including a
            // missing combo, gives "medium".
            String assertionStrictness = "AI-Enhanced".equals(this.assertionStrictnessCombo != null ? this.assertionStrictnessCombo.getSelectedItem() : "Standard (Non-AI)") ? "strict" : "medium";

            String fLrwrInfo = ""; 
            if (isUseLrwrTransactionName) {
                fLrwrInfo = "transaction_name";
            }

            try {
                // Execute
                this.btConvert.setEnabled(false);
                this.labelStatus.setText("Tool HAR Convert Running");
                log.debug("Before HarForJMeter.generateJmxAndRecord (DCAI)");

                int llmCallCount = 0;
                // This starts as true every time, so the local block below runs only after the 404
                // fallback has cleared it.
                boolean useServerJmxPath = true;

                if (useServerJmxPath) {
                    // SERVER VERSION: Send HAR to API for processing
                    log.info("[ServerJMX] Convert path: using SERVER-SIDE generation (serverJmx={}, correlation={})",
                            isServerJmxEnabled(), isEnableCorrelation);
                    log.info("[ServerJMX] HAR: {}, JMX out: {}, assertions={}, strictness={}",
                            fileHarIn, fileJmxOut, isEnableAssertions, assertionStrictness);
                    try {
                        llmCallCount = callServerConvertHar(
                            fileHarIn, fileJmxOut,
                            useTimersSimular, isRemoveCookieHeader, isRemoveCacheRequestHeader,
                            isEnableAssertions, assertionStrictness,
                            isEnableCorrelation,
                            pageNumberStart, samplerNumberStart,
                            new File(fileHarIn).getName().replaceFirst("[.][^.]+$", ""),
                            externalFileInfoIn
                        );
                    } catch (RuntimeException serverEx) {
                        // If server returned 404, fall back to local
                        if (serverEx.getMessage() != null && serverEx.getMessage().contains("HTTP 404")) {
                            log.warn("[ServerJMX] Server endpoint returned 404 — falling back to CLIENT-SIDE generation");
                            useServerJmxPath = false; // fall through to local block below
                            llmCallCount = 0;
                        } else {
                            throw serverEx;
                        }
                    }
                }

                if (!useServerJmxPath) {
                    // LOCAL VERSION: Process locally
                    log.info("[ServerJMX] Convert path: using CLIENT-SIDE generation (serverJmx={}, correlation={})",
                            isServerJmxEnabled(), isEnableCorrelation);
                    // A null result from the pre-filter means the original HAR path is used
                    // unchanged.
                    File convertInput = preFilterStaticResources(new File(fileHarIn));
                    llmCallCount = HarForJMeter.generateJmxAndRecord(
                        convertInput != null ? convertInput.getAbsolutePath() : fileHarIn,
                        20000000,
                        fileJmxOut,
                        createNewTransactionAfterRequestMs,
                        useTimersSimular,
                        isRemoveCookieHeader,
                        isRemoveCacheRequestHeader,
                        regexFilterInclude,
                        regexFilterExclude,
                        recordXmlOut,
                        pageNumberStart,
                        samplerNumberStart,
                        fLrwrInfo,
                        isAddResultTreeRecord,
                        isWebSocketPDoornbosch,
                        "",
                        isEnableAssertions,
                        assertionStrictness
                    );
                }

                // Consume credits for Quinn AI usage
                if (llmCallCount > 0) {
                    // Credits are charged only when at least one LLM call was reported. A count of
                    // 0 or less charges nothing.
                    consumeCreditsForQuinn(llmCallCount);
                }

                // Show quality warning if proceeding despite warnings
                if ("warning".equals(lastHarQualityGrade) && lastHarQualityMessage != null) {
                    log.warn("[HARQuality] Proceeding with warning: {}", lastHarQualityMessage);
                    final String qualityMsg = lastHarQualityMessage;
                    SwingUtilities.invokeLater(() ->
                        JOptionPane.showMessageDialog(messageDialog,
                            qualityMsg,
                            "HAR Quality Notice", JOptionPane.INFORMATION_MESSAGE)
                    );
                }

                log.debug("After HarForJMeter.generateJmxAndRecord (DCAI) - injecting UUID tags");
                

                // Upload HAR file to DCAI backend with UDV injection
                this.labelStatus.setText("Tool HAR Convert Running - Preparing upload...");
                this.labelStatus.setForeground(Color.BLUE);

                // The progress bar is reset and shown before the worker starts, so it never shows
                // a previous run's value.
                uploadProgressBar.setValue(0);
                uploadProgressBar.setString("0%");
                btCancelUpload.setEnabled(true);
                showProgressPanel();

                // Final variables for worker closure
                final String finalFileHarIn = fileHarIn;
                final String finalRegexFilterExclude = regexFilterExclude;
                final String finalFileJmxOut = fileJmxOut;
                final String finalRecordXmlOut = recordXmlOut;
                final String finalActionCommand = action;

                // Resolve user ID from login property (required)
                String userId;
                // If the user ID cannot be resolved, the upload is abandoned. The JMX already
                // generated stays on disk, but nothing is loaded.
                try {
                    userId = resolveHarUploadUserId();
                    log.debug("Resolved user ID for upload: {}", userId);
                } catch (Exception e) {
                    log.error("Failed to resolve user ID for upload", e);
                    this.labelStatus.setText("Upload failed: " + e.getMessage());
                    this.labelStatus.setForeground(Color.RED);
                    hideProgressPanel();
                    setButtonEnabled(btConvert, true);
                    setButtonEnabled(btConvertAndLoad, true);
                    return;
                }
                final String finalUploadUserId = userId;

                // The HAR is uploaded after local conversion has finished, unlike Ingest, which
                // runs both in parallel.
                log.debug("Creating HarUploadWorker for file: {}", fileHarIn);
                HarUploadWorker uploadWorker = new HarUploadWorker(
                    new File(fileHarIn),
                    finalUploadUserId,
                    // Remove file extension for project ID (e.g., "sample.har" -> "sample")
                    new File(fileHarIn).getName().replaceFirst("[.][^.]+$", ""),
                    null,  // No custom metadata
                    finalRegexFilterExclude,  // Exclude filter for tracking
                    uploadProgressBar,
                    this.labelStatus,
                    btCancelUpload
                ) {
                    @Override
                    protected void done() {
                        // The base class's completion handling runs first, before the result is
                        // examined here.
                        super.done();

                        try {
                            // Hide progress bar
                            hideProgressPanel();

                            // Handle cancellation
                            if (isCancelled()) {
                                log.debug("Upload was cancelled by user");
                                labelStatus.setText("Upload cancelled");
                                labelStatus.setForeground(Color.ORANGE);
                                setButtonEnabled(btConvert, true);
                                setButtonEnabled(btConvertAndLoad, true);
                                return;
                            }

                            // Get upload result
                            DCAIHarUploader.UploadResult result = get();
                            UploadMetadata uploadMetadata = null;

                            // Store metadata for UDV injection
                            if (result != null && result.isSuccess()) {
                                log.debug("HAR uploaded successfully, metadata available for UDV injection");
                                labelStatus.setText("Tool HAR Convert Running - Upload successful, injecting UUIDs...");
                                labelStatus.setForeground(Color.BLUE);

                                uploadMetadata = new UploadMetadata(
                                    finalUploadUserId,
                                    new File(finalFileHarIn).getName().replaceFirst("[.][^.]+$", ""),
                                    result.getFileName() != null ? result.getFileName() : new File(finalFileHarIn).getName(),
                                    result.getHarId(),
                                    result.getStoragePath()
                                );

                                // Store metadata in JMeter properties for ExternalBodyHelper to use
                                JMeterUtils.setProperty("dcai.har.user_id", finalUploadUserId);
                                JMeterUtils.setProperty("dcai.har.project_id", uploadMetadata.projectId);
                                JMeterUtils.setProperty("dcai.har.filename", uploadMetadata.fileName);
                                log.debug("Stored HAR metadata properties for ExternalBodyHelper: user={}, project={}, file={}", finalUploadUserId, uploadMetadata.projectId, uploadMetadata.fileName);

                                // Upload external bodies found next to the HAR file
                                File harParentForUpload = new File(finalFileHarIn).getParentFile();
                                // The external bodies sit in the HAR's directory. They are
                                // uploaded asynchronously so this done() is not held up.
                                uploadExternalBodiesAsync(harParentForUpload, uploadMetadata, "Convert");
                            } else if (result != null && !result.isSuccess()) {
                                log.warn("HAR upload failed: {}", result.getMessage());
                                labelStatus.setText("Warning: HAR upload failed - " + result.getMessage());
                                labelStatus.setForeground(Color.ORANGE);
                                // On an exceeded quota the generated JMX and record files are
                                // removed, and neither post-processing nor loading happens.
                                if (isQuotaExceeded(result.getMessage())) {
                                    labelStatus.setText(buildQuotaStatusSummary(result.getMessage()));
                                    labelStatus.setForeground(Color.RED);
                                    maybeShowQuotaExceededMessage(result.getMessage());
                                    cleanupGeneratedFiles(finalFileJmxOut, finalRecordXmlOut);
                                    setButtonEnabled(btConvert, true);
                                    setButtonEnabled(btConvertAndLoad, true);
                                    return;
                                }
                            } else {
                                log.warn("HAR upload failed or returned no metadata");
                                labelStatus.setText("Warning: HAR upload failed");
                                labelStatus.setForeground(Color.ORANGE);
                            }

                            // Load JMX and inject UUID tags + Settings block
                            HashTree jmxTree = SaveService.loadTree(new File(finalFileJmxOut));
                            injectUuidIntoSamplers(jmxTree);
                            int zstdRemovedConvert = removeZstdFromAcceptEncoding(jmxTree);
                            if (zstdRemovedConvert > 0) {
                                log.debug("Removed 'zstd' from {} Accept-Encoding header(s) (convert)", zstdRemovedConvert);
                            }
                            // Rename PAGE_* Transaction Controllers to clean names
                            try {
                                int renameCountConvert = renamePageTransactionControllers(jmxTree);
                                if (renameCountConvert > 0) {
                                    log.debug("Renamed {} PAGE_* Transaction Controller(s) (convert)", renameCountConvert);
                                }
                            } catch (Exception renameErr) {
                                log.warn("Failed to rename PAGE_* Transaction Controllers (convert): {}", renameErr.getMessage());
                            }
                            try {
                                // uploadMetadata is null whenever the upload failed or returned
                                // nothing, so settings injection must cope with null.
                                injectDcaiSettings(jmxTree, finalFileHarIn, uploadMetadata);
                            } catch (Exception settingsEx) {
                                log.warn("Failed to inject DCAI Settings UDV (convert): {}", settingsEx.getMessage());
                            }
                            // Update existing pause actions to use ${DCAI_PAUSE} property
                            try {
                                int pausesUpdated = updatePauseActions(jmxTree);
                                if (pausesUpdated > 0) {
                                    log.debug("Updated {} existing pause actions to use ${} (convert)", pausesUpdated, "DCAI_PAUSE");
                                }
                            } catch (Exception pauseEx) {
                                log.warn("Failed to update pause actions (convert): {}", pauseEx.getMessage());
                            }
                            // Replace externalized request bodies with FileToString references
                            try {
                                File jmxParentDir = new File(finalFileJmxOut).getParentFile();
                                int replaced = replaceExternalizedBodies(jmxTree, jmxParentDir);
                                if (replaced > 0) {
                                    log.debug("Replaced {} externalized request bodies with FileToString references (convert)", replaced);
                                }
                            } catch (Exception bodyEx) {
                                log.warn("Failed to replace externalized bodies (convert): {}", bodyEx.getMessage());
                            }
                            // Configure HTTP Request Defaults with timeouts
                            try {
                                int defaultsConfigured = configureHttpRequestDefaults(jmxTree);
                                if (defaultsConfigured > 0) {
                                    log.debug("Configured {} HTTP Request Defaults element(s) with timeouts and implementation (convert)", defaultsConfigured);
                                }
                            } catch (Exception defaultsEx) {
                                log.warn("Failed to configure HTTP Request Defaults (convert): {}", defaultsEx.getMessage());
                            }
                            // The transformed tree overwrites the generated JMX before insertion,
                            // so the file on disk and the plan loaded into JMeter match.
                            try (FileOutputStream jmx = new FileOutputStream(finalFileJmxOut)) {
                                SaveService.saveTree(jmxTree, jmx);
                            }

                            // Handle Load button
                            final UploadMetadata finalUploadMetadata = uploadMetadata;
                            if (finalActionCommand.equals("ACTION_CONVERT_LOAD")) {
                                labelStatus.setText("Tool HAR Convert Running - Inserting test plan into JMeter (this may take a while for large plans)...");
                                labelStatus.setForeground(Color.BLUE);

                                // Posting the insertion lets the status text set just above
                                // repaint before the long insert blocks the EDT.
                                SwingUtilities.invokeLater(() -> {
                                    try {
                                        // Show busy cursor during potentially long operation
                                        if (messageDialog != null) {
                                            messageDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                        }

                                        insertLoadedTreeIntoJMeter(jmxTree, "convert", finalFileJmxOut);

                                        // Perform post-import actions
                                        performPostImportActions(finalFileJmxOut, finalUploadMetadata);

                                        btConvert.setEnabled(true);
                                        btConvertAndLoad.setEnabled(true);

                                        // The record XML path appears in the message only when one
                                        // was given.
                                        if (!finalRecordXmlOut.isEmpty()) {
                                            labelStatus.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut + " AND recordXmlOut=" + finalRecordXmlOut);
                                        } else {
                                            labelStatus.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut);
                                        }
                                        labelStatus.setForeground(Color.BLACK);
                                    } catch (Exception loadEx) {
                                        log.error("Error inserting loaded tree into JMeter (convert)", loadEx);
                                        labelStatus.setText("Error inserting JMX: " + loadEx.getMessage());
                                        labelStatus.setForeground(Color.RED);
                                        setButtonEnabled(btConvert, true);
                                        setButtonEnabled(btConvertAndLoad, true);
                                    } finally {
                                        // Restore normal cursor
                                        if (messageDialog != null) {
                                            messageDialog.setCursor(Cursor.getDefaultCursor());
                                        }
                                    }
                                });
                            } else {
                                // Not loading, just finish
                                btConvert.setEnabled(true);
                                btConvertAndLoad.setEnabled(true);

                                if (!finalRecordXmlOut.isEmpty()) {
                                    labelStatus.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut + " AND recordXmlOut=" + finalRecordXmlOut);
                                } else {
                                    labelStatus.setText("Tool HAR Convertor Finished OK, fileJmxOut=" + finalFileJmxOut);
                                }
                                labelStatus.setForeground(Color.BLACK);
                            }
                        } catch (Exception finalEx) {
                            log.error("Error processing upload result", finalEx);
                            labelStatus.setText("Error processing upload: " + finalEx.getMessage());
                            labelStatus.setForeground(Color.RED);
                            setButtonEnabled(btConvert, true);
                            setButtonEnabled(btConvertAndLoad, true);
                        }
                    }
                };

                // Wire up cancel button
                btCancelUpload.addActionListener(e -> {
                    log.debug("User requested upload cancellation");
                    // cancel(true) interrupts the worker thread, and its done() then takes the
                    // cancellation branch.
                    uploadWorker.cancel(true);
                });
    
                log.debug("Executing HarUploadWorker...");
                uploadWorker.execute();
                log.debug("HarUploadWorker.execute() returned - worker is now running in background");
            } catch (Exception ex) {
                ex.printStackTrace();
                ee = ex;
                this.btConvert.setEnabled(true);
                this.btConvertAndLoad.setEnabled(true);
                this.labelStatus.setText("Tool HAR Convertor Finished KO, exception = "+ex);
                this.labelStatus.setForeground(Color.RED);
            }

            if (null == ee) {
                this.btConvert.setEnabled(true);
            }
        }
        
        if (action.equals("ACTION_PREPARE_HAR")) {

            String fileHarIn = this.fileHarInTextField.getText();
            File harFile = new File(fileHarIn);
            if (!harFile.canRead()) {
                this.labelStatus.setText("Please select a valid HAR or SAZ file using the Browse button above");
                this.labelStatus.setForeground(Color.RED);
                return;
            }

            // Block conversion if no domains are selected
            if (blockIfNoDomainsSelected()) {
                return;
            }

            // Convert SAZ to HAR locally first (with domain filtering), then prepare the converted HAR
            if (fileHarIn.toLowerCase().endsWith(".saz")) {
                this.btPrepareHar.setEnabled(false);
                this.labelStatus.setText("Converting SAZ locally...");
                this.labelStatus.setForeground(Color.BLUE);

                try {
                    Set<String> sazDomains = getSelectedDomains();
                    String convertedHar = DCAISazParser.convertToHar(harFile, sazDomains.isEmpty() ? null : sazDomains);
                    File convertedFile = File.createTempFile("saz-converted-", ".har", harFile.getParentFile());
                    convertedFile.deleteOnExit();
                    Files.writeString(convertedFile.toPath(), convertedHar, StandardCharsets.UTF_8);
                    this.fileHarInTextField.setText(convertedFile.getAbsolutePath());
                    harFile = convertedFile;
                    this.labelStatus.setText("SAZ converted, preparing HAR...");
                } catch (Exception sazEx) {
                    log.error("Error converting SAZ locally: {}", sazEx.getMessage(), sazEx);
                    this.labelStatus.setText("SAZ conversion failed: " + sazEx.getMessage());
                    this.labelStatus.setForeground(Color.RED);
                    this.btPrepareHar.setEnabled(true);
                    return;
                }
            }

            // The prepared HAR is written next to its source, which is the temporary HAR when a
            // SAZ was given.
            String fileHarOutShort = generateTimestampedHarName(harFile.getName());
            File fileHarOut = new File(harFile.getParentFile(), fileHarOutShort);
            String regexFilterForPre = updateExcludeFilterFromDomains();
            try {
                // Execute
                this.btPrepareHar.setEnabled(false);
                this.labelStatus.setText("Preparing HAR ... ");
                this.labelStatus.setForeground(Color.BLACK);
                // prepareHar runs synchronously on the EDT, so the dialog is unresponsive until it
                // returns.
                prepareHar(harFile, fileHarOut, regexFilterForPre);
                this.btPrepareHar.setEnabled(true);
                // The field now points at the prepared HAR, so a following Convert uses it.
                this.fileHarInTextField.setText(fileHarOut.getAbsolutePath());
                this.labelStatus.setText("Prepare HAR Finished OK, fileHarOut="+fileHarOut.getAbsolutePath());
                this.labelStatus.setForeground(Color.BLACK);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.btPrepareHar.setEnabled(true);
                this.labelStatus.setText("Prepare HAR Finished KO, exception = "+ex);
                this.labelStatus.setForeground(Color.RED);
            }
        }
        
        if (action.equals("ACTION_INGEST")) {
            // Timing instrumentation: [0]=start, [1]=prepare, [2]=convert, [3]=upload, [4]=loadTree,
            // [5]=treeWalks, [6]=saveTree, [7]=insertGui, [8]=postImport
            long[] timings = new long[9];
            timings[0] = System.currentTimeMillis();

            String fileHarIn = this.fileHarInTextField.getText();
            File harFile = new File(fileHarIn);
            if (!harFile.canRead()) {
                this.labelStatus.setText("Please select a valid HAR or SAZ file using the Browse button above");
                this.labelStatus.setForeground(Color.RED);
                return;
            }

            // Block ingest if no domains are selected
            if (blockIfNoDomainsSelected()) {
                return;
            }

            // Convert SAZ to HAR locally first (with domain filtering), then continue ingest with the HAR
            if (fileHarIn.toLowerCase().endsWith(".saz")) {
                this.labelStatus.setText("Ingest: Converting SAZ locally...");
                this.labelStatus.setForeground(Color.BLUE);

                try {
                    Set<String> sazDomains = getSelectedDomains();
                    String convertedHar = DCAISazParser.convertToHar(harFile, sazDomains.isEmpty() ? null : sazDomains);
                    File convertedFile = File.createTempFile("saz-converted-", ".har", harFile.getParentFile());
                    convertedFile.deleteOnExit();
                    Files.writeString(convertedFile.toPath(), convertedHar, StandardCharsets.UTF_8);
                    this.fileHarInTextField.setText(convertedFile.getAbsolutePath());
                    harFile = convertedFile;
                    this.labelStatus.setText("Ingest: SAZ converted, preparing...");
                } catch (Exception sazEx) {
                    log.error("Error converting SAZ locally: {}", sazEx.getMessage(), sazEx);
                    this.labelStatus.setText("SAZ conversion failed: " + sazEx.getMessage());
                    this.labelStatus.setForeground(Color.RED);
                    // btIngest has not been disabled yet at this point, so the early return needs
                    // no re-enable.
                    return;
                }
            }
            String fileHarOutShort = generateTimestampedHarName(harFile.getName());
            File fileHarOut = new File(harFile.getParentFile(), fileHarOutShort);

            try {
                // === STEP 1: PREPARE HAR ===
                this.btIngest.setEnabled(false);
                this.labelStatus.setText("Ingest: Preparing HAR ... ");
                this.labelStatus.setForeground(Color.BLACK);

                String regexFilterForPreIng = updateExcludeFilterFromDomains();
                long tPrepareStart = System.currentTimeMillis();
                prepareHar(harFile, fileHarOut, regexFilterForPreIng);
                timings[1] = System.currentTimeMillis() - tPrepareStart;
                log.info("[PERF] prepareHar completed in {}ms", timings[1]);
                this.fileHarInTextField.setText(fileHarOut.getAbsolutePath());

                // Determine if AI strategy is active (changes the status messages)
                boolean useAiStrategy = assertionStrictnessCombo != null && "AI-Enhanced".equals(assertionStrictnessCombo.getSelectedItem());
                if (useAiStrategy) {
                    this.labelStatus.setText("Ingest: AI analysis + converting (this may take a moment)...");
                } else {
                    this.labelStatus.setText("Ingest: Converting and loading...");
                }
                this.labelStatus.setForeground(Color.BLUE);
                // The handler is still on the EDT and prepareHar just blocked it, so the label is
                // forced to paint now rather than after the handler returns.
                this.labelStatus.paintImmediately(this.labelStatus.getVisibleRect());

                // Read UI fields on EDT
                String fileJmxOut = this.fileJmxOutTextField != null ? this.fileJmxOutTextField.getText() : "";
                String recordXmlOut = this.fileRecordOutTextField != null ? this.fileRecordOutTextField.getText() : "";
                String regexFilterInclude = "";
                String regexFilterExclude = updateExcludeFilterFromDomains();
                if (fileJmxOut.trim().isEmpty()) {
                    // The default JMX name follows the prepared HAR, not the input. For example, a
                    // prepared "/rec/x_stamp.har" gives "/rec/x_stamp.jmx".
                    fileJmxOut = fileHarOut.getAbsolutePath().substring(0, fileHarOut.getAbsolutePath().lastIndexOf(".")) + ".jmx";
                }

                boolean useTimersSimular = this.isAddPauseCheckbox != null ? this.isAddPauseCheckbox.isSelected() : true;
                String createNewTransactionAfterRequestMsString = this.pauseBetweenUrlTextField != null ? this.pauseBetweenUrlTextField.getText() : "5000";
                long createNewTransactionAfterRequestMs = 0;
                if (!createNewTransactionAfterRequestMsString.isEmpty()) {
                    try {
                        createNewTransactionAfterRequestMs = Integer.parseInt(createNewTransactionAfterRequestMsString);
                        if (useTimersSimular && createNewTransactionAfterRequestMs > 0) {
                            useTimersSimular = true;
                        }
                    } catch (Exception err) {
                        log.warn("Error parsing long parameter , value = "+createNewTransactionAfterRequestMsString+", set to 0");
                        createNewTransactionAfterRequestMs = 0;
                    }
                }
                String pageNumberStartString = this.pageStartNumberTextField != null ? this.pageStartNumberTextField.getText() : "1";
                int pageNumberStart = 1;
                if (!pageNumberStartString.isEmpty()) {
                    try {
                        pageNumberStart = Integer.parseInt(pageNumberStartString);
                    } catch (Exception err) {
                        log.warn("Error parsing int parameter , value = "+pageNumberStartString+", set to 1");
                        pageNumberStart = 1;
                    }
                }
                if (pageNumberStart <= 0) {
                    pageNumberStart = 1;
                }

                String samplerNumberStartString = this.samplerStartNumberTextField != null ? this.samplerStartNumberTextField.getText() : "1";
                int samplerNumberStart = 1;
                if (!samplerNumberStartString.isEmpty()) {
                    try {
                        samplerNumberStart = Integer.parseInt(samplerNumberStartString);
                    } catch (Exception err) {
                        log.warn("Error parsing int parameter , value = "+samplerNumberStartString+", set to 1");
                        samplerNumberStart = 1;
                    }
                }
                if (samplerNumberStart <= 0) {
                    samplerNumberStart = 1;
                }

                boolean isRemoveCookieHeader = this.isRemoveCookieCheckbox != null ? this.isRemoveCookieCheckbox.isSelected() : true;
                boolean isRemoveCacheRequestHeader = this.isRemoveCacheRequestHeaderCheckbox != null ? this.isRemoveCacheRequestHeaderCheckbox.isSelected() : true;
                boolean isAddResultTreeRecord = this.isAddResultTreeRecordCheckbox != null ? this.isAddResultTreeRecordCheckbox.isSelected() : true;
                boolean isUseLrwrTransactionName = this.isUseLrwrTransactionNameCheckbox != null ? this.isUseLrwrTransactionNameCheckbox.isSelected(): false;
                boolean isWebSocketPDoornbosch = this.isWebSocketPDoornboschCheckbox != null ? this.isWebSocketPDoornboschCheckbox.isSelected(): false;
                boolean isEnableAssertions = this.isEnableAssertionsCheckbox != null ? this.isEnableAssertionsCheckbox.isSelected() : true;
                boolean isEnableCorrelation = this.isEnableCorrelationCheckbox != null ? this.isEnableCorrelationCheckbox.isSelected() : false;
                String assertionStrictness = "AI-Enhanced".equals(this.assertionStrictnessCombo != null ? this.assertionStrictnessCombo.getSelectedItem() : "Standard (Non-AI)") ? "strict" : "medium";

                String fLrwrInfo = "";
                if (isUseLrwrTransactionName) {
                    fLrwrInfo = "transaction_name";
                }

                // The CSV is resolved from the original field text, not the SAZ-converted or
                // prepared file. btIngest was disabled above, so it is re-enabled on this early
                // return.
                String externalFileInfoIn = resolveExternalTransactionInfoCsv(fileHarIn);
                if (!externalFileInfoIn.isEmpty()) {
                    File externalCsvFile = new File(externalFileInfoIn);
                    if (!externalCsvFile.canRead()) {
                        this.labelStatus.setText("Ingest KO, CAN'T READ CSV externalFileInfoIn = " + externalFileInfoIn);
                        this.labelStatus.setForeground(Color.RED);
                        this.btIngest.setEnabled(true);
                        return;
                    }
                }

                // Capture all variables needed by background threads as finals
                final String fFileJmxOut = fileJmxOut;
                final String fRecordXmlOut = recordXmlOut;
                final String fRegexFilterInclude = regexFilterInclude;
                final String fRegexFilterExclude = regexFilterExclude;
                final boolean fUseTimersSimular = useTimersSimular;
                final long fCreateNewTxnMs = createNewTransactionAfterRequestMs;
                final int fPageNumberStart = pageNumberStart;
                final int fSamplerNumberStart = samplerNumberStart;
                final boolean fRemoveCookie = isRemoveCookieHeader;
                final boolean fRemoveCache = isRemoveCacheRequestHeader;
                final boolean fAddResultTree = isAddResultTreeRecord;
                final boolean fWebSocket = isWebSocketPDoornbosch;
                final boolean fAssertions = isEnableAssertions;
                final boolean fCorrelation = isEnableCorrelation;
                final String fStrictness = assertionStrictness;
                final String fLrwr = fLrwrInfo;
                final String fExternalInfoCsv = externalFileInfoIn;
                final File fFileHarOut = fileHarOut;
                final File fHarFile = harFile; // SAZ-converted temp file or original HAR

                // Resolve user ID on EDT (safe to read UI state here)
                String userId;
                try {
                    userId = resolveHarUploadUserId();
                    log.debug("Resolved user ID for ingest upload: {}", userId);
                } catch (Exception e) {
                    log.error("Failed to resolve user ID for ingest upload", e);
                    this.labelStatus.setText("Upload failed: " + e.getMessage());
                    this.labelStatus.setForeground(Color.RED);
                    setButtonEnabled(btIngest, true);
                    return;
                }
                final String finalUploadUserId = userId;

                // Pre-compute project ID on EDT
                final String fPrecomputedProjectId = fHarFile.getName().replaceFirst("[.][^.]+$", "");

                // === STEP 2: PARALLEL UPLOAD + CONVERSION ===
                // Both start simultaneously. Post-conversion is deferred until BOTH complete.
                final CompletableFuture<UploadMetadata> uploadFuture = new CompletableFuture<>();
                // Set by upload cancellation, an exceeded quota or a conversion failure. The
                // conversion done() and the thenAcceptAsync callback both check it, so once it is
                // set nothing is loaded or inserted, whatever the future holds.
                final AtomicBoolean importAborted = new AtomicBoolean(false);
                uploadProgressBar.setIndeterminate(false);
                uploadProgressBar.setValue(0);
                uploadProgressBar.setString("0%");
                btCancelUpload.setEnabled(true);
                showProgressPanel();
                this.labelStatus.setText(useAiStrategy
                    ? "Ingest: Uploading + AI analysis (parallel)..."
                    : "Ingest: Uploading + converting (parallel)...");
                this.labelStatus.setForeground(Color.BLUE);
                this.labelStatus.paintImmediately(this.labelStatus.getVisibleRect());

                // Start parallel upload worker
                long tUploadStart = System.currentTimeMillis();
                log.debug("[PARALLEL] Creating HarUploadWorker for ingest file: {} (prepared from {})", fFileHarOut.getName(), fHarFile.getName());
                // The prepared HAR is the file uploaded, but the project ID comes from the
                // original name or the SAZ temp name. The status label is passed as null, so the
                // worker never overwrites the conversion messages.
                HarUploadWorker ingestUploadWorker = new HarUploadWorker(
                    fFileHarOut,
                    finalUploadUserId,
                    // Remove file extension for project ID (e.g., "sample.har" -> "sample")
                    fHarFile.getName().replaceFirst("[.][^.]+$", ""),
                    null,  // No custom metadata
                    fRegexFilterExclude,  // Exclude filter for tracking
                    uploadProgressBar,
                    null,  // Don't hijack labelStatus during conversion
                    btCancelUpload
                ) {
                    @Override
                    protected void done() {
                        super.done();
                        // Upload-only timing (not including conversion)
                        timings[3] = System.currentTimeMillis() - tUploadStart;
                        log.info("[PERF] HarUploadWorker completed in {}ms", timings[3]);
                        try {
                            // Handle cancellation
                            if (isCancelled()) {
                                log.debug("[PARALLEL] Upload was cancelled by user");
                                importAborted.set(true);  // Signal: no import should proceed
                                final String cancelPhase = "Upload cancelled";
                                SwingUtilities.invokeLater(() -> {
                                    DCAIHarImportGui.this.labelStatus.setText(cancelPhase);
                                    DCAIHarImportGui.this.labelStatus.setForeground(Color.ORANGE);
                                    hideProgressPanel();
                                    setButtonEnabled(btIngest, true);
                                });
                                // get() would throw CancellationException after a cancel, so this
                                // returns before reaching it. The future must still be completed
                                // or the conversion side would wait on it indefinitely.
                                uploadFuture.complete(null);  // Complete with null — post-processing is skipped via importAborted
                                return;
                            }

                            // Get upload result
                            DCAIHarUploader.UploadResult result = get();
                            UploadMetadata uploadMetadata = null;

                            if (result != null && result.isSuccess()) {
                                log.debug("[PARALLEL] HAR uploaded successfully, metadata available for UDV injection");
                                uploadMetadata = new UploadMetadata(
                                    finalUploadUserId,
                                    fHarFile.getName().replaceFirst("[.][^.]+$", ""),
                                    result.getFileName() != null ? result.getFileName() : fHarFile.getName(),
                                    result.getHarId(),
                                    result.getStoragePath()
                                );

                                // Store metadata in JMeter properties for ExternalBodyHelper
                                JMeterUtils.setProperty("dcai.har.user_id", finalUploadUserId);
                                JMeterUtils.setProperty("dcai.har.project_id", uploadMetadata.projectId);
                                JMeterUtils.setProperty("dcai.har.filename", uploadMetadata.fileName);
                                log.debug("Stored HAR metadata properties for ExternalBodyHelper: user={}, project={}, file={}", finalUploadUserId, uploadMetadata.projectId, uploadMetadata.fileName);

                                // Upload external bodies found next to the prepared HAR file
                                File harDirForIngest = (fFileHarOut != null) ? fFileHarOut.getParentFile() : null;
                                uploadExternalBodiesAsync(harDirForIngest, uploadMetadata, "Ingest");

                                // Update GUI — upload done, waiting for conversion
                                // Set indeterminate: robust against parallel workers sharing the bar
                                final String phase2Text = "✅ Upload complete. Converting test plan...";
                                SwingUtilities.invokeLater(() -> {
                                    // The bar switches to indeterminate because both workers share
                                    // it.
                                    uploadProgressBar.setIndeterminate(true);
                                    uploadProgressBar.setString("Converting...");
                                    DCAIHarImportGui.this.labelStatus.setText(phase2Text);
                                    DCAIHarImportGui.this.labelStatus.setForeground(Color.BLUE);
                                });

                                uploadFuture.complete(uploadMetadata);  // Complete on SUCCESS only
                            } else if (result != null && !result.isSuccess()) {
                                log.warn("[PARALLEL] HAR upload failed: {}", result.getMessage());
                                // An exceeded quota aborts the whole ingest. Any other upload
                                // failure only downgrades to an import without metadata.
                                if (isQuotaExceeded(result.getMessage())) {
                                    // Quota exceeded — abort entire ingest (no conversion, no insertion)
                                    importAborted.set(true);
                                    final String quotaSummary = buildQuotaStatusSummary(result.getMessage());
                                    final String fJmxOut = fFileJmxOut;
                                    // The second file handed to cleanup here is the prepared HAR,
                                    // whereas the Convert path passes the record XML path.
                                    final String fRecOut = fFileHarOut != null ? fFileHarOut.getAbsolutePath() : null;
                                    SwingUtilities.invokeLater(() -> {
                                        DCAIHarImportGui.this.labelStatus.setText(quotaSummary);
                                        DCAIHarImportGui.this.labelStatus.setForeground(Color.RED);
                                        maybeShowQuotaExceededMessage(result.getMessage());
                                        cleanupGeneratedFiles(fJmxOut, fRecOut);
                                        hideProgressPanel();
                                        setButtonEnabled(btIngest, true);
                                    });
                                    uploadFuture.complete(null);  // Complete with null — post-processing is skipped via importAborted
                                    return;
                                }
                                final String phase3Text = "⚠️ Upload failed, continuing conversion...";
                                SwingUtilities.invokeLater(() -> {
                                    uploadProgressBar.setIndeterminate(true);
                                    uploadProgressBar.setString("Converting...");
                                    DCAIHarImportGui.this.labelStatus.setText(phase3Text);
                                    DCAIHarImportGui.this.labelStatus.setForeground(Color.ORANGE);
                                });
                                uploadFuture.complete(null);  // Complete with null — downstream handles missing metadata
                            } else {
                                log.warn("[PARALLEL] HAR upload failed or returned no metadata");
                                // GUI update immediate — upload completed without metadata
                                final String phase3Text = "⚠️ Upload issue, continuing conversion...";
                                SwingUtilities.invokeLater(() -> {
                                    uploadProgressBar.setIndeterminate(true);
                                    uploadProgressBar.setString("Converting...");
                                    DCAIHarImportGui.this.labelStatus.setText(phase3Text);
                                    DCAIHarImportGui.this.labelStatus.setForeground(Color.ORANGE);
                                });
                                uploadFuture.complete(null);  // Complete with null — downstream handles missing metadata
                            }
                        } catch (CancellationException ce) {
                            log.debug("[PARALLEL] Upload cancelled (CancellationException)");
                            importAborted.set(true);  // Signal: no import should proceed
                            uploadFuture.complete(null);  // Must complete to prevent indefinite hang
                        } catch (Exception ex) {
                            log.warn("[PARALLEL] Upload worker exception: {}", ex.getMessage());
                            // Don't fail the whole operation - continue with conversion
                            uploadFuture.complete(null);  // Complete with null — downstream handles missing metadata
                        }
                    }
                };
                

                // Wire up cancel button
                btCancelUpload.addActionListener(e -> {
                    log.debug("User requested upload cancellation");
                    ingestUploadWorker.cancel(true);
                });

                // Start upload worker first (runs on background thread)
                log.debug("[PARALLEL] Executing HarUploadWorker...");
                ingestUploadWorker.execute();

                // === SwingWorker for background conversion (no EDT blocking) ===
                log.debug("[PARALLEL] Starting conversion SwingWorker in parallel with upload");
                new SwingWorker<Integer, Void>() {
                    @Override
                    protected Integer doInBackground() throws Exception {
                        long tConvertStart = System.currentTimeMillis();
                        try {
                            // SERVER-SIDE JMX GENERATION via callServerConvertHar()
                            log.info("[ServerJMX] Ingest path: using SERVER-SIDE generation (correlation={})", fCorrelation);
                            log.info("[ServerJMX] HAR: {}, JMX out: {}, assertions={}, strictness={}",
                                    fFileHarOut.getAbsolutePath(), fFileJmxOut, fAssertions, fStrictness);
                            try {
                                // projectId pre-computed on EDT (fPrecomputedProjectId)
                                return callServerConvertHar(
                                    fFileHarOut.getAbsolutePath(), fFileJmxOut,
                                    fUseTimersSimular, fRemoveCookie, fRemoveCache,
                                    fAssertions, fStrictness,
                                    fCorrelation,
                                    fPageNumberStart, fSamplerNumberStart,
                                    fPrecomputedProjectId,
                                    fExternalInfoCsv
                                );
                            } catch (RuntimeException serverEx) {
                                if (serverEx.getMessage() != null && serverEx.getMessage().contains("HTTP 404")) {
                                    // Fall back to client-side (no correlation)
                                    log.warn("[ServerJMX] Server endpoint returned 404 — falling back to CLIENT-SIDE generation");
                                    log.info("[ServerJMX] Ingest path: using CLIENT-SIDE generation (no correlation)");
                                    return HarForJMeter.generateJmxAndRecord(
                                        fFileHarOut.getAbsolutePath(),
                                        20000000,
                                        fFileJmxOut,
                                        fCreateNewTxnMs,
                                        fUseTimersSimular,
                                        fRemoveCookie,
                                        fRemoveCache,
                                        fRegexFilterInclude,
                                        fRegexFilterExclude,
                                        fRecordXmlOut,
                                        fPageNumberStart,
                                        fSamplerNumberStart,
                                        fLrwr,
                                        fAddResultTree,
                                        fWebSocket,
                                        "",
                                        fAssertions,
                                        fStrictness
                                    );
                                }
                                // Other RuntimeExceptions propagate
                                throw serverEx;
                            }
                        } finally {
                            // This sits in finally so that timings[2] is recorded even when both
                            // server and local generation throw.
                            timings[2] = System.currentTimeMillis() - tConvertStart;
                            log.info("[PERF] callServerConvertHar completed in {}ms", timings[2]);
                        }
                    }

                    @Override
                    protected void done() {
                        try {
                            log.info("[PARALLEL] Conversion worker done() entered");
                            // Extract LLM call count (rethrows RuntimeException from background thread)
                            int llmCallCount = get();
                            log.info("[PARALLEL] Conversion complete (llmCalls={})", llmCallCount);

                            // Consume credits for Quinn AI usage
                            if (llmCallCount > 0) {
                                consumeCreditsForQuinn(llmCallCount);
                            }

                            // Show quality warning if proceeding despite warnings
                            if ("warning".equals(lastHarQualityGrade) && lastHarQualityMessage != null) {
                                log.warn("[HARQuality] Proceeding with warning: {}", lastHarQualityMessage);
                                final String qualityMsg = lastHarQualityMessage;
                                SwingUtilities.invokeLater(() ->
                                    JOptionPane.showMessageDialog(messageDialog,
                                        qualityMsg,
                                        "HAR Quality Notice", JOptionPane.INFORMATION_MESSAGE)
                                );
                            }

                            // Check if upload was cancelled — skip all post-processing
                            if (importAborted.get()) {
                                log.info("[PARALLEL] Import aborted by upload worker — skipping post-processing");
                                return;
                            }

                            // Show whether the upload is still in progress
                            boolean uploadDone = uploadFuture.isDone();
                            log.info("[PARALLEL] Chaining post-processing on uploadFuture (uploadDone={})", uploadDone);
                            if (!uploadDone) {
                                labelStatus.setText("✅ Conversion complete. Waiting for upload...");
                                labelStatus.setForeground(Color.BLUE);
                                uploadProgressBar.setIndeterminate(true);
                                uploadProgressBar.setString("Uploading...");
                            } else {
                                labelStatus.setText("✅ Upload + conversion complete. Loading test plan...");
                                labelStatus.setForeground(Color.BLUE);
                                uploadProgressBar.setIndeterminate(true);
                                uploadProgressBar.setString("Processing...");
                            }

                            // Chain post-processing on BOTH upload and conversion
                            uploadFuture.thenAcceptAsync(uploadMeta -> {
                                // Check abort flag (safety net — upload worker already guards this)
                                if (importAborted.get()) {
                                    log.info("[PARALLEL] Import aborted — skipping post-processing in thenAcceptAsync");
                                    return;
                                }
                                log.info("[PARALLEL] thenAcceptAsync callback executing (uploadMeta={})", uploadMeta != null ? "present" : "null");
                                SwingUtilities.invokeLater(() -> {
                                try {
                                    uploadProgressBar.setIndeterminate(true);
                                    uploadProgressBar.setString("Processing...");

                                    if (uploadMeta == null) {
                                        // Upload failed — still load test plan (without upload metadata)
                                        log.warn("[PARALLEL] Upload returned no metadata — proceeding without upload data");
                                        labelStatus.setText("✅ Conversion complete. ⚠️ Upload failed. Loading test plan...");
                                        labelStatus.setForeground(Color.ORANGE);
                                    } else {
                                        labelStatus.setText("✅ Upload ✅ Conversion. Processing test plan...");
                                        labelStatus.setForeground(Color.BLUE);
                                    }

                                    // Load JMX and inject UUID tags + Settings block
                                    long tLoadStart = System.currentTimeMillis();
                                    // This runs on the EDT through invokeLater. Loading, the
                                    // transforms and the save all block the GUI for their whole
                                    // duration.
                                    HashTree jmxTree = SaveService.loadTree(new File(fFileJmxOut));
                                    timings[4] = System.currentTimeMillis() - tLoadStart;
                                    log.info("[PERF] SaveService.loadTree completed in {}ms", timings[4]);

                                    long tWalksStart = System.currentTimeMillis();
                                    injectUuidIntoSamplers(jmxTree);
                                    int zstdRemovedIngest = removeZstdFromAcceptEncoding(jmxTree);
                                    if (zstdRemovedIngest > 0) {
                                        log.debug("Removed 'zstd' from {} Accept-Encoding header(s) (ingest)", zstdRemovedIngest);
                                    }
                                    // Rename PAGE_* Transaction Controllers to clean names
                                try {
                                    int renameCountIngest = renamePageTransactionControllers(jmxTree);
                                    if (renameCountIngest > 0) {
                                        log.debug("Renamed {} PAGE_* Transaction Controller(s) (ingest)", renameCountIngest);
                                    }
                                } catch (Exception renameErr) {
                                    log.warn("Failed to rename PAGE_* Transaction Controllers (ingest): {}", renameErr.getMessage());
                                }
                                    try {
                                        // uploadMeta is null when the upload failed, and settings
                                        // are then injected without upload data.
                                        injectDcaiSettings(jmxTree, fFileHarOut.getAbsolutePath(), uploadMeta);
                                    } catch (Exception settingsEx) {
                                        log.warn("Failed to inject DCAI Settings UDV (ingest): {}", settingsEx.getMessage());
                                    }
                                    // Update existing pause actions to use ${DCAI_PAUSE} property
                                try {
                                    int pausesUpdatedIngest = updatePauseActions(jmxTree);
                                    if (pausesUpdatedIngest > 0) {
                                        log.debug("Updated {} existing pause actions to use ${} (ingest)", pausesUpdatedIngest, "DCAI_PAUSE");
                                    }
                                } catch (Exception pauseEx) {
                                    log.warn("Failed to update pause actions (ingest): {}", pauseEx.getMessage());
                                }
                                // Replace externalized request bodies with FileToString references
                                try {
                                    File jmxParentDir = new File(fFileJmxOut).getParentFile();
                                    int replaced = replaceExternalizedBodies(jmxTree, jmxParentDir);
                                    if (replaced > 0) {
                                        log.debug("Replaced {} externalized request bodies with FileToString references (ingest)", replaced);
                                    }
                                } catch (Exception bodyEx) {
                                    log.warn("Failed to replace externalized bodies (ingest): {}", bodyEx.getMessage());
                                }
                                // Configure HTTP Request Defaults with timeouts
                                try {
                                    int defaultsConfigured = configureHttpRequestDefaults(jmxTree);
                                    if (defaultsConfigured > 0) {
                                        log.debug("Configured {} HTTP Request Defaults element(s) with timeouts and implementation (ingest)", defaultsConfigured);
                                    }
                                } catch (Exception defaultsEx) {
                                    log.warn("Failed to configure HTTP Request Defaults (ingest): {}", defaultsEx.getMessage());
                                }
                                    timings[5] = System.currentTimeMillis() - tWalksStart;
                                    log.info("[PERF] JMX tree walks (7 transforms) completed in {}ms", timings[5]);

                                    long tSaveStart = System.currentTimeMillis();
                                    try (FileOutputStream jmx = new FileOutputStream(fFileJmxOut)) {
                                        SaveService.saveTree(jmxTree, jmx);
                                    }
                                    timings[6] = System.currentTimeMillis() - tSaveStart;
                                    log.info("[PERF] SaveService.saveTree completed in {}ms", timings[6]);

                                    final UploadMetadata finalUploadMetadata = uploadMeta;

                                    // Insert into JMeter GUI
                                    labelStatus.setText("✅ Upload ✅ Conversion ✅ Processed. Inserting into JMeter...");
                                    labelStatus.setForeground(Color.BLUE);

                                    // This is posted a second time so that the "Inserting into
                                    // JMeter" status can paint before the insert blocks the EDT.
                                    SwingUtilities.invokeLater(() -> {
                                        try {
                                            if (messageDialog != null) {
                                                messageDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                            }

                                            long tInsertStart = System.currentTimeMillis();
                                            insertLoadedTreeIntoJMeter(jmxTree, "ingest", fFileJmxOut);
                                            timings[7] = System.currentTimeMillis() - tInsertStart;
                                            log.info("[PERF] insertLoadedTreeIntoJMeter completed in {}ms", timings[7]);

                                            long tPostImportStart = System.currentTimeMillis();
                                            performPostImportActions(fFileJmxOut, finalUploadMetadata);
                                            timings[8] = System.currentTimeMillis() - tPostImportStart;
                                            log.info("[PERF] performPostImportActions completed in {}ms", timings[8]);

                                            // Frontend timing breakdown summary
                                            long totalMs = System.currentTimeMillis() - timings[0];
                                            log.info("[PERF] === INGEST COMPLETE === total={}ms (prepare={}ms, convert={}ms, upload={}ms, treeWalks={}ms, loadTree={}ms, saveTree={}ms, insertGui={}ms, postImport={}ms)",
                                                totalMs, timings[1], timings[2], timings[3], timings[5], timings[4], timings[6], timings[7], timings[8]);

                                            // Hide progress bar and reset to ready state
                                            hideProgressPanel();
                                            btIngest.setEnabled(true);
                                            String elapsed = String.format("%.1f", totalMs / 1000.0);
                                            if (!fRecordXmlOut.isEmpty()) {
                                                labelStatus.setText("✅ Ingest complete (" + elapsed + "s) — " + fFileJmxOut);
                                            } else {
                                                labelStatus.setText("✅ Ingest complete (" + elapsed + "s) — " + fFileJmxOut);
                                            }
                                            // Dark green marks success, distinct from the blue
                                            // used for in-progress states.
                                            labelStatus.setForeground(new Color(0, 128, 0));
                                        } catch (Exception loadEx) {
                                            log.error("Error inserting loaded tree into JMeter", loadEx);
                                            labelStatus.setText("Error inserting JMX: " + loadEx.getMessage());
                                            labelStatus.setForeground(Color.RED);
                                            setButtonEnabled(btIngest, true);
                                        } finally {
                                            if (messageDialog != null) {
                                                messageDialog.setCursor(Cursor.getDefaultCursor());
                                            }
                                        }
                                    });

                                } catch (Exception postEx) {
                                    log.error("[PARALLEL] Error in post-processing", postEx);
                                    labelStatus.setText("Error processing: " + postEx.getMessage());
                                    labelStatus.setForeground(Color.RED);
                                    hideProgressPanel();
                                    setButtonEnabled(btIngest, true);
                                }
                                }); // SwingUtilities.invokeLater
                            }).exceptionally(uploadEx -> {
                                log.error("[PARALLEL] Upload future completed exceptionally", uploadEx);
                                SwingUtilities.invokeLater(() -> {
                                    hideProgressPanel();
                                    labelStatus.setText("Error: upload failed unexpectedly — " + uploadEx.getMessage());
                                    labelStatus.setForeground(Color.RED);
                                    setButtonEnabled(btIngest, true);
                                });
                                return null;
                            });

                        } catch (Exception convertEx) {
                            log.error("[PARALLEL] Conversion failed", convertEx);
                            // The bar is returned to determinate mode so the next upload starts
                            // from a normal 0%.
                            uploadProgressBar.setIndeterminate(false);  // Reset to shared default
                            hideProgressPanel();
                            labelStatus.setText("Ingest Finished KO, exception = " + convertEx.getMessage());
                            labelStatus.setForeground(Color.RED);
                            setButtonEnabled(btIngest, true);
                            // Mark the import as aborted and complete uploadFuture
                            importAborted.set(true);
                            uploadFuture.complete(null);
                        }
                    }
                }.execute();

            } catch (Exception ex) {
                ex.printStackTrace();
                ee = ex;
                this.btIngest.setEnabled(true);
                this.labelStatus.setText("Ingest Finished KO, exception = "+ex);
                this.labelStatus.setForeground(Color.RED);
            }
        }

        
        if (action.equals("BROWSE_HAR_IN")) {
            fileHarInTextField.setText(showFileChooser(fileHarInTextField.getParent(), fileHarInTextField, false, new String[]{".har", ".saz"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);

            // Auto-scan domains after HAR file is selected
            String selectedHarPath = fileHarInTextField.getText();
            if (selectedHarPath != null && !selectedHarPath.trim().isEmpty()) {
                // The domain scan runs only when the chosen file exists and is readable, so a
                // cancelled or empty choice leaves the domain list as it was.
                File selectedHarFile = new File(selectedHarPath);
                if (selectedHarFile.exists() && selectedHarFile.canRead()) {
                    scanAndDisplayDomains(selectedHarFile);
                }
            }
        }

        if (action.equals("ACTION_SCAN_DOMAINS")) {
            String harPath = fileHarInTextField.getText();
            if (harPath == null || harPath.trim().isEmpty()) {
                this.labelStatus.setText("Please select a HAR/SAZ file first");
                this.labelStatus.setForeground(Color.RED);
                return;
            }
            File harFile = new File(harPath);
            if (harFile.exists() && harFile.canRead()) {
                scanAndDisplayDomains(harFile);
            } else {
                this.labelStatus.setText("Cannot read HAR/SAZ file for domain scanning");
                this.labelStatus.setForeground(Color.RED);
            }
        }

        if (action.equals("ACTION_SELECT_ALL_DOMAINS")) {
            selectAllDomains(true);
        }

        if (action.equals("ACTION_DESELECT_ALL_DOMAINS")) {
            selectAllDomains(false);
        }
        
        if (action.equals("BROWSE_JMX_OUT")) {
            fileJmxOutTextField.setText(showFileChooser(fileJmxOutTextField.getParent(), fileJmxOutTextField, false, new String[]{".jmx"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);
        }
        
        if (action.equals("BROWSE_RECORD_OUT")) {
            fileRecordOutTextField.setText(showFileChooser(fileRecordOutTextField.getParent(), fileRecordOutTextField, false, new String[]{".xml"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);
        }

        if (action.equals("BROWSE_EXTERNAL_FILE_IN")) {
            externalFileInfoInField.setText(showFileChooser(externalFileInfoInField.getParent(), externalFileInfoInField, false, new String[]{".csv"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);
        }

        if (action.equals("BROWSE_TXN_MARKERS_IN")) {
            txnMarkersInField.setText(showFileChooser(txnMarkersInField.getParent(), txnMarkersInField, false, new String[]{".json"}));
            this.labelStatus.setText("Status");
            this.labelStatus.setForeground(Color.BLACK);
        }

        if (action.equals("ACTION_CHECKBOX_WEBSOCKET")) {
            // The probe checks only that the WebSocket sampler class can be loaded. When it is
            // missing, Convert and Load is disabled because the generated plan could not be
            // opened. Unchecking the box re-enables it.
            if (this.isWebSocketPDoornboschCheckbox.isSelected()) {
                // Check plugins WebSocketsSamplers by Peter Doornbosch is installed
                try {
                    // ex in JMX <WSSampler guiclass="WebsocketGeneralSamplerGui" ...>
                    Class.forName("eu.luminis.jmeter.wssampler.WebsocketGeneralSampler");
                    log.debug("plugin \"WebSocket Samplers by Peter Doornbosch\" is present");
                } catch (ClassNotFoundException exPds) {
                    this.labelStatus.setText("You must install the plugin 'WebSocket Samplers by Peter Doornbosch' to open the JMeter generated script file");
                    this.labelStatus.setForeground(Color.RED);
                    this.btConvertAndLoad.setEnabled(false);
                }
            } else {
                this.labelStatus.setText("Status");
                this.labelStatus.setForeground(Color.BLACK);
                this.btConvertAndLoad.setEnabled(true);
            }
        }
    }
}
