/*
 * Client for a remote HAR search service that keeps no search logic of its own. Each public
 * operation checks its required arguments, builds a JSON request by hand, POSTs it to an endpoint
 * under the base URL from DCAIAuthHelper, and wraps the HTTP status and body in a small immutable
 * result object. Replies are read by scanning the text for quoted keys, with no JSON library,
 * through extractJsonField, extractMatchCount, extractHarIds and ServerDecisions.parse. The two
 * search paths handle failure differently from the rest: their private callers return null on any
 * exception and the public methods turn that null into a RuntimeException, while list, scan and
 * resolve report exceptions as failure results with status 500. The only shared state is static
 * constants, and the verbose flag is read once when the class loads.
 */
package com.company;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DCAISearchRunner - Routes HAR search requests to remote DCAI server
 * 
 * All HAR search logic runs on the DCAI server. This file only
 * builds the request payload and parses the response. NO algorithm logic here.
 */
public class DCAISearchRunner {

    /**
     * Shared by the outer class and every nested class, including ServerDecisions.parse, which
     * logs its parse failures through it.
     */
    private static final Logger log = LoggerFactory.getLogger(DCAISearchRunner.class);

    /**
     * Milliseconds allowed to open each connection made here. A server that does not accept the
     * connection in time makes the call throw; the search paths turn that into null and then a
     * RuntimeException, and the other operations into a 500 result.
     */
    private static final int CONNECT_TIMEOUT = 30000;  // 30 seconds
    /**
     * Milliseconds allowed for each blocking read, including the wait for the status line. A
     * server that answers more slowly fails the call the same way the connect timeout does.
     */
    private static final int READ_TIMEOUT = 60000;     // 60 seconds

    /**
     * Read once at class load, so setting the property later has no effect. Only the text "true"
     * in any letter case turns it on, and then full request and response JSON bodies are written
     * to the debug log.
     */
    private static final boolean VERBOSE_DEBUG = Boolean
            .parseBoolean(System.getProperty("dcai.verbose.debug", "false"));

    /**
     * Search results returned from DCAI server
     */
    public static class SearchResult {
        /**
         * Also true for a 404 whose body says the value was not found, so isSuccess alone does not
         * mean anything matched; matchCount tells that.
         */
        private final boolean success;
        private final String message;
        /**
         * Either the status the server sent or 400 for a request rejected by local validation
         * before any connection was opened.
         */
        private final int httpStatusCode;
        /**
         * The success body, or the error body for a failed or not-found answer; null when
         * validation rejected the request locally.
         */
        private final String responseBody;
        /**
         * Set from extractMatchCount on a 2xx answer and 0 for every other outcome.
         */
        private final int matchCount;

        public SearchResult(boolean success, String message, int httpStatusCode,
                String responseBody, int matchCount) {
            this.success = success;
            this.message = message;
            this.httpStatusCode = httpStatusCode;
            this.responseBody = responseBody;
            this.matchCount = matchCount;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        public String getResponseBody() {
            return responseBody;
        }

        public int getMatchCount() {
            return matchCount;
        }

        @Override
        public String toString() {
            // The failure text uses the stored message, which may be the server's whole raw error
            // body when no message field was found.
            if (success) {
                return String.format("Search successful: %d matches found (HTTP %d)",
                        matchCount, httpStatusCode);
            } else {
                return String.format("Search failed (HTTP %d): %s", httpStatusCode, message);
            }
        }

        /**
         * Parse server decisions from search response
         * 
         * @return ServerDecisions object with parsed values
         */
        public ServerDecisions getDecisions() {
            // Parses the body again on every call and caches nothing, so a caller reading several
            // decisions should keep the returned object. A result from local validation has a null
            // body and gives invalid decisions.
            return ServerDecisions.parse(this.responseBody);
        }
    }

    /**
     * Server decisions returned in search response
     * These parameters are computed server-side and MUST be respected by the
     * client
     */
    public static class ServerDecisions {
        /**
         * When parsing fails these hold false or null, and the getters below refuse to return
         * them.
         */
        private final boolean isLowUniqueness;
        private final boolean useBoundaryAwareReplacement;
        private final String searchMode;
        private final boolean shouldWarnLowUniqueness;
        private final boolean valid; // Whether decisions were successfully parsed

        /**
         * Private, so parse and invalid are the only ways to build an instance.
         */
        private ServerDecisions(boolean isLowUniqueness,
                boolean useBoundaryAwareReplacement,
                String searchMode,
                boolean shouldWarnLowUniqueness,
                boolean valid) {
            this.isLowUniqueness = isLowUniqueness;
            this.useBoundaryAwareReplacement = useBoundaryAwareReplacement;
            this.searchMode = searchMode;
            this.shouldWarnLowUniqueness = shouldWarnLowUniqueness;
            this.valid = valid;
        }

        /**
         * Parse decisions from JSON response body
         * 
         * @param responseBody JSON response from server
         * @return ServerDecisions object, or one with valid=false if parsing failed
         */
        public static ServerDecisions parse(String responseBody) {
            // Covers the null body of a locally rejected search as well as an empty server reply.
            if (responseBody == null || responseBody.isEmpty()) {
                log.error("Cannot parse server decisions: response body is null/empty");
                return invalid();
            }

            // Check if decisions block exists
            if (responseBody.indexOf("\"decisions\":") == -1) {
                // The marker is matched as exact text with no space before the colon, so a body
                // written as "decisions" : {...} is treated as having no decisions.
                log.error("Cannot parse server decisions: 'decisions' field not found in response");
                return invalid();
            }

            // Each key is taken from its first occurrence anywhere in the body, not only inside
            // the decisions object. A key that is absent gives false or null while the result is
            // still marked valid.
            try {
                boolean isLowUniqueness = extractDecisionBoolean(responseBody, "is_low_uniqueness");
                boolean useBoundaryAwareReplacement = extractDecisionBoolean(responseBody,
                        "use_boundary_aware_replacement");
                String searchMode = extractDecisionString(responseBody, "search_mode");
                boolean shouldWarnLowUniqueness = extractDecisionBoolean(responseBody, "should_warn_low_uniqueness");

                return new ServerDecisions(
                        isLowUniqueness,
                        useBoundaryAwareReplacement,
                        searchMode,
                        shouldWarnLowUniqueness,
                        true);
            } catch (Exception e) {
                // Any runtime exception from the scanners below yields invalid decisions rather
                // than reaching the caller.
                log.error("Failed to parse server decisions: {}", e.getMessage());
                return invalid();
            }
        }

        private static ServerDecisions invalid() {
            // All flags false, mode null and valid false; the getters throw for this instance.
            return new ServerDecisions(false, false, null, false, false);
        }

        /**
         * Finds the quoted key, skips whitespace after the colon and compares the next characters
         * without regard to case. For example "is_low_uniqueness": TRUE gives true, while
         * "is_low_uniqueness":"true" gives false because the next character is a quote.
         */
        private static boolean extractDecisionBoolean(String json, String key) {
            String search = "\"" + key + "\":";
            int idx = json.indexOf(search);
            if (idx == -1)
                return false;

            // Position just past the colon; a value may be preceded by spaces or line breaks.
            int pos = idx + search.length();
            while (pos < json.length() && Character.isWhitespace(json.charAt(pos))) {
                pos++;
            }

            // The key was the last text in the body, with nothing after the colon.
            if (pos >= json.length())
                return false;

            // Check for "true" or "false" string literals
            if (json.regionMatches(true, pos, "true", 0, 4)) {
                return true;
            } else if (json.regionMatches(true, pos, "false", 0, 5)) {
                return false;
            }

            // Default to false if we can't find a valid boolean
            return false;
        }

        /**
         * Returns the text between the opening quote and the next quote, with escapes left as they
         * are. A value that is a number, null or object gives null, and so does a string with no
         * closing quote.
         */
        private static String extractDecisionString(String json, String key) {
            String search = "\"" + key + "\":";
            int idx = json.indexOf(search);
            if (idx == -1)
                return null;

            int pos = idx + search.length();
            // Skip whitespace
            while (pos < json.length() && Character.isWhitespace(json.charAt(pos)))
                pos++;

            if (pos >= json.length())
                return null;

            // Only a quoted value is read; anything else falls through to null.
            if (json.charAt(pos) == '"') {
                pos++; // skip opening quote
                int endQuote = json.indexOf('"', pos);
                if (endQuote != -1) {
                    return json.substring(pos, endQuote);
                }
            }
            return null;
        }

        /**
         * The one accessor that never throws; call it before any of the getters below.
         */
        public boolean isValid() {
            return valid;
        }

        /**
         * Throws IllegalStateException on invalid decisions. On valid ones a missing key still
         * reads as false.
         */
        public boolean isLowUniqueness() {
            if (!valid) {
                throw new IllegalStateException("Server decisions not available - check isValid() first");
            }
            return isLowUniqueness;
        }

        /**
         * Same rule as the other getters: invalid decisions throw instead of returning the false
         * default.
         */
        public boolean shouldUseBoundaryAwareReplacement() {
            if (!valid) {
                throw new IllegalStateException("Server decisions not available - check isValid() first");
            }
            return useBoundaryAwareReplacement;
        }

        /**
         * May be null even when valid, because a missing or unquoted search_mode key gives null.
         */
        public String getSearchMode() {
            if (!valid) {
                throw new IllegalStateException("Server decisions not available - check isValid() first");
            }
            return searchMode;
        }

        /**
         * Throws on invalid decisions; returns false when the key was absent from a valid body.
         */
        public boolean shouldWarnLowUniqueness() {
            if (!valid) {
                throw new IllegalStateException("Server decisions not available - check isValid() first");
            }
            return shouldWarnLowUniqueness;
        }
    }

    /**
     * List results returned from DCAI server
     */
    public static class ListResult {
        private final boolean success;
        private final String message;
        private final int httpStatusCode;
        private final String responseBody;
        /**
         * Null for every failure result; extractHarIds gives a non-null list on success.
         */
        private final List<String> harIds;

        public ListResult(boolean success, String message, int httpStatusCode,
                String responseBody, List<String> harIds) {
            this.success = success;
            this.message = message;
            this.httpStatusCode = httpStatusCode;
            this.responseBody = responseBody;
            this.harIds = harIds;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        public String getResponseBody() {
            return responseBody;
        }

        public List<String> getHarIds() {
            // When no list is stored, a new empty list is returned on each call, so changes made
            // to it are not kept. Otherwise the stored list itself is returned.
            return harIds != null ? harIds : new ArrayList<>();
        }

        @Override
        public String toString() {
            if (success) {
                // Goes through getHarIds so the count is read the same way callers see it.
                return String.format("List successful: %d HAR files found (HTTP %d)",
                        getHarIds().size(), httpStatusCode);
            } else {
                return String.format("List failed (HTTP %d): %s", httpStatusCode, message);
            }
        }
    }

    /**
     * Smart HAR search
     * Routes search to server - ALL searches go through this function
     * 
     * @param userId       user ID (required)
     * @param projectId    project ID (required)
     * @param harFilename  specific HAR filename (optional, if known)
     * @param dcaiHeader   DCAI hash (optional, if known)
     * @param value        the value to search for (required)
     * @param leftBoundary left boundary string (optional)
     * @param variableName variable name for diagnostics (optional)
     * @return SearchResult with matches from server
     */
    public static SearchResult smartSearch(String userId, String projectId,
            String harFilename, String dcaiHeader,
            String value, String leftBoundary, String variableName) {
        // Logs only at debug level; the searched value is cut to 100 characters by sample before
        // logging.
        log.debug("=== DCAISearchRunner.smartSearch called ===");
        log.debug("userId: {}", userId);
        log.debug("projectId: {}", projectId);
        log.debug("harFilename: {}", harFilename);
        log.debug("dcaiHeader: {}", dcaiHeader);
        log.debug("value: {}", value != null ? sample(value, 100) : "null");
        log.debug("leftBoundary: {}", leftBoundary);
        log.debug("variableName: {}", variableName);

        // Validation
        if (userId == null || userId.trim().isEmpty()) {
            // Blank counts as missing because of the trim, so "  " fails like null. These checks
            // return before any connection is opened, with status 400 and a null body.
            log.error("userId is required for HAR search");
            return new SearchResult(false, "userId is required", 400, null, 0);
        }
        if (projectId == null || projectId.trim().isEmpty()) {
            log.error("projectId is required for HAR search");
            return new SearchResult(false, "projectId is required", 400, null, 0);
        }
        if (value == null || value.trim().isEmpty()) {
            log.error("value is required for HAR search");
            // The value is the one field always required; the HAR filename, header, boundary and
            // variable name may all be null and are then left out of the request.
            return new SearchResult(false, "value is required", 400, null, 0);
        }

        // Comes back null only when an exception was thrown, such as a bad URL, a refused
        // connection or a timeout. Any HTTP answer, including an error status, comes back as a
        // result object.
        SearchResult serverResult = callServerSmartSearch(
                userId, projectId, harFilename, dcaiHeader,
                value, leftBoundary, variableName);

        if (serverResult != null) {
            // Either a success, a not-found success with 0 matches, or a failure carrying the
            // server's status and message.
            return serverResult;
        }

        // NO LOCAL FALLBACK - all HAR search logic must be server-side
        log.error("Server smart search unavailable");
        // An unreachable service is reported only through this unchecked exception, so callers
        // that must survive an outage need to catch RuntimeException around this method.
        throw new RuntimeException("HAR search service unavailable. Please check your connection to Acme servers.");
    }

    /**
     * Smart HAR search with hint-based algorithm
     * 
     * @param userId        user ID (required)
     * @param projectId     project ID (optional)
     * @param harFilename   HAR filename (optional)
     * @param dcaiHeader    DCAI hash (optional)
     * @param valuePrefix   start of the value (required)
     * @param valueSuffix   end of the value (required)
     * @param valueLength   total character length (optional)
     * @param valueHash     hash of the value (optional)
     * @return SearchResult with matches from server
     */
    public static SearchResult smartSearchWithHints(String userId, String projectId,
            String harFilename, String dcaiHeader,
            String valuePrefix, String valueSuffix,
            Integer valueLength, String valueHash) {
        // Logs prefix and suffix cut to 50 characters each, and the optional length as given.
        log.debug("=== DCAISearchRunner.smartSearchWithHints called ===");
        log.debug("userId: {}", userId);
        log.debug("projectId: {}", projectId);
        log.debug("valuePrefix: {}", valuePrefix != null ? sample(valuePrefix, 50) : "null");
        log.debug("valueSuffix: {}", valueSuffix != null ? sample(valueSuffix, 50) : "null");
        log.debug("valueLength: {}", valueLength);

        // Validation
        if (userId == null || userId.trim().isEmpty()) {
            // Unlike smartSearch, projectId is not checked here and nothing is logged; the request
            // falls back to "default" when it is null.
            return new SearchResult(false, "userId is required", 400, null, 0);
        }
        if (valuePrefix == null || valuePrefix.trim().isEmpty() ||
                valueSuffix == null || valueSuffix.trim().isEmpty()) {
            // Both ends must be non-blank; for example a prefix "ab" with a suffix of "  " is
            // rejected with 400 without contacting the server.
            return new SearchResult(false, "valuePrefix and valueSuffix are required", 400, null, 0);
        }

        // Null means an exception occurred while calling the server; any HTTP answer arrives as a
        // result.
        SearchResult serverResult = callServerSmartSearchWithHints(
                userId, projectId, harFilename, dcaiHeader,
                valuePrefix, valueSuffix, valueLength, valueHash);

        if (serverResult != null) {
            return serverResult;
        }

        // NO LOCAL FALLBACK - all HAR search logic must be server-side
        log.error("Server smart search unavailable");
        // As in smartSearch, an outage surfaces only as this unchecked exception.
        throw new RuntimeException("HAR search service unavailable. Please check your connection to Acme servers.");
    }

    /**
     * Search specific HAR file(s)
     * 
     * NOTE: These backward-compatible signatures delegate to smartSearch.
     * 
     * @deprecated Use smartSearch() instead
     */
    @Deprecated
    public static SearchResult searchHarFiles(String userId, String projectId,
            String specificHarFileId, String value, boolean stopOnFirstFound) {
        // Forwards the file id as harFilename with no header, boundary or variable name;
        // stopOnFirstFound is not passed on.
        return smartSearch(userId, projectId, specificHarFileId, null, value, null, null);
    }

    // Overload for explicit dcaiHeader
    @Deprecated
    public static SearchResult searchHarFiles(String userId, String projectId,
            String specificHarFileId, String dcaiHeader,
            String value, boolean stopOnFirstFound) {
        // Same as the overload above but also forwards the DCAI header.
        return smartSearch(userId, projectId, specificHarFileId, dcaiHeader, value, null, null);
    }

    // Overloads for boundary-aware helpers (only value and left boundary are
    // forwarded)
    @Deprecated
    public static SearchResult searchHarFilesWithBoundary(String userId, String projectId,
            String specificHarFileId, String dcaiHeader,
            String value, String leftBoundary,
            Integer valueLength, Double boundaryScore,
            boolean stopOnFirstFound) {
        // Forwards the value and left boundary; the length and score arguments are not part of the
        // request.
        return smartSearch(userId, projectId, specificHarFileId, dcaiHeader, value, leftBoundary, null);
    }

    @Deprecated
    public static SearchResult searchHarFilesWithBoundary(String userId, String projectId,
            String specificHarFileId, String dcaiHeader,
            String value, String leftBoundary,
            Integer valueLength, Double boundaryScore,
            String valueHash, Double valueUniqueness,
            boolean stopOnFirstFound) {
        // Forwards the same arguments as the shorter boundary overload.
        return smartSearch(userId, projectId, specificHarFileId, dcaiHeader, value, leftBoundary, null);
    }

    /**
     * Hint-based search overload (delegates to smartSearchWithHints)
     * Client sends hints only; server decides matching strategies.
     */
    @Deprecated
    public static SearchResult searchHarFilesWithHint(String userId, String projectId,
            String specificHarFileId, String dcaiHeader,
            String valuePrefix, String valueSuffix,
            String valueHash, Integer valueLength,
            Double boundaryScore, String serverPrecheckHint) {
        // The argument order differs between the two methods: valueLength and valueHash trade
        // places relative to this method's own signature, so they must stay matched by name when
        // this call is edited.
        return smartSearchWithHints(userId, projectId, specificHarFileId, dcaiHeader,
                valuePrefix, valueSuffix, valueLength, valueHash);
    }

    /**
     * Search all HAR files in a project
     * 
     * NOTE: This is the same as smartSearch with no specific file requested.
     */
    public static SearchResult searchAllHarFiles(String userId, String projectId,
            String value, boolean stopOnFirstFound) {
        // Delegate to smartSearch with null harFilename (searches all files)
        return smartSearch(userId, projectId, null, null, value, null, null);
    }

    /**
     * Search all HAR files in a project
     */
    public static SearchResult searchAllHarFiles(String userId, String projectId, String value) {
        // Delegate to smartSearch with null harFilename (searches all files)
        return smartSearch(userId, projectId, null, null, value, null, null);
    }

    // ================================================================
    // PRIVATE HELPER METHODS - NO ALGORITHM LOGIC HERE
    // ================================================================

    /**
     * Call server smart-search endpoint
     */
    private static SearchResult callServerSmartSearch(String userId, String projectId,
            String harFilename, String dcaiHeader,
            String value, String leftBoundary,
            String variableName) {
        // Declared outside the try so the finally block can disconnect even when a later step
        // throws.
        HttpURLConnection connection = null;
        try {
            // The base URL comes from DCAIAuthHelper on every call. A malformed result makes new
            // URL throw, which the catch below turns into null.
            String endpoint = getSmartSearchEndpoint();
            log.debug("Calling server smart-search at: {}", endpoint);

            URL url = new URL(endpoint);
            // The cast holds for http and https URLs; any other scheme makes it throw and the call
            // return null.
            connection = (HttpURLConnection) url.openConnection();
            // These settings have to be made before getOutputStream, which starts the request;
            // changing them afterwards throws.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            // Build request JSON
            StringBuilder requestJson = new StringBuilder();
            // The body is assembled by hand, and every string passes through escapeJson so quotes
            // and control characters cannot break the structure. For example the value He said
            // "hi" is sent as "He said \"hi\"".
            requestJson.append("{");
            requestJson.append("\"user_id\":\"").append(escapeJson(userId)).append("\",");
            // user_id and project_id always come first, which is why every later field begins with
            // its own comma. A null projectId becomes "default", but a blank one would be sent as
            // it is.
            requestJson.append("\"project_id\":\"").append(escapeJson(projectId != null ? projectId : "default"))
                    .append("\"");

            // Optional fields that are null or blank are left out entirely rather than sent as
            // empty strings.
            if (harFilename != null && !harFilename.trim().isEmpty()) {
                requestJson.append(",\"har_filename\":\"").append(escapeJson(harFilename)).append("\"");
            }
            if (dcaiHeader != null && !dcaiHeader.trim().isEmpty()) {
                requestJson.append(",\"dcai_header\":\"").append(escapeJson(dcaiHeader)).append("\"");
            }

            // Always present; smartSearch has already rejected a blank value.
            requestJson.append(",\"value\":\"").append(escapeJson(value)).append("\"");

            if (leftBoundary != null && !leftBoundary.trim().isEmpty()) {
                requestJson.append(",\"left_boundary\":\"").append(escapeJson(leftBoundary)).append("\"");
            }
            if (variableName != null && !variableName.trim().isEmpty()) {
                requestJson.append(",\"variable_name\":\"").append(escapeJson(variableName)).append("\"");
            }
            requestJson.append("}");

            // Built once so the debug log and the bytes written match exactly.
            String jsonString = requestJson.toString();
            if (VERBOSE_DEBUG) {
                log.debug("Request JSON: {}", jsonString);
            }

            // Send request
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }

            // Read response
            int httpStatusCode = connection.getResponseCode();
            log.debug("HTTP Response Code: {}", httpStatusCode);

            // Any 2xx counts as success. getResponseCode has already waited for the status line,
            // so the read timeout applies to the wait before this point.
            if (httpStatusCode >= 200 && httpStatusCode < 300) {
                // Success - read response body
                String responseBody;
                // getInputStream is used only for 2xx answers because for an error status it
                // throws; error bodies are read through errorStream instead.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    responseBody = readResponse(br);
                }

                if (VERBOSE_DEBUG) {
                    log.debug("Response body: {}", responseBody);
                }

                // Parse match count
                int matchCount = extractMatchCount(responseBody);
                // The strategy name is only logged and is not stored in the result.
                String strategyUsed = extractJsonField(responseBody, "strategy_used");
                log.debug("Server used strategy: {}, matches: {}", strategyUsed, matchCount);

                // The match count is 0 when the body has none of the count fields
                // extractMatchCount looks for, even though the search succeeded.
                return new SearchResult(true, "Search completed successfully", httpStatusCode, responseBody,
                        matchCount);
            } else {
                // Error - read error stream
                String errorBody;
                // errorStream gives an empty stream when the server sent no error body, so
                // errorBody becomes "" instead of the read failing.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(errorStream(connection), StandardCharsets.UTF_8))) {
                    errorBody = readResponse(br);
                }

                // A 404 whose message says the value was not found is reported as a success with 0
                // matches. For example 404 with {"message":"Value not found"} returns success,
                // while 404 with {"message":"project missing"} returns a failure.
                if (isValueNotFoundResponse(httpStatusCode, errorBody)) {
                    log.debug("HAR search completed: no matches found (HTTP {})", httpStatusCode);
                    return new SearchResult(true, "No matches found", httpStatusCode, errorBody, 0);
                }

                // Real failures are logged at error level with the full raw error body.
                log.error("HAR smart search failed with HTTP {}: {}", httpStatusCode, errorBody);

                // The message falls back from the message field to the error field to the whole
                // raw body. For example {"error":"quota"} gives "quota", and a plain-text body is
                // used as it is.
                String errorMsg = extractJsonField(errorBody, "message");
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = extractJsonField(errorBody, "error");
                }
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = errorBody;
                }

                // A failure keeps the server's status and body so callers can inspect both.
                return new SearchResult(false, errorMsg, httpStatusCode, errorBody, 0);
            }

        } catch (Exception e) {
            // Null is the signal smartSearch turns into a RuntimeException; the stack trace goes
            // to the log only.
            log.error("Exception during HAR smart search: {}", e.getMessage(), e);
            return null; // Return null to signal the server is unavailable
        } finally {
            if (connection != null) {
                // Runs on every path, including early exceptions, once a connection object exists.
                connection.disconnect();
            }
        }
    }

    /**
     * Call server smart-search with hint-based algorithm
     */
    private static SearchResult callServerSmartSearchWithHints(String userId, String projectId,
            String harFilename, String dcaiHeader,
            String valuePrefix, String valueSuffix,
            Integer valueLength, String valueHash) {
        // Follows the same request and response steps as callServerSmartSearch, with hint fields
        // in place of the full value.
        HttpURLConnection connection = null;
        try {
            String endpoint = getSmartSearchEndpoint();
            log.debug("Calling server smart-search (hints) at: {}", endpoint);

            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            // Build request JSON
            StringBuilder requestJson = new StringBuilder();
            requestJson.append("{");
            requestJson.append("\"user_id\":\"").append(escapeJson(userId)).append("\",");
            // A null projectId becomes "default"; a blank one is sent as it is, since
            // smartSearchWithHints does not check it.
            requestJson.append("\"project_id\":\"").append(escapeJson(projectId != null ? projectId : "default"))
                    .append("\"");

            if (harFilename != null && !harFilename.trim().isEmpty()) {
                requestJson.append(",\"har_filename\":\"").append(escapeJson(harFilename)).append("\"");
            }
            if (dcaiHeader != null && !dcaiHeader.trim().isEmpty()) {
                requestJson.append(",\"dcai_header\":\"").append(escapeJson(dcaiHeader)).append("\"");
            }

            // Both ends are always sent; smartSearchWithHints has already rejected blank ones.
            requestJson.append(",\"value_prefix\":\"").append(escapeJson(valuePrefix)).append("\"");
            requestJson.append(",\"value_suffix\":\"").append(escapeJson(valueSuffix)).append("\"");

            if (valueLength != null) {
                // Written as a bare JSON number, for example 42 gives "value_length":42, and left
                // out when null.
                requestJson.append(",\"value_length\":").append(valueLength);
            }
            if (valueHash != null && !valueHash.trim().isEmpty()) {
                requestJson.append(",\"value_hash\":\"").append(escapeJson(valueHash)).append("\"");
            }
            requestJson.append("}");

            String jsonString = requestJson.toString();
            if (VERBOSE_DEBUG) {
                log.debug("Request JSON: {}", jsonString);
            }

            // Send request
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }

            // Read response
            int httpStatusCode = connection.getResponseCode();
            log.debug("HTTP Response Code: {}", httpStatusCode);

            // Same 2xx rule as the plain search.
            if (httpStatusCode >= 200 && httpStatusCode < 300) {
                // Success
                String responseBody;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // Line breaks are dropped by readResponse; the scanners below do not need
                    // them.
                    responseBody = readResponse(br);
                }

                if (VERBOSE_DEBUG) {
                    log.debug("Response body: {}", responseBody);
                }

                // No strategy is read or logged on this path.
                int matchCount = extractMatchCount(responseBody);
                return new SearchResult(true, "Search completed successfully", httpStatusCode, responseBody,
                        matchCount);
            } else {
                // Error
                String errorBody;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(errorStream(connection), StandardCharsets.UTF_8))) {
                    // errorStream keeps a missing error body from throwing here; it reads as "".
                    errorBody = readResponse(br);
                }

                // The same 404 not-found rule applies, but without the debug log line.
                if (isValueNotFoundResponse(httpStatusCode, errorBody)) {
                    return new SearchResult(true, "No matches found", httpStatusCode, errorBody, 0);
                }

                // Only the message field is tried before falling back to the raw body; the error
                // field is not consulted on this path.
                String errorMsg = extractJsonField(errorBody, "message");
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = errorBody;
                }
                return new SearchResult(false, errorMsg, httpStatusCode, errorBody, 0);
            }

        } catch (Exception e) {
            log.error("Exception during HAR hint search: {}", e.getMessage(), e);
            // Null makes smartSearchWithHints throw its RuntimeException.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * List all HAR files in a project
     * 
     * @param userId    user ID (required)
     * @param projectId project ID (required)
     * @return ListResult with list of HAR file IDs
     */
    public static ListResult listHarFiles(String userId, String projectId) {
        // Logs the ids at debug level only.
        log.debug("=== DCAISearchRunner.listHarFiles called ===");
        log.debug("userId: {}", userId);
        log.debug("projectId: {}", projectId);

        // Validation
        if (userId == null || userId.trim().isEmpty()) {
            // Both ids are required here, unlike scan and resolve, which replace a missing project
            // with "default".
            log.error("userId is required");
            return new ListResult(false, "userId is required", 400, null, null);
        }
        if (projectId == null || projectId.trim().isEmpty()) {
            log.error("projectId is required");
            return new ListResult(false, "projectId is required", 400, null, null);
        }

        // From here on, exceptions become a failure result with status 500 instead of null or a
        // thrown exception.
        HttpURLConnection connection = null;
        try {
            // The list operation shares a generic path; the body's action field selects listing.
            String endpoint = getHarActionsEndpoint();
            log.debug("Listing HAR files at DCAI API: {}", endpoint);

            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            // Build request JSON
            String requestJson = String.format(
                    "{\"action\":\"list\",\"user_id\":\"%s\",\"project_id\":\"%s\"}",
                    escapeJson(userId),
                    escapeJson(projectId));

            // Values are escaped before formatting. Because they are format arguments rather than
            // part of the pattern, a % inside an id is copied as it is.
            if (VERBOSE_DEBUG) {
                log.debug("Request JSON: {}", requestJson);
            }

            // Send request
            try (OutputStream os = connection.getOutputStream()) {
                // Sent as UTF-8, matching the declared charset.
                byte[] input = requestJson.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }

            // Read response
            int httpStatusCode = connection.getResponseCode();
            log.debug("HTTP Response Code: {}", httpStatusCode);

            // Any 2xx is read as a list response.
            if (httpStatusCode >= 200 && httpStatusCode < 300) {
                // Success
                String responseBody;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    responseBody = readResponse(br);
                }

                if (VERBOSE_DEBUG) {
                    log.debug("Response body: {}", responseBody);
                }

                // extractHarIds never returns null, so the size call is always possible; a body
                // with no files array gives an empty list.
                List<String> harIds = extractHarIds(responseBody);
                log.debug("Found {} HAR files", harIds.size());

                // The raw body is kept next to the parsed ids.
                return new ListResult(true, "List retrieved successfully", httpStatusCode, responseBody, harIds);
            } else {
                // Error
                String errorBody;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(errorStream(connection), StandardCharsets.UTF_8))) {
                    errorBody = readResponse(br);
                }

                // List errors are read from the detail field, not message, and fall back to the
                // raw body.
                String errorMsg = extractJsonField(errorBody, "detail");
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = errorBody;
                }
                // A null list here reads as an empty list through getHarIds.
                return new ListResult(false, errorMsg, httpStatusCode, errorBody, null);
            }

        } catch (Exception e) {
            log.error("Exception during HAR list: {}", e.getMessage(), e);
            // Status 500 is made up locally here. A real server 500 is told apart by its non-null
            // body, because this path stores a null body.
            return new ListResult(false, "Exception: " + e.getMessage(), 500, null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Result from missed candidates scan
     */
    public static class MissedCandidateResult {
        private final boolean success;
        private final String message;
        private final int httpStatusCode;
        private final String responseBody;
        /**
         * 0 on failure, and also on success when the server's count is missing or not an integer.
         */
        private final int candidatesFound;

        public MissedCandidateResult(boolean success, String message, int httpStatusCode,
                String responseBody, int candidatesFound) {
            this.success = success;
            this.message = message;
            this.httpStatusCode = httpStatusCode;
            this.responseBody = responseBody;
            this.candidatesFound = candidatesFound;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        public String getResponseBody() {
            return responseBody;
        }

        public int getCandidatesFound() {
            return candidatesFound;
        }

        @Override
        public String toString() {
            if (success) {
                return String.format("Missed candidate scan: %d candidates found (HTTP %d)",
                        candidatesFound, httpStatusCode);
            } else {
                return String.format("Missed candidate scan failed (HTTP %d): %s", httpStatusCode, message);
            }
        }
    }

    /**
     * Scan for candidates missed by standard correlation algorithm
     * 
     * Sends the failing request body to the server, which scans it for values
     * that should have been templatized but weren't detected.
     * 
     * @param userId            user ID (required)
     * @param projectId         project ID (optional, defaults to "default")
     * @param harFilename       HAR filename (required)
     * @param failingDcai       DCAI hash of the current failing request (optional)
     * @param failingRequestBody the request body to scan for missed candidates
     *                           (required)
     * @param knownCorrelations list of hashes already correlated (to skip)
     * @return MissedCandidateResult with count of candidates found
     */
    public static MissedCandidateResult scanForMissedCandidates(
            String userId,
            String projectId,
            String harFilename,
            String failingDcai,
            String failingRequestBody,
            List<String> knownCorrelations) {

        // Unlike the search methods, the inputs are not logged.
        log.debug("=== DCAISearchRunner.scanForMissedCandidates called ===");

        // Validation
        if (userId == null || userId.trim().isEmpty()) {
            // Local validation failures carry status 400 and a null body and never reach the
            // network.
            return new MissedCandidateResult(false, "userId is required", 400, null, 0);
        }
        if (harFilename == null || harFilename.trim().isEmpty()) {
            // The filename is required here, unlike the search methods where it is optional.
            return new MissedCandidateResult(false, "harFilename is required", 400, null, 0);
        }
        if (failingRequestBody == null || failingRequestBody.trim().isEmpty()) {
            // Whitespace-only bodies are rejected because of the trim.
            return new MissedCandidateResult(false, "failingRequestBody is required", 400, null, 0);
        }

        HttpURLConnection connection = null;
        try {
            // Endpoint built from the base URL on each call.
            String endpoint = getScanMissedCandidatesEndpoint();
            log.debug("Scanning for missed candidates at: {}", endpoint);

            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            // Build request JSON
            StringBuilder requestJson = new StringBuilder();
            // user_id, project_id, har_filename and failing_request_body are always present in
            // that order; each optional field after them starts with a comma.
            requestJson.append("{");
            requestJson.append("\"user_id\":\"").append(escapeJson(userId)).append("\",");
            // Unlike the search paths, a blank projectId is replaced by "default" here as well as
            // a null one.
            requestJson.append("\"project_id\":\"")
                    .append(escapeJson(projectId != null && !projectId.trim().isEmpty() ? projectId : "default"))
                    .append("\",");
            requestJson.append("\"har_filename\":\"").append(escapeJson(harFilename)).append("\",");
            // The whole failing body travels as one JSON string, so {"a":1} is sent as
            // "{\"a\":1}".
            requestJson.append("\"failing_request_body\":\"").append(escapeJson(failingRequestBody)).append("\"");

            // The header is left out when null or blank.
            if (failingDcai != null && !failingDcai.trim().isEmpty()) {
                requestJson.append(",\"failing_dcai\":\"").append(escapeJson(failingDcai)).append("\"");
            }

            // An empty or null list leaves the field out. For hashes h1 and h2 the request gets
            // "known_correlations":["h1","h2"]; a null element is sent as "".
            if (knownCorrelations != null && !knownCorrelations.isEmpty()) {
                requestJson.append(",\"known_correlations\":[");
                // A comma goes before every element except the first, so the array never has a
                // trailing comma.
                for (int i = 0; i < knownCorrelations.size(); i++) {
                    if (i > 0)
                        requestJson.append(",");
                    requestJson.append("\"").append(escapeJson(knownCorrelations.get(i))).append("\"");
                }
                requestJson.append("]");
            }
            requestJson.append("}");

            // Kept as one string so the verbose log shows exactly what is sent.
            String jsonString = requestJson.toString();
            if (VERBOSE_DEBUG) {
                log.debug("Request JSON: {}", jsonString);
            }

            // Send request
            try (OutputStream os = connection.getOutputStream()) {
                // UTF-8 bytes, matching the Content-Type header.
                byte[] input = jsonString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }

            // Read response
            int httpStatusCode = connection.getResponseCode();
            log.debug("HTTP Response Code: {}", httpStatusCode);

            // Any 2xx is treated as a completed scan.
            if (httpStatusCode >= 200 && httpStatusCode < 300) {
                // Success
                String responseBody;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    responseBody = readResponse(br);
                }

                // Parse candidates_found from response
                int candidatesFound = 0;
                // extractJsonField returns a numeric value as trimmed text, for example
                // "candidates_found": 3 gives "3".
                String candidatesFoundStr = extractJsonField(responseBody, "candidates_found");
                if (candidatesFoundStr != null && !candidatesFoundStr.isEmpty()) {
                    try {
                        // A value such as 3.5, or one beyond the int range, throws
                        // NumberFormatException and leaves the count at 0 while the result stays
                        // successful.
                        candidatesFound = Integer.parseInt(candidatesFoundStr.trim());
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }

                // The raw body is kept so callers can read details the count does not cover.
                return new MissedCandidateResult(true, "Scan completed successfully",
                        httpStatusCode, responseBody, candidatesFound);
            } else {
                // Error
                String errorBody;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(errorStream(connection), StandardCharsets.UTF_8))) {
                    errorBody = readResponse(br);
                }

                // Scan errors are read from detail and fall back to the raw body.
                String errorMsg = extractJsonField(errorBody, "detail");
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = errorBody;
                }
                return new MissedCandidateResult(false, errorMsg, httpStatusCode, errorBody, 0);
            }

        } catch (Exception e) {
            log.error("Exception during missed candidate scan: {}", e.getMessage(), e);
            // Exceptions become a local 500 with a null body, the same shape as in listHarFiles.
            return new MissedCandidateResult(false, "Exception: " + e.getMessage(), 500, null, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Result from resolving an unresolved variable
     */
    public static class ResolveUnresolvedVariableResult {
        private final boolean success;
        private final String message;
        private final int httpStatusCode;
        private final String variableName;
        private final String originalValue;
        /**
         * Whatever the server reported in match_method, which may be null even on success.
         */
        private final String matchMethod;

        public ResolveUnresolvedVariableResult(boolean success, String message, int httpStatusCode,
                String variableName, String originalValue, String matchMethod) {
            this.success = success;
            this.message = message;
            this.httpStatusCode = httpStatusCode;
            this.variableName = variableName;
            this.originalValue = originalValue;
            this.matchMethod = matchMethod;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        public String getVariableName() {
            return variableName;
        }

        public String getOriginalValue() {
            return originalValue;
        }

        public String getMatchMethod() {
            return matchMethod;
        }

        @Override
        public String toString() {
            // toString shows at most 50 characters of the value; a 60-character value is printed
            // as its first 50 characters followed by "...".
            if (success) {
                return String.format("Resolved variable '%s' to value '%s' (method: %s)",
                        variableName, originalValue != null && originalValue.length() > 50 ? originalValue.substring(0, 50) + "..." : originalValue, matchMethod);
            } else {
                // Failures print the variable name with the server's or the local status.
                return String.format("Failed to resolve variable '%s' (HTTP %d): %s",
                        variableName, httpStatusCode, message);
            }
        }
    }

    /**
     * Resolve an unresolved variable that couldn't be correlated.
     * Sends context from the HAR request to the server, which tries to
     * find the original value in the HAR file.
     *
     * @param userId         DCAI user ID
     * @param projectId      DCAI project ID
     * @param harFilename    HAR file to search
     * @param dcaiHeader     DCAI header of the HAR request
     * @param variablePattern The unresolved variable pattern, e.g., ${name}
     * @param variableName   Extracted variable name
     * @param contextBefore  Context before the variable in the HAR request body
     * @param contextAfter   Context after the variable in the HAR request body
     * @param sentRequestBody The request body that was sent (optional)
     * @return ResolveUnresolvedVariableResult with the original value if found
     */
    public static ResolveUnresolvedVariableResult resolveUnresolvedVariable(
            String userId,
            String projectId,
            String harFilename,
            String dcaiHeader,
            String variablePattern,
            String variableName,
            String contextBefore,
            String contextAfter,
            String sentRequestBody) {

        // Logged at info level, unlike the other operations, which log at debug.
        log.info("[ResolveUnresolved] Resolving variable '{}' in DCAI '{}'", variableName, dcaiHeader);

        // Validation
        if (userId == null || userId.trim().isEmpty()) {
            // The variable name is carried in every result, failures included, so callers can
            // report which variable failed.
            return new ResolveUnresolvedVariableResult(false, "userId is required", 400, variableName, null, null);
        }
        if (harFilename == null || harFilename.trim().isEmpty()) {
            return new ResolveUnresolvedVariableResult(false, "harFilename is required", 400, variableName, null, null);
        }
        if (dcaiHeader == null || dcaiHeader.trim().isEmpty()) {
            return new ResolveUnresolvedVariableResult(false, "dcaiHeader is required", 400, variableName, null, null);
        }
        if (contextBefore == null || contextBefore.isEmpty()) {
            // Checked with isEmpty only, so whitespace-only context is accepted, unlike the
            // trimmed checks above it.
            return new ResolveUnresolvedVariableResult(false, "contextBefore is required", 400, variableName, null, null);
        }

        // From here on, exceptions become a local 500 result.
        HttpURLConnection connection = null;
        try {
            // Built from the base URL on each call; a bad URL is caught below.
            String endpoint = getResolveUnresolvedVariableEndpoint();
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            // Build request JSON
            StringBuilder requestJson = new StringBuilder();
            requestJson.append("{");
            // Every field up to context_after is always sent, in this fixed order, so only the
            // optional sent body needs a leading comma.
            requestJson.append("\"user_id\":\"").append(escapeJson(userId)).append("\",");
            // Null becomes "default"; a blank projectId is sent as it is.
            requestJson.append("\"project_id\":\"").append(escapeJson(projectId != null ? projectId : "default")).append("\",");
            requestJson.append("\"har_filename\":\"").append(escapeJson(harFilename)).append("\",");
            requestJson.append("\"dcai_header\":\"").append(escapeJson(dcaiHeader)).append("\",");
            // Without a pattern one is built from the name, for example token gives ${token}. A
            // null name yields ${null} through string concatenation while variable_name is sent as
            // "".
            requestJson.append("\"variable_pattern\":\"").append(escapeJson(variablePattern != null ? variablePattern : "${" + variableName + "}")).append("\",");
            requestJson.append("\"variable_name\":\"").append(escapeJson(variableName)).append("\",");
            requestJson.append("\"context_before\":\"").append(escapeJson(contextBefore)).append("\",");
            // A missing trailing context is sent as an empty string rather than left out.
            requestJson.append("\"context_after\":\"").append(escapeJson(contextAfter != null ? contextAfter : "")).append("\"");
            // Whitespace-only bodies are still sent, since only isEmpty is checked.
            if (sentRequestBody != null && !sentRequestBody.isEmpty()) {
                requestJson.append(",\"sent_request_body\":\"").append(escapeJson(sentRequestBody)).append("\"");
            }
            requestJson.append("}");

            // No verbose logging on this path, so the context text is never written to the log.
            String jsonString = requestJson.toString();

            // Send request
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = jsonString.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                os.flush();
            }

            // Read response
            int httpStatusCode = connection.getResponseCode();

            // Any 2xx is read for a resolved value.
            if (httpStatusCode >= 200 && httpStatusCode < 300) {
                String responseBody;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    responseBody = readResponse(br);
                }

                // Both are read by the shared field scanner; a non-string value comes back as raw
                // text.
                String originalValue = extractJsonField(responseBody, "original_value");
                String matchMethod = extractJsonField(responseBody, "match_method");

                // A 2xx answer without a non-empty original_value is reported as a failure that
                // still carries the server's 2xx status.
                if (originalValue != null && !originalValue.isEmpty()) {
                    return new ResolveUnresolvedVariableResult(true, "Variable resolved successfully",
                            httpStatusCode, variableName, originalValue, matchMethod);
                } else {
                    return new ResolveUnresolvedVariableResult(false, "No original value in response",
                            httpStatusCode, variableName, null, null);
                }
            } else {
                String errorBody;
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(errorStream(connection), StandardCharsets.UTF_8))) {
                    errorBody = readResponse(br);
                }
                // The message falls back from error to detail to the raw body, an order that
                // differs from the search and list paths.
                String errorMsg = extractJsonField(errorBody, "error");
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = extractJsonField(errorBody, "detail");
                }
                if (errorMsg == null || errorMsg.isEmpty()) {
                    errorMsg = errorBody;
                }
                return new ResolveUnresolvedVariableResult(false, errorMsg, httpStatusCode, variableName, null, null);
            }

        } catch (Exception e) {
            log.error("[ResolveUnresolved] Exception: {}", e.getMessage(), e);
            // A local 500 with no value or match method.
            return new ResolveUnresolvedVariableResult(false, "Exception: " + e.getMessage(), 500, variableName, null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ================================================================
    // HELPER UTILITIES
    // ================================================================

    private static int extractMatchCount(String jsonResponse) {
        // A null body means no matches were counted.
        if (jsonResponse == null)
            return 0;

        // Any exception in the steps below ends in the debug log and a count of 0.
        try {
            // Try multiple fields for match count
            String totalMatches = extractJsonField(jsonResponse, "total_matches");
            // The fields are tried in this order. The leading quote in each search pattern keeps
            // "matches" from matching inside "total_matches". Only a null result moves on to the
            // next field; an empty string stops the chain.
            if (totalMatches == null)
                totalMatches = extractJsonField(jsonResponse, "match_count");
            if (totalMatches == null)
                totalMatches = extractJsonField(jsonResponse, "matches");

            if (totalMatches != null && !totalMatches.isEmpty()) {
                // If it's a number, use it directly
                if (totalMatches.matches("\\d+")) {
                    // Only plain digits are parsed here. A value such as -1 or 1.5 goes on to the
                    // brace count, and digits beyond the int range throw and end in 0.
                    return Integer.parseInt(totalMatches);
                }
                // Otherwise, count '{' occurrences after the first character
                int count = 0;
                // The search starts at index 1, so a '{' at index 0 is never counted. For a text
                // such as [{...},{...}] each object's opening brace is found once, giving 2.
                int idx = 0;
                while ((idx = totalMatches.indexOf('{', idx + 1)) != -1) {
                    count++;
                }
                return count > 0 ? count : 0;
            }
        } catch (Exception e) {
            // The exception message is logged at debug level only; the method then falls through
            // to 0.
            log.debug("Failed to extract match count: {}", e.getMessage());
        }
        return 0;
    }

    /**
     * Extract HAR IDs from server response
     * Expects the {"files": [{"har_id": "..."}]} format
     */
    private static List<String> extractHarIds(String jsonResponse) {
        // Always returns a list, never null, which listHarFiles relies on when it logs the size.
        List<String> harIds = new ArrayList<>();
        if (jsonResponse == null)
            return harIds;

        try {
            // Uses the first "files": marker in the body and the first '[' after it.
            int filesIdx = jsonResponse.indexOf("\"files\":");
            if (filesIdx != -1) {
                int startBracket = jsonResponse.indexOf('[', filesIdx);
                if (startBracket != -1) {
                    // -1 when the brackets never balance, which leaves the list empty.
                    int endBracket = findMatchingBracket(jsonResponse, startBracket);
                    if (endBracket != -1) {
                        // Only the text between the brackets is scanned, so har_id keys outside
                        // the array are ignored.
                        String filesArray = jsonResponse.substring(startBracket + 1, endBracket);

                        // Extract har_id values from files array
                        int pos = 0;
                        // Walks the array in order; for [{"har_id":"a"},{"har_id":"b"}] it
                        // collects a, then b.
                        while (pos < filesArray.length()) {
                            int harIdIdx = filesArray.indexOf("\"har_id\":", pos);
                            if (harIdIdx == -1)
                                break;

                            // 9 is the length of the pattern "har_id": with both quotes and the
                            // colon (1 + 6 + 1 + 1), so valueIdx starts just past the colon.
                            int valueIdx = harIdIdx + 9; // After "har_id":
                            // Skip whitespace
                            while (valueIdx < filesArray.length()
                                    && Character.isWhitespace(filesArray.charAt(valueIdx)))
                                valueIdx++;

                            // A har_id whose value is not a quoted string stops the scan, keeping
                            // the ids found before it.
                            if (valueIdx < filesArray.length() && filesArray.charAt(valueIdx) == '"') {
                                int start = valueIdx + 1;
                                // The id runs to the next quote with escapes left as they are.
                                int end = filesArray.indexOf('"', start);
                                if (end != -1) {
                                    harIds.add(filesArray.substring(start, end));
                                    // The next search starts past the closing quote so the same id
                                    // is not found twice.
                                    pos = end + 1;
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ids added before an exception are kept and returned.
            log.debug("Failed to extract HAR IDs: {}", e.getMessage());
        }

        return harIds;
    }

    /**
     * Find matching closing bracket/brace
     */
    private static int findMatchingBracket(String json, int startIdx) {
        // A start index past the end of the text has no match.
        if (startIdx >= json.length())
            return -1;

        char openChar = json.charAt(startIdx);
        // Only '[' is paired with ']'; any other opening character is paired with '}'.
        char closeChar = (openChar == '[') ? ']' : '}';
        // depth counts only the opening character and its own closing one; other bracket kinds do
        // not change it.
        int depth = 1;

        // For [[a]] starting at 0: the second '[' raises depth to 2, the first ']' lowers it to 1,
        // and the last ']' reaches 0, returning index 4.
        for (int i = startIdx + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == openChar) {
                depth++;
            } else if (c == closeChar) {
                depth--;
                if (depth == 0)
                    return i;
            }
        }

        // The text ended with brackets still open.
        return -1;
    }

    private static boolean isValueNotFoundResponse(int httpStatusCode, String responseBody) {
        // Only a 404 with some body can mean not found; every other status is a real failure for
        // the callers.
        if (httpStatusCode != HttpURLConnection.HTTP_NOT_FOUND || responseBody == null) {
            return false;
        }

        // Checks the message field, or the whole body when that field is missing or empty.
        String message = extractJsonField(responseBody, "message");
        if (message == null || message.isEmpty()) {
            message = responseBody;
        }

        String normalized = message.toLowerCase(Locale.ROOT);
        // For example {"message":"Value NOT found in HAR"} matches, and so does a plain-text body
        // containing no matches.
        return normalized.contains("value not found") || normalized.contains("no matches");
    }

    /** The error answer's body, or an empty stream when the server sent none. */
    private static InputStream errorStream(HttpURLConnection connection) {
        InputStream err = connection.getErrorStream();
        // An empty stream reads as "" through readResponse, so callers always get a non-null error
        // body.
        return err != null ? err : InputStream.nullInputStream();
    }

    private static String readResponse(BufferedReader br) throws Exception {
        // Lines are joined without their line breaks, so a body of three lines {, "a":1 and }
        // becomes {"a":1}; the field scanners do not need the breaks.
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            response.append(line);
        }
        return response.toString();
    }

    private static String extractJsonField(String json, String fieldName) {
        // A null body or field name gives null, which every caller treats as a missing field.
        if (json == null || fieldName == null)
            return null;

        try {
            // Matches the first occurrence of the quoted key anywhere in the text, including
            // inside nested objects, and only when no space comes before the colon.
            String searchPattern = "\"" + fieldName + "\":";
            int idx = json.indexOf(searchPattern);
            if (idx == -1)
                return null;

            // Whitespace between the colon and the value is skipped.
            int start = idx + searchPattern.length();
            // Skip whitespace
            while (start < json.length() && Character.isWhitespace(json.charAt(start)))
                start++;

            // The key was the last text in the body.
            if (start >= json.length())
                return null;

            // Check if value is a string (starts with ")
            if (json.charAt(start) == '"') {
                // A string value runs up to its first unescaped double quote, and its escapes are
                // decoded; an unterminated one gives null.
                return MutationExecutor.extractJsonString(json.substring(idx), fieldName);
            }

            // Otherwise, value is number/boolean/array/object. An array or object is returned whole.
            if (json.charAt(start) == '[')
                return MutationExecutor.extractJsonArray(json.substring(idx), fieldName);
            // Each delegate gets the text starting at the key found here, so it reads this
            // occurrence rather than any earlier text.
            if (json.charAt(start) == '{')
                return MutationExecutor.extractJsonObject(json.substring(idx), fieldName);
            int end = start;
            // A number, boolean or null value ends at the next comma, closing brace or closing
            // bracket and is then trimmed. For example, "n": 12 } gives "12".
            while (end < json.length() && json.charAt(end) != ',' && json.charAt(end) != '}'
                    && json.charAt(end) != ']') {
                end++;
            }
            // A JSON null comes back as the text "null", not as a Java null.
            return json.substring(start, end).trim();

        } catch (Exception e) {
            log.debug("Failed to extract JSON field '{}': {}", fieldName, e.getMessage());
            // Any exception means the field is treated as missing.
            return null;
        }
    }

    private static String escapeJson(String text) {
        if (text == null)
            return "";
        String escaped = text.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
        // Any other control character, such as a backspace or form feed, takes the \\u form.
        return java.util.regex.Pattern.compile("[\\x00-\\x1f]").matcher(escaped)
                .replaceAll(m -> String.format("\\\\u%04x", (int) m.group().charAt(0)));
    }

    private static String sample(String s, int max) {
        // Null stays null, so the log shows null.
        if (s == null)
            return null;
        // A zero or negative limit gives an empty string.
        if (max <= 0)
            return "";
        if (s.length() <= max)
            return s;
        // Longer text is cut and marked, for example sample("abcdef", 3) gives "abc...".
        return s.substring(0, Math.max(0, max)) + "...";
    }

    private static String getSmartSearchEndpoint() {
        // Use centralized API base URL from DCAIAuthHelper
        // The path is appended directly, so a base URL ending in a slash would produce a double
        // slash.
        return DCAIAuthHelper.getApiBaseUrl() + "/api/har/smart-search";
    }

    /**
     * Get HAR Actions endpoint (for list)
     */
    private static String getHarActionsEndpoint() {
        // Shared with other HAR actions; listHarFiles picks listing through the action field in
        // the body.
        return DCAIAuthHelper.getApiBaseUrl() + "/api/har";
    }

    /**
     * Get Scan Missed Candidates endpoint
     */
    private static String getScanMissedCandidatesEndpoint() {
        // Built from the base URL on each call, like the other endpoints.
        return DCAIAuthHelper.getApiBaseUrl() + "/api/correlation/scan-missed-candidates";
    }

    /**
     * Get Resolve Unresolved Variable endpoint
     */
    private static String getResolveUnresolvedVariableEndpoint() {
        // Built from the base URL on each call; resolveUnresolvedVariable is its only caller.
        return DCAIAuthHelper.getApiBaseUrl() + "/api/har/resolve-unresolved-variable";
    }
}
