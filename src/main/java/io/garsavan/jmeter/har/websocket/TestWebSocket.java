/*
 * Checks WebSocket handling of HAR captures: main only runs removeContentLength, which strips the
 * content-length header from a sample SEND frame and logs the result, while traitementWebSocket
 * passes a file's WebSocket requests from ManageWebSocket on to a check for messages and logs the
 * answer.
 */
package io.garsavan.jmeter.har.websocket;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class TestWebSocket {
    private static final Logger LOGGER = Logger.getLogger(TestWebSocket.class.getName());

    public static void main(String[] args) {
        String harPath = "C:/usr/someuser/bench/Jmeter/2025-02_agile_tools_ws/har/2025-02-14_09h24_agile_alice_bob_vote.har";

        long startHar = System.currentTimeMillis();
        LOGGER.info("Start main");
        try {
            removeContentLength();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void traitementWebSocket(String harPath) {
        boolean fullFilteredHarContainsWebSocketMessage = ManageWebSocket.isHarContainsWebSocketMessage(ManageWebSocket.getWebSocketRequest(harPath));
        LOGGER.info("isHarContainsWebSocketMessage=" + fullFilteredHarContainsWebSocketMessage);
    }

    public static String removeContentLength() {
        String sInit = "SEND\ndestination:/app/actions/86887f90-8d51-4b1d-8d7d-2b3b24ba71d5\ncontent-length:73\n\n{\"type\":\"vote\",\"idUser\":\"c3924dc7-feb5-4ebc-8370-6be4cd89a8c0\",\"vote\":10}^@";
        // The case-insensitive pattern allows one optional space after the colon and matches only
        // when this header is the last one before the blank line, so "d5\ncontent-length:73\n\n{"
        // becomes "d5\n\n{".
        String sAfter = StringUtils.replacePattern(sInit, "(?i)\ncontent-length: ?\\d+\n\n", "\n\n");
        LOGGER.info("sAfter=<" + sAfter + ">");
        return sAfter;
    }
}
