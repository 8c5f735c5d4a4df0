package com.company;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jmeter.util.JMeterUtils;

/**
 * Centralized helper for DCAI API authentication and HAR context.
 *
 * <p>This class provides static methods for:</p>
 * <ul>
 *   <li>API key retrieval from JMeter properties</li>
 *   <li>Authorization header application to HTTP requests</li>
 *   <li>HAR context caching (HAR_ID and filename variables)</li>
 * </ul>
 *
 * <p>The HAR context is initialized from JMeter variables or properties,
 * and cached for the lifetime of the process.</p>
 *
 * <h3>Authentication Header Configuration:</h3>
 * <p>Use the {@code dcai.billing.header} JMeter property to control which HTTP header
 * is used for authentication:</p>
 * <ul>
 *   <li><b>Authorization</b> (default): Sends {@code Authorization: Bearer {key}}</li>
 *   <li><b>x-api-key</b> or <b>X-API-Key</b>: Sends {@code X-API-Key: {key}}</li>
 * </ul>
 *
 * <h3>JMeter Variables:</h3>
 * <ul>
 *   <li>{@code GARSAVAN_HAR_ID} - Correlation ID for HAR data (optional)</li>
 *   <li>{@code GARSAVAN_HAR} - HAR filename (optional)</li>
 *   <li>{@code GARSAVAN_PROJECT_ID} - Project identifier (optional)</li>
 *   <li>{@code GARSAVAN_USER_ID} - User identifier for billing/tracking (optional)</li>
 * </ul>
 */
public final class DCAIAuthHelper {

    // HAR context caching
    private static volatile String cachedHarId = null;
    private static volatile String cachedHarFilename = null;
    private static volatile String cachedProjectId = null;
    private static volatile String cachedUserId = null;

    private DCAIAuthHelper() {
        // Utility class - prevent instantiation
    }

    // ============================================================================
    // Session Management
    // ============================================================================

    /** Cached API session token */
    private static volatile String currentApiSessionToken = null;

    /** Cached machine ID (computed once per process) */
    private static volatile String cachedMachineId = null;

    /** Session token expiration time */
    private static volatile Instant apiSessionExpiresAt = null;

    /** Flag indicating session was superseded by another device */
    private static volatile boolean sessionSuperseded = false;

    /** Session token lifetime in hours */
    private static final int SESSION_TOKEN_LIFETIME_HOURS = 24;

    /** Last-resort base URL for the dispatch endpoint */
    private static final String DEFAULT_TUNNEL_ENDPOINT = "https://aws-oz.backend.example";

    /**
     * Exception thrown when session initialization fails.
     */
    public static class SessionException extends Exception {
        public SessionException(String message) {
            super(message);
        }

        public SessionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Returns the machine ID for this device (cached for process lifetime).
     *
     * <p>Uses SHA-256 hash of hostname + user.home + OS info + java.home.
     * The user name is not included.</p>
     *
     * @return Base64-encoded machine identifier
     */
    public static String getMachineId() {
        // Double-checked locking: the unlocked read relies on cachedMachineId being volatile, and
        // the second check inside the lock stops two threads from both computing it. Once set,
        // nothing in this class resets it.
        if (cachedMachineId != null) {
            return cachedMachineId;
        }
        synchronized (DCAIAuthHelper.class) {
            if (cachedMachineId != null) {
                return cachedMachineId;
            }
            // If anything in here throws, the catch caches a random "fallback-" ID instead. That
            // is 9 prefix characters plus the first 23 UUID characters (the first four groups with
            // their hyphens), so it is also 32 characters long. Unlike the hash, it changes on
            // every process start.
            try {
                // Use robust machine fingerprint (SHA-256 based)
                StringBuilder fingerprint = new StringBuilder();

                // Hostname
                try {
                    // A host whose name cannot be resolved gets a fixed placeholder, so the
                    // fingerprint stays deterministic instead of failing.
                    fingerprint.append(java.net.InetAddress.getLocalHost().getHostName());
                } catch (Exception e) {
                    fingerprint.append("unknown-host");
                }

                // User home directory
                fingerprint.append("|").append(System.getProperty("user.home", ""));

                // OS info for uniqueness across machines with same hostname
                fingerprint.append("|").append(System.getProperty("os.name", ""));
                fingerprint.append("|").append(System.getProperty("os.arch", ""));
                fingerprint.append("|").append(System.getProperty("java.home", ""));

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(fingerprint.toString().getBytes(StandardCharsets.UTF_8));

                // Take first 24 bytes (192 bits) and encode as URL-safe Base64
                byte[] truncated = new byte[24];
                // SHA-256 yields 32 bytes and only the first 24 are kept. The input mixes
                // hostname, home directory, OS name, architecture and Java home, so two installs
                // on one host with different Java homes get different IDs.
                System.arraycopy(hash, 0, truncated, 0, 24);

                // 24 bytes encode to exactly 32 URL-safe Base64 characters (24 × 4 / 3) with no
                // padding, so the ID never contains '+', '/' or '='.
                cachedMachineId = Base64.getUrlEncoder().withoutPadding().encodeToString(truncated);
                return cachedMachineId;
            } catch (Exception e) {
                // Fallback to random UUID-based ID (less ideal but still functional)
                cachedMachineId = "fallback-" + java.util.UUID.randomUUID().toString().substring(0, 23);
                return cachedMachineId;
            }
        }
    }

    /**
     * Sets HAR context explicitly.
     *
     * @param harId      HAR identifier from server
     * @param harFilename HAR filename (relative path)
     */
    public static void setHarContext(String harId, String harFilename) {
        // Blank or whitespace-only input clears the value instead of storing it, so the getters go
        // back to the JMeter lookups.
        cachedHarId = (harId != null && !harId.trim().isEmpty()) ? harId.trim() : null;
        cachedHarFilename = (harFilename != null && !harFilename.trim().isEmpty()) ? harFilename.trim() : null;
    }

    /**
     * Sets project context explicitly.
     *
     * @param projectId   Project identifier
     * @param ownerUserId User ID of project owner
     */
    public static void setProjectContext(String projectId, String ownerUserId) {
        cachedProjectId = (projectId != null && !projectId.trim().isEmpty()) ? projectId.trim() : null;
        cachedUserId = (ownerUserId != null && !ownerUserId.trim().isEmpty()) ? ownerUserId.trim() : null;
    }

    /** Clears all cached context values (HAR and project). */
    public static void clearHarContext() {
        // Also clears the project and user IDs despite the name. The API session is left
        // untouched.
        cachedHarId = null;
        cachedHarFilename = null;
        cachedProjectId = null;
        cachedUserId = null;
    }

    // ============================================================================
    // Session Management Methods
    // ============================================================================

    /**
     * Initializes a new API session with the backend.
     *
     * <p>This method:</p>
     * <ol>
     *   <li>Validates the API key from JMeter properties</li>
     *   <li>Calls POST /api/auth/session with machine ID and client info</li>
     *   <li>Stores the session token for subsequent requests</li>
     *   <li>Tracks token expiration</li>
     * </ol>
     *
     * @return the session token
     * @throws SessionException if session cannot be established
     */
    public static synchronized String initApiSession() throws SessionException {
        // The superseded flag is sticky. Once handleSessionSuperseded sets it, every call fails
        // until clearApiSession resets it, so this process does not take the key back from the
        // other device.
        if (sessionSuperseded) {
            throw new SessionException("Session was superseded by another device. Please restart JMeter.");
        }

        String apiKey = getApiKey();
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new SessionException("API key not configured. Please set dcai.account.api in JMeter properties.");
        }

        String machineId = getMachineId();
        String apiBaseUrl = getApiBaseUrl();
        String sessionUrl = apiBaseUrl + "/api/auth/session";

        try {
            // Both values go through jsonEscape because the body is built by string formatting,
            // and a quote or backslash in the OS name would otherwise break the JSON.
            // plugin_version is a fixed literal.
            String requestBody = String.format(
                "{\"machine_id\":\"%s\",\"client_info\":{\"plugin_version\":\"1.0\",\"os\":\"%s\"}}",
                jsonEscape(machineId),
                jsonEscape(System.getProperty("os.name", "unknown"))
            );

            // A new client is built on each call. The 10 s connect timeout and the 15 s request
            // timeout limit how long this synchronized method keeps other callers waiting.
            java.net.http.HttpClient httpClient = java.net.http.HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(10))
                .build();

            java.net.http.HttpRequest.Builder requestBuilder = java.net.http.HttpRequest.newBuilder()
                .uri(java.net.URI.create(sessionUrl))
                .timeout(java.time.Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(requestBody));

            // This uses the builder overload, which throws on a blank key; the check above means
            // that cannot happen here.
            DCAIAuthHelper.applyAuthHeader(requestBuilder, apiKey);

            java.net.http.HttpResponse<String> response = httpClient.send(
                requestBuilder.build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()
            );

            int statusCode = response.statusCode();
            String body = response.body();

            if (statusCode == 200) {
                // Parse response
                String token = extractJsonString(body, "session_token");
                String expiresAtStr = extractJsonString(body, "expires_at");
                // Plain substring test: only the compact form with no space after the colon is
                // recognized. It affects only the log line below.
                boolean supersededExisting = body.contains("\"superseded_existing\":true");

                // A 200 without a usable token counts as failure. The existing token and expiry
                // are left untouched.
                if (token == null || token.isEmpty()) {
                    throw new SessionException("Server returned empty session token");
                }

                currentApiSessionToken = token;

                // Parse expiration time
                if (expiresAtStr != null && !expiresAtStr.isEmpty()) {
                    try {
                        // The value must be in a form Instant.parse accepts. Anything else, like a
                        // missing value, falls back to 24 hours from now.
                        apiSessionExpiresAt = Instant.parse(expiresAtStr);
                    } catch (Exception e) {
                        // Default to 24 hours from now if parsing fails
                        apiSessionExpiresAt = Instant.now().plus(java.time.Duration.ofHours(SESSION_TOKEN_LIFETIME_HOURS));
                    }
                } else {
                    apiSessionExpiresAt = Instant.now().plus(java.time.Duration.ofHours(SESSION_TOKEN_LIFETIME_HOURS));
                }

                if (supersededExisting) {
                    System.out.println("[DCAI] Session created (superseded existing session on another device)");
                } else {
                    System.out.println("[DCAI] Session created successfully");
                }

                return currentApiSessionToken;

            } else if (statusCode == 401) {
                // 401 and 403 prefer the server's "message" field. Any other non-200 status
                // becomes a generic error with only the status code, and the body is dropped.
                String message = extractJsonString(body, "message");
                throw new SessionException(message != null ? message : "API key is invalid or revoked");
            } else if (statusCode == 403) {
                String message = extractJsonString(body, "message");
                throw new SessionException(message != null ? message : "API key has been suspended");
            } else {
                throw new SessionException("Failed to initialize session: HTTP " + statusCode);
            }

        } catch (java.io.IOException e) {
            // Network failures are wrapped, so callers only need to handle SessionException.
            throw new SessionException("Network error initializing session: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption after it
            // is wrapped.
            Thread.currentThread().interrupt();
            throw new SessionException("Session initialization interrupted", e);
        }
    }

    /**
     * Returns the current API session token, initializing if needed.
     *
     * <p>If no session exists or the session has expired, a new session
     * is created via the synchronized {@link #initApiSession()}.</p>
     *
     * @return the API session token
     * @throws SessionException if session cannot be established
     */
    public static String getApiSessionToken() throws SessionException {
        // Checked before the fast path, so a superseded process never hands out a cached token.
        if (sessionSuperseded) {
            throw new SessionException("Session was superseded by another device");
        }

        // Fast path: return cached token if valid
        if (currentApiSessionToken != null && !isApiSessionExpired()) {
            return currentApiSessionToken;
        }

        // Slow path: initialize new session
        return initApiSession();
    }

    /**
     * Returns the current session token without triggering initialization.
     *
     * @return the session token if available and valid, null otherwise
     */
    public static String getApiSessionTokenIfAvailable() {
        if (sessionSuperseded) {
            return null;
        }
        // Same validity rule as getApiSessionToken, but it never contacts the backend. Null means
        // no session, expired (including the 5-minute margin) or superseded.
        if (currentApiSessionToken != null && !isApiSessionExpired()) {
            return currentApiSessionToken;
        }
        return null;
    }

    /**
     * Checks if the current API session is expired.
     *
     * <p>Returns true if:</p>
     * <ul>
     *   <li>No expiration time is known</li>
     *   <li>Session has expired (with 5-minute buffer)</li>
     * </ul>
     *
     * @return true if session needs refresh, false if valid
     */
    public static boolean isApiSessionExpired() {
        // An unknown expiry counts as expired and forces a new session. Example: with expires_at
        // at 12:00, the session counts as expired from just after 11:55, so a token is never sent
        // in its last five minutes.
        if (apiSessionExpiresAt == null) {
            return true;
        }
        // Add 5-minute buffer to refresh before actual expiration
        return Instant.now().isAfter(apiSessionExpiresAt.minus(java.time.Duration.ofMinutes(5)));
    }

    /**
     * Checks if the session was superseded by another device.
     *
     * @return true if session was superseded
     */
    public static boolean isSessionSuperseded() {
        return sessionSuperseded;
    }

    /**
     * Called when a SESSION_SUPERSEDED signal is received from the backend.
     * Marks the session as superseded and notifies the user.
     *
     * @param message  The message from the backend
     * @param newDeviceId The device ID of the new session
     */
    public static void handleSessionSuperseded(String message, String newDeviceId) {
        // State is cleared before any UI work, so other threads stop getting the token at once.
        // The dialog is queued with invokeLater because Swing components must be used on the event
        // dispatch thread.
        sessionSuperseded = true;
        currentApiSessionToken = null;
        apiSessionExpiresAt = null;

        // Notify the side panel
        try {
            // Any Throwable from the panel call, including a missing class, is swallowed so the
            // state change above and the dialog below still happen.
            com.company.GeminiSidePanel.notifySessionSuperseded();
        } catch (Throwable t) {
            // Ignore - panel may not be available
        }

        // Show notification to user
        SwingUtilities.invokeLater(() -> {
            String displayMessage = (message != null) ? message :
                "Your session was ended because this API key is being used from another location.";
            if (newDeviceId != null && !newDeviceId.isEmpty()) {
                // The device ID gets a trailing "..." whatever its length.
                displayMessage += "\n\nNew session from device: " + newDeviceId + "...";
            }
            displayMessage += "\n\nPlease restart JMeter to reconnect.";

            JOptionPane.showMessageDialog(
                null,
                displayMessage,
                "Session Ended",
                JOptionPane.WARNING_MESSAGE
            );
        });
    }

    /**
     * Clears the current API session.
     */
    public static void clearApiSession() {
        // This is the only place that resets the superseded flag. After it, the next
        // getApiSessionToken call creates a new session.
        currentApiSessionToken = null;
        apiSessionExpiresAt = null;
        sessionSuperseded = false;
    }

    /**
     * Simple JSON string value extraction.
     */
    private static String extractJsonString(String json, String key) {
        if (json == null || key == null) {
            return null;
        }
        // Matches the first occurrence of "key": anywhere in the text, at any nesting level.
        // Whitespace after the colon is skipped, and the value ends at the next quote character.
        // Example: {"session_token": "abc"} yields abc, while {"session_token":123} yields null.
        // Numbers, booleans and null all give null.
        String searchKey = "\"" + key + "\":";
        int keyIndex = json.indexOf(searchKey);
        if (keyIndex < 0) {
            return null;
        }
        int start = keyIndex + searchKey.length();
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) {
            start++;
        }
        if (start >= json.length()) {
            return null;
        }
        char first = json.charAt(start);
        if (first == '"') {
            int end = json.indexOf('"', start + 1);
            if (end < 0) {
                return null;
            }
            return json.substring(start + 1, end);
        } else if (first == 'n' && json.substring(start).startsWith("null")) {
            return null;
        }
        return null;
    }

    /**
     * JSON string escaping.
     */
    private static String jsonEscape(String value) {
        // Null becomes an empty JSON string. Only backslash, quote, newline, carriage return and
        // tab are escaped.
        if (value == null) {
            return "";
        }
        // Backslash is replaced first so the backslashes added for the other characters are not
        // doubled.
        return value.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("\t", "\\t");
    }

    /**
     * Initializes HAR context from JMeter variables if not already cached.
     *
     * <p>This should be called at the start of backend operations to ensure
     * HAR context is available. Safe to call multiple times - once a HAR value
     * is cached, no further lookups are done.</p>
     *
     * @return true if HAR context is available, false otherwise
     */
    public static boolean initHarContextFromJMeterVars() {
        // Already initialized
        if (cachedHarId != null || cachedHarFilename != null) {
            // Either HAR value being cached counts as initialized, so a missing filename is not
            // looked up again here once an ID exists. getHarFilename still retries it.
            return true;
        }

        // Try to read from JMeter variables, then properties
        String harId = getTrimmedVariable("GARSAVAN_HAR_ID");
        if (harId == null) {
            harId = getTrimmedProperty("GARSAVAN_HAR_ID");
        }

        String harFile = getTrimmedVariable("GARSAVAN_HAR");
        if (harFile == null) {
            harFile = getTrimmedProperty("GARSAVAN_HAR");
        }

        // Also try to initialize project context if not already set
        if (cachedProjectId == null) {
            // Project and user IDs are filled regardless of the HAR outcome, so they can be cached
            // even when this method returns false.
            String projectId = getTrimmedVariable("GARSAVAN_PROJECT_ID");
            if (projectId == null) {
                projectId = getTrimmedProperty("GARSAVAN_PROJECT_ID");
            }
            if (projectId != null) {
                cachedProjectId = projectId;
            }
        }
        if (cachedUserId == null) {
            String userId = getTrimmedVariable("GARSAVAN_USER_ID");
            if (userId == null) {
                userId = getTrimmedProperty("GARSAVAN_USER_ID");
            }
            if (userId != null) {
                cachedUserId = userId;
            }
        }

        // Cache if we got at least one value
        if (harId != null || harFile != null) {
            // Both are assigned together, so one may be stored as null; its getter then keeps
            // looking it up on later calls.
            cachedHarId = harId;
            cachedHarFilename = harFile;
            return true;
        }

        return false;
    }

    /**
     * Gets the cached HAR ID.
     *
     * <p>Checks JMeter variables first, then JMeter properties.</p>
     *
     * @return HAR ID, or null if not set
     */
    public static String getHarId() {
        // Only non-null results are cached, so while the value is unset every call repeats the GUI
        // and property lookups. Once cached, later changes to the variable or property are ignored
        // until setHarContext or clearHarContext.
        if (cachedHarId != null) {
            return cachedHarId;
        }
        // Try JMeter variables first
        String harId = getTrimmedVariable("GARSAVAN_HAR_ID");
        if (harId != null) {
            cachedHarId = harId;
            return harId;
        }
        // Then try JMeter properties
        harId = getTrimmedProperty("GARSAVAN_HAR_ID");
        if (harId != null) {
            cachedHarId = harId;
        }
        return harId;
    }

    /**
     * Gets the cached HAR filename.
     *
     * <p>Checks JMeter variables first, then JMeter properties.</p>
     *
     * @return HAR filename, or null if not set
     */
    public static String getHarFilename() {
        if (cachedHarFilename != null) {
            return cachedHarFilename;
        }
        // Try JMeter variables first
        String harFile = getTrimmedVariable("GARSAVAN_HAR");
        if (harFile != null) {
            cachedHarFilename = harFile;
            return harFile;
        }
        // Then try JMeter properties
        harFile = getTrimmedProperty("GARSAVAN_HAR");
        if (harFile != null) {
            cachedHarFilename = harFile;
        }
        return harFile;
    }

    /**
     * Gets the user ID for billing/tracking purposes.
     *
     * <p>Looks for GARSAVAN_USER_ID in JMeter variables, then JMeter properties.</p>
     *
     * @return User ID, or null if not set
     */
    public static String getUserId() {
        // Same caching rule as getHarId: the first non-null value wins for the life of the process
        // unless setProjectContext or clearHarContext replaces it.
        if (cachedUserId != null) {
            return cachedUserId;
        }

        // Try JMeter variables first
        String userId = getTrimmedVariable("GARSAVAN_USER_ID");
        if (userId != null) {
            cachedUserId = userId;
            return userId;
        }

        // Then try JMeter properties
        userId = getTrimmedProperty("GARSAVAN_USER_ID");
        if (userId != null) {
            cachedUserId = userId;
        }
        return userId;
    }

    /**
     * Gets the project ID for billing/tracking purposes.
     *
     * <p>Checks JMeter variables first, then JMeter properties.</p>
     *
     * @return Project ID, or null if not set
     */
    public static String getProjectId() {
        if (cachedProjectId != null) {
            return cachedProjectId;
        }
        // Try JMeter variables first
        String projectId = getTrimmedVariable("GARSAVAN_PROJECT_ID");
        if (projectId != null) {
            cachedProjectId = projectId;
            return projectId;
        }
        // Then try JMeter properties
        projectId = getTrimmedProperty("GARSAVAN_PROJECT_ID");
        if (projectId != null) {
            cachedProjectId = projectId;
        }
        return projectId;
    }

    // ============================================================================
    // Authentication Methods
    // ============================================================================

    /**
     * Gets the DCAI API key from JMeter properties (REQUIRED for all backend operations).
     *
     * @return API key string (never null)
     * @throws IllegalStateException if API key is not set
     */
    public static String getRequiredApiKey() {
        String apiKey = getApiKey();
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalStateException(
                "Missing required property: dcai.account.api\n" +
                "Please configure your DCAI API key in JMeter properties.\n" +
                "All backend operations require authentication."
            );
        }
        return apiKey.trim();
    }

    /**
     * Gets the DCAI API key from JMeter properties.
     *
     * <p>Reads the dcai.account.api property in a centralized manner.
     * Does NOT throw exceptions - returns null if not configured.</p>
     *
     * @return API key string, or null if not present
     */
    public static String getApiKey() {
        try {
            // Catches Throwable, not just Exception, so an uninitialized or missing JMeterUtils
            // yields null instead of failing the caller.
            String apiKey = JMeterUtils.getProperty("dcai.account.api");
            if (apiKey == null || apiKey.trim().isEmpty()) {
                return null;
            }
            return apiKey.trim();
        } catch (Throwable ignore) {
            // JMeterUtils may not be initialized in some contexts
            return null;
        }
    }

    /**
     * Applies the API key as an authorization header on an HttpURLConnection.
     *
     * <p>The header format is determined by the {@code dcai.billing.header} JMeter property:</p>
     * <ul>
     *   <li>{@code Authorization} (default): {@code Authorization: Bearer {key}}</li>
     *   <li>{@code x-api-key} or {@code X-API-Key}: {@code X-API-Key: {key}}</li>
     * </ul>
     *
     * @param connection HTTP URL connection to apply header to
     * @param apiKey     API key value (if null/empty, no header is added)
     */
    public static void applyAuthHeader(HttpURLConnection connection, String apiKey) {
        applyAuthHeader(connection, resolveAuthHeaderName(), apiKey);
    }

    /**
     * Applies the API key as an authorization header with explicit header name.
     *
     * @param connection HTTP URL connection to apply header to
     * @param headerName Header name to use (e.g., "Authorization", "X-API-Key")
     * @param apiKey     API key value (if null/empty, no header is added)
     */
    public static void applyAuthHeader(HttpURLConnection connection, String headerName, String apiKey) {
        // This overload is lenient: a blank key adds no header and returns quietly, while the
        // HttpRequest.Builder overload throws.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            return;
        }

        String trimmedKey = apiKey.trim();

        // Header names match case-insensitively. Any other name is sent as given with the raw key
        // and no Bearer prefix; for example, dcai.billing.header=Api-Token sends "Api-Token:
        // <key>".
        if ("X-API-Key".equalsIgnoreCase(headerName) || "x-api-key".equalsIgnoreCase(headerName)) {
            connection.setRequestProperty("X-API-Key", trimmedKey);
        } else if ("Authorization".equalsIgnoreCase(headerName)) {
            connection.setRequestProperty("Authorization", "Bearer " + trimmedKey);
        } else {
            // Custom header name - just use the key directly
            connection.setRequestProperty(headerName, trimmedKey);
        }
    }

    /**
     * Applies the API key as an authorization header on an HttpRequest.Builder.
     *
     * <p>The header format is determined by the {@code dcai.billing.header} JMeter property:</p>
     * <ul>
     *   <li>{@code Authorization} (default): {@code Authorization: Bearer {key}}</li>
     *   <li>{@code x-api-key} or {@code X-API-Key}: {@code X-API-Key: {key}}</li>
     * </ul>
     *
     * @param builder HTTP request builder to apply header to
     * @param apiKey  API key value
     * @throws IllegalStateException if apiKey is null or empty
     */
    public static void applyAuthHeader(HttpRequest.Builder builder, String apiKey) {
        applyAuthHeader(builder, resolveAuthHeaderName(), apiKey);
    }

    /**
     * Applies the API key as an authorization header with explicit header name.
     *
     * @param builder    HTTP request builder to apply header to
     * @param headerName Header name to use (e.g., "Authorization", "X-API-Key")
     * @param apiKey     API key value
     * @throws IllegalStateException if apiKey is null or empty
     */
    public static void applyAuthHeader(HttpRequest.Builder builder, String headerName, String apiKey) {
        // Unlike the HttpURLConnection overload, a blank key here throws.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new IllegalStateException("API key cannot be null or empty when applying auth header");
        }

        String trimmedKey = apiKey.trim();

        if ("X-API-Key".equalsIgnoreCase(headerName) || "x-api-key".equalsIgnoreCase(headerName)) {
            builder.header("X-API-Key", trimmedKey);
        } else if ("Authorization".equalsIgnoreCase(headerName)) {
            builder.header("Authorization", "Bearer " + trimmedKey);
        } else {
            // Custom header name - just use the key directly (no Bearer prefix)
            builder.header(headerName, trimmedKey);
        }
    }

    /**
     * Resolves the auth header name from the {@code dcai.billing.header} JMeter property.
     *
     * @return Resolved header name (defaults to "Authorization")
     */
    public static String resolveAuthHeaderName() {
        try {
            String headerName = JMeterUtils.getProperty("dcai.billing.header");
            if (headerName == null || headerName.trim().isEmpty()) {
                return "Authorization";
            }

            String trimmed = headerName.trim();
            // Known names are returned in one fixed spelling. Any other non-blank value is
            // returned trimmed with its case unchanged.
            if ("authorization".equalsIgnoreCase(trimmed)) {
                return "Authorization";
            } else if ("x-api-key".equalsIgnoreCase(trimmed)) {
                return "X-API-Key";
            } else {
                return trimmed;
            }
        } catch (Throwable ignore) {
            // JMeterUtils may not be initialized in some contexts
            return "Authorization";
        }
    }

    // ============================================================================
    // Base URL Methods
    // ============================================================================

    /**
     * Gets the DCAI billing base URL.
     *
     * <p><b>Override order:</b></p>
     * <ol>
     *   <li>dcai.billing.baseUrl + /api/billing</li>
     *   <li>dcai.api.baseUrl + /api/billing</li>
     *   <li>built-in default base URL + /api/billing</li>
     * </ol>
     *
     * @return billing base URL
     */
    public static String getBillingBaseUrl() {
        // Check dcai.billing.baseUrl + /api/billing
        String billingUrl = getTrimmedProperty("dcai.billing.baseUrl");
        // Billing does not read dcai.region. Without either property it always uses the fixed
        // default host, whatever region is configured.
        if (billingUrl != null) {
            return stripTrailingSlash(billingUrl) + "/api/billing";
        }

        // Check dcai.api.baseUrl + /api/billing
        String apiUrl = getTrimmedProperty("dcai.api.baseUrl");
        if (apiUrl != null) {
            return stripTrailingSlash(apiUrl) + "/api/billing";
        }

        // Default base URL
        return stripTrailingSlash("https://aws-oz.backend.example") + "/api/billing";
    }

    /**
     * Gets the DCAI tracking base URL.
     *
     * <p><b>Uses region-based URL when no custom properties are set.</b></p>
     *
     * <p><b>Override order:</b></p>
     * <ol>
     *   <li>dcai.tracking.baseUrl</li>
     *   <li>dcai.api.baseUrl</li>
     *   <li>Region-based URL from dcai.region property</li>
     * </ol>
     *
     * @return tracking base URL
     */
    public static String getTrackingBaseUrl() {
        String resolvedUrl = null;
        String source = null;

        // Check dcai.tracking.baseUrl (highest priority)
        String trackingUrl = getTrimmedProperty("dcai.tracking.baseUrl");
        if (trackingUrl != null) {
            resolvedUrl = stripTrailingSlash(trackingUrl);
            source = "dcai.tracking.baseUrl";
        }

        // Check dcai.api.baseUrl as fallback
        if (resolvedUrl == null) {
            String apiUrl = getTrimmedProperty("dcai.api.baseUrl");
            if (apiUrl != null) {
                resolvedUrl = stripTrailingSlash(apiUrl);
                source = "dcai.api.baseUrl";
            }
        }

        // Use region-based URL as final fallback
        if (resolvedUrl == null) {
            // The region lookup always yields a non-empty URL, so this method never returns null.
            resolvedUrl = stripTrailingSlash(getRegionBaseUrl());
            source = "dcai.region=" + getRegion();
        }

        if (DEBUG_ENDPOINTS) {
            System.out.println("[DCAI-DEBUG] getTrackingBaseUrl() -> " + resolvedUrl + " (source: " + source + ")");
        }
        return resolvedUrl;
    }

    /**
     * Gets the DCAI dispatch endpoint URL (full URL including /api/agent/dispatch).
     *
     * <p><b>Uses region-based URL when no custom properties are set.</b></p>
     *
     * <p><b>Override order:</b></p>
     * <ol>
     *   <li>dcai.dispatch.tunnel.url</li>
     *   <li>dcai.dispatch.url</li>
     *   <li>Region-based URL from dcai.region property</li>
     *   <li>Default fallback URL</li>
     * </ol>
     *
     * @return dispatch endpoint URL
     */
    public static String getDispatchEndpointUrl() {
        String resolvedUrl = null;
        String source = null;

        // Explicit tunnel endpoint override (highest priority)
        String tunnelUrl = getTrimmedProperty("dcai.dispatch.tunnel.url");
        if (tunnelUrl != null) {
            // An explicit value that produces no URL throws instead of falling through to the
            // region URL.
            resolvedUrl = ensureDispatchPath(tunnelUrl);
            source = "dcai.dispatch.tunnel.url";
            if (resolvedUrl == null) {
                throw new IllegalStateException("Invalid dcai.dispatch.tunnel.url value: " + tunnelUrl);
            }
        }

        // Check dcai.dispatch.url (second priority)
        if (resolvedUrl == null) {
            String dispatchUrl = getTrimmedProperty("dcai.dispatch.url");
            if (dispatchUrl != null) {
                resolvedUrl = ensureDispatchPath(dispatchUrl);
                source = "dcai.dispatch.url";
                if (resolvedUrl == null) {
                    throw new IllegalStateException("Invalid dcai.dispatch.url value: " + dispatchUrl);
                }
            }
        }

        // Use region-based URL as fallback
        if (resolvedUrl == null) {
            resolvedUrl = ensureDispatchPath(getRegionBaseUrl());
            source = "dcai.region=" + getRegion();
        }

        // Final fallback with validation
        if (resolvedUrl == null) {
            resolvedUrl = ensureDispatchPath(DEFAULT_TUNNEL_ENDPOINT);
            source = "default";
            if (resolvedUrl == null) {
                throw new IllegalStateException("Default tunnel endpoint is invalid");
            }
        }

        if (DEBUG_ENDPOINTS) {
            System.out.println("[DCAI-DEBUG] getDispatchEndpointUrl() -> " + resolvedUrl + " (source: " + source + ")");
        }
        return resolvedUrl;
    }

    /**
     * Gets the DCAI dispatch base URL (host/scheme only) derived from the dispatch endpoint.
     */
    public static String getDispatchBaseUrl() {
        String dispatchEndpoint = getDispatchEndpointUrl();
        try {
            URI uri = URI.create(dispatchEndpoint);
            String scheme = uri.getScheme();
            if (scheme == null || scheme.isEmpty()) {
                scheme = "https";
            }
            String authority = uri.getAuthority();
            if (authority == null || authority.isEmpty()) {
                throw new IllegalStateException("Dispatch endpoint missing authority: " + dispatchEndpoint);
            }
            return scheme + "://" + authority.replaceAll("/$", "");
        } catch (Exception ex) {
            throw new IllegalStateException("Invalid dispatch endpoint: " + dispatchEndpoint, ex);
        }
    }

    /**
     * Gets the DCAI API base URL used for API calls other than dispatch.
     *
     * <p><b>Uses region-based URL when no custom property is set.</b></p>
     *
     * <p><b>Override order:</b></p>
     * <ol>
     *   <li>dcai.api.baseUrl</li>
     *   <li>Region-based URL from dcai.region property</li>
     * </ol>
     *
     * @return API base URL
     */
    public static String getApiBaseUrl() {
        // Check dcai.api.baseUrl
        String apiUrl = getTrimmedProperty("dcai.api.baseUrl");
        if (apiUrl != null) {
            return stripTrailingSlash(apiUrl);
        }

        // Use region-based URL
        return stripTrailingSlash(getRegionBaseUrl());
    }

    /**
     * Whitespace-only values count as unset, and any Throwable from JMeterUtils gives null, so
     * every caller moves on to its next source.
     */
    private static String getTrimmedProperty(String key) {
        try {
            String value = JMeterUtils.getProperty(key);
            if (value == null) return null;
            String trimmed = value.trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static String getTrimmedVariable(String key) {
        // Primary: JMeter Test Plan Variables
        try {
            // Lookup order is the Test Plan's user-defined variables, then the "Load Magic Vars"
            // Arguments element, then the current thread's runtime variables. In non-GUI runs
            // GuiPackage has no instance, so only the runtime variables apply.
            org.apache.jmeter.gui.GuiPackage gui = org.apache.jmeter.gui.GuiPackage.getInstance();
            if (gui != null) {
                org.apache.jmeter.gui.tree.JMeterTreeModel treeModel = gui.getTreeModel();
                if (treeModel != null) {
                    Object rootObj = treeModel.getRoot();
                    if (rootObj instanceof org.apache.jmeter.gui.tree.JMeterTreeNode) {
                        // The root holds JMeter's placeholder TestPlan: the loaded plan is its child.
                        org.apache.jmeter.gui.tree.JMeterTreeNode planNode = (org.apache.jmeter.gui.tree.JMeterTreeNode)
                                ((org.apache.jmeter.gui.tree.JMeterTreeNode) rootObj).getChildAt(0);
                        org.apache.jmeter.testelement.TestPlan testPlan = findTestPlan(planNode);
                        if (testPlan != null) {
                            java.util.Map<String, String> testVars = testPlan.getUserDefinedVariables();
                            if (testVars != null) {
                                String value = testVars.get(key);
                                if (value != null) {
                                    String trimmed = value.trim();
                                    if (!trimmed.isEmpty()) return trimmed;
                                }
                            }
                        }

                        // Also check "Load Magic Vars" Arguments element
                        String dcaiVarsValue = findVarInDcaiArgsNode(planNode, key);
                        if (dcaiVarsValue != null) return dcaiVarsValue;
                    }
                }
            }
        } catch (Throwable ignore) {
            // GUI may not be available in some contexts
        }
        // Fallback: JMeter Runtime Variables
        try {
            // JMeter runtime variables belong to the calling thread's context, so the result
            // depends on which thread calls this.
            JMeterVariables vars = JMeterContextService.getContext().getVariables();
            if (vars == null) return null;
            Object value = vars.get(key);
            if (value == null) return null;
            String trimmed = value.toString().trim();
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Finds a variable value from the "Load Magic Vars" Arguments element, a direct
     * child of the Test Plan node, rather than the TestPlan's User Defined Variables.
     */
    private static String findVarInDcaiArgsNode(org.apache.jmeter.gui.tree.JMeterTreeNode node, String key) {
        try {
            // Find the Test Plan node (parent of Arguments elements)
            org.apache.jmeter.gui.tree.JMeterTreeNode testPlanNode = findTestPlanNode(node);
            if (testPlanNode == null) return null;

            // Search direct children for Arguments with name "Load Magic Vars"
            for (int i = 0; i < testPlanNode.getChildCount(); i++) {
                javax.swing.tree.TreeNode childRaw = testPlanNode.getChildAt(i);
                if (!(childRaw instanceof org.apache.jmeter.gui.tree.JMeterTreeNode)) continue;
                org.apache.jmeter.gui.tree.JMeterTreeNode child =
                        (org.apache.jmeter.gui.tree.JMeterTreeNode) childRaw;
                Object userObj = child.getUserObject();
                if (userObj instanceof org.apache.jmeter.config.Arguments) {
                    org.apache.jmeter.config.Arguments args = (org.apache.jmeter.config.Arguments) userObj;
                    if (DCAI_ARGS_NODE_NAME.equals(args.getName())) {
                        for (int j = 0; j < args.getArgumentCount(); j++) {
                            org.apache.jmeter.config.Argument arg = args.getArgument(j);
                            // The first argument with this name and a non-blank value wins; a
                            // blank one is skipped and the search continues.
                            if (arg != null && key.equals(arg.getName())) {
                                String val = arg.getValue();
                                if (val != null) {
                                    String trimmed = val.trim();
                                    if (!trimmed.isEmpty()) return trimmed;
                                }
                            }
                        }
                        break; // only the first "Load Magic Vars" node is searched
                    }
                }
            }
        } catch (Throwable ignore) {
            // swallow - non-critical
        }
        return null;
    }

    /** Recursively searches down the tree for the TestPlan node (whose user object is a TestPlan). */
    private static org.apache.jmeter.gui.tree.JMeterTreeNode findTestPlanNode(
            org.apache.jmeter.gui.tree.JMeterTreeNode node) {
        try {
            // Depth-first; the first TestPlan found is returned, and any exception during the walk
            // gives null.
            if (node == null) return null;
            Object obj = node.getUserObject();
            if (obj instanceof org.apache.jmeter.testelement.TestPlan) {
                return node;
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                javax.swing.tree.TreeNode childRaw = node.getChildAt(i);
                if (childRaw instanceof org.apache.jmeter.gui.tree.JMeterTreeNode) {
                    org.apache.jmeter.gui.tree.JMeterTreeNode found = findTestPlanNode(
                            (org.apache.jmeter.gui.tree.JMeterTreeNode) childRaw);
                    if (found != null) return found;
                }
            }
        } catch (Throwable ignore) {
            // swallow
        }
        return null;
    }

    /** Recursively searches a JMeterTreeNode tree for a TestPlan user object. */
    private static org.apache.jmeter.testelement.TestPlan findTestPlan(
            org.apache.jmeter.gui.tree.JMeterTreeNode node) {
        try {
            if (node == null) return null;
            Object obj = node.getUserObject();
            if (obj instanceof org.apache.jmeter.testelement.TestPlan) {
                return (org.apache.jmeter.testelement.TestPlan) obj;
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                javax.swing.tree.TreeNode childRaw = node.getChildAt(i);
                if (childRaw instanceof org.apache.jmeter.gui.tree.JMeterTreeNode) {
                    org.apache.jmeter.testelement.TestPlan found = findTestPlan(
                            (org.apache.jmeter.gui.tree.JMeterTreeNode) childRaw);
                    if (found != null) return found;
                }
            }
        } catch (Throwable ignore) {
            // swallow
        }
        return null;
    }

    // ============================================================================
    // Region Configuration
    // ============================================================================

    /** Region to base URL mapping */
    private static final Map<String, String> REGION_BASE_URLS = new HashMap<>();
    static {
        // Keys must be lowercase because getRegion lowercases the property before looking it up.
        // Only keys in this map are accepted as regions. A key missing from REGION_DISPLAY_NAMES
        // is displayed as its code.
        REGION_BASE_URLS.put("default", "https://aws-oz.backend.example");
        REGION_BASE_URLS.put("aws-oz", "https://aws-oz.backend.example");
        REGION_BASE_URLS.put("dev", "http://dev.backend.example");
    }

    /** Region display names for UI */
    private static final Map<String, String> REGION_DISPLAY_NAMES = new HashMap<>();
    static {
        REGION_DISPLAY_NAMES.put("default", "AWS Sydney");
        REGION_DISPLAY_NAMES.put("aws-oz", "AWS Sydney");
        REGION_DISPLAY_NAMES.put("dev", "Dev (AWS Sydney)");
    }

    /** Debug flag for endpoint logging (set via -Ddcai.debug.endpoints=true) */
    private static final boolean DEBUG_ENDPOINTS = Boolean.parseBoolean(
        System.getProperty("dcai.debug.endpoints", "false"));

    /** Name of the Arguments element holding the DCAI variables */
    private static final String DCAI_ARGS_NODE_NAME = "Load Magic Vars";

    /**
     * Gets the current region setting.
     *
     * @return region code (e.g., "default", "aws-oz", "dev")
     */
    public static String getRegion() {
        String region = getTrimmedProperty("dcai.region");
        if (region == null || region.isEmpty()) {
            if (DEBUG_ENDPOINTS) {
                System.out.println("[DCAI-DEBUG] dcai.region not set, using default");
            }
            return "default";
        }
        region = region.toLowerCase().trim();
        // An unrecognized value is reported on stderr on every call, and "default" is used
        // instead.
        if (!REGION_BASE_URLS.containsKey(region)) {
            System.err.println("[DCAI] Unknown region '" + region + "', using default");
            return "default";
        }
        if (DEBUG_ENDPOINTS) {
            System.out.println("[DCAI-DEBUG] dcai.region=" + region);
        }
        return region;
    }

    /**
     * Gets the display-friendly name for a region.
     *
     * @return display name (e.g., "AWS Sydney")
     */
    public static String getRegionDisplayName() {
        String region = getRegion();
        return REGION_DISPLAY_NAMES.getOrDefault(region, region);
    }

    /**
     * Gets the base URL for the current region.
     *
     * @return base URL of the current region
     */
    public static String getRegionBaseUrl() {
        String region = getRegion();
        return REGION_BASE_URLS.getOrDefault(region, "https://aws-oz.backend.example");
    }

    private static String ensureDispatchPath(String baseUrl) {
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            return null;
        }
        String trimmed = baseUrl.trim();
        if (trimmed.contains("/agent/dispatch")) {
            return trimmed;
        }
        if (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + "/api/agent/dispatch";
    }

    private static String stripTrailingSlash(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.endsWith("/")) {
            return trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
