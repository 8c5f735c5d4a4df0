package io.garsavan.jmeter.har.websocket;

import java.util.List;

public class ManageWebSocket {
    public static List<Object> getWebSocketRequest(String harPath) { throw new UnsupportedOperationException("TODO"); }
    public static boolean isHarContainsWebSocketMessage(List<Object> requests) { throw new UnsupportedOperationException("TODO"); }
}
