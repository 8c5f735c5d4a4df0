package io.garsavan.jmeter.rag;

import com.company.DCAIAuthHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.action.Load;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.save.SaveService;
import org.apache.jorphan.collections.HashTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EditPipeline - Pipeline for processing user edit requests
 * 
 * Workflow:
 * 1. Receive edit request with chunk_id, operation, and payload
 * 2. Get current test plan content (JMX XML)
 * 3. Call /api/test-plan/apply-edit with:
 *    - jmx_content (Base64)
 *    - chunk_id
 *    - operation
 *    - payload
 *    - har_id and har_filename (optional)
 *    - user_id and project_id
 * 4. Display confirmation dialog showing:
 *    - Operation summary
 *    - Preview of the updated XML from the backend
 * 5. On user confirmation:
 *    - Store the current state for undo
 *    - Decode backend-modified JMX content (Base64)
 *    - Turn JMX XML → HashTree using SaveService.loadTree()
 *    - Insert the tree via Load.insertLoadedTree()
 * 6. On cancel:
 *    - Abort without modifying anything
 */
public class EditPipeline {

    private static final Logger log = LoggerFactory.getLogger(EditPipeline.class);
    /**
     * Appended to harServiceUrl, which is resolved without a trailing slash.
     */
    private static final String APPLY_EDIT_ENDPOINT = "/api/test-plan/apply-edit";
    
    private final String harServiceUrl;
    private final String apiKey;
    private final Stack<String> undoStack;  // Store previous test plan states for undo
    
    /**
     * Creates a new EditPipeline with default har-service URL and API key.
     */
    public EditPipeline() {
        // The URL and key are resolved once, when the pipeline is built. Later changes to the
        // system properties are not picked up by this instance.
        this(resolveHarServiceUrl(), resolveApiKey());
    }
    
    /**
     * Creates a new EditPipeline with the specified har-service URL and API key.
     * 
     * @param harServiceUrl The URL of the har-service backend
     * @param apiKey The API key for authentication
     */
    public EditPipeline(String harServiceUrl, String apiKey) {
        this.harServiceUrl = harServiceUrl;
        this.apiKey = apiKey;
        this.undoStack = new Stack<>();
        log.info("EditPipeline initialized: harServiceUrl={}", harServiceUrl);
        log.info("[RAG] har-service URL source: {}", resolveHarServiceUrlSource());
        // Logs only whether a key is set, not the key itself.
        log.info("[RAG] API key configured: {}", (apiKey != null && !apiKey.isEmpty()));
    }

    /**
     * Process an edit operation.
     * 
     * @param chunkId The chunk ID to operate on
     * @param operation The operation to perform
     * @param payload The payload containing operation-specific parameters
     * @param userId User identifier
     * @param projectId Project identifier
     * @return EditOperationResult indicating success/failure and any messages
     */
    public EditOperationResult processEdit(String chunkId, String operation, 
                                          Map<String, Object> payload, 
                                          String userId, String projectId) {
        // With no HAR values, har_id and har_filename are omitted from the request.
        return processEdit(chunkId, operation, payload, userId, projectId, null, null);
    }
    
    /**
     * Process an edit operation with optional HAR information.
     * 
     * @param chunkId The chunk ID to operate on
     * @param operation The operation to perform
     * @param payload The payload containing operation-specific parameters
     * @param userId User identifier
     * @param projectId Project identifier
     * @param harId Optional HAR file ID
     * @param harFilename Optional HAR filename
     * @return EditOperationResult indicating success/failure and any messages
     */
    public EditOperationResult processEdit(String chunkId, String operation, 
                                          Map<String, Object> payload, 
                                          String userId, String projectId,
                                          String harId, String harFilename) {
        log.info("Processing edit: operation={}, chunk_id={}, user_id={}", 
            operation, chunkId, userId);
        
        try {
            // 1. Get current test plan content (JMX XML)
            String currentJmx = getCurrentTestPlanContent();
            if (currentJmx == null || currentJmx.isEmpty()) {
                return EditOperationResult.error("No test plan loaded or test plan is empty");
            }
            
            // 2. Call /api/test-plan/apply-edit API with optional HAR information
            ApplyEditResponse response = callApplyEditApi(chunkId, operation, payload, 
                                                        currentJmx, userId, projectId, harId, harFilename);
            
            if (!response.isSuccess()) {
                return EditOperationResult.error("API call failed: " + response.getError());
            }
            
            // 3. Show confirmation dialog using backend-modified XML snippet
            boolean confirmed = showConfirmationDialog(operation, chunkId, response.getUpdatedXmlSnippet());
            if (!confirmed) {
                log.info("Edit cancelled by user");
                return EditOperationResult.cancelled();
            }
            
            // 4. Store current state for undo
            storeUndoState(currentJmx);
            
            // 5. Apply changes to test plan
            boolean applied = applyChangesToTestPlan(response.getUpdatedJmxContent());
            if (!applied) {
                return EditOperationResult.error("Failed to apply changes to test plan");
            }
            
            log.info("Edit applied successfully: operation={}, chunk_id={}", operation, chunkId);
            return EditOperationResult.success(
                "Edit applied successfully",
                response.getOperationInfo(),
                response.getUpdatedXmlSnippet()
            );
            
        } catch (Exception e) {
            // Every exception, whether from I/O, HTTP or the GUI, becomes an error result, so
            // processEdit never throws.
            log.error("Error processing edit", e);
            return EditOperationResult.error("Error processing edit: " + e.getMessage());
        }
    }
    
    /**
     * Get the current test plan content as JMX XML string.
     */
    private String getCurrentTestPlanContent() throws Exception {
        try {
            // A null tree means no plan is loaded. processEdit treats null and empty content alike
            // as "no test plan".
            HashTree testPlanTree = GuiPackage.getInstance().getTreeModel().getTestPlan();
            if (testPlanTree == null) {
                log.warn("No test plan loaded");
                return null;
            }
            // The model's tree is keyed by GUI tree nodes; SaveService needs their test elements
            convertSubTree(testPlanTree);
            
            // Save the tree to a temporary file - SaveService requires OutputStream
            File tempFile = File.createTempFile("jmx", ".jmx");
            tempFile.deleteOnExit();
            
            // Save to temp file using OutputStream
            SaveService.saveTree(testPlanTree, new FileOutputStream(tempFile));
            
            // Read content back as string
            String content = Files.readString(tempFile.toPath());
            
            // Clean up temp file
            tempFile.delete();
            
            log.debug("Retrieved current test plan content ({} bytes)", content.length());
            return content;
            
        } catch (Exception e) {
            log.error("Failed to get current test plan content", e);
            throw e;
        }
    }
    
    /**
     * Replaces each JMeterTreeNode key of the tree with its test element, as JMeter's Save does.
     */
    private static void convertSubTree(HashTree tree) {
        for (Object key : new ArrayList<>(tree.list())) {
            JMeterTreeNode node = (JMeterTreeNode) key;
            convertSubTree(tree.getTree(node));
            tree.replaceKey(node, node.getTestElement());
        }
    }

    /**
     * Call the /api/test-plan/apply-edit endpoint with optional HAR information.
     * 
     * @param chunkId The chunk ID to edit
     * @param operation The operation to perform
     * @param payload The operation payload
     * @param jmxContent The current JMX XML content
     * @param userId User identifier
     * @param projectId Project identifier
     * @param harId Optional HAR file ID
     * @param harFilename Optional HAR filename
     */
    private ApplyEditResponse callApplyEditApi(String chunkId, String operation, 
                                             Map<String, Object> payload,
                                             String jmxContent, String userId, String projectId,
                                             String harId, String harFilename) throws Exception {
        String apiUrl = harServiceUrl + APPLY_EDIT_ENDPOINT;
        log.debug("Calling API endpoint: {}", apiUrl);
        
        // Build request body with required fields
        String requestBody = buildApiRequestBody(chunkId, operation, payload, jmxContent, 
                                                userId, projectId, harId, harFilename);
        
        HttpURLConnection conn = null;
        try {
            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            
            // Add authentication header using centralized helper
            applyAuthHeader(conn, apiKey);
            
            conn.setDoOutput(true);
            // Connect timeout is 30 s and read timeout is 60 s. A timeout throws and ends up as an
            // error result in processEdit.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            
            try (OutputStream os = conn.getOutputStream();
                 Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                writer.write(requestBody);
                writer.flush();
            }
            
            // getResponseCode sends the request and waits for the reply. Statuses of 400 and up
            // are read from the error stream, since getInputStream throws for them.
            int status = conn.getResponseCode();
            if (status >= 400) {
                String errorResponse = readErrorStream(conn);
                throw new RuntimeException("API call failed with status " + status + ": " + errorResponse);
            }
            
            try (InputStream is = conn.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder responseBody = new StringBuilder();
                String line;
                // readLine drops line breaks. This does not change the JSON, because newlines
                // inside string values arrive escaped as \n.
                while ((line = reader.readLine()) != null) {
                    responseBody.append(line);
                }
                
                return parseApiResponse(responseBody.toString());
            }
        } finally {
            // Placed in finally so the connection is released on both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * Build the JSON request body for the apply-edit API.
     * 
     * @param chunkId The chunk ID to edit
     * @param operation The operation to perform
     * @param payload The operation payload
     * @param jmxContent The current JMX XML content
     * @param userId User identifier
     * @param projectId Project identifier
     * @param harId Optional HAR file ID
     * @param harFilename Optional HAR filename
     * @return JSON request body string
     */
    private String buildApiRequestBody(String chunkId, String operation, 
                                      Map<String, Object> payload,
                                      String jmxContent, String userId, String projectId,
                                      String harId, String harFilename) {
        // Build JSON request body
        // Format: {
        //   "chunk_id": "...",
        //   "operation": "...",
        //   "payload": {...},
        //   "jmx_content": "<base64-encoded>",
        //   "user_id": "...",
        //   "project_id": "...",
        //   "har_id": "..." (optional),
        //   "har_filename": "..." (optional),
        //   "namespace": "global",
        //   "reindex_chunk": true
        // }
        
        StringBuilder json = new StringBuilder();
        json.append("{");
        
        // chunk_id
        json.append("\"chunk_id\":").append(escapeJsonString(chunkId)).append(",");
        
        // operation
        json.append("\"operation\":").append(escapeJsonString(operation)).append(",");
        
        // payload object
        json.append("\"payload\":{");
        boolean firstPayload = true;
        // A null payload map throws here, and processEdit catches it and returns an error result.
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            if (!firstPayload) {
                json.append(",");
            }
            firstPayload = false;
            json.append(escapeJsonString(entry.getKey())).append(":");
            Object value = entry.getValue();
            if (value == null) {
                json.append("null");
            } else if (value instanceof String) {
                json.append(escapeJsonString((String) value));
            } else if (value instanceof Number) {
                // Numbers and booleans go out bare, e.g. 5 and true. Everything else is quoted, so
                // a nested Map or List arrives as a string rather than as JSON structure.
                json.append(value.toString());
            } else if (value instanceof Boolean) {
                json.append(value.toString());
            } else {
                // Other objects are sent as their string form
                json.append(escapeJsonString(value.toString()));
            }
        }
        json.append("},");
        
        // jmx_content (Base64 encoded)
        // Use UTF-8 encoding to preserve Unicode characters (e.g. "你好") correctly.
        String base64Jmx = Base64.getEncoder().encodeToString(
            jmxContent.getBytes(StandardCharsets.UTF_8));
        json.append("\"jmx_content\":").append(escapeJsonString(base64Jmx)).append(",");
        
        // user_id and project_id
        json.append("\"user_id\":").append(escapeJsonString(userId)).append(",");
        json.append("\"project_id\":").append(escapeJsonString(projectId));
        
        // Optional: har_id
        if (harId != null) {
            json.append(",\"har_id\":").append(escapeJsonString(harId));
        }
        
        // Optional: har_filename
        if (harFilename != null) {
            json.append(",\"har_filename\":").append(escapeJsonString(harFilename));
        }
        
        // namespace and reindex_chunk
        json.append(",\"namespace\":\"global\"");
        json.append(",\"reindex_chunk\":true");
        
        json.append("}");
        
        return json.toString();
    }

    /**
     * Describe which source the HAR service URL is resolved from:
     * 1) system property har.service.url
     * 2) DCAIAuthHelper API base URL
     */
    private static String resolveHarServiceUrlSource() {
        String fromProperty = System.getProperty("har.service.url");
        if (fromProperty != null && !fromProperty.trim().isEmpty()) {
            return "system property har.service.url";
        }
        return "DCAIAuthHelper.getApiBaseUrl()";
    }

    /**
     * Resolve HAR service URL with precedence:
     * 1) system property har.service.url
     * 2) DCAIAuthHelper API base URL
     * 3) hard default
     */
    private static String resolveHarServiceUrl() {
        // The system property wins, and a blank value is treated as unset.
        String fromProperty = System.getProperty("har.service.url");
        if (fromProperty != null && !fromProperty.trim().isEmpty()) {
            return trimTrailingSlash(fromProperty.trim());
        }

        // Any Throwable from DCAIAuthHelper, including a missing class or a linkage error, falls
        // through to the hard default.
        try {
            String fromAuthHelper = DCAIAuthHelper.getApiBaseUrl();
            if (fromAuthHelper != null && !fromAuthHelper.trim().isEmpty()) {
                return trimTrailingSlash(fromAuthHelper.trim());
            }
        } catch (Throwable ignored) {
            // Keep default fallback.
        }

        return "https://api.perfservice.example";
    }

    /**
     * Uses the same precedence as the URL: the property har.service.api.key, then DCAIAuthHelper,
     * else an empty key. Values found are trimmed.
     */
    private static String resolveApiKey() {
        String property = System.getProperty("har.service.api.key");
        if (property != null && !property.trim().isEmpty()) {
            return property.trim();
        }
        try {
            String authKey = DCAIAuthHelper.getApiKey();
            if (authKey != null && !authKey.trim().isEmpty()) {
                return authKey.trim();
            }
        } catch (Throwable ignored) {
            // Fall back to an empty key
        }
        return "";
    }

    private static void applyAuthHeader(HttpURLConnection connection, String apiKey) {
        DCAIAuthHelper.applyAuthHeader(connection, apiKey);
    }

    private static String trimTrailingSlash(String value) {
        // Removes every trailing slash so the endpoint path joins with exactly one. A base ending
        // in "//" loses both slashes before "/api/test-plan/apply-edit" is appended.
        String normalized = value;
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

        /**
         * Escape a string for JSON.
         */
        private String escapeJsonString(String value) {
            // A null argument becomes the unquoted literal null, which is a JSON null value.
            if (value == null) {
                return "null";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("\"");
            for (char c : value.toCharArray()) {
                switch (c) {
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\b':
                        sb.append("\\b");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    default:
                        if (c < ' ') {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                        break;
                }
            }
            sb.append("\"");
            return sb.toString();
        }
    
    /**
     * Parse the API response JSON and extract the fields we need.
     */
    private ApplyEditResponse parseApiResponse(String jsonResponse) {
        ApplyEditResponse response = new ApplyEditResponse();
        
        // Extract success field
        response.setSuccess(extractJsonBoolean(jsonResponse, "success", false));
        // Extract error field, the backend's reason when success is false
        response.setError(extractJsonString(jsonResponse, "error"));
        
        // Extract updated_jmx_content (Base64 encoded)
        String encodedJmx = extractJsonString(jsonResponse, "updated_jmx_content");
        // A missing or empty updated_jmx_content, or invalid Base64, leaves the content null, and a
        // reply without content counts as failed.
        if (encodedJmx != null && !encodedJmx.isEmpty()) {
            try {
                // Decoded as UTF-8 to mirror how jmx_content is encoded in the request.
                byte[] decodedBytes = Base64.getDecoder().decode(encodedJmx);
                String decodedJmx = new String(decodedBytes, StandardCharsets.UTF_8);
                response.setUpdatedJmxContent(decodedJmx);
            } catch (Exception e) {
                log.error("Failed to decode updated JMX content", e);
            }
        }
        if (response.isSuccess() && response.getUpdatedJmxContent() == null) {
            response.setSuccess(false);
            response.setError("no valid updated_jmx_content in the response");
        }
        
        // Extract updated_xml_snippet
        response.setUpdatedXmlSnippet(extractJsonString(jsonResponse, "updated_xml_snippet"));
        
        return response;
    }
    
    /**
     * Extract a string value from JSON response.
     * This is a simple extraction that takes the first occurrence of the key and assumes well-formed JSON.
     * Note: The JSON uses escape sequences (\n, \\, \") so we need to handle them.
     */
    private String extractJsonString(String json, String key) {
        if (json == null || key == null) {
            return null;
        }
        
        try {
            // Matches only a key written directly before its colon, as in "success":true.
            // Whitespace after the colon is skipped, but whitespace before it leaves the key
            // unfound.
            String searchKey = "\"" + key + "\":";
            int keyIndex = json.indexOf(searchKey);
            if (keyIndex == -1) {
                return null;
            }
            
            // Start after the key
            int valueStart = keyIndex + searchKey.length();
            
            // Skip whitespace
            while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
                valueStart++;
            }
            
            if (valueStart >= json.length()) {
                return null;
            }
            
            // Check if value is null
            if (json.substring(valueStart).startsWith("null")) {
                return null;
            }
            
            // Check if value starts with a quote (string)
            if (json.charAt(valueStart) != '"') {
                // Numbers, booleans, objects and arrays give null. Only quoted values are
                // returned.
                return null;
            }
            
            // Extract string value, handling escaped quotes and escape sequences
            valueStart++; // Skip opening quote
            StringBuilder valueBuilder = new StringBuilder();
            boolean inEscape = false;
            
            // The raw text x\"y\n" yields x"y followed by a newline. A string with no closing
            // quote runs off the end of the loop and gives null.
            for (int i = valueStart; i < json.length(); i++) {
                char c = json.charAt(i);
                
                if (inEscape) {
                    // Handle escape sequences
                    switch (c) {
                        case '"': valueBuilder.append('"'); break;
                        case '\\': valueBuilder.append('\\'); break;
                        case 'n': valueBuilder.append('\n'); break;
                        case 't': valueBuilder.append('\t'); break;
                        case 'r': valueBuilder.append('\r'); break;
                        case 'u': valueBuilder.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                        default: valueBuilder.append(c); break;
                    }
                    inEscape = false;
                } else {
                    if (c == '\\') {
                        inEscape = true;
                    } else if (c == '"') {
                        // End of string
                        return valueBuilder.toString();
                    } else {
                        valueBuilder.append(c);
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to extract JSON field '{}': {}", key, e.getMessage());
        }
        return null;
    }
    
    /**
     * Extract a boolean value from JSON response.
     */
    private boolean extractJsonBoolean(String json, String key, boolean defaultValue) {
        if (json == null || key == null) {
            return defaultValue;
        }
        
        try {
            String searchKey = "\"" + key + "\":";
            int keyIndex = json.indexOf(searchKey);
            if (keyIndex == -1) {
                return defaultValue;
            }
            
            // Start after the key
            int valueStart = keyIndex + searchKey.length();
            
            // Skip whitespace
            while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
                valueStart++;
            }
            
            // Anything other than a bare true or false literal, including "true" in quotes, gives
            // the default.
            if (json.substring(valueStart).startsWith("true")) {
                return true;
            } else if (json.substring(valueStart).startsWith("false")) {
                return false;
            }
        } catch (Exception e) {
            // Return default
        }
        
        return defaultValue;
    }
    
    /**
     * Read error stream from HTTP response.
     */
    private String readErrorStream(HttpURLConnection conn) throws IOException {
        // An error status with an empty body has no error stream
        if (conn.getErrorStream() == null) {
            return "";
        }
        try (InputStream is = conn.getErrorStream();
             BufferedReader reader = new BufferedReader(
                 new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }
    
    /**
     * Show confirmation dialog with operation details and XML preview.
     */
    private boolean showConfirmationDialog(String operation, String chunkId, String xmlSnippet) {
        // Run on EDT
        AtomicReference<Boolean> result = new AtomicReference<>(false);
        
        // invokeAndWait throws when it is called on the event dispatch thread itself, so on that
        // thread the dialog is shown directly. From any other thread, the caller blocks until the
        // user answers.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(() -> {
                    result.set(showConfirmationDialogInternal(operation, chunkId, xmlSnippet));
                });
            } catch (Exception e) {
                // An interrupted or failed dialog counts as a refusal, so the test plan is left
                // unchanged.
                log.error("Error showing confirmation dialog", e);
                return false;
            }
        } else {
            result.set(showConfirmationDialogInternal(operation, chunkId, xmlSnippet));
        }
        
        return result.get();
    }
    
    /**
     * Internal method to show confirmation dialog (must be called on EDT).
     */
    private boolean showConfirmationDialogInternal(String operation, String chunkId, String xmlSnippet) {
        // Build HTML message
        StringBuilder message = new StringBuilder();
        message.append("<html>");
        message.append("<h3>Apply Edit to Test Plan?</h3>");
        message.append("<p><b>Operation:</b> ").append(operation).append("</p>");
        message.append("<p><b>Chunk ID:</b> ").append(chunkId).append("</p>");
        message.append("<p><b>Changes:</b></p>");
        
        // Add XML preview if available
        if (xmlSnippet != null && !xmlSnippet.isEmpty()) {
            String formattedXml = formatXmlForDisplay(xmlSnippet);
            message.append("<pre style='background-color: #f0f0f0; padding: 10px; border: 1px solid #ccc; max-height: 300px; overflow: auto;'>")
                   .append(formattedXml)
                   .append("</pre>");
        } else {
            message.append("<p><i>No preview available</i></p>");
        }
        
        message.append("<p><i>This action can be undone.</i></p>");
        message.append("</html>");
        
        // Show dialog. The message is a JLabel: JOptionPane splits a String message at newlines,
        // which the preview holds, and renders only the first piece as HTML.
        String title = "Confirm Edit";
        Object[] options = {"Apply", "Cancel"};
        int option = JOptionPane.showOptionDialog(
            GuiPackage.getInstance().getMainFrame(),
            new JLabel(message.toString()),
            title,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[1]  // Default to Cancel
        );
        
        // With custom options, the returned value is the index into the options array. Index 0 is
        // "Apply", which equals YES_OPTION. Choosing Cancel or closing the window (CLOSED_OPTION)
        // returns something else and counts as no.
        return option == JOptionPane.YES_OPTION;
    }
    
    /**
     * Format XML for display in the dialog.
     */
    private String formatXmlForDisplay(String xml) {
        // Simple HTML escaping
        return xml.replace("&", "&amp;")
                  .replace("<", "&lt;")
                  .replace(">", "&gt;")
                  .replace("\"", "&quot;")
                  .replace("'", "&apos;");
    }
    
    /**
     * Store current test plan state for undo functionality.
     */
    private void storeUndoState(String currentState) {
        undoStack.push(currentState);
        log.debug("Stored undo state (stack size: {})", undoStack.size());
        
        // Limit undo stack size
        if (undoStack.size() > 10) {
            // Stack keeps the oldest entry at index 0, so this drops the oldest saved plan. After
            // any push the stack holds at most 10 states, so an 11th push discards the first one.
            undoStack.remove(0);
        }
    }
    
    /**
     * Apply changes to the test plan in JMeter GUI using backend-provided JMX content.
     * 
     * @param updatedJmxContent The updated JMX XML content from backend (as XML string)
     * @return true if changes were applied successfully
     */
    private boolean applyChangesToTestPlan(String updatedJmxContent) throws Exception {
        try {
            // Create a temporary file with the updated JMX content (UTF-8 to preserve Unicode)
            File tempFile = File.createTempFile("jmx_updated", ".jmx");
            tempFile.deleteOnExit();
            Files.writeString(tempFile.toPath(), updatedJmxContent, StandardCharsets.UTF_8);

            // Load the HashTree from the temporary file
            HashTree tree = SaveService.loadTree(tempFile);
            
            // Use JMeter's Load action to insert the loaded tree
            Load.insertLoadedTree(1, tree);
            
            log.info("Changes applied to test plan successfully");
            
            // Clean up
            tempFile.delete();
            
            return true;
            
        } catch (Exception e) {
            log.error("Failed to apply changes to test plan", e);
            throw e;
        }
    }
    
    /**
     * Undo the last edit.
     * 
     * @return true if undo was successful
     */
    public boolean undo() {
        // When the stack is empty, undo returns false and leaves the plan unchanged.
        if (undoStack.isEmpty()) {
            log.info("No more undo states available");
            return false;
        }
        
        try {
            // The state is popped before it is applied. Undo does not push the current plan, so
            // there is no redo.
            String previousState = undoStack.pop();
            boolean success = applyChangesToTestPlan(previousState);
            if (success) {
                log.info("Undo successful");
            }
            return success;
        } catch (Exception e) {
            log.error("Undo failed", e);
            return false;
        }
    }
    
    /**
     * Check if undo is available.
     * 
     * @return true if there are states to undo to
     */
    public boolean canUndo() {
        return !undoStack.isEmpty();
    }
    
    /**
     * Clear the undo stack.
     */
    public void clearUndoStack() {
        undoStack.clear();
        log.debug("Undo stack cleared");
    }
    
    /**
     * Response object for apply-edit API.
     */
    private static class ApplyEditResponse {
        private boolean success;
        private String updatedJmxContent;  // Raw JMX XML (decoded from Base64)
        private String updatedXmlSnippet;  // Updated XML snippet from backend
        private Map<String, Object> operationInfo;
        private String error;
        
        public boolean isSuccess() { return success; }
        public void setSuccess(boolean success) { this.success = success; }
        
        public String getUpdatedJmxContent() { return updatedJmxContent; }
        public void setUpdatedJmxContent(String updatedJmxContent) { 
            this.updatedJmxContent = updatedJmxContent; 
        }
        
        public String getUpdatedXmlSnippet() { return updatedXmlSnippet; }
        public void setUpdatedXmlSnippet(String updatedXmlSnippet) { 
            this.updatedXmlSnippet = updatedXmlSnippet; 
        }
        
        public Map<String, Object> getOperationInfo() { return operationInfo; }
        public void setOperationInfo(Map<String, Object> operationInfo) { 
            this.operationInfo = operationInfo; 
        }
        
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
    }
    
    /**
     * Result object for edit operations.
     */
    public static class EditOperationResult {
        public enum Status {
            SUCCESS,
            CANCELLED,
            ERROR
        }
        
        private final Status status;
        private final String message;
        private final Map<String, Object> operationInfo;
        private final String xmlSnippet;
        
        private EditOperationResult(Status status, String message, 
                                   Map<String, Object> operationInfo, 
                                   String xmlSnippet) {
            this.status = status;
            this.message = message;
            this.operationInfo = operationInfo;
            this.xmlSnippet = xmlSnippet;
        }
        
        public static EditOperationResult success(String message, 
                                                 Map<String, Object> operationInfo,
                                                 String xmlSnippet) {
            return new EditOperationResult(Status.SUCCESS, message, operationInfo, xmlSnippet);
        }
        
        public static EditOperationResult cancelled() {
            return new EditOperationResult(Status.CANCELLED, "Edit cancelled by user", null, null);
        }
        
        public static EditOperationResult error(String message) {
            return new EditOperationResult(Status.ERROR, message, null, null);
        }
        
        public Status getStatus() { return status; }
        public String getMessage() { return message; }
        public Map<String, Object> getOperationInfo() { return operationInfo; }
        public String getXmlSnippet() { return xmlSnippet; }
        public boolean isSuccess() { return status == Status.SUCCESS; }
        public boolean isCancelled() { return status == Status.CANCELLED; }
        public boolean isError() { return status == Status.ERROR; }
    }
}
