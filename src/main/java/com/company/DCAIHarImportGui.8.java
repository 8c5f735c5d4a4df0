package com.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI component for importing HAR files
 */
public class DCAIHarImportGui extends AbstractAction implements ActionListener, UnsharedComponent, MenuCreator, Serializable {
    private static final Logger log = LoggerFactory.getLogger(DCAIHarImportGui.class);

    // UI Components
    private JTextField storageStatusLabel;

    /**
     * Rewrites the HAR at harFile into outFile. It drops static, malformed and excluded entries,
     * tags each kept request with a DCAI header, and moves or trims large bodies. It throws on a
     * .saz name or on a HAR without an object root, log object or entries array.
     */
    private void prepareHar(File harFile, File outFile, String excludePattern) throws Exception {
        // Safety net: clean external body directories before every import to prevent
        // stale .dat files from a previous run persisting as orphaned disk usage
        clearExternalBodyDirectories(outFile.getParentFile());

        // Check if the input is a SAZ file that should have been converted earlier
        if (harFile.getName().toLowerCase().endsWith(".saz")) {
            // This should NOT happen - SAZ files should be converted to HAR before calling prepareHar
            throw new IllegalStateException("SAZ file reached prepareHar without prior conversion. This is a bug — SAZ should be converted to HAR before calling prepareHar.");
        }

        ObjectMapper mapper = new ObjectMapper();

        JsonNode root = mapper.readTree(harFile);
        // Input that does not parse to an object node, such as an empty file, is rejected here.
        if (root == null || !root.isObject()) {
            throw new IllegalStateException("Unexpected HAR format: root not object");
        }

        ObjectNode rootObj = (ObjectNode) root;
        JsonNode logNode = rootObj.get("log");
        if (logNode == null || !logNode.isObject()) {
            throw new IllegalStateException("Unexpected HAR format: missing 'log'");
        }

        ObjectNode logObj = (ObjectNode) logNode;
        JsonNode entriesNode = logObj.get("entries");
        if (entriesNode == null || !entriesNode.isArray()) {
            throw new IllegalStateException("Unexpected HAR format: missing 'entries'");
        }

        ArrayNode entries = (ArrayNode) entriesNode;

        // Identify static entries to skip
        Set<Integer> staticEntriesToSkip = DCAIHarFilterClient.getStaticEntryIndices(entries);

        // Process each entry in place (keeps full objects intact, e.g. headers)
        int skippedStaticCount = 0;
        ArrayNode filteredEntries = mapper.createArrayNode();
        Pattern compiledExclude = null;
        // A blank or invalid pattern turns exclusion off rather than failing the import.
        if (excludePattern != null && !excludePattern.trim().isEmpty()) {
            try {
                compiledExclude = Pattern.compile(excludePattern);
            } catch (PatternSyntaxException e) {
                log.warn("Invalid exclude pattern '{}', ignoring filter: {}", excludePattern, e.getMessage());
            }
        }

        // Only entries that pass every skip get a number, so IDs stay consecutive in the output.
        // If the first two entries are static, the third gets DCAI-00001. Past 99999 the ID grows
        // to six digits.
        int counter = 1;
        int originalEntryCount = entries.size();
        int filteredByRegexCount = 0;
        int sanitizedUrlCount = 0;
        int sanitizedParamCount = 0;
        int strippedResponseBodyCount = 0;
        int truncatedResponseBodyCount = 0;
        long approxChars = 0;
        int externalizedRequestBodyCount = 0;
        int externalizedResponseBodyCount = 0;

        // A negative value turns off all response-body handling, 0 strips every body, and a
        // positive value truncates or externalizes. inlineMax defaults to the same value. With the
        // defaults, a body over 262144 chars is written to a file, and truncation only happens if
        // that write fails or inlineMax is set above maxChars.
        int maxChars = getIntProperty("dcai.har.max_response_text_chars", 262144);
        int inlineMax = getIntProperty("dcai.har.max_response_body_inline", maxChars);

        // This is the position in the original entries array and is matched against the static
        // indices. Every path through the loop, including each continue, must advance it exactly
        // once, or later static entries are compared against the wrong index.
        int entryIndex = 0;
        for (JsonNode entryNode : entries) {
            if (entryNode == null || !entryNode.isObject()) { entryIndex++; continue; }

            // Skip static entries
            if (staticEntriesToSkip.contains(entryIndex)) {
                skippedStaticCount++;
                entryIndex++;
                continue;
            }

            ObjectNode entryObj = (ObjectNode) entryNode;
            JsonNode reqNode = entryObj.get("request");
            if (reqNode == null || !reqNode.isObject()) { entryIndex++; continue; }
            ObjectNode reqObj = (ObjectNode) reqNode;
            JsonNode urlNode = reqObj.get("url");
            if (urlNode == null || !urlNode.isTextual()) { entryIndex++; continue; }
            String url = urlNode.asText();

            // Check exclude pattern
            if (compiledExclude != null && compiledExclude.matcher(url).matches()) {
                filteredByRegexCount++;
                log.debug("Excluding entry: {}", url);
                entryIndex++;
                continue;
            }

            // Sanitise URL
            String sanitizedUrl = sanitiseUrl(url);
            if (!url.equals(sanitizedUrl)) {
                reqObj.put("url", sanitizedUrl);
                sanitizedUrlCount++;
                // Only the first 100 chars of each URL are logged.
                log.debug("Sanitised URL from '{}' to '{}'", url.substring(0, Math.min(100, url.length())),
                          sanitizedUrl.substring(0, Math.min(100, sanitizedUrl.length())));
            }

            // Ensure headers node exists
            JsonNode headersNode = reqObj.get("headers");
            if (headersNode == null || !headersNode.isArray()) {
                headersNode = reqObj.putArray("headers");
            }
            ArrayNode headersArr = (ArrayNode) headersNode;

            // Add or replace DCAI header
            String dcaiId = String.format("DCAI-%05d", counter++);
            boolean updated = false;
            // Only the first header named DCAI, in any letter case, gets the new value. Any
            // further DCAI headers stay unchanged.
            for (int i = 0; i < headersArr.size(); i++) {
                JsonNode h = headersArr.get(i);
                if (h != null && h.isObject()) {
                    JsonNode nameNode = h.get("name");
                    if (nameNode != null && nameNode.isTextual() && "DCAI".equalsIgnoreCase(nameNode.asText())) {
                        ((ObjectNode) h).put("value", dcaiId);
                        updated = true;
                        break;
                    }
                }
            }
            if (!updated) {
                ObjectNode newHeader = mapper.createObjectNode();
                newHeader.put("name", "DCAI");
                newHeader.put("value", dcaiId);
                headersArr.add(newHeader);
            }

            // Sanitize POSTDATA param values: convert non-string values to JSON strings
            JsonNode postDataNode = reqObj.get("postData");
            if (postDataNode != null && postDataNode.isObject()) {
                ObjectNode postDataObj = (ObjectNode) postDataNode;
                JsonNode paramsNode = postDataObj.get("params");
                if (paramsNode != null && paramsNode.isArray()) {
                    ArrayNode paramsArr = (ArrayNode) paramsNode;
                    for (JsonNode paramNode : paramsArr) {
                        if (paramNode != null && paramNode.isObject()) {
                            ObjectNode paramObj = (ObjectNode) paramNode;
                            JsonNode valueNode = paramObj.get("value");

                            // If the value is not a text node, convert it to a JSON string
                            if (valueNode != null && !valueNode.isTextual()) {
                                String valueStr = valueNode.toString(); // Converts numbers, booleans, arrays, objects to JSON strings
                                paramObj.put("value", valueStr);
                                sanitizedParamCount++;
                                log.debug("Sanitized non-string postData param value to: {}",
                                        valueStr.substring(0, Math.min(100, valueStr.length())));
                            }
                        }
                    }
                }
            }

            // Externalize large request bodies
            {
                // This is read again for each entry. A value of 0 or less turns request
                // externalization off. The length compared is in chars of the string, not UTF-8
                // bytes.
                int maxRequestBodyInline = getIntProperty("dcai.har.max_request_body_inline", 51200);
                if (maxRequestBodyInline > 0) {
                    JsonNode postDataForRequestNode = reqObj.get("postData");
                    if (postDataForRequestNode != null && postDataForRequestNode.isObject()) {
                        ObjectNode postDataObjForRequest = (ObjectNode) postDataForRequestNode;
                        JsonNode requestTextNode = postDataObjForRequest.get("text");
                        if (requestTextNode != null && requestTextNode.isTextual()) {
                            String requestBodyText = requestTextNode.asText();
                            int requestBodyLen = requestBodyText.length();
                            if (requestBodyLen > maxRequestBodyInline) {
                                // Body directories sit next to outFile and the stored paths are
                                // relative to that folder. The prepared HAR and these directories
                                // only resolve together.
                                File bodiesDirFile = new File(outFile.getParentFile(), "request-bodies");
                                if (!bodiesDirFile.exists()) {
                                    // The mkdirs result is not checked. If it fails, the write
                                    // below throws and is caught.
                                    bodiesDirFile.mkdirs();
                                    log.debug("Created request-bodies directory: {}", bodiesDirFile.getAbsolutePath());
                                }
                                // Request body files are named by content, so identical bodies in
                                // different entries share one file. A later write overwrites it
                                // with the same bytes.
                                String bodyHash = computeBodyHash(requestBodyText);
                                String requestBodyFileName = bodyHash + ".dat";
                                File requestBodyFile = new File(bodiesDirFile, requestBodyFileName);
                                try {
                                    Files.write(requestBodyFile.toPath(), requestBodyText.getBytes(StandardCharsets.UTF_8));
                                    log.debug("Externalized large request body ({} bytes) to: {}", requestBodyLen, requestBodyFile.getName());
                                    String relativePathToRequest = "request-bodies/" + requestBodyFileName;
                                    // For JMeter: External body path header
                                    ObjectNode externalBodyHeaderForJMeter = mapper.createObjectNode();
                                    externalBodyHeaderForJMeter.put("name", "X-DCAI-External-Body");
                                    externalBodyHeaderForJMeter.put("value", relativePathToRequest);
                                    headersArr.add(externalBodyHeaderForJMeter);
                                    // Track path for main request body
                                    ObjectNode externalPathHeader = mapper.createObjectNode();
                                    externalPathHeader.put("name", "DCAI-path");
                                    externalPathHeader.put("value", relativePathToRequest);
                                    headersArr.add(externalPathHeader);
                                    // The placeholder replaces the body only after the file write
                                    // succeeds. If the write fails, the body stays inline and no
                                    // path headers are added.
                                    postDataObjForRequest.put("text", "[EXTERNALIZED: " + relativePathToRequest + "]");
                                    externalizedRequestBodyCount++;
                                } catch (Exception e) {
                                    log.warn("Failed to externalize request body for {}: {}", dcaiId, e.getMessage());
                                }
                            }
                        }
                    }
                }
            }

            // Strip or truncate response body content so HAR remains small
            if (maxChars >= 0) {
                JsonNode responseNode = entryObj.get("response");
                if (responseNode != null && responseNode.isObject()) {
                    ObjectNode responseObj = (ObjectNode) responseNode;
                    JsonNode contentNode = responseObj.get("content");
                    if (contentNode != null && contentNode.isObject()) {
                        ObjectNode contentObj = (ObjectNode) contentNode;
                        JsonNode textNode = contentObj.get("text");
                        if (textNode != null && textNode.isTextual()) {
                            String text = textNode.asText();
                            int textLen = text.length();
                            // Empty bodies are left untouched and are not counted.
                            if (textLen > 0) {
                                boolean didExternalize = false;
                                // Externalize large response bodies (> inlineMax) to separate .dat files
                                if (inlineMax > 0 && maxChars > 0 && textLen > inlineMax) {
                                    File bodiesDir = new File(outFile.getParentFile(), "response-bodies");
                                    if (!bodiesDir.exists()) {
                                        bodiesDir.mkdirs();
                                        log.debug("Created response-bodies directory: {}", bodiesDir.getAbsolutePath());
                                    }
                                    // Response body files are named by the DCAI ID, so each import
                                    // reuses names like DCAI-00001-response.dat. The directory
                                    // clean at the top of this method removes files from an
                                    // earlier run that this one would not overwrite.
                                    String bodyFileName = dcaiId + "-response.dat";
                                    File bodyFile = new File(bodiesDir, bodyFileName);
                                    try {
                                        Files.write(bodyFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
                                        String relativePath = "response-bodies/" + bodyFileName;
                                        // Add metadata pointing to external file
                                        contentObj.put("_dcai_external_path", relativePath);
                                        contentObj.put("text", "[EXTERNALIZED: " + relativePath + "]");
                                        externalizedResponseBodyCount++;
                                        // Externalizing counts the whole body as saved, because
                                        // only the placeholder stays inline.
                                        approxChars += textLen;
                                        didExternalize = true;
                                        log.debug("Externalized large response body ({} chars) to: {}", textLen, bodyFile.getName());
                                    } catch (Exception e) {
                                        log.warn("Failed to externalize response body for {}: {}", dcaiId, e.getMessage());
                                        // Fall through to inline stripping logic
                                    }
                                }
                                if (!didExternalize) {
                                    if (maxChars == 0) {
                                        contentObj.remove("text");
                                        contentObj.remove("encoding");
                                        strippedResponseBodyCount++;
                                        approxChars += textLen;
                                    } else if (textLen > maxChars) {
                                        // If base64 encoded, prefer removing to avoid large noise
                                        String encoding = null;
                                        JsonNode encNode = contentObj.get("encoding");
                                        if (encNode != null && encNode.isTextual()) {
                                            encoding = encNode.asText();
                                        }
                                        // Base64 text is dropped whole instead of cut. Removing
                                        // encoding with it leaves no base64 marker on an empty
                                        // content node.
                                        if (encoding != null && "base64".equalsIgnoreCase(encoding)) {
                                            contentObj.remove("text");
                                            contentObj.remove("encoding");
                                            strippedResponseBodyCount++;
                                            approxChars += textLen;
                                        } else {
                                            // Truncate large body to maxChars
                                            String truncated = text.substring(0, maxChars);
                                            contentObj.put("text", truncated);
                                            // The kept prefix is treated as plain text, so any
                                            // encoding marker is removed.
                                            contentObj.remove("encoding");
                                            truncatedResponseBodyCount++;
                                            // Only the cut part is counted. A 300000-char body
                                            // with maxChars 262144 saves 37856.
                                            approxChars += (textLen - truncated.length());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            filteredEntries.add(entryObj);
            entryIndex++;
        }

        // Replace entries with processed entries
        logObj.set("entries", filteredEntries);

        StringBuilder summary = new StringBuilder();
        summary.append("HAR preparation: ")
               .append(originalEntryCount).append(" total entries, ");
        if (skippedStaticCount > 0) {
            summary.append(skippedStaticCount).append(" server-filtered, ");
        }
        // "sanitised" counts rewritten URLs only. Param rewrites are reported separately.
        summary.append(filteredByRegexCount).append(" regex-excluded, ")
               .append(sanitizedUrlCount).append(" sanitised, ")
               .append(filteredEntries.size()).append(" processed");
        if (externalizedRequestBodyCount > 0) {
            summary.append(" (externalized request bodies: ").append(externalizedRequestBodyCount).append(")");
        }
        if (sanitizedParamCount > 0) {
            summary.append(" (sanitised param values: ").append(sanitizedParamCount).append(")");
        }
        if (maxChars >= 0) {
            summary.append(" (responses stripped: ").append(strippedResponseBodyCount);
            if (externalizedResponseBodyCount > 0) {
                summary.append(", externalized: ").append(externalizedResponseBodyCount);
            }
            if (truncatedResponseBodyCount > 0) {
                summary.append(", truncated: ").append(truncatedResponseBodyCount);
                summary.append(", max ").append(maxChars).append(" chars");
            }
            summary.append(", approx chars saved: ").append(approxChars).append(")");
        }

        // Single log message, then write output file using configured pretty-print option
        log.info(summary.toString());

        if (getBooleanProperty("dcai.har.prepared.pretty_print", false)) {
            mapper.writerWithDefaultPrettyPrinter().writeValue(outFile, root);
        } else {
            mapper.writeValue(outFile, root);
        }
    }

    /**
     * Fetch storage status from upload server and update UI label.
     * Non-blocking background operation to check quota before upload attempt.
     */
    private void fetchAndDisplayStorageStatus() {
        // Run in background thread to avoid blocking UI
        new Thread(() -> {
            // This runs off the event thread. Every label change is posted back with invokeLater
            // because Swing components are only touched on that thread.
            try {
                String userId = resolveHarUploadUserId();
                String apiKey = "default";

                log.debug("Fetching storage status for user: {}", userId);
                DCAIHarUploader.StorageStatus status = DCAIHarUploader.getStorageStatus(userId, apiKey);

                // Update UI on EDT
                SwingUtilities.invokeLater(() -> {
                    updateStorageStatusDisplay(status);
                });
            } catch (IllegalStateException e) {
                // API key not configured - show unavailable status
                log.warn("Cannot fetch storage status: {}", e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    storageStatusLabel.setText("⚠ Upload Unavailable: API key not configured");
                    storageStatusLabel.setForeground(Color.RED);
                    storageStatusLabel.setBackground(new Color(255, 230, 230));  // Light red
                });
            } catch (Exception e) {
                log.error("Error fetching storage status: {}", e.getMessage(), e);
                SwingUtilities.invokeLater(() -> {
                    storageStatusLabel.setText("⚠ Upload Unavailable: Error loading status");
                    storageStatusLabel.setForeground(Color.RED);
                    storageStatusLabel.setBackground(new Color(255, 230, 230));  // Light red
                });
            }
        }, "StorageStatus-Fetcher").start();
    }

    /**
     * Update storage status label with quota information.
     * Format: "Storage: 45/100 files, 23.1/100 MB, max 2 MB per file (free tier)"
     * @param status The StorageStatus response from server
     */
    private void updateStorageStatusDisplay(DCAIHarUploader.StorageStatus status) {
        // This is called on the event thread and writes straight to the Swing label.
        if (status == null) {
            storageStatusLabel.setText("⚠ Upload Unavailable: Cannot verify quota");
            storageStatusLabel.setForeground(Color.RED);
            storageStatusLabel.setBackground(new Color(255, 230, 230));
            return;
        }

        if (!status.isSuccess()) {
            String displayMsg = "⚠ Upload Unavailable: " + status.getMessage() + " (Check API key)";
            storageStatusLabel.setText(displayMsg);
            storageStatusLabel.setForeground(Color.RED);
            storageStatusLabel.setBackground(new Color(255, 230, 230));
            return;
        }

        // Success - display quota info
        double mbUsed = status.getBytesUsed() / 1_048_576.0;
        double mbTotal = status.getBytesLimit() / 1_048_576.0;
        double mbMaxPerFile = status.getMaxFileSize() / 1_048_576.0;

        String statusText = String.format(
            "Storage: %d/%d files, %.1f/%.0f MB, max %.0f MB per file (%s tier)",
            status.getFilesCount(),
            status.getFilesLimit(),
            mbUsed,
            mbTotal,
            mbMaxPerFile,
            status.getSubscriptionTier()
        );

        storageStatusLabel.setText(statusText);

        // Color coding based on usage
        double fileUsage = status.getFilesLimit() > 0 ?
            (status.getFilesCount() * 100.0 / status.getFilesLimit()) : 0;
        double bytesUsage = status.getBytesLimit() > 0 ?
            (status.getBytesUsed() * 100.0 / status.getBytesLimit()) : 0;
        // The higher of the two ratios picks the colour. 45/100 files with 92 of 100 MB gives 92%,
        // which is red.
        double maxUsage = Math.max(fileUsage, bytesUsage);

        if (maxUsage >= 90) {
            // 90%+ usage - RED warning
            storageStatusLabel.setForeground(Color.RED);
            storageStatusLabel.setBackground(new Color(255, 230, 230));  // Light red
        } else if (maxUsage >= 70) {
            // 70-89% usage - ORANGE caution
            storageStatusLabel.setForeground(new Color(200, 100, 0));
            storageStatusLabel.setBackground(new Color(255, 245, 230));  // Light orange
        } else {
            // 0-69% usage - GREEN ok
            storageStatusLabel.setForeground(new Color(0, 100, 0));
            storageStatusLabel.setBackground(new Color(240, 255, 240));  // Light green
        }

        log.debug("Storage status updated: {}", statusText);
    }


    /**
     * Compute a short SHA-256 based content hash for a body string (for externalized body file naming).
     */
    private static String computeBodyHash(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // It hashes the same UTF-8 bytes that are written to disk.
            byte[] hashBytes = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder("body-");
            // This keeps the first 8 of the 32 digest bytes, giving "body-" plus 16 hex chars.
            for (int i = 0; i < 8; i++) {  // 16 hex chars = 64-bit identifier
                hexString.append(String.format("%02x", hashBytes[i]));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

}
