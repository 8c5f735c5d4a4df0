/*
 * Exercises each static client entry point against one StandIn shared by the whole class, with a
 * three-file limit. Setup writes a two-entry HAR to a temporary directory and uploads it for user
 * u1, and later tests depend on that upload: the quota test expects it as the only stored file,
 * and the search, scan and resolve tests query its stored text by the name shop.har. Tests that
 * change the account key or base URL property put back the StandIn's own key or url in a finally
 * block, because other tests read the same JMeter properties. The StandIn is closed once, after
 * all tests.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.jmeter.util.JMeterUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;


/** Each client job of the plug-in, run through its own client class against the stand-in. */
class BackendClientsTest {
    /**
     * TOKEN occurs twice in HAR: once in the GET's HTML response and once in the POST's form body.
     * The smart-search count of 2 rests on this.
     */
    private static final String USER = "u1", PROJECT = "p1", TOKEN = "tok9f8e7d6c5b";
    /**
     * Each entry carries a DCAI header. The scan and resolve tests pick the POST by its id,
     * DCAI-002.
     */
    private static final String HAR = "{\"log\":{\"version\":\"1.2\",\"entries\":["
            + "{\"request\":{\"method\":\"GET\",\"url\":\"http://shop.test/login\",\"headers\":[{\"name\":\"DCAI\",\"value\":\"DCAI-001\"}]},"
            + "\"response\":{\"status\":200,\"headers\":[],\"content\":{\"text\":\"<input name=csrf value=" + TOKEN + ">\"}}},"
            + "{\"request\":{\"method\":\"POST\",\"url\":\"http://shop.test/login\",\"headers\":[{\"name\":\"DCAI\",\"value\":\"DCAI-002\"}],"
            + "\"postData\":{\"text\":\"user=bob&csrf=" + TOKEN + "&go=1\"}},"
            + "\"response\":{\"status\":302,\"headers\":[],\"content\":{\"text\":\"\"}}}]}}";

    @TempDir static Path tmp;
    static StandIn standIn;
    static File harFile;
    static String harId;

    @BeforeAll
    static void startAndUpload() throws Exception {
        // The limit of 3 is the value the quota test reads back from getFilesLimit.
        standIn = new StandIn("--files-limit", "3");
        harFile = tmp.resolve("shop.har").toFile();
        Files.writeString(harFile.toPath(), HAR);
        DCAIHarUploader.UploadResult up = DCAIHarUploader.uploadHarFile(harFile, USER, PROJECT, null, null);
        assertTrue(up.isSuccess(), up.toString());
        assertEquals("shop.har", up.getFileName());
        // Kept for the list assertion and as the target of the external-body upload.
        harId = up.getHarId();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void sessionIsOpened() throws Exception {
        // Clears any session left by an earlier test, so the token compared below is the one this
        // call opened.
        DCAIAuthHelper.clearApiSession();
        String token = DCAIAuthHelper.initApiSession();
        assertFalse(token.isEmpty());
        assertEquals(token, DCAIAuthHelper.getApiSessionTokenIfAvailable());
    }

    @Test
    void quotaAndListCountTheUploadedHar() {
        DCAIHarUploader.StorageStatus st = DCAIHarUploader.getStorageStatus(USER, PROJECT);
        assertTrue(st.isSuccess(), st.toString());
        // Only one file for u1, whatever order the tests run in: the backslash test uploads under
        // u2, and the 503 test sends its upload to a separate server.
        assertEquals(1, st.getFilesCount());
        assertEquals(3, st.getFilesLimit());
        assertEquals(harFile.length(), st.getBytesUsed());
        assertEquals(List.of(harId), DCAISearchRunner.listHarFiles(USER, PROJECT).getHarIds());
    }

    @Test
    void externalBodiesAreUploaded() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("ext"));
        Files.createDirectories(dir.resolve("request-bodies"));
        Files.createDirectories(dir.resolve("response-bodies"));
        Files.writeString(dir.resolve("request-bodies/1.txt"), "request body");
        Files.writeString(dir.resolve("response-bodies/1.json"), "{\"big\":true}");
        DCAIHarUploader.ExternalUploadResult r =
                DCAIHarUploader.uploadExternalFiles(dir.toFile(), USER, PROJECT, harId, "shop.har", null);
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(2, r.getFilesUploaded());
        // "request body" is 12 characters and {"big":true} is also 12, so two files, one from each
        // body folder, give 24 bytes.
        assertEquals(12 + 12, r.getBytesUploaded());
    }

    @Test
    void smartSearchCountsTheStoredHarText() {
        // Searches shop.har for the token itself. Its two occurrences, in the GET's HTML and in
        // the POST body, give two matches.
        DCAISearchRunner.SearchResult r =
                DCAISearchRunner.smartSearch(USER, PROJECT, "shop.har", null, TOKEN, null, "csrf");
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(200, r.getHttpStatusCode());
        assertEquals(2, r.getMatchCount());
        assertTrue(r.getDecisions().isValid());
        assertFalse(r.getDecisions().isLowUniqueness()); // 2 matches: uniqueness 0.5 is above the 0.34 setting

        // Gives only the prefix "tok9", the suffix "5b" and the length 13. These must locate the
        // same token and the same two matches.
        DCAISearchRunner.SearchResult hints = DCAISearchRunner.smartSearchWithHints(
                USER, PROJECT, "shop.har", null, "tok9", "5b", TOKEN.length(), null);
        assertEquals(2, hints.getMatchCount());
    }

    @Test
    void searchForAnAbsentValueIsA404WithNoMatches() {
        DCAISearchRunner.SearchResult r =
                DCAISearchRunner.smartSearch(USER, PROJECT, "shop.har", null, "not-in-the-har", null, null);
        // A value that is absent still counts as success. The miss shows only in the 404 status
        // and the zero count.
        assertTrue(r.isSuccess());
        assertEquals(404, r.getHttpStatusCode());
        assertEquals(0, r.getMatchCount());
    }

    @Test
    void missedCandidatesComeFromTheStoredResponses() {
        // Only the token also occurs in the stored GET response. The order value ord12345xyz
        // occurs in no response, so it is not a candidate.
        String body = "user=bob&csrf=" + TOKEN + "&order=ord12345xyz";
        assertEquals(1, DCAISearchRunner.scanForMissedCandidates(USER, PROJECT, "shop.har", "DCAI-002", body, null)
                .getCandidatesFound());
        // With the token passed as already known, nothing is left to report.
        assertEquals(0, DCAISearchRunner.scanForMissedCandidates(USER, PROJECT, "shop.har", "DCAI-002", body,
                List.of(TOKEN)).getCandidatesFound());
    }

    @Test
    void unresolvedVariableIsResolvedFromTheRecordedRequest() {
        // The recorded body of DCAI-002 is matched against the prefix "user=bob&csrf=" and the
        // suffix "&go=1". What lies between them, the token, is the original value.
        DCAISearchRunner.ResolveUnresolvedVariableResult r = DCAISearchRunner.resolveUnresolvedVariable(
                USER, PROJECT, "shop.har", "DCAI-002", "${csrf}", "csrf", "user=bob&csrf=", "&go=1",
                "user=bob&csrf=${csrf}&go=1");
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(TOKEN, r.getOriginalValue());
    }

    @Test
    void resolvedValueKeepsItsBackslashes() throws Exception {
        File har = tmp.resolve("files.har").toFile();
        // In Java source each \\\\ puts \\ into the JSON, and the parser reads that as one
        // backslash, so the recorded body is dir=C:\in\2024&go=1. User u2 keeps this upload out of
        // u1's count.
        Files.writeString(har.toPath(), "{\"log\":{\"entries\":[{\"request\":{\"method\":\"POST\",\"url\":\"http://shop.test/up\","
                + "\"headers\":[{\"name\":\"DCAI\",\"value\":\"DCAI-010\"}],\"postData\":{\"text\":\"dir=C:\\\\in\\\\2024&go=1\"}}}]}}");
        assertTrue(DCAIHarUploader.uploadHarFile(har, "u2", PROJECT, null, null).isSuccess());
        DCAISearchRunner.ResolveUnresolvedVariableResult r = DCAISearchRunner.resolveUnresolvedVariable(
                "u2", PROJECT, "files.har", "DCAI-010", "${dir}", "dir", "dir=", "&go=1", "dir=${dir}&go=1");
        assertEquals("C:\\in\\2024", r.getOriginalValue());
    }

    @Test
    void rupertMultiTurnDropsANullFirstTurn() throws Exception {
        // Arrays.asList accepts a null element, where List.of would throw. That lets a null first
        // turn reach the call.
        List<String[]> turns = Arrays.asList(null,
                new String[] {"user", "Set-Cookie: sid=ab12cd34; Path=/"},
                new String[] {"user", "get the session id between sid= and ;"});
        AgentComms.DispatchResponse r = AgentComms.callRupertMultiTurn(turns, null);
        assertTrue(r.ok, r.body);
        // The reply text is JSON, and its "regex" field must hold the pattern that captures the
        // text between sid= and ;.
        assertEquals("sid=(.+?);", DispatchLoop.extractJsonString(r.text, "regex"));
    }

    @Test
    void thresholdsComeFromTheServer() throws Exception {
        // The expected values are read from stubs/thresholds.json, resolved against the working
        // directory.
        JsonNode settings = new ObjectMapper().readTree(new File("stubs/thresholds.json"));
        ThresholdConfig cfg = ThresholdConfig.getInstance();
        // refresh must run before isFromServer, so the source it reports is the one just loaded.
        cfg.refresh();
        assertTrue(cfg.isFromServer());
        assertEquals(settings.path("low_uniqueness_threshold").asDouble(), cfg.getLowUniquenessThreshold());
        assertEquals(settings.path("max_script_length").asInt(), cfg.getPromptMaxScriptLength());
    }

    @Test
    void promptsAreBuiltOnTheServer() {
        String fix = MinimalPromptBuilder.buildFixPrompt("NPE at line 2", "def x = null\nx.foo()");
        assertTrue(MinimalPromptBuilder.validatePrompt(fix), fix);
        assertTrue(fix.contains("<ERROR>\nNPE at line 2\n</ERROR>"), fix);
        // Only the server's template wraps the instruction in an INSTRUCTION tag.
        String gen = MinimalPromptBuilder.buildGeneratePrompt("Store the order id", "groovy");
        assertTrue(MinimalPromptBuilder.validatePrompt(gen), gen);
        assertTrue(gen.contains("<INSTRUCTION language=\"groovy\">\nStore the order id\n</INSTRUCTION>"), gen);
    }

    @Test
    void wrongKeyGets401() throws Exception {
        // With a wrong key, storage status fails with tier "none", and opening a session throws.
        JMeterUtils.setProperty("dcai.account.api", "wrong-key");
        try {
            DCAIHarUploader.StorageStatus st = DCAIHarUploader.getStorageStatus(USER, PROJECT);
            assertFalse(st.isSuccess());
            assertEquals("none", st.getSubscriptionTier());
            // Cleared so the next call has to open a new session with the wrong key.
            DCAIAuthHelper.clearApiSession();
            assertThrows(DCAIAuthHelper.SessionException.class, DCAIAuthHelper::initApiSession);
        } finally {
            // Restored even when an assertion fails, so later tests still send the StandIn's key.
            JMeterUtils.setProperty("dcai.account.api", standIn.key);
        }
    }

    /** An error status with an empty body (no error stream): each call reports that status, not an exception's 500. */
    @Test
    void errorStatusWithAnEmptyBodyIsReported() throws Exception {
        // Port 0 lets the system pick a free port. The URL built below reads the port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request body is drained before the reply, so the client's upload write can
            // complete.
            ex.getRequestBody().readAllBytes();
            // A length of -1 sends the 503 with no body at all.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        server.start();
        // The upload is given the parent, ext503, and finds the file under its request-bodies
        // folder.
        Path dir = Files.createDirectories(tmp.resolve("ext503/request-bodies"));
        Files.writeString(dir.resolve("1.txt"), "request body");
        JMeterUtils.setProperty("dcai.api.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            DCAIHarUploader.UploadResult up = DCAIHarUploader.uploadHarFile(harFile, USER, PROJECT, null, null);
            assertEquals(503, up.getHttpStatusCode(), up.toString());
            assertEquals("HTTP 503 Service Unavailable", up.getMessage());
            DCAIHarUploader.ExternalUploadResult ext = DCAIHarUploader.uploadExternalFiles(
                    dir.getParent().toFile(), USER, PROJECT, harId, "shop.har", null);
            assertEquals(503, ext.getHttpStatusCode(), ext.toString());
            assertEquals("HTTP 503 Service Unavailable", ext.getMessage());
            // Storage status reports only "HTTP 503", without the reason phrase that both uploads
            // include.
            assertEquals("HTTP 503", DCAIHarUploader.getStorageStatus(USER, PROJECT).getMessage());
        } finally {
            JMeterUtils.setProperty("dcai.api.baseUrl", standIn.url);
            server.stop(0);
        }
    }
}
