package com.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.action.AbstractAction;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DCAIHarImportGui extends AbstractAction
                              implements ActionListener, UnsharedComponent, MenuCreator, Serializable {
    private static final Logger log = LoggerFactory.getLogger(DCAIHarImportGui.class);

    /**
     * Local time at one-second resolution: two conversions of the same name within one second
     * produce the same file name.
     */
    private static final DateTimeFormatter HAR_TIMESTAMP_FORMAT =
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Hold the result of the most recent server conversion. They are volatile so a read from
     * another thread sees the latest write.
     */
    private volatile String lastHarQualityGrade;
    private volatile String lastHarQualityMessage;

    private String buildQuotaExceededMessage(String responseBody) {
        String base = "Storage quota exceeded. Please remove older HAR files or upgrade your Load Magic plan.";
        // A non-JSON body is shown verbatim with upload advice appended. Only a null body falls
        // back to the base text.
        if (responseBody == null || !responseBody.trim().startsWith("{")) {
            return responseBody != null
                    ? responseBody + "\n\nPlease use a smaller HAR file or upgrade your Load Magic plan to continue uploading."
                    : base;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(responseBody);
            // A missing or null "error" field yields the base text as the headline.
            String error = root.path("error").asText(base);
            StringBuilder msg = new StringBuilder(error);
            JsonNode q = root.path("quota");
            if (q.isObject()) {
                List<String> parts = new ArrayList<>();
                // -1 marks an absent field. File and storage lines appear only when both halves of
                // the pair are present, and the max-size line only when it is positive.
                long bytesUsed = q.path("bytes_used").asLong(-1);
                long bytesLimit = q.path("bytes_limit").asLong(-1);
                long maxFile = q.path("max_file_size").asLong(-1);
                int filesCount = q.path("files_count").asInt(-1);
                int filesLimit = q.path("files_limit").asInt(-1);
                String tier = q.path("subscription_tier").asText(null);
                if (filesCount >= 0 && filesLimit >= 0) {
                    parts.add(String.format("Files stored: %d / %d", filesCount, filesLimit));
                }
                if (bytesUsed >= 0 && bytesLimit >= 0) {
                    parts.add(String.format("Storage used: %s / %s",
                            humanReadableBytes(bytesUsed),
                            humanReadableBytes(bytesLimit)));
                }
                if (maxFile > 0) {
                    parts.add(String.format("Max file size: %s", humanReadableBytes(maxFile)));
                }
                if (tier != null && !tier.isEmpty()) {
                    parts.add("Subscription tier: " + tier);
                }
                if (!parts.isEmpty()) {
                    msg.append("\n\n");
                    for (int i = 0; i < parts.size(); i++) {
                        msg.append(parts.get(i));
                        if (i < parts.size() - 1) {
                            msg.append("\n");
                        }
                    }
                }
            }
            msg.append("\n\nManage your stored HAR files to free up space or upgrade your plan to continue uploading.");
            return msg.toString();
        } catch (Exception e) {
            return base;
        }
    }

    private String buildQuotaStatusSummary(String responseBody) {
        String base = "Storage quota exceeded \u2013 remove stored HAR files or upgrade your Load Magic plan.";
        if (responseBody == null || !responseBody.trim().startsWith("{")) {
            return responseBody != null ? "ERROR: " + responseBody : base;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(responseBody);
            // One-line form for a status area, for example "Storage quota exceeded – files 3/5,
            // storage 1.5 MB/2.0 MB, free plan". With no usable quota fields it ends with the
            // generic advice instead.
            StringBuilder summary = new StringBuilder("Storage quota exceeded");
            JsonNode q = root.path("quota");
            List<String> parts = new ArrayList<>();
            if (q.isObject()) {
                long bytesUsed = q.path("bytes_used").asLong(-1);
                long bytesLimit = q.path("bytes_limit").asLong(-1);
                int filesCount = q.path("files_count").asInt(-1);
                int filesLimit = q.path("files_limit").asInt(-1);
                String tier = q.path("subscription_tier").asText(null);
                if (filesCount >= 0 && filesLimit >= 0) {
                    parts.add(String.format("files %d/%d", filesCount, filesLimit));
                }
                if (bytesUsed >= 0 && bytesLimit >= 0) {
                    parts.add(String.format("storage %s/%s", humanReadableBytes(bytesUsed), humanReadableBytes(bytesLimit)));
                }
                if (tier != null && !tier.isEmpty()) {
                    parts.add(tier + " plan");
                }
            }
            if (!parts.isEmpty()) {
                summary.append(" \u2013 ");
                for (int i = 0; i < parts.size(); i++) {
                    summary.append(parts.get(i));
                    if (i < parts.size() - 1) {
                        summary.append(", ");
                    }
                }
            } else {
                summary.append(" \u2013 remove stored HAR files or upgrade your plan.");
            }
            return summary.toString();
        } catch (Exception e) {
            return base;
        }
    }

    @Deprecated
    private String resolveSubscriptionTier() {
        // The first candidate with a non-blank value wins and is lowercased with Locale.ROOT.
        // Errors reading a property skip to the next key, and "free" is returned when none is set.
        String[] candidates = new String[]{
            "dcai.account.subscriptionTier",
            "dcai.subscription.tier",
            "dcai.account.tier"
        };
        for (String key : candidates) {
            try {
                String value = JMeterUtils.getProperty(key);
                if (value == null) {
                    continue;
                }
                String normalized = value.trim();
                if (normalized.isEmpty()) {
                    continue;
                }
                String tier = normalized.toLowerCase(Locale.ROOT);
                log.debug("Using configured subscription tier '{}' from property {}", tier, key);
                return tier;
            } catch (Throwable ignore) {
                // Ignore and continue to next property
            }
        }
        log.debug("No subscription tier property found; defaulting to free tier limits");
        return "free";
    }

    /**
     * Divides by 1024 until below 1024 or at TB, so 1536 gives "1.5 KB" and larger sizes stay in
     * TB. Negative input gives "?". The decimal separator follows the default locale.
     */
    private String humanReadableBytes(long bytes) {
        if (bytes < 0) {
            return "?";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, units[unit]);
    }

    private String resolveHarUploadUserId() {
        return DCAIAuthHelper.getRequiredApiKey();
    }

    /**
     * Surrounding whitespace is trimmed. A missing or blank value returns def silently; an
     * unparsable value returns def and logs a warning.
     */
    private int getIntProperty(String key, int def) {
        String v = JMeterUtils.getProperty(key);
        if (v == null) return def;
        v = v.trim();
        if (v.isEmpty()) return def;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException nfe) {
            log.warn("Invalid int property {}='{}' (using default {})", key, v, def);
            return def;
        }
    }

    /**
     * Only a missing or blank value returns def. Any other text except "true" (ignoring case)
     * yields false, even when def is true.
     */
    private boolean getBooleanProperty(String key, boolean def) {
        String v = JMeterUtils.getProperty(key);
        if (v == null) return def;
        v = v.trim();
        if (v.isEmpty()) return def;
        return Boolean.parseBoolean(v);
    }

    /**
     * Generates a HAR filename with the datetime of conversion appended.
     * For example, "login-flow.har" becomes "login-flow-20260126-143052.har"
     * The dcai- prefix is stripped if present
     *
     * @param harFileName The HAR filename (e.g., "dcai-login-flow.har" or "login-flow.har")
     * @return HAR filename with timestamp (e.g., "login-flow-20260126-143052.har")
     */
    private String generateTimestampedHarName(String harFileName) {
        // Strip dcai- prefix if present
        String baseName = harFileName;
        // The prefix match ignores case, and 5 is the length of "dcai-".
        if (baseName.toLowerCase().startsWith("dcai-")) {
            baseName = baseName.substring(5);
        }

        // Extract base name without extension
        String nameWithoutExt = baseName;
        int lastDot = nameWithoutExt.lastIndexOf('.');
        // lastDot > 0 keeps a name that only starts with a dot whole. The result always ends in
        // ".har" whatever the input extension, so "dcai-Trace.json" becomes
        // "Trace-<timestamp>.har".
        if (lastDot > 0) {
            nameWithoutExt = nameWithoutExt.substring(0, lastDot);
        }

        // Get current datetime and format it
        String timestamp = LocalDateTime.now().format(HAR_TIMESTAMP_FORMAT);

        // Generate filename: baseName-YYYYMMDD-HHMMSS.har
        return nameWithoutExt + "-" + timestamp + ".har";
    }

    /**
     * Check if server-side JMX generation is enabled
     *
     * @return true if server-side generation is enabled
     */
    private boolean isServerJmxEnabled() {
        try {
            String prop = JMeterUtils.getProperty("dcai.server.jmx.enabled");
            // Only "true" (ignoring case and surrounding spaces) enables it. Any error reading the
            // property disables it.
            return prop != null && prop.trim().equalsIgnoreCase("true");
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Call the server's convert-har endpoint to generate JMX from HAR JSON
     *
     * @param harPath Path to the local HAR file
     * @param jmxOutputPath Path where the generated JMX should be saved
     * @param addPause Whether to add pause/pacing
     * @param removeCookieHeader Whether to remove cookie headers
     * @param removeCacheHeaders Whether to remove cache headers
     * @return 0 on success; failures are thrown as exceptions
     */
    private int callServerConvertHar(String harPath, String jmxOutputPath,
                                     boolean addPause, boolean removeCookieHeader, boolean removeCacheHeaders,
                                     boolean enableAssertions, String assertionStrictness, boolean enableCorrelationApply,
                                     int pageStartNumber, int samplerStartNumber,
                                     String projectIdOverride, String markersCsvPath) throws Exception {
        // Blocks for up to the 120 s request timeout, then overwrites jmxOutputPath, may write
        // extra files beside it, and replaces both quality fields. The return value is always 0;
        // any failure is thrown.
        log.info("[ServerJMX] Using server-side JMX generation for {}", harPath);

        String baseUrl = DCAIAuthHelper.getApiBaseUrl();
        String convertUrl = baseUrl + "/api/jmeter/convert-har";
        String authToken = DCAIAuthHelper.getRequiredApiKey();

        // Read the HAR JSON
        String harJson = Files.readString(new File(harPath).toPath(), StandardCharsets.UTF_8);

        // Build request body
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode requestBody = mapper.createObjectNode();
        // The HAR is embedded as a JSON tree, not as a string. A file that is not valid JSON
        // throws here, before any request is sent.
        requestBody.set("har_json", mapper.readTree(harJson));
        requestBody.put("file_name", new File(harPath).getName());
        requestBody.put("add_pause", addPause);
        requestBody.put("remove_cookie_header", removeCookieHeader);
        requestBody.put("remove_cache_headers", removeCacheHeaders);
        requestBody.put("enable_assertions", enableAssertions);
        requestBody.put("assertion_strictness", assertionStrictness);
        // The correlation scan is always requested; only the apply step follows the caller's flag.
        requestBody.put("enable_correlation_scan", true);
        requestBody.put("enable_correlation_apply", enableCorrelationApply);
        requestBody.put("page_start_number", pageStartNumber);
        requestBody.put("sampler_start_number", samplerStartNumber);

        // Include project_id if one is known
        String pid = (projectIdOverride != null) ? projectIdOverride : DCAIAuthHelper.getProjectId();
        if (pid != null) {
            requestBody.put("project_id", pid);
        }

        // Include transaction markers CSV if available
        if (markersCsvPath != null && !markersCsvPath.isEmpty()) {
            File markersSrc = new File(markersCsvPath);
            // An unreadable markers path is only logged. A readable but blank file is omitted
            // without a log line.
            if (markersSrc.canRead()) {
                String csvContent = Files.readString(markersSrc.toPath(), StandardCharsets.UTF_8);
                if (!csvContent.isBlank()) {
                    requestBody.put("transaction_markers_csv", csvContent);
                    log.info("[ServerJMX] Including transaction markers CSV ({} bytes)", csvContent.length());
                }
            } else {
                log.warn("[ServerJMX] Transaction markers CSV path not readable: {}", markersCsvPath);
            }
        }

        String jsonBody = mapper.writeValueAsString(requestBody);

        // Make the HTTP request
        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();

        HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
            .uri(URI.create(convertUrl))
            .timeout(Duration.ofSeconds(120))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));

        // Apply auth header if available
        DCAIAuthHelper.applyAuthHeader(reqBuilder, authToken);

        HttpResponse<String> resp = client.send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int status = resp.statusCode();
        String respBody = resp.body();

        // Only exactly 200 counts as success; any other status, including other 2xx codes, throws.
        if (status != 200) {
            log.error("[ServerJMX] Server returned status {} for convert-har: {}", status, respBody);

            // Try to extract error message
            String errorMsg = respBody;
            try {
                // A non-JSON error body fails to parse, so the raw body is kept as the message.
                JsonNode errJson = mapper.readTree(respBody);
                if (errJson.has("error")) {
                    errorMsg = errJson.get("error").asText();
                }
            } catch (Exception ignore) {}

            throw new RuntimeException("Server-side JMX generation failed (HTTP " + status + "): " + errorMsg);
        }

        // Parse response
        JsonNode respJson = mapper.readTree(respBody);
        JsonNode okNode = respJson.get("ok");
        // HTTP 200 alone is not success; the body must also carry ok=true. A missing or false flag
        // throws with the server's error text.
        if (okNode == null || !okNode.asBoolean()) {
            String errorMsg = respJson.has("error") ? respJson.get("error").asText() : "unknown error";
            throw new RuntimeException("Server-side JMX generation failed: " + errorMsg);
        }

        JsonNode jmxNode = respJson.get("jmx");
        if (jmxNode == null || jmxNode.isNull()) {
            throw new RuntimeException("Server returned success but no JMX content");
        }

        String jmxContent = jmxNode.asText();

        // Write the JMX to disk
        Files.writeString(new File(jmxOutputPath).toPath(), jmxContent, StandardCharsets.UTF_8);
        log.info("[ServerJMX] Server-generated JMX written to {} ({} chars)", jmxOutputPath, jmxContent.length());

        // Write multipart files if present
        JsonNode multipartFiles = respJson.get("multipart_files");
        if (multipartFiles != null && multipartFiles.isArray() && multipartFiles.size() > 0) {
            // getAbsoluteFile gives a bare output file name a parent, so the extra files land next
            // to the JMX rather than resolving against a null directory.
            java.nio.file.Path outputDir = new File(jmxOutputPath).getAbsoluteFile().toPath().getParent();
            int fileCount = 0;
            for (JsonNode fileInfo : multipartFiles) {
                String relativePath = fileInfo.has("path") ? fileInfo.get("path").asText() : null;
                String contentB64 = fileInfo.has("content_base64") ? fileInfo.get("content_base64").asText() : null;
                // Entries lacking path or content_base64 are skipped silently. A bad entry or a
                // failed write is logged and skipped too, so one bad file never aborts the
                // conversion after the JMX is written.
                if (relativePath == null || contentB64 == null) continue;
                // Security: reject path traversal
                if (relativePath.contains("..") || relativePath.startsWith("/") || relativePath.startsWith("\\")) {
                    continue;
                }
                try {
                    java.nio.file.Path target = outputDir.resolve(relativePath);
                    Files.createDirectories(target.getParent());
                    byte[] content = java.util.Base64.getDecoder().decode(contentB64);
                    Files.write(target, content);
                    fileCount++;
                    log.info("[ServerJMX] Wrote upload file {} ({} bytes)", target, content.length);
                } catch (Exception e) {
                    log.warn("[ServerJMX] Failed to write upload file {}: {}", relativePath, e.getMessage());
                }
            }
            if (fileCount > 0) {
                log.info("[ServerJMX] {} multipart file(s) saved alongside JMX", fileCount);
            }
        }

        // Log debug trace if available
        JsonNode debugTrace = respJson.get("debug_trace");
        if (debugTrace != null && debugTrace.isArray()) {
            for (JsonNode trace : debugTrace) {
                log.info("[ServerJMX] {}", trace.asText());
            }
        }

        // Log correlation scan results if available
        JsonNode scanResult = respJson.get("correlation_scan");
        if (scanResult != null && !scanResult.isNull()) {
            log.info("[ServerJMX] Correlation scan: {}", scanResult.toString());
        }
        JsonNode applyResult = respJson.get("correlation_apply");
        if (applyResult != null && !applyResult.isNull()) {
            log.info("[ServerJMX] Correlation apply: {}", applyResult.toString());
        }
        JsonNode assertionSummaryNode = respJson.get("assertion_summary");
        if (assertionSummaryNode != null && !assertionSummaryNode.isNull()) {
            log.info("[ServerJMX] Assertions: {}", assertionSummaryNode.toString());
        }

        // Reset HAR quality fields
        lastHarQualityGrade = null;
        lastHarQualityMessage = null;

        // The reset above runs first, so a response without har_quality leaves both fields null
        // instead of showing the previous run's result. The message is only set for fail or
        // warning grades.
        JsonNode harQuality = respJson.get("har_quality");
        if (harQuality != null && !harQuality.isNull()) {
            String grade = harQuality.has("quality_grade") ? harQuality.get("quality_grade").asText() : "unknown";
            double bodyRate = harQuality.has("body_capture_rate") ? harQuality.get("body_capture_rate").asDouble() : -1;
            int totalPages = harQuality.has("total_pages") ? harQuality.get("total_pages").asInt() : 0;
            int pagesWithBody = harQuality.has("pages_with_body") ? harQuality.get("pages_with_body").asInt() : 0;
            log.info("[ServerJMX] HAR quality: grade={}, body_rate={} ({}/{})", grade, bodyRate, pagesWithBody, totalPages);

            // Store quality grade
            lastHarQualityGrade = grade;

            // Build a warning message for fail/warning grades
            if ("fail".equals(grade) || "warning".equals(grade)) {
                String recommendation = harQuality.has("recommendation") ? harQuality.get("recommendation").asText() : "";
                // The rate is a 0..1 fraction, so 0.456 prints as 46%. If body_capture_rate is
                // absent, the -1 default prints as -100%.
                lastHarQualityMessage = String.format(
                    "HAR Quality: %s\n\n" +
                    "Body capture rate: %d%% (%d of %d page responses have response bodies)\n\n" +
                    "%s",
                    grade.toUpperCase(),
                    Math.round(bodyRate * 100),
                    pagesWithBody,
                    totalPages,
                    recommendation
                );
            }
        }

        return 0;
    }


    // ========== Static Resource Pre-filter ==========

    /**
     * Pre-filter HAR to remove static resource entries before sending for conversion.
     * Returns a filtered HAR file, or null if pre-filtering is not needed/possible.
     */
    private File preFilterStaticResources(File originalHarFile) {
        // A null result means "send the original file". It is returned when the root, log or
        // entries have an unexpected shape, when nothing is static, or when any step throws.
        try {
            ObjectMapper mapper = new ObjectMapper();

            // Parse the original HAR
            JsonNode originalJson = mapper.readTree(originalHarFile);
            if (originalJson == null || !originalJson.isObject()) {
                return null;
            }

            JsonNode logNode = originalJson.get("log");
            if (logNode == null || !logNode.isObject()) {
                return null;
            }

            JsonNode entries = logNode.get("entries");
            if (entries == null || !entries.isArray()) {
                return null;
            }

            // The cast cannot fail, because isArray was checked above.
            com.fasterxml.jackson.databind.node.ArrayNode entriesArray =
                (com.fasterxml.jackson.databind.node.ArrayNode) entries;

            // Use DCAIHarFilterClient to identify static entries
            java.util.Set<Integer> staticIndices = DCAIHarFilterClient.getStaticEntryIndices(entriesArray);
            if (staticIndices.isEmpty()) {
                return null; // No static entries to remove
            }

            // Build filtered entries array (excluding static entries)
            com.fasterxml.jackson.databind.node.ArrayNode filteredEntries = mapper.createArrayNode();
            for (int i = 0; i < entriesArray.size(); i++) {
                if (!staticIndices.contains(i)) {
                    filteredEntries.add(entriesArray.get(i));
                }
            }

            // Update the log.entries in the original structure
            ((com.fasterxml.jackson.databind.node.ObjectNode) logNode).set("entries", filteredEntries);

            // entriesArray still refers to the unfiltered array, so the total is the original
            // entry count. For example, 40 static entries out of 100 logs "40 ... from 100".
            log.info("[HarFilter] Pre-filtered {} static entries from {} total for conversion",
                     staticIndices.size(), entriesArray.size());

            // Write filtered HAR to a temporary file
            File filteredFile = File.createTempFile("dcai-filtered-", ".har", originalHarFile.getParentFile());
            filteredFile.deleteOnExit();
            mapper.writeValue(filteredFile, originalJson);

            return filteredFile;
        } catch (Exception e) {
            log.warn("[HarFilter] Pre-filter failed ({}); using original file", e.getMessage());
            return null; // Fall back to original file
        }
    }
}
