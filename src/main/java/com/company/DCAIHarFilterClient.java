package com.company;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Finds the static-resource entries of a HAR (images, fonts, stylesheets, scripts, media), which
 * are left out of the generated test plan.
 */
public final class DCAIHarFilterClient {

    /** Resource types browsers record in {@code _resourceType} for static content. */
    private static final Set<String> STATIC_RESOURCE_TYPES = Set.of("image", "font", "stylesheet", "script", "media");

    /** File extensions of static content, matched on the URL path (query and fragment ignored). */
    private static final Pattern STATIC_EXTENSION = Pattern.compile(
            ".*\\.(png|jpe?g|gif|svg|ico|webp|bmp|avif|woff2?|ttf|otf|eot|css|m?js|map|mp3|mp4|webm|ogg|wav|m4a)$");

    private DCAIHarFilterClient() { /* utility */ }

    /**
     * Returns the indices in {@code entries} of static-resource entries, judged by the entry's
     * {@code _resourceType}, then its response MIME type, then its URL path extension. Never null.
     */
    public static Set<Integer> getStaticEntryIndices(ArrayNode entries) {
        Set<Integer> indices = new LinkedHashSet<>();
        if (entries == null) {
            return indices;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (isStatic(entries.get(i))) {
                indices.add(i);
            }
        }
        return indices;
    }

    private static boolean isStatic(JsonNode entry) {
        if (entry == null || !entry.isObject()) {
            return false;
        }
        String resourceType = entry.path("_resourceType").asText("").toLowerCase(Locale.ROOT);
        if (STATIC_RESOURCE_TYPES.contains(resourceType)) {
            return true;
        }
        String mime = entry.path("response").path("content").path("mimeType").asText("").toLowerCase(Locale.ROOT);
        if (mime.startsWith("image/") || mime.startsWith("font/") || mime.startsWith("audio/")
                || mime.startsWith("video/") || mime.startsWith("text/css") || mime.contains("javascript")
                || mime.contains("font-")) {
            return true;
        }
        String url = entry.path("request").path("url").asText("");
        try {
            String path = new URL(url).getPath();
            return path != null && STATIC_EXTENSION.matcher(path.toLowerCase(Locale.ROOT)).matches();
        } catch (MalformedURLException e) {
            // A URL that does not parse is judged by the rules above only.
            return false;
        }
    }
}
