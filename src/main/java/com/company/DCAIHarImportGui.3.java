package com.company;
import io.garsavan.jmeter.rag.TestPlanIndexer;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.config.ConfigTestElement;
import org.apache.jmeter.control.TransactionController;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.apache.jmeter.gui.util.EscapeDialog;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase;
import org.apache.jmeter.protocol.http.util.HTTPArgument;
import org.apache.jmeter.sampler.TestAction;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.testelement.property.CollectionProperty;
import org.apache.jmeter.testelement.property.JMeterProperty;
import org.apache.jmeter.testelement.property.TestElementProperty;
import org.apache.jorphan.collections.HashTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swing GUI for importing a HAR file into a JMeter test plan.
 * Contributes its menu entries through {@link MenuCreator}.
 */
public class DCAIHarImportGui extends AbstractAction implements ActionListener, UnsharedComponent, MenuCreator, Serializable {

    private static final Logger log = LoggerFactory.getLogger(DCAIHarImportGui.class);

    // Verbose debug logging for UUID tagging and RAG indexing (set via -Ddcai.verbose.debug=true)
    private static final boolean VERBOSE_DEBUG = Boolean.parseBoolean(System.getProperty("dcai.verbose.debug", "false"));

    /**
     * Case-insensitive, with optional whitespace before "PAGE_" and before the digits. Group 2 is
     * everything after the digits. For example, "page_ 7-Login" yields 7 and "-Login".
     */
    private static final Pattern PAGE_TRANSACTION_NAME_PATTERN =
            Pattern.compile("^\\s*PAGE_\\s*(\\d+)(.*)$", Pattern.CASE_INSENSITIVE);

    private EscapeDialog messageDialog;
    private JComboBox<String> httpImplementationCombo;
    private JTextField labelStatus;

    /**
     * Built by the short constructor for a successful upload, or by error() with a message. In the
     * error case, fileName, harId and storagePath are null.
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

        static UploadMetadata error(String userId, String projectId, String errorMessage) {
            return new UploadMetadata(userId, projectId, null, null, null, false, errorMessage);
        }
    }

    /**
     * Sets a random UUID in the {@code tag.uuid} property of every HTTP sampler in the provided tree
     * that does not have one yet.
     */
    private void injectUuidIntoSamplers(HashTree tree) {
        if (tree == null) return;
        for (Object o : tree.list()) {
            if (o instanceof TestElement) {
                TestElement te = (TestElement) o;
                if (te instanceof HTTPSamplerBase) {
                    String existing = te.getPropertyAsString("tag.uuid");
                    // Existing ids are kept, so re-running over the same tree does not change
                    // samplers that are already tagged.
                    if (existing == null || existing.isEmpty()) {
                        te.setProperty("tag.uuid", UUID.randomUUID().toString());
                    }
                }
            }

            // Children are reached through getTree, so the walk covers every depth of the plan.
            HashTree sub = tree.getTree(o);
            if (sub != null) {
                injectUuidIntoSamplers(sub);
            }
        }
    }

    /**
     * Update all pause actions (TestAction with action=PAUSE) to use the ${DCAI_PAUSE} variable.
     * @return the number of pause actions updated
     */
    private int updatePauseActions(HashTree tree) {
        if (tree == null) return 0;
        int count = 0;
        for (Object o : tree.list()) {
            if (o instanceof TestElement) {
                TestElement te = (TestElement) o;
                if (te instanceof TestAction) {
                    TestAction action = (TestAction) te;
                    // action 1 = Pause
                    if (action.getAction() == 1) {
                        // Set duration to the ${DCAI_PAUSE} variable reference
                        action.setDuration("${DCAI_PAUSE}");
                        count++;
                        log.debug("Updated pause action '{}' to use ${}", action.getName(), "DCAI_PAUSE");
                    }
                }
            }
            HashTree sub = tree.getTree(o);
            if (sub != null) {
                count += updatePauseActions(sub);
            }
        }
        return count;
    }

    /**
     * Rename Transaction Controllers that represent a "page" to use a zero-padded 3-digit number prefix.
     * Example: "PAGE_1_LOGIN" -> "001_LOGIN", "PAGE_2_CHECKOUT" -> "002_CHECKOUT".
     * @return the number of transaction controllers renamed
     */
    private int renamePageTransactionControllers(HashTree tree) {
        if (tree == null) return 0;
        int count = 0;
        for (Object o : tree.list()) {
            if (o instanceof TransactionController) {
                TransactionController tc = (TransactionController) o;
                String name = tc.getName();
                if (name != null) {
                    Matcher m = PAGE_TRANSACTION_NAME_PATTERN.matcher(name);
                    if (m.matches()) {
                        String numStr = m.group(1);
                        String suffix = m.group(2) != null ? m.group(2) : "";
                        int num = 0;
                        try {
                            // A digit run too large for int throws here. The value then stays 0,
                            // so the name is left untouched, as it is for "PAGE_0".
                            num = Integer.parseInt(numStr);
                        } catch (Exception ignored) {}
                        if (num > 0) {
                            // Remove any leading separators from suffix like '_', '-', ':', or spaces
                            String cleanSuffix = suffix.replaceFirst("^\\s*[_\\-:\\s]+", "");
                            // Numbers of four or more digits are not truncated: 1234 gives
                            // "1234_". An empty suffix gives just "001_".
                            String newName = String.format("%03d_", num) + cleanSuffix;
                            // A renamed name no longer matches the pattern, so running this again
                            // changes and counts nothing.
                            if (!newName.equals(name)) {
                                tc.setName(newName);
                                count++;
                            }
                        }
                    }
                }
            }
            HashTree sub = tree.getTree(o);
            if (sub != null) {
                count += renamePageTransactionControllers(sub);
            }
        }
        return count;
    }

    /**
     * Returns how many Accept-Encoding headers were rewritten or removed across the whole tree.
     */
    private int removeZstdFromAcceptEncoding(HashTree tree) {
        if (tree == null) {
            return 0;
        }
        int removed = 0;
        for (Object node : tree.list()) {
            if (node instanceof HeaderManager) {
                HeaderManager headerManager = (HeaderManager) node;
                removed += cleanseAcceptEncoding(headerManager);
            }
            HashTree sub = tree.getTree(node);
            if (sub != null) {
                removed += removeZstdFromAcceptEncoding(sub);
            }
        }
        return removed;
    }

    private int cleanseAcceptEncoding(HeaderManager headerManager) {
        if (headerManager == null) {
            return 0;
        }
        CollectionProperty headers = headerManager.getHeaders();
        if (headers == null) {
            return 0;
        }
        int changes = 0;
        // Iterates backwards because remove(i) shifts later entries down. A forward loop would
        // skip the header after each removed one.
        for (int i = headers.size() - 1; i >= 0; i--) {
            Header header = extractHeader(headers.get(i));
            if (header == null) {
                continue;
            }
            if ("Accept-Encoding".equalsIgnoreCase(header.getName())) {
                String cleaned = cleanseAcceptEncodingValue(header.getValue());
                // A null result means nothing but zstd remained, or the value itself was null, so
                // the whole header is dropped rather than left empty.
                if (cleaned == null) {
                    headerManager.remove(i);
                    changes++;
                } else if (!cleaned.equals(header.getValue())) {
                    header.setValue(cleaned);
                    changes++;
                }
            }
        }
        return changes;
    }

    /**
     * A header can be stored either as a TestElementProperty wrapping the Header or as a property
     * whose object value is the Header. Both shapes are accepted, and anything else yields null.
     */
    private Header extractHeader(JMeterProperty prop) {
        if (prop == null) {
            return null;
        }
        if (prop instanceof TestElementProperty) {
            TestElement te = ((TestElementProperty) prop).getElement();
            if (te instanceof Header) {
                return (Header) te;
            }
        }
        Object value = prop.getObjectValue();
        if (value instanceof Header) {
            return (Header) value;
        }
        return null;
    }

    /**
     * Returns the original value unchanged when no zstd token is present, null when nothing else
     * would remain, and otherwise the surviving tokens joined with ", ". For example, "gzip,
     * zstd;q=0.5, br" becomes "gzip, br", and "zstd" alone becomes null.
     */
    private String cleanseAcceptEncodingValue(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        List<String> keep = new ArrayList<>();
        boolean removed = false;
        for (String part : parts) {
            String trimmed = part.trim();
            // Empty entries such as those from "gzip,,br" are dropped, but this only changes the
            // value when a zstd token was also removed.
            if (trimmed.isEmpty()) {
                continue;
            }
            String token = trimmed;
            // Only the coding name before any ';' is compared, so "zstd;q=0.5" matches. Kept
            // tokens retain their parameters.
            int semicolon = token.indexOf(';');
            if (semicolon >= 0) {
                token = token.substring(0, semicolon).trim();
            }
            if ("zstd".equalsIgnoreCase(token)) {
                removed = true;
                continue;
            }
            keep.add(trimmed);
        }
        if (!removed) {
            return value;
        }
        if (keep.isEmpty()) {
            return null;
        }
        return String.join(", ", keep);
    }

    /**
     * Configure HTTP Request Defaults elements where the settings are not yet set:
     * - Set connect_timeout to 60 seconds (60000ms)
     * - Set response_timeout to 120 seconds (120000ms)
     * - Set implementation to the user's selected implementation (HttpClient4 if none is selected)
     * @return the number of HTTP Request Defaults configured
     */
    private int configureHttpRequestDefaults(HashTree tree) {
        if (tree == null) return 0;
        int count = 0;
        for (Object o : tree.list()) {
            if (o instanceof ConfigTestElement) {
                ConfigTestElement configElement = (ConfigTestElement) o;

                // Check if this is an HTTP Request Defaults element
                // HTTP Request Defaults is a ConfigTestElement with specific GUI class
                String guiClass = configElement.getPropertyAsString(TestElement.GUI_CLASS);
                if ("org.apache.jmeter.protocol.http.config.gui.HttpDefaultsGui".equals(guiClass)) {

                    // Set connect timeout to 60 seconds
                    String connectTimeout = configElement.getPropertyAsString(HTTPSamplerBase.CONNECT_TIMEOUT);
                    // A blank or whitespace-only value counts as unset, and any existing value is
                    // preserved.
                    if (connectTimeout == null || connectTimeout.trim().isEmpty()) {
                        configElement.setProperty(HTTPSamplerBase.CONNECT_TIMEOUT, "60000");
                        log.debug("Set HTTP Request Defaults connect_timeout to {}", "60000");
                    }

                    // Set response timeout to 120 seconds
                    String responseTimeout = configElement.getPropertyAsString(HTTPSamplerBase.RESPONSE_TIMEOUT);
                    if (responseTimeout == null || responseTimeout.trim().isEmpty()) {
                        configElement.setProperty(HTTPSamplerBase.RESPONSE_TIMEOUT, "120000");
                        log.debug("Set HTTP Request Defaults response_timeout to {}", "120000");
                    }

                    // Determine user's selected HTTP implementation
                    String selectedImpl = "HttpClient4"; // Default fallback
                    // When the combo is absent or has no selection, "HttpClient4" is used.
                    if (httpImplementationCombo != null && httpImplementationCombo.getSelectedItem() != null) {
                        selectedImpl = (String) httpImplementationCombo.getSelectedItem();
                    }

                    // Configure HTTP Request Defaults implementation to user's selected implementation
                    String defaultImpl = configElement.getPropertyAsString(HTTPSamplerBase.IMPLEMENTATION);
                    if (defaultImpl == null || defaultImpl.trim().isEmpty()) {
                        configElement.setProperty(HTTPSamplerBase.IMPLEMENTATION, selectedImpl);
                        log.debug("Set HTTP Request Defaults implementation to {}", selectedImpl);
                    }

                    // Counted for every HTTP Request Defaults element found, even when all three
                    // settings were already set.
                    count++;
                }
            }
            HashTree sub = tree.getTree(o);
            if (sub != null) {
                count += configureHttpRequestDefaults(sub);
            }
        }
        return count;
    }

    /**
     * Scans the test plan tree for HTTPSamplerBase elements that have externalized body headers
     * ({@code X-DCAI-External-Body}) in their HeaderManager.
     *
     * This method replaces such headers with a portable JMeter FileServer reference that works both
     * locally and when running on remote JMeter engines:
     * - Removes the temporary header
     * - Sets postBodyRaw=true
     * - Clears all arguments
     * - Adds ONE argument with name="" and value="${__eval(${__groovy(com.company.ExternalBodyHelper.getBody(java.net.URLDecoder.decode(\"encoded-path\"\, \"UTF-8\")),)})}"
     *
     * @param tree the test plan tree to process
     * @param jmxFile the JMX file being processed
     * @return the number of samplers that had external bodies replaced
     */
    private int replaceExternalizedBodies(HashTree tree, File jmxFile) {
        if (tree == null) return 0;
        int count = 0;

        for (Object o : tree.list()) {
            if (o instanceof HTTPSamplerBase) {
                HTTPSamplerBase sampler = (HTTPSamplerBase) o;
                HashTree samplerTree = tree.getTree(o);

                // Find the HeaderManager with our temporary external body header
                HeaderManager hm = null;
                String externalBodyPath = null;
                if (samplerTree != null) {
                    for (Object child : samplerTree.list()) {
                        if (child instanceof HeaderManager) {
                            hm = (HeaderManager) child;
                            break;
                        }
                    }
                }

                if (hm != null) {
                    CollectionProperty headers = hm.getHeaders();
                    if (headers != null) {
                        for (int i = 0; i < headers.size(); i++) {
                            Header h = extractHeader(headers.get(i));
                            if (h != null && "X-DCAI-External-Body".equalsIgnoreCase(h.getName())) {
                                externalBodyPath = h.getValue();
                                // Remove the temporary header
                                hm.remove(i);
                                log.debug("Found externalized body header for sampler '{}': {}", sampler.getName(), externalBodyPath);
                                break;
                            }
                        }
                    }
                }

                // If we found an external body header, replace it with FileServer reference
                if (externalBodyPath != null && !externalBodyPath.isEmpty()) {
                    try {
                        // Build the FileServer reference in the required format:
                        // ${__eval(${__groovy(com.company.ExternalBodyHelper.getBody(java.net.URLDecoder.decode("encoded-path"\, "UTF-8")),)})}
                        // Normalize Windows backslashes to forward slashes for robust parsing in Groovy
                        String portablePath = externalBodyPath.replace("\\", "/");
                        // URL-encode the path so it is passed to Groovy as literal text only
                        String encodedPath = URLEncoder.encode(portablePath, "UTF-8");
                        // The "\\," in the Java source puts a backslash-escaped comma into the
                        // function text. That keeps the decode call's comma from being read as a
                        // __groovy argument separator. The trailing "," before ")" leaves
                        // __groovy's second argument, the result variable name, empty.
                        String modernRef = "${__eval(${__groovy(" +
                                "com.company.ExternalBodyHelper.getBody(java.net.URLDecoder.decode(\"" + encodedPath + "\"\\, \"UTF-8\"))," +
                                ")})}";

                        // Raw body, so JMeter doesn't parse it as form parameters
                        sampler.setPostBodyRaw(true);

                        // Replace the sampler's post body with the FileServer reference
                        Arguments samplerArgs = sampler.getArguments();
                        // Clearing first leaves exactly one unnamed argument, whose value is sent
                        // as the raw body. With setAlwaysEncoded(false), JMeter does not
                        // URL-encode that value.
                        samplerArgs.clear();
                        HTTPArgument arg = new HTTPArgument("", modernRef, false);
                        arg.setAlwaysEncoded(false);
                        samplerArgs.addArgument(arg);

                        log.debug("Replaced externalized body in sampler '{}' with portable FileServer reference: {}", sampler.getName(), externalBodyPath);
                        count++;
                    } catch (Exception ex) {
                        log.warn("Failed to replace externalized body for sampler '{}': {}", sampler.getName(), ex.getMessage());
                    }
                }
            }

            // Recursion also descends into the sampler's own subtree, so nested samplers are
            // handled too.
            HashTree sub = tree.getTree(o);
            if (sub != null) {
                count += replaceExternalizedBodies(sub, jmxFile);
            }
        }

        return count;
    }

    private boolean hasExternalBodies(File jmxFile) {
        if (jmxFile == null) {
            return false;
        }
        // Both subdirectories are resolved under the given path, and a match in either one is
        // enough.
        File requestDir = new File(jmxFile, "request-bodies");
        if (hasFilesInDir(requestDir)) {
            return true;
        }
        File responseDir = new File(jmxFile, "response-bodies");
        return hasFilesInDir(responseDir);
    }

    private boolean hasFilesInDir(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return false;
        }
        // listFiles returns null on an I/O error, which is treated as no files. Only regular files
        // directly inside the directory count.
        File[] files = dir.listFiles(f -> f != null && f.isFile());
        return files != null && files.length > 0;
    }

    private void uploadExternalBodiesAsync(File jmxFile, UploadMetadata meta, String harFileName) {
        // Uploads run only after a successful upload that produced a HAR id and file name, and
        // only when body files exist.
        if (meta == null || !meta.success || jmxFile == null) {
            return;
        }
        if (meta.harId == null || meta.fileName == null) {
            return;
        }
        if (!hasExternalBodies(jmxFile)) {
            return;
        }

        Thread uploadThread = new Thread(() -> {
            DCAIHarUploader.ExternalUploadResult result = DCAIHarUploader.uploadExternalFiles(
                    jmxFile,
                    meta.userId,
                    meta.projectId,
                    meta.harId,
                    meta.fileName,
                    null
            );

            // A null result leaves the status label unchanged. So does a successful result with
            // zero files uploaded.
            if (result == null) {
                return;
            }

            // The label is Swing state, so it is updated on the event dispatch thread rather than
            // the upload thread.
            SwingUtilities.invokeLater(() -> {
                if (!result.isSuccess()) {
                    labelStatus.setText(harFileName + ": External upload failed - " + result.getMessage());
                    labelStatus.setForeground(Color.ORANGE);
                } else if (result.getFilesUploaded() > 0) {
                    labelStatus.setText(harFileName + ": External bodies uploaded (" + result.getFilesUploaded() + ")");
                    labelStatus.setForeground(Color.BLUE);
                }
            });
        }, "DCAI-ExternalUpload-" + harFileName);

        // A daemon thread, so a pending upload does not keep the JVM running when JMeter exits.
        uploadThread.setDaemon(true);
        uploadThread.start();
    }

    /**
     * Perform post-import actions without upload metadata; RAG indexing is then skipped.
     */
    private void performPostImportActions(String jmxFilePath) {
        performPostImportActions(jmxFilePath, null);
    }

    /**
     * Perform post-import actions:
     * - Toggle the DCAI panel on (if not already visible)
     * - Expand the DCAI panel
     * - Insert the DCAI Results Visualiser into the test plan
     * - Clear QA panel for new test plan
     * - Trigger RAG indexing for the imported JMX file
     * - Close the import window
     * 
     * @param jmxFilePath The path to the generated JMX file for RAG indexing
     * @param uploadMeta Upload metadata containing userId, projectId, harId (may be null if upload failed)
     */
    private void performPostImportActions(String jmxFilePath, UploadMetadata uploadMeta) {
        // Each step has its own try, so one failing step is logged and the later steps still run.
        // The outer catch covers anything thrown outside them.
        try {
            if (VERBOSE_DEBUG) log.info("[POST-IMPORT] performPostImportActions called with jmxPath: {}, uploadMeta: {}", jmxFilePath, 
                uploadMeta != null ? "userId=" + uploadMeta.userId + ",projectId=" + uploadMeta.projectId + ",harId=" + uploadMeta.harId : "null");
            log.debug("Performing post-import actions: toggling DCAI panel, inserting visualiser, and closing import window");

            // 1. Toggle the DCAI panel on (show it)
            try {
                if (!GeminiSidePanelPlugin.isPanelVisible()) {
                    GeminiSidePanelPlugin.toggleGeminiPanel();
                    log.debug("DCAI panel toggled on successfully");
                } else {
                    log.debug("DCAI panel already visible; skipping toggle");
                }
            } catch (Exception e) {
                log.warn("Failed to toggle DCAI panel: {}", e.getMessage());
            }

            // 2. Expand the DCAI panel
            try {
                GeminiSidePanel panel = GeminiSidePanelPlugin.getSidePanel();
                if (panel != null) {
                    panel.ensureExpanded();
                    log.debug("DCAI panel expansion confirmed");
                } else {
                    log.debug("DCAI panel instance not available for expansion");
                }
            } catch (Exception e) {
                log.warn("Failed to expand DCAI panel: {}", e.getMessage());
            }

            // 3. Insert the DCAI Results Visualiser into the test plan
            try {
                addDCAIResultsVisualiserToTestPlan();
                log.debug("DCAI Results Visualiser inserted successfully");
            } catch (Exception e) {
                log.warn("Failed to insert DCAI Results Visualiser: {}", e.getMessage());
            }

            // 4. Clear QA panel for the new test plan
            try {
                QAPanel.clearOnTestPlanChange();
                log.debug("QA panel cleared for new test plan");
            } catch (Exception e) {
                log.warn("Failed to clear QA panel: {}", e.getMessage());
            }

            // 5. Trigger RAG indexing for the imported test plan
            if (VERBOSE_DEBUG) log.info("[RAG] Starting RAG indexing trigger...");
            try {
                if (jmxFilePath != null && !jmxFilePath.isEmpty()) {
                    File jmxFile = new File(jmxFilePath);
                    if (VERBOSE_DEBUG) log.info("[RAG] JMX file exists: {}, path: {}", jmxFile.exists(), jmxFilePath);
                    if (jmxFile.exists()) {
                        TestPlanIndexer.IndexContext indexContext = null;
                        
                        // Create IndexContext from uploadMeta if available
                        if (uploadMeta != null && uploadMeta.userId != null && uploadMeta.projectId != null) {
                            indexContext = new TestPlanIndexer.IndexContext(
                                uploadMeta.userId, 
                                uploadMeta.projectId, 
                                uploadMeta.harId, 
                                uploadMeta.fileName
                            );
                            if (VERBOSE_DEBUG) log.info("[RAG] IndexContext created: {}", indexContext);
                        } else {
                            // This also fires for the one-argument overload, which always passes
                            // null metadata.
                            log.warn("[RAG] UploadMetadata missing required fields (userId, projectId), RAG indexing will be skipped");
                        }
                        
                        if (indexContext != null) {
                            if (VERBOSE_DEBUG) log.info("[RAG] Triggering RAG indexing for: {} with context: {}", jmxFilePath, indexContext);
                            TestPlanIndexer.getInstance().indexTestPlanAsync(jmxFile, indexContext);
                        } else {
                            log.warn("[RAG] Skipping RAG indexing - no valid IndexContext available");
                        }
                    } else {
                        log.warn("[RAG] JMX file not found for RAG indexing: {}", jmxFilePath);
                    }
                } else {
                    log.warn("[RAG] No JMX path available for RAG indexing - jmxPath is null or empty");
                }
            } catch (Exception e) {
                log.error("[RAG] Failed to trigger RAG indexing: {}", e.getMessage(), e);
            }
            if (VERBOSE_DEBUG) log.info("[RAG] RAG indexing trigger completed");

            // 6. Close the import window
            try {
                // The dialog is disposed last, after every earlier step, whether or not those
                // steps succeeded.
                if (messageDialog != null) {
                    messageDialog.dispose();
                    log.debug("Import window closed successfully");
                }
            } catch (Exception e) {
                log.warn("Failed to close import window: {}", e.getMessage());
            }
        } catch (Exception e) {
            log.error("Error during post-import actions: {}", e.getMessage(), e);
        }
    }
}
