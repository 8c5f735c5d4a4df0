package com.company;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts SAZ files to HAR JSON via the server-side {@code POST /api/har/convert-saz} endpoint.
 *
 * <p>The result of the last conversion is cached by absolute file path so the same file
 * is not uploaded again.</p>
 */
public final class DCAISazConverter {

    private static final Logger log = LoggerFactory.getLogger(DCAISazConverter.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Single-entry cache: absolute SAZ path and its HAR JSON string.
    private static volatile String cachedSazPath = null;
    private static volatile String cachedHarJson = null;

    private DCAISazConverter() { /* utility */ }

    /**
     * Converts a SAZ file to HAR JSON by uploading it to the server-side converter.
     *
     * <p>Results are cached — calling this with the same file path returns immediately
     * from cache.</p>
     *
     * @param sazFile the .saz file to convert
     * @return HAR JSON string
     * @throws IOException if the file doesn't exist, isn't a .saz, no API key is configured,
     *                     or the server returns an error
     */
    public static String convertSazOnServer(File sazFile) throws IOException {
        if (sazFile == null || !sazFile.exists()) {
            throw new IOException("SAZ file does not exist: " + sazFile);
        }
        // Lower-casing first makes the extension check case-insensitive, so "trace.SAZ" is
        // accepted.
        String name = sazFile.getName().toLowerCase();
        if (!name.endsWith(".saz")) {
            throw new IOException("File is not a .saz file: " + sazFile.getName());
        }

        // Check cache
        String path = sazFile.getAbsolutePath();
        // The cache is keyed on the absolute path alone, so a file rewritten in place under the
        // same path returns the earlier HAR without being uploaded again.
        // Path and HAR are read and written together under the class lock, so one thread never
        // sees the path of one file with the HAR of another.
        synchronized (DCAISazConverter.class) {
            if (path.equals(cachedSazPath) && cachedHarJson != null) {
                log.info("[SazConverter] Using cached conversion for {}", sazFile.getName());
                return cachedHarJson;
            }
        }

        // Read file bytes
        byte[] fileBytes = Files.readAllBytes(sazFile.toPath());
        // Integer division rounds down, so any file under 1 MB counts as 0 MB and a 2.9 MB file as
        // 2 MB. With the 3s-per-MB timeout below, a 50 MB file gets 120 + 150 = 270s.
        long fileSizeMb = fileBytes.length / (1024 * 1024);
        // Scale timeout with file size: base 120s + 3s per MB, minimum 120s
        long timeoutSeconds = Math.max(120, 120 + fileSizeMb * 3);
        log.info("[SazConverter] Sending {} bytes ({} MB) to server for conversion (timeout={}s)",
                fileBytes.length, fileSizeMb, timeoutSeconds);

        // Build multipart request
        String url = DCAIAuthHelper.getApiBaseUrl() + "/api/har/convert-saz";
        // The random UUID hex makes it unlikely that the boundary occurs inside the file bytes,
        // where it would cut the part short.
        String boundary = "----DCAISaz" + UUID.randomUUID().toString().replace("-", "");

        // The whole file is held in memory twice from here on: once in fileBytes and once copied
        // into the body.
        byte[] multipartBody = buildMultipartBody(boundary, sazFile.getName(), fileBytes);

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary);

        // The key is checked only after the file has been read and the body built, but still
        // before any network call, so a missing key never reaches the server.
        String apiKey = DCAIAuthHelper.getApiKey();
        if (apiKey != null) {
            DCAIAuthHelper.applyAuthHeader(builder, apiKey);
        } else {
            throw new IOException("No API key configured; cannot call SAZ conversion endpoint");
        }

        builder.POST(HttpRequest.BodyPublishers.ofByteArray(multipartBody));

        // Send request
        try {
            // The 10s connect timeout covers only opening the connection; the size-scaled request
            // timeout covers the full exchange.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            HttpResponse<String> response = client.send(builder.build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // Only exactly 200 is accepted, so any other status, including other 2xx codes,
            // throws. The message carries the JSON "detail" field, or an empty string when the
            // body is not JSON or lacks that field.
            if (response.statusCode() != 200) {
                String detail = "";
                try {
                    JsonNode err = MAPPER.readTree(response.body());
                    JsonNode detailNode = err.get("detail");
                    if (detailNode != null) detail = detailNode.asText();
                } catch (Exception ignored) { /* body may not be JSON */ }
                throw new IOException("SAZ conversion failed (HTTP " + response.statusCode()
                        + "): " + detail);
            }

            // Parse response envelope
            JsonNode root = MAPPER.readTree(response.body());
            JsonNode success = root.get("success");
            // A response without a "success" field counts as a failure.
            if (success == null || !success.asBoolean()) {
                throw new IOException("SAZ conversion failed: server returned success=false");
            }

            JsonNode harNode = root.get("har_json");
            if (harNode == null) {
                throw new IOException("SAZ conversion failed: no har_json in response");
            }

            // Log conversion stats
            JsonNode stats = root.get("stats");
            if (stats != null) {
                log.info("[SazConverter] Converted {}/{} sessions ({} skipped)",
                        stats.path("converted").asInt(),
                        stats.path("total_sessions").asInt(),
                        stats.path("skipped").asInt());
            }

            // Serialize HAR back to JSON string
            String harJson = MAPPER.writeValueAsString(harNode);

            // Cache the result
            synchronized (DCAISazConverter.class) {
                cachedSazPath = path;
                // The cache is written only after a complete, successful parse. Every failure path
                // throws before this point and leaves the previous entry in place.
                cachedHarJson = harJson;
            }

            return harJson;

        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see the interruption
            // after it is wrapped in an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("SAZ conversion interrupted", e);
        }
    }

    /**
     * Builds a multipart/form-data body for the SAZ file upload.
     */
    private static byte[] buildMultipartBody(String boundary, String fileName, byte[] fileBytes) {
        // The part layout is: opening delimiter, part headers, a blank line, then the raw file
        // bytes.
        String header = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "\r\n";
        // The leading CRLF ends the file content, and the trailing "--" marks this as the closing
        // delimiter.
        String footer = "\r\n--" + boundary + "--\r\n";

        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        byte[] footerBytes = footer.getBytes(StandardCharsets.UTF_8);

        // Body length equals header + file + footer. For example, 200 header bytes, a 1000-byte
        // file and a 50-byte footer give 1250 bytes.
        byte[] result = new byte[headerBytes.length + fileBytes.length + footerBytes.length];
        System.arraycopy(headerBytes, 0, result, 0, headerBytes.length);
        System.arraycopy(fileBytes, 0, result, headerBytes.length, fileBytes.length);
        System.arraycopy(footerBytes, 0, result, headerBytes.length + fileBytes.length, footerBytes.length);
        return result;
    }
}
