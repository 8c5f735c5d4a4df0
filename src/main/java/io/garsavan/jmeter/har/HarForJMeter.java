package io.garsavan.jmeter.har;

public class HarForJMeter {
    public static int generateJmxAndRecord(String harIn, int maxSize, String jmxOut, long newTransactionAfterMs,
            boolean addPause, boolean removeCookie, boolean removeCacheHeaders, String urlInclude, String urlExclude,
            String recordXmlOut, int pageStart, int samplerStart, String lrwrInfo, boolean addResultTree,
            boolean webSocket, String reserved, boolean enableAssertions, String strictness) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }
}
