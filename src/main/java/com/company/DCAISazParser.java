package com.company;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a .saz archive as HAR: the hosts it holds and the HAR of the chosen hosts. The archive is
 * converted once by {@link DCAISazConverter#convertSazOnServer(File)}, whose result is cached by
 * path, so the scan on Browse and the later Ingest share one conversion.
 */
public final class DCAISazParser {

    private static final Logger log = LoggerFactory.getLogger(DCAISazParser.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private DCAISazParser() { /* utility */ }

    /**
     * Returns the HAR JSON of the archive, keeping only the entries whose request host is in
     * {@code domains}; null keeps every entry.
     */
    public static String convertToHar(File sazFile, Set<String> domains) throws Exception {
        String harJson = DCAISazConverter.convertSazOnServer(sazFile);
        if (domains == null) {
            return harJson;
        }
        JsonNode root = MAPPER.readTree(harJson);
        ArrayNode kept = MAPPER.createArrayNode();
        JsonNode entries = root.path("log").path("entries");
        for (JsonNode entry : entries) {
            if (domains.contains(hostOf(entry))) {
                kept.add(entry);
            }
        }
        ((ObjectNode) root.path("log")).set("entries", kept);
        log.info("[SazParser] Kept {} of {} entries for {} host(s)", kept.size(), entries.size(), domains.size());
        return MAPPER.writeValueAsString(root);
    }

    /**
     * Returns each request host in the archive with its number of requests.
     */
    public static Map<String, Integer> extractDomains(File sazFile) throws Exception {
        JsonNode root = MAPPER.readTree(DCAISazConverter.convertSazOnServer(sazFile));
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonNode entry : root.path("log").path("entries")) {
            String host = hostOf(entry);
            if (host != null) {
                counts.merge(host, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** The request URL's host, or null when the entry has no parsable absolute URL. */
    private static String hostOf(JsonNode entry) {
        try {
            String host = new URL(entry.path("request").path("url").asText("")).getHost();
            return host == null || host.isEmpty() ? null : host;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
