package io.garsavan.jmeter.har.websocket;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Finds the WebSocket connections recorded in a HAR: entries whose URL uses ws:// or wss://, whose
 * response is a 101 protocol switch, or which the browser typed as "websocket". Browsers store the
 * frames of such a connection in the entry's {@code _webSocketMessages} array.
 */
public class ManageWebSocket {

    /** The WebSocket entries of the HAR at {@code harPath}, in recorded order. */
    public static List<JsonNode> getWebSocketRequest(String harPath) {
        List<JsonNode> requests = new ArrayList<>();
        try {
            for (JsonNode entry : new ObjectMapper().readTree(new File(harPath)).path("log").path("entries")) {
                if (isWebSocketEntry(entry)) {
                    requests.add(entry);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read HAR " + harPath, e);
        }
        return requests;
    }

    /** Whether any of the WebSocket entries carries at least one message. */
    public static boolean isHarContainsWebSocketMessage(List<JsonNode> requests) {
        for (JsonNode entry : requests) {
            if (entry.path("_webSocketMessages").size() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether one HAR entry is a WebSocket connection. */
    public static boolean isWebSocketEntry(JsonNode entry) {
        String url = entry.path("request").path("url").asText("").toLowerCase(Locale.ROOT);
        return url.startsWith("ws://") || url.startsWith("wss://")
                || entry.path("response").path("status").asInt() == 101
                || "websocket".equalsIgnoreCase(entry.path("_resourceType").asText());
    }
}
