package com.company;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import org.apache.jmeter.exceptions.IllegalUserActionException;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.action.Load;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.gui.util.EscapeDialog;
import org.apache.jmeter.gui.util.FocusRequester;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.gui.ComponentUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DCAI HAR Import GUI - HAR file import interface for DCAI
 */
public class DCAIHarImportGui extends AbstractAction implements ActionListener, UnsharedComponent, MenuCreator, Serializable {

    private static final Logger log = LoggerFactory.getLogger(DCAIHarImportGui.class);

    private EscapeDialog messageDialog;

    private JTextField labelStatus;

    private JPanel uploadProgressPanel;

    private Map<String, JCheckBox> domainCheckboxes;

    private Set<String> getSelectedDomains() {
        // LinkedHashSet keeps the checkbox map's iteration order; a null map gives an empty set.
        Set<String> selected = new LinkedHashSet<>();
        if (domainCheckboxes == null) {
            return selected;
        }

        for (Map.Entry<String, JCheckBox> entry : domainCheckboxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                selected.add(entry.getKey());
            }
        }
        return selected;
    }

    private boolean blockIfNoDomainsSelected() {
        // With no domain checkboxes there is nothing to choose, so the import is not blocked; it
        // is blocked only when boxes exist and none is ticked.
        if (domainCheckboxes == null || domainCheckboxes.isEmpty()) {
            return false;
        }
        if (!getSelectedDomains().isEmpty()) {
            return false;
        }

        // labelStatus must be set whenever checkboxes exist, because this path dereferences it.
        labelStatus.setText("Select at least one domain to import.");
        labelStatus.setForeground(Color.RED);
        JOptionPane.showMessageDialog(
                messageDialog,
                "Please select at least one domain before importing.\n\n"
                        + "Use the domain checkboxes to choose which domains to include in the test plan.",
                "No Domains Selected",
                JOptionPane.WARNING_MESSAGE);
        return true;
    }

    /**
     * Sanitise URL query parameters by URL-encoding special characters in parameter values/names.
     *
     * @param url The URL to sanitise
     * @return The sanitised URL with encoded query parameters
     */
    private String sanitiseUrl(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        try {
            // Check if URL has query parameters
            int queryIndex = url.indexOf('?');
            if (queryIndex == -1) {
                // No query parameters, return as-is
                return url;
            }

            // Split URL into base and query string
            String baseUrl = url.substring(0, queryIndex);
            // Everything after the first '?' is the query; later '?' characters are encoded as
            // part of parameters.
            String queryString = url.substring(queryIndex + 1);

            // Handle fragment identifier (after #)
            String fragment = "";
            // The fragment, with its '#', is appended back unencoded.
            int hashIndex = queryString.indexOf('#');
            if (hashIndex != -1) {
                fragment = queryString.substring(hashIndex);
                queryString = queryString.substring(0, hashIndex);
            }

            // Parse and encode query parameters
            StringBuilder encodedQuery = new StringBuilder();
            // String.split drops trailing empty pieces, so "a=1&" yields only "a=1", while
            // "a=1&&b=2" keeps an empty middle piece that is rebuilt as "a=1&&b=2".
            String[] params = queryString.split("&");

            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    encodedQuery.append("&");
                }

                String param = params[i];
                // Only the first '=' separates key from value: "a=b=c" becomes "a=b%3Dc". Spaces
                // become '+', and an existing "%20" is encoded again to "%2520".
                int equalsIndex = param.indexOf('=');

                if (equalsIndex == -1) {
                    // Parameter without value, just encode the whole thing
                    encodedQuery.append(URLEncoder.encode(param, StandardCharsets.UTF_8.toString()));
                } else {
                    // Parameter with key=value format
                    String key = param.substring(0, equalsIndex);
                    String value = param.substring(equalsIndex + 1);

                    // URL-encode both key and value
                    encodedQuery.append(URLEncoder.encode(key, StandardCharsets.UTF_8.toString()));
                    encodedQuery.append("=");
                    encodedQuery.append(URLEncoder.encode(value, StandardCharsets.UTF_8.toString()));
                }
            }

            // Reconstruct the URL
            return baseUrl + "?" + encodedQuery.toString() + fragment;

        } catch (Exception e) {
            // Any failure falls back to the unmodified URL, so callers never receive null for
            // non-null input.
            log.warn("Failed to sanitise URL '{}': {}, returning original", url, e.getMessage());
            return url; // Return original on error
        }
    }

    /**
     * Immutable result of a HAR upload: identifiers on success, or an error message.
     */
    private static class UploadMetadata {
        final String userId;
        final String projectId;
        final String fileName;
        final String harId;
        final String storagePath;
        final boolean success;
        final String errorMessage;

        UploadMetadata(String userId, String projectId, String fileName, String harId, String storagePath) {
            // The success constructor always sets success true and errorMessage null.
            this(userId, projectId, fileName, harId, storagePath, true, null);
        }

        UploadMetadata(String userId, String projectId, String fileName,
                       String harId, String storagePath,
                       boolean success, String errorMessage) {
            this.userId = userId;
            this.projectId = projectId;
            this.fileName = fileName;
            this.harId = harId;
            this.storagePath = storagePath;
            this.success = success;
            this.errorMessage = errorMessage;
        }

        static UploadMetadata error(String userId, String projectId, String errorMessage) {
            // Error results leave fileName, harId and storagePath null; only success results fill
            // them.
            return new UploadMetadata(userId, projectId, null, null, null, false, errorMessage);
        }
    }

    /**
     * Upload HAR file to DCAI service after checking the storage quota.
     *
     * @param harFile Original HAR file to upload
     * @param excludePatterns comma-separated exclude patterns used for server filtering
     * @return UploadMetadata describing the DCAI project/file identifiers or an error message
     */
    private UploadMetadata uploadHarFileSync(File harFile, String excludePatterns) {
        log.debug("=== uploadHarFileSync called ===");
        log.debug("HAR file parameter: {}", harFile);
        log.debug("Exclude patterns: {}", excludePatterns);

        String derivedProjectFallback = harFile != null && harFile.getName() != null ? harFile.getName() : "unknown";
        // Only a dot after the first character strips an extension, so "trace.har" gives "trace",
        // "a.b.har" gives "a.b", and ".har" stays ".har"; a null file or name gives "unknown".
        int extDot = derivedProjectFallback.lastIndexOf('.');
        if (extDot > 0) {
            derivedProjectFallback = derivedProjectFallback.substring(0, extDot);
        }
        String projectId = derivedProjectFallback;
        log.debug("Project ID: {}", projectId);

        String effectiveUserId;
        // The user id is resolved before the file is checked, so a missing key is reported even
        // for a null file, and that error carries the user "unknown".
        try {
            effectiveUserId = resolveHarUploadUserId();
        } catch (IllegalStateException ex) {
            String message = ex.getMessage() != null ? ex.getMessage()
                    : "User API key is required for HAR upload";
            log.error(message);
            return UploadMetadata.error("unknown", projectId, message);
        }

        if (harFile == null) {
            String message = "Cannot upload HAR file - file is null";
            log.error(message);
            return UploadMetadata.error(effectiveUserId, projectId, message);
        }

        if (!harFile.exists()) {
            String message = "Cannot upload HAR file - file does not exist: " + harFile.getAbsolutePath();
            log.error(message);
            return UploadMetadata.error(effectiveUserId, projectId, message);
        }

        if (!harFile.canRead()) {
            String message = "Cannot upload HAR file - file cannot be read: " + harFile.getAbsolutePath();
            log.error(message);
            return UploadMetadata.error(effectiveUserId, projectId, message);
        }

        log.debug("HAR file validated: {}", harFile.getAbsolutePath());

        try {
            // Check subscription tier file size limit before uploading
            long fileSize = harFile.length();
            double fileSizeMB = fileSize / (1024.0 * 1024.0);
            log.debug("Fetching storage quota from API for user: {}", effectiveUserId);

            // Get storage status from API
            DCAIHarUploader.StorageStatus storageStatus = DCAIHarUploader.getStorageStatus(effectiveUserId, projectId);
            if (!storageStatus.isSuccess()) {
                String message = String.format(
                        "Cannot verify storage quota: %s. Please check your API key and try again.",
                        storageStatus.getMessage());
                log.error(message);
                return UploadMetadata.error(effectiveUserId, projectId, message);
            }

            long maxFileSizeBytes = storageStatus.getMaxFileSize();
            String tierName = storageStatus.getSubscriptionTier();

            // The file-count limit is checked before the size limit, so a full account reports the
            // count even for an oversized file.
            if (storageStatus.getFilesCount() >= storageStatus.getFilesLimit()) {
                String message = String.format(
                        "File upload limit reached: %d/%d files used for %s tier. "
                                + "Please delete old files or upgrade subscription.",
                        storageStatus.getFilesCount(), storageStatus.getFilesLimit(), tierName);
                log.warn(message);
                return UploadMetadata.error(effectiveUserId, projectId, message);
            }

            // A file exactly at the byte limit is allowed. For example, 5,242,880 bytes prints as
            // 5.00 MB.
            if (fileSize > maxFileSizeBytes) {
                String message = String.format(
                        "File too large: %.2f MB (limit: %.0f MB for %s tier). "
                                + "Please use a smaller file or upgrade subscription.",
                        fileSizeMB, maxFileSizeBytes / (1024.0 * 1024.0), tierName);
                log.warn(message);
                return UploadMetadata.error(effectiveUserId, projectId, message);
            }

            log.debug("Starting HAR upload for: {} ({} bytes, {:.2f} MB, max allowed: {:.2f} MB)",
                    harFile.getName(), fileSize, fileSizeMB, maxFileSizeBytes / (1024.0 * 1024.0));

            if (excludePatterns != null && !excludePatterns.trim().isEmpty()) {
                log.debug("Upload will include exclude patterns: {}", excludePatterns);
            }

            // Direct upload to DCAI
            DCAIHarUploader.UploadResult result = DCAIHarUploader.uploadHarFile(
                    harFile, effectiveUserId, projectId, tierName, excludePatterns);

            if (result.isSuccess()) {
                log.debug("HAR upload completed successfully: {}", result.toString());
                return new UploadMetadata(
                        effectiveUserId,
                        projectId,
                        result.getFileName() != null ? result.getFileName() : harFile.getName(),
                        result.getHarId(),
                        result.getStoragePath());
            } else {
                String message = result.getMessage() != null ? result.getMessage() : "Upload failed";
                log.warn("HAR upload failed: {}", result.toString());
                return UploadMetadata.error(effectiveUserId, projectId, message);
            }

        } catch (Exception e) {
            String message = "Exception during upload: " + e.getMessage();
            log.error(message, e);
            return UploadMetadata.error(effectiveUserId, projectId, message);
        }
    }

    private void uploadHarFileAsync(File harFile, String excludePatterns) {
        // A new thread is started per call, and the returned metadata is not used, so outcomes
        // reach only the log.
        Thread uploaderThread = new Thread(() -> uploadHarFileSync(harFile, excludePatterns), "DCAI-HAR-Uploader");
        uploaderThread.start();
    }

    private boolean isQuotaExceeded(String errorMessage) {
        if (errorMessage == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercase match independent of the default locale. Any message
        // containing one of these words counts as a quota problem.
        String normalized = errorMessage.toLowerCase(Locale.ROOT);
        return normalized.contains("quota")
                || normalized.contains("files_limit")
                || normalized.contains("bytes_limit")
                || normalized.contains("too large")
                || normalized.contains("exceeds")
                || normalized.contains("file size");
    }

    private void cleanupGeneratedFiles(String... pathsToDelete) {
        // A null array is ignored, and null or empty paths inside it are skipped.
        if (pathsToDelete == null) {
            return;
        }

        for (String path : pathsToDelete) {
            deleteQuietly(path);
        }
    }

    private void deleteQuietly(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }

        try {
            File file = new File(path);
            // A missing file is not an error, and a failed delete is only logged, never thrown.
            if (file.exists() && !file.delete()) {
                log.debug("Could not delete temporary file: {}", file.getAbsolutePath());
            }
        } catch (Exception e) {
            log.debug("Failed to delete file '{}': {}", path, e.getMessage());
        }
    }

    /**
     * Clear stale external body files while preserving the parent directories.
     * Removes files but not the request-bodies/ and response-bodies/ directories themselves.
     *
     * @param baseDirectory the base directory containing the subdirectories to clear
     */
    private void clearExternalBodyDirectories(File baseDirectory) {
        if (baseDirectory == null) {
            return;
        }
        clearDirectoryContents(new File(baseDirectory, "request-bodies"));
        clearDirectoryContents(new File(baseDirectory, "response-bodies"));
    }

    /**
     * Clear all files from a directory without deleting the directory itself.
     *
     * @param dir the directory to clear contents from
     */
    private void clearDirectoryContents(File dir) {
        // Only plain files directly inside are deleted; subdirectories and their contents stay.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        // listFiles returns null on an I/O error, which is treated as nothing to clear.
        if (children == null) {
            return;
        }
        int deleted = 0;
        for (File child : children) {
            if (child.isFile()) {
                if (child.delete()) {
                    deleted++;
                } else {
                    log.debug("Could not delete stale external file: {}", child.getAbsolutePath());
                }
            }
        }
        if (deleted > 0) {
            log.debug("Cleared {} stale external body file(s) from: {}", deleted, dir.getName());
        }
    }

    /**
     * Thread-safe button enabling/disabling on the EDT.
     */
    private void setButtonEnabled(JButton button, boolean enabled) {
        if (button == null) {
            return;
        }

        // Off the event thread the change is queued, so it may not yet be visible when this
        // returns.
        if (SwingUtilities.isEventDispatchThread()) {
            button.setEnabled(enabled);
        } else {
            SwingUtilities.invokeLater(() -> button.setEnabled(enabled));
        }
    }

    /**
     * Insert a loaded HashTree into JMeter's GUI: clear the plan if the root is a TestPlan,
     * add the tree, then select, optionally fire sub_tree_loaded, expand and focus.
     */
    private void insertLoadedTreeIntoJMeter(HashTree tree, String source, String sourceFilePath) throws IllegalUserActionException {
        // The timings here feed only the debug log and have no effect on the load.
        long t0 = System.currentTimeMillis();

        // Both flags are read from properties on every call, so changes apply to the next load.
        final boolean DCAI_EXPAND_ALL_ON_LOAD =
                getBooleanProperty("dcai.jmeter.expand_all_on_load", false);
        final boolean DCAI_FIRE_SUB_TREE_LOADED_EVENT =
                getBooleanProperty("dcai.jmeter.fire_sub_tree_loaded_event", true);

        // JMeterUtils may not be initialised; Throwable is caught so a missing property setup
        // cannot abort the load.
        boolean onloadExpandTreeProp = false;
        try {
            onloadExpandTreeProp = JMeterUtils.getPropDefault("onload.expandtree", false);
        } catch (Throwable ignored) {
            // JMeterUtils not initialised; treat as false
        }

        boolean loadExpandTreeField = false;
        try {
            // Read Load.EXPAND_TREE reflectively
            Field f = Load.class.getDeclaredField("EXPAND_TREE");
            f.setAccessible(true);
            loadExpandTreeField = f.getBoolean(null);
        } catch (Throwable ignored) {
            // If the field is missing or inaccessible, treat as false
        }

        log.debug("[PERF] insertLoadedTreeIntoJMeter start ({}): onload.expandtree(prop)={}, Load.EXPAND_TREE={}, dcai.expandAll={}, dcai.fireEvent={}, jmxFilePath={}",
                source, onloadExpandTreeProp, loadExpandTreeField,
                DCAI_EXPAND_ALL_ON_LOAD, DCAI_FIRE_SUB_TREE_LOADED_EVENT, sourceFilePath);

        // Input is validated before any GUI change, so these errors leave the open plan untouched.
        if (tree == null) {
            throw new IllegalUserActionException("Empty TestPlan or error reading test plan - tree is null");
        }

        Object[] treeArray = tree.getArray();
        if (treeArray == null || treeArray.length == 0) {
            throw new IllegalUserActionException("Empty TestPlan or error reading test plan - tree has no root");
        }

        Object firstElement = treeArray[0];
        boolean isTestPlan = firstElement instanceof TestPlan;

        GuiPackage guiPackage = GuiPackage.getInstance();
        if (guiPackage == null) {
            throw new IllegalUserActionException("GuiPackage is not available - cannot insert tree");
        }

        // If the tree has a TestPlan root, clear the GUI tree using that TestPlan.
        long tClear0 = 0;
        long tClear = 0;
        // Only the first root element decides; clearing before addSubTree makes a TestPlan root
        // replace the open plan instead of nesting under it.
        if (isTestPlan) {
            tClear0 = System.currentTimeMillis();
            guiPackage.clearTestPlan((TestElement) firstElement);
            tClear = System.currentTimeMillis() - tClear0;
        }

        // Add the tree in a single call
        long tAdd0 = System.currentTimeMillis();
        HashTree newNodes = guiPackage.addSubTree(tree);
        long tAdd = System.currentTimeMillis() - tAdd0;

        // Set test plan file association after both clearing and adding are complete.
        if (sourceFilePath != null && !sourceFilePath.trim().isEmpty()) {
            try {
                guiPackage.setTestPlanFile(sourceFilePath);
                log.debug("[PERF] Set test plan file association: {}", sourceFilePath);
            } catch (Exception e) {
                log.warn("Failed to set test plan file association: {}", e.getMessage());
            }
        }

        long tUpd0 = System.currentTimeMillis();
        guiPackage.updateCurrentGui();
        long tUpd = System.currentTimeMillis() - tUpd0;

        MainFrame mainFrame = guiPackage.getMainFrame();
        // The subtree is already added by now, so throwing here leaves the loaded plan in the GUI
        // without selection, event or expansion.
        if (mainFrame == null) {
            throw new IllegalUserActionException("JMeter MainFrame is not available - cannot select tree");
        }

        JTree jTree = mainFrame.getTree();
        if (jTree == null) {
            throw new IllegalUserActionException("JMeter tree UI is not available - cannot select tree");
        }

        // Select inserted root node
        long tSel0 = System.currentTimeMillis();
        try {
            // The elements returned by addSubTree are checked for JMeterTreeNode before a
            // selection path is built from them.
            Object[] inserted = (newNodes != null) ? newNodes.getArray() : null;
            if (inserted != null && inserted.length > 0 && inserted[0] instanceof JMeterTreeNode) {
                jTree.setSelectionPath(new TreePath(((JMeterTreeNode) inserted[0]).getPath()));
            }
        } catch (Exception e) {
            // Non-fatal
            log.warn("Failed to select inserted root node: {}", e.getMessage());
        }
        long tSel = System.currentTimeMillis() - tSel0;

        // Optionally fire the sub_tree_loaded event for the last top-level subtree
        long tEvent = 0;
        if (DCAI_FIRE_SUB_TREE_LOADED_EVENT) {
            long tEvent0 = System.currentTimeMillis();
            try {
                HashTree subTree = guiPackage.getCurrentSubTree();
                if (subTree != null && subTree.size() > 0) {
                    // The size() > 0 guard keeps the index at 0 or above; with three top-level
                    // keys the event carries the subtree of the third.
                    HashTree topLevel = subTree.get(subTree.getArray()[subTree.size() - 1]);
                    ActionEvent event =
                            new ActionEvent(topLevel, ActionEvent.ACTION_PERFORMED,
                                    "sub_tree_loaded");
                    ActionRouter.getInstance().actionPerformed(event);
                }
            } catch (Exception e) {
                log.warn("Failed to fire sub_tree_loaded event: {}", e.getMessage());
            }
            tEvent = System.currentTimeMillis() - tEvent0;
        }

        // Expand, select the first child and focus the tree
        long tExp0 = System.currentTimeMillis();
        try {
            if (DCAI_EXPAND_ALL_ON_LOAD) {
                // getRowCount() is re-read on every pass, so rows revealed by expanding earlier
                // rows are expanded too.
                for (int i = 0; i < jTree.getRowCount(); i++) {
                    jTree.expandRow(i);
                }
            } else {
                // Expand only root
                jTree.expandRow(0);
            }

            // Row 1 is the first child of the root once the root is expanded.
            if (jTree.getRowCount() > 1) {
                TreePath firstChild = jTree.getPathForRow(1);
                if (firstChild != null) {
                    jTree.setSelectionPath(firstChild);
                }
            }
            FocusRequester.requestFocus(jTree);
        } catch (Exception e) {
            log.warn("Failed during tree expand/focus: {}", e.getMessage());
        }
        long tExp = System.currentTimeMillis() - tExp0;

        long t1 = System.currentTimeMillis();
        log.debug("[PERF] insertLoadedTreeIntoJMeter completed ({}): isTestPlan={}, clear={}ms, add={}ms, updateGui={}ms, select={}ms, event={}ms, expand={}ms, total={}ms",
                source, isTestPlan, tClear, tAdd, tUpd, tSel, tEvent, tExp, (t1 - t0));
    }

    /**
     * Show upload progress panel in the message dialog
     */
    private void showProgressPanel() {
        if (uploadProgressPanel != null) {
            uploadProgressPanel.setVisible(true);
            // Showing or hiding the panel changes the dialog's preferred size, hence pack and
            // recentre.
            uploadProgressPanel.revalidate();
            if (messageDialog != null) {
                messageDialog.pack();
                ComponentUtil.centerComponentInWindow(messageDialog);
            }
        }
    }

    /**
     * Hide upload progress panel
     */
    private void hideProgressPanel() {
        if (uploadProgressPanel != null) {
            uploadProgressPanel.setVisible(false);
            uploadProgressPanel.revalidate();
            if (messageDialog != null) {
                messageDialog.pack();
                ComponentUtil.centerComponentInWindow(messageDialog);
            }
        }
    }

    private void maybeShowQuotaExceededMessage(String errorMessage) {
        if (!isQuotaExceeded(errorMessage)) {
            return;
        }
        final String details = buildQuotaExceededMessage(errorMessage);
        // The title is chosen from the same "too large" text that isQuotaExceeded accepts.
        final String title = errorMessage != null && errorMessage.toLowerCase(Locale.ROOT).contains("too large")
                ? "File size limit exceeded" : "Storage quota exceeded";

        // The dialog is queued on the event thread, so this may be called from the uploader
        // thread.
        SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(
                        messageDialog != null ? messageDialog : null,
                        details,
                        title,
                        JOptionPane.ERROR_MESSAGE));
    }

}
