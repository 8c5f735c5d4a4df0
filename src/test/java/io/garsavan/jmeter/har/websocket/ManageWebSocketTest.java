/*
 * Checks how ManageWebSocket reads a HAR file. The small.har resource gives exactly one WebSocket
 * request, and that request has messages. An entry built inline with a 101 status and an empty
 * _webSocketMessages array still counts as a WebSocket entry but reports no messages.
 */
package io.garsavan.jmeter.har.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class ManageWebSocketTest {

    @Test
    void findsTheWebSocketEntriesAndTheirMessages() throws Exception {
        // The resource URL is turned into a URI and then a File, so getWebSocketRequest receives a
        // plain file-system path string.
        String har = new File(getClass().getResource("/har/small.har").toURI()).getPath();
        List<JsonNode> requests = ManageWebSocket.getWebSocketRequest(har);
        assertEquals(1, requests.size());
        assertEquals("ws://localhost:__PORT__/ws", requests.get(0).path("request").path("url").asText());
        assertTrue(ManageWebSocket.isHarContainsWebSocketMessage(requests));

        JsonNode silent = new ObjectMapper().readTree(
                "{\"request\":{\"url\":\"https://h/socket\"},\"response\":{\"status\":101},\"_webSocketMessages\":[]}");
        assertTrue(ManageWebSocket.isWebSocketEntry(silent));
        assertFalse(ManageWebSocket.isHarContainsWebSocketMessage(List.of(silent)));
    }
}
