/*
 * Runs a repeated gate-and-repair cycle for JMeter test runs. After an upload, the run id goes to
 * a quality-gate endpoint, and the gate's candidate actions are applied to the live test plan tree
 * on the Swing event thread. A rerun is then started, the loop waits on a latch released by
 * onTestEnded(), and the samples gathered by onSample() are uploaded and gated again. Each loop
 * body runs on one daemon executor thread, and the static active field holds the current loop.
 * cancelActive() and cancelRequested match a user Stop to a rerun whose upload may arrive after
 * its loop ended. JSON is read and written by hand with string-scanning helpers instead of a
 * parser.
 */
package com.company;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Self-healing loop coordinator.
 *
 * Automatically fires after test results upload:
 *   1. Upload results → get run_id
 *   2. Gate → world routing + candidate_actions + convergence
 *   3. Execute reinsertions for confirmed candidates
 *   4. If run_again → trigger rerun → collect samples → upload → gate
 *   5. Repeat until the gate stops recommending run_again
 *
 * George is only called for actionable World B escalations via the existing Fix-button path.
 * The dispatch loop itself does NOT call George directly.
 */
public class DispatchLoop {

    private static final Logger log = LogManager.getLogger(DispatchLoop.class);

    /**
     * Caps the while loop in dispatchFromGateResponse: reruns is compared against this before each
     * iteration, so at most ten reruns are started, even if the gate keeps answering run_again.
     */
    private static final int MAX_RERUNS = 10;
    /**
     * How long the dispatch thread waits on testEndedLatch for one rerun to end: 120000 ms, two
     * minutes. When it runs out, the loop stops without uploading that rerun.
     */
    private static final long RERUN_TIMEOUT_MS = 120_000;
    /**
     * Request timeout for both the results upload and the gate call. The client's 15-second
     * connect timeout is set separately on httpClient.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(90);

    // Single-threaded executor — dispatch runs are serialized
    private static final ExecutorService dispatchExecutor = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM running if a dispatch is still pending at exit.
        // The fixed name marks it in logs and thread dumps.
        Thread t = new Thread(r, "dispatch-loop");
        t.setDaemon(true);
        return t;
    });

    // One loop at a time
    static volatile DispatchLoop active = null;
    // Set by cancelActive(); read by startAfterUpload() to suppress an in-flight rerun cascade.
    // Reset after it suppresses one dispatch, or when the rerun's end reaches its cancelled loop.
    private static volatile boolean cancelRequested = false;

    /**
     * Called when the user manually hits Stop.
     * Cancels the active loop and, when a rerun's upload may follow, arms cancelRequested so that
     * the next startAfterUpload() call is also suppressed.
     */
    static void cancelActive() {
        // The flag is armed even when no loop is active, so a Stop pressed between a rerun's start
        // and its upload still suppresses the upload that would otherwise start a fresh loop. With a
        // loop active it is armed only while the loop waits for its rerun, whose end may come after
        // the loop; otherwise no rerun of the loop will upload and the next upload is the user's.
        DispatchLoop loop = active;
        // active is read once into a local so the null check, the latch read and the writes below
        // all see the same loop, even if the executor thread clears active meanwhile. A latch
        // count above zero means the loop is inside its rerun wait.
        if (loop == null || loop.testEndedLatch.getCount() > 0) cancelRequested = true;
        if (loop != null) {
            // cancelled makes the while loop and the action loop exit at their next check.
            // Counting the latch down wakes a pending await, so a cancelled loop does not sit out
            // the full rerun timeout.
            loop.cancelled = true;
            loop.testEndedLatch.countDown();
        }
    }

    /**
     * Each DispatchLoop builds its own client. uploadFirstRun creates a throwaway instance only to
     * get this client and the loaded config.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15)).build();

    // Per-loop state — volatile fields are shared with cancelActive(). The latch is open until a
    // rerun is awaited.
    private CountDownLatch testEndedLatch = new CountDownLatch(0);
    /**
     * onSample() fills the queue from whatever thread reports rerun samples, and the dispatch
     * thread drains it, so a concurrent queue is needed. It is cleared just before each rerun so
     * earlier samples are not uploaded with the next one.
     */
    private final ConcurrentLinkedQueue<DCAIResultsVisualizer.SampleEntry> sampleQueue = new ConcurrentLinkedQueue<>();
    /**
     * Written by cancelActive() from the UI side and read by the dispatch thread at its loop
     * checkpoints.
     */
    volatile boolean cancelled = false;

    // Config from auth/settings
    private String apiKey, userId, projectId, harFilename, baseUrl, authHeader;

    // World B escalation counter. Each upload starts a new loop, so it is kept across loops, and
    // starts afresh when a run's gate answer is not World B.
    private static final int MAX_WORLD_B_ESCALATIONS = 2;
    /**
     * Only the dispatch thread changes this value: dispatchAfterUpload resets it and
     * escalateToGeorge raises it outside its invokeLater block, so the single executor thread
     * serializes every write. With the cap at 2, a third stop_investigate answer in a row is
     * refused.
     */
    private static int worldBEscalationCount = 0;

    // ── Rerun callbacks ──

    void onTestEnded() {
        // The rerun's end reached its loop, so no upload of it follows to take a Stop's flag.
        if (cancelled) cancelRequested = false;
        // The latch starts at count zero, and counting down a latch already at zero does nothing,
        // so an end event that arrives with no rerun pending has no effect.
        testEndedLatch.countDown();
    }
    /**
     * Samples are only queued here. Nothing ties them to a loop iteration, which is why the queue
     * is cleared right before a rerun is started.
     */
    void onSample(DCAIResultsVisualizer.SampleEntry entry) { sampleQueue.add(entry); }

    // ── Public entry points ──

    /**
     * Called after test results have been uploaded.
     * Starts the gate call and dispatch loop if not already running.
     */
    static void startAfterUpload(final String runId) {
        // An upload that arrives while a loop runs is dropped, not queued, so that run is never
        // gated.
        if (active != null) {
            log.info("[Dispatch] Skipping — dispatch loop already active");
            return;
        }
        // A genuine upload arrived — clear the accumulated rerun cascade counter.
        GeminiSidePanel.resetAutoRerunCount();

        // If the user clicked Stop while a rerun was already in-flight,
        // ignore this one restart. Clear the flag so the next upload proceeds normally.
        if (cancelRequested) {
            // The rerun cascade counter above is reset before this check, so even an upload that
            // is suppressed here clears it.
            cancelRequested = false;
            log.info("[Dispatch] Skipping — user cancelled, ignoring in-flight rerun");
            return;
        }

        // active is set on the calling thread before the task is submitted. A second
        // startAfterUpload that arrives before the task begins therefore already sees a loop and
        // returns.
        DispatchLoop loop = new DispatchLoop();
        active = loop;
        // The HTTP calls and the latch wait run on the single dispatch thread, off the caller's
        // thread. A second submitted loop would wait behind the first.
        dispatchExecutor.submit(() -> {
            try {
                loop.dispatchAfterUpload(runId);
            } catch (Exception e) {
                log.error("[Dispatch] Dispatch loop crashed", e);
            } finally {
                // active is cleared only if it still points at this loop, so a newer loop
                // installed in the meantime is not wiped when the older task finishes.
                if (active == loop) active = null;
            }
        });
    }

    /**
     * Starts the dispatch loop directly from an existing gate response.
     */
    static void startFromGateResponse(final String gateResponseJson) {
        // Unlike startAfterUpload, this checks neither active nor cancelRequested and sets active
        // directly. Its task still queues behind any running task on the one executor thread.
        DispatchLoop loop = new DispatchLoop();
        active = loop;
        dispatchExecutor.submit(() -> {
            try {
                loop.dispatchFromGateResponse(gateResponseJson);
            } catch (Exception e) {
                log.error("[Dispatch] Dispatch loop crashed", e);
            } finally {
                if (active == loop) active = null;
            }
        });
    }

    // ── Core dispatch loop ──

    /** Upload + gate entry point (manual run / after test results upload). */
    private void dispatchAfterUpload(final String runId) {
        // With no API key, user id or HAR filename, nothing is gated and no stash is released.
        if (!loadConfig()) return;

        log.info("[Dispatch] Calling gate for run_id={}", runId);
        // callGate returns null for a non-200 status, a response whose ok is not true, or any
        // exception.
        String firstGateResponse = callGate(runId);
        if (firstGateResponse == null) {
            log.warn("[Dispatch] Gate call failed — releasing stash to Carrie");
            // The stash is released only with auto-fixing on. With it off, a failed gate leaves
            // the stash as it is.
            if (DCAIResultsVisualizer.isAutoFixingEnabled()) {
                releaseStashToCarrie();
            }
            return;
        }

        // The gate always runs; the auto-fixing toggle controls whether
        // action execution (reinsertions, reruns) happens
        if (!DCAIResultsVisualizer.isAutoFixingEnabled()) {
            log.info("[Dispatch] Gate processed; action execution skipped (Auto-fixing not enabled). Golden stamps kept fresh.");
            return;
        }

        // Parse world routing before entering action loop
        String world = extractJsonString(firstGateResponse, "world");
        // Every value other than "B", including a missing world key, takes the release path, and
        // the log shows a missing value as A.
        if (!"B".equals(world)) {
            log.info("[Dispatch] World {} — releasing stash to Carrie", world != null ? world : "A");
            worldBEscalationCount = 0;
            releaseStashToCarrie();
            return;
        }

        log.info("[Dispatch] World B — starting dispatch loop");
        // The same response is handed on, so the first iteration acts on it without a second gate
        // call.
        dispatchFromGateResponse(firstGateResponse);
    }

    /**
     * Uploads a first run's results (the DCAIResultsVisualizer's upload, before any loop runs).
     * Returns its run_id, or null when not configured or the upload failed.
     */
    static String uploadFirstRun(List<DCAIResultsVisualizer.SampleEntry> samples) {
        // The new instance is only used to load config and reach uploadResults. It is never stored
        // in active, so it neither blocks nor starts a loop.
        DispatchLoop loop = new DispatchLoop();
        return loop.loadConfig() ? loop.uploadResults(samples) : null;
    }

    /**
     * Fills the instance's config fields from DCAIAuthHelper and returns false at the first
     * missing required value, leaving later fields unset. The API key is trimmed before its empty
     * check; user id and HAR filename are not. An empty project id becomes "default".
     */
    private boolean loadConfig() {
        apiKey = DCAIAuthHelper.getApiKey();
        if (apiKey == null || apiKey.trim().isEmpty()) { log.warn("[Dispatch] No API key"); return false; }
        userId = DCAIAuthHelper.getUserId();
        projectId = DCAIAuthHelper.getProjectId();
        harFilename = DCAIAuthHelper.getHarFilename();
        if (userId == null || userId.isEmpty()) { log.warn("[Dispatch] No user_id"); return false; }
        if (harFilename == null || harFilename.isEmpty()) { log.warn("[Dispatch] No HAR filename"); return false; }
        if (projectId == null || projectId.isEmpty()) projectId = "default";
        baseUrl = DCAIAuthHelper.getApiBaseUrl();
        authHeader = DCAIAuthHelper.resolveAuthHeaderName();
        return true;
    }

    /** Releases the stashed step(s) on the DCAIResultsVisualizer EDT to Carrie. */
    private void releaseStashToCarrie() {
        // The release touches the visualizer, so it runs on the event thread. invokeLater returns
        // at once, so the dispatch task can finish before the release happens. A missing
        // visualizer instance is skipped without logging.
        try {
            javax.swing.SwingUtilities.invokeLater(() -> {
                try {
                    DCAIResultsVisualizer vis = DCAIResultsVisualizer.getLastInstance();
                    if (vis != null) vis.releaseStashToCarrie();
                } catch (Exception e) { log.warn("[Dispatch] Failed to release stash to Carrie", e); }
            });
        } catch (Exception ignored) { }
    }

    /** Dispatch loop entry point starting from a gate response. */
    private void dispatchFromGateResponse(final String firstGateResponse) {
        // Loads the same settings as loadConfig(), since startFromGateResponse reaches this method
        // without going through dispatchAfterUpload.
        apiKey = DCAIAuthHelper.getApiKey();
        if (apiKey == null || apiKey.trim().isEmpty()) { log.warn("[Dispatch] No API key — cannot dispatch"); return; }
        userId = DCAIAuthHelper.getUserId();
        projectId = DCAIAuthHelper.getProjectId();
        harFilename = DCAIAuthHelper.getHarFilename();
        if (userId == null || userId.isEmpty()) { log.warn("[Dispatch] No user_id"); return; }
        if (harFilename == null || harFilename.isEmpty()) { log.warn("[Dispatch] No HAR filename"); return; }
        if (projectId == null || projectId.isEmpty()) projectId = "default";
        baseUrl = DCAIAuthHelper.getApiBaseUrl();
        authHeader = DCAIAuthHelper.resolveAuthHeaderName();

        log.info("[Dispatch] Starting — user={}, project={}, har={}", userId, projectId, harFilename);

        // Lock the workflow and show the cancel button so the user can abort
        GeminiSidePanel.beginWorkflowBusy();
        // Both the busy lock and the cancel button are undone in the finally block below, so
        // breaks and exceptions inside the loop still unlock the workflow and hide the button.
        CorrelationPanel.showCancelLoopButton(true);

        // Holds the response for the current iteration. It is replaced by the gate answer for each
        // rerun.
        String gateResponse = firstGateResponse;
        // Counts reruns that were uploaded and gated. It is also passed to notifyCorrelationPanel
        // as the iteration number, starting at 0.
        int reruns = 0;
        try {
        while (reruns < MAX_RERUNS && !cancelled) {
            // Parse candidate_actions from gate response
            Map<String, ParsedAction> actions = parseCandidateActions(gateResponse);
            // A missing or unreadable convergence block gives "stop", so a malformed response ends
            // the loop instead of rerunning.
            String recommendation = parseConvergenceRecommendation(gateResponse);
            log.info("[Dispatch] Iteration {} — {} actions, recommendation={}", reruns, actions.size(), recommendation);

            // Check stop conditions — stop_investigate escalates to George
            if ("stop_investigate".equals(recommendation) && !cancelled) {
                log.info("[Dispatch] Gate cannot resolve — escalating to George");
                // escalateToGeorge only schedules its UI work and returns, so the loop breaks and
                // the finally block unlocks the workflow, possibly before the escalation runs on
                // the event thread.
                escalateToGeorge(gateResponse);
                break;
            }
            // Catches the "stop" fallback and any other stop-prefixed answer. stop_investigate
            // also lands here once a cancel has come in, so a cancelled loop reports instead of
            // escalating.
            if (recommendation.startsWith("stop")) {
                log.info("[Dispatch] Done — {} (no actions executed)", recommendation);
                notifyCorrelationPanel(actions, reruns, recommendation);
                break;
            }

            // Execute reinsertions and sampler restores
            int executed = 0;
            // Actions run in the order the gate listed them, because the map keeps insertion
            // order. A cancel is noticed before the next action, not during one.
            for (ParsedAction action : actions.values()) {
                if (cancelled) break;
                if ("skip".equals(action.action)) continue;
                if ("reinsertion".equals(action.action)) {
                    // executed counts only actions that report success. skip, investigate and
                    // unknown actions never raise it.
                    if (executeReinsertion(action)) executed++;
                } else if ("restore_sampler".equals(action.action)) {
                    if (executeSamplerRestore(action)) executed++;
                } else if ("investigate".equals(action.action)) {
                    log.info("[Dispatch] {} needs investigation — skipping", action.variableName);
                } else {
                    log.info("[Dispatch] Unknown action '{}' for {} — skipping", action.action, action.variableName);
                }
            }
            log.info("[Dispatch] Executed {} reinsertions", executed);

            // Update CorrelationPanel with dispatch results
            notifyCorrelationPanel(actions, reruns, recommendation);

            // Only rerun when the gate asks for it, something was actually changed and no cancel came
            if (!"run_again".equals(recommendation) || executed == 0 || cancelled) {
                // For example, run_again with two reinsertions that both failed gives executed 0
                // and stops here, because nothing in the plan changed.
                log.info("[Dispatch] Done — recommendation={}, restored={}", recommendation, executed);
                break;
            }

            // Trigger rerun
            log.info("[Dispatch] Triggering rerun (iteration {})...", reruns + 1);
            // A fresh latch with count 1 is installed before the start action, so this rerun's
            // onTestEnded() releases the wait, and cancelActive() sees a count above zero while
            // the loop waits.
            testEndedLatch = new CountDownLatch(1);
            sampleQueue.clear();

            try {
                // invokeAndWait blocks until JMeter's start action has been issued on the event
                // thread. A failure inside is only logged, so the loop still waits on the latch
                // and ends on the timeout unless cancelled.
                javax.swing.SwingUtilities.invokeAndWait(() -> {
                    try {
                        org.apache.jmeter.gui.action.ActionRouter.getInstance().doActionNow(
                                new java.awt.event.ActionEvent(this, 0, "start"));
                    } catch (Exception e) {
                        log.error("[Dispatch] Failed to trigger rerun", e);
                    }
                });
            } catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
                log.warn("[Dispatch] Rerun trigger interrupted", e);
                break;
            }

            try {
                // await returns false on timeout and true once the latch is counted down, by
                // onTestEnded() or by cancelActive(). After a cancel the loop still uploads and
                // gates the rerun, and then the while check ends it.
                if (!testEndedLatch.await(RERUN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    log.warn("[Dispatch] Rerun timeout after {}ms — stopping", RERUN_TIMEOUT_MS);
                    break;
                }
            } catch (InterruptedException e) {
                log.warn("[Dispatch] Latch await interrupted — stopping");
                // Restores the interrupt flag that await cleared, so the executor thread still
                // sees the interrupt.
                Thread.currentThread().interrupt();
                break;
            }

            log.info("[Dispatch] Rerun complete — uploading and calling gate...");
            gateResponse = uploadAndCallGate();
            if (gateResponse == null) {
                log.warn("[Dispatch] Rerun upload/gate failed — stopping");
                break;
            }
            // Counted only after the rerun was uploaded and gated. A rerun that times out or fails
            // its upload ends the loop without being counted.
            reruns++;
        }

        } finally {
            CorrelationPanel.showCancelLoopButton(false);
            GeminiSidePanel.endWorkflowBusy();
        }

        log.info("[Dispatch] Loop finished (cancelled={})", cancelled);
    }

    // ── Rerun upload + gate ──

    private String uploadAndCallGate() {
        // Takes everything queued since the rerun was started. An empty drain means the rerun
        // reported no samples, and the loop stops instead of gating an empty run.
        try {
            List<DCAIResultsVisualizer.SampleEntry> samples = drainSampleQueue();
            log.info("[Dispatch] Uploading {} rerun samples", samples.size());
            if (samples.isEmpty()) { log.warn("[Dispatch] No samples from rerun"); return null; }

            String runId = uploadResults(samples);
            if (runId == null) return null;
            log.info("[Dispatch] Rerun uploaded — run_id={}", runId);

            return callGate(runId);
        } catch (Exception e) {
            log.error("[Dispatch] Rerun upload/gate error", e);
            return null;
        }
    }

    // ── Upload results ──

    private String uploadResults(List<DCAIResultsVisualizer.SampleEntry> samples) {
        try {
            // Builds the steps array by hand. Step numbers are 1-based list positions, and an
            // error field is added only for a failed sample with a non-empty message. Example:
            // samples [ok, failed with "Timeout"] give step 1 with success true and step 2 with
            // success false and error "Timeout".
            StringBuilder stepsJson = new StringBuilder("[");
            for (int i = 0; i < samples.size(); i++) {
                DCAIResultsVisualizer.SampleEntry s = samples.get(i);
                if (i > 0) stepsJson.append(",");
                // parseStatusCode turns a response code that is not an integer, such as an empty
                // string, into 0 for status_code.
                stepsJson.append("{")
                    .append("\"step_number\":").append(i + 1).append(",")
                    .append("\"name\":\"").append(escapeJson(s.label)).append("\",")
                    .append("\"success\":").append(s.success).append(",")
                    .append("\"status_code\":").append(parseStatusCode(s.responseCode));
                if (!s.success && s.responseMessage != null && !s.responseMessage.isEmpty()) {
                    stepsJson.append(",\"error\":\"").append(escapeJson(s.responseMessage)).append("\"");
                }
                stepsJson.append("}");
            }
            stepsJson.append("]");

            // successful_steps is derived as total minus failed. With 5 samples of which 2 failed,
            // the summary is 5 total, 3 successful and 2 failed.
            int total = samples.size();
            int failed = 0;
            for (DCAIResultsVisualizer.SampleEntry s : samples) { if (!s.success) failed++; }

            // escapeJson turns a null config field into an empty string, so the body stays valid
            // JSON even with unset fields.
            String body = "{"
                + "\"user_id\":\"" + escapeJson(userId) + "\","
                + "\"project_id\":\"" + escapeJson(projectId) + "\","
                + "\"har_filename\":\"" + escapeJson(harFilename) + "\","
                + "\"platform\":\"jmeter\","
                + "\"summary\":{\"total_steps\":" + total
                + ",\"successful_steps\":" + (total - failed)
                + ",\"failed_steps\":" + failed + "},"
                + "\"steps\":" + stepsJson
                + "}";

            // The endpoint path is appended to baseUrl from settings, and DCAIAuthHelper sets the
            // auth header under the configured header name.
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/locust/test-run/results"))
                .timeout(HTTP_TIMEOUT).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
            DCAIAuthHelper.applyAuthHeader(rb, authHeader, apiKey);
            HttpRequest req = rb.build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());

            // Only 200 counts as success, so other 2xx codes are treated as failures too. The body
            // is cut to 500 characters in the log.
            if (resp.statusCode() != 200) {
                log.warn("[Dispatch] Upload returned HTTP {}: {}", resp.statusCode(), truncate(resp.body(), 500));
                return null;
            }
            // run_id must be a JSON string. A numeric or missing run_id gives null, which every
            // caller treats as a failed upload.
            return extractJsonString(resp.body(), "run_id");
        } catch (Exception e) { log.error("[Dispatch] Upload exception", e); return null; }
    }

    // ── Call gate ──

    private String callGate(String runId) {
        try {
            String body = "{"
                + "\"user_id\":\"" + escapeJson(userId) + "\","
                + "\"project_id\":\"" + escapeJson(projectId) + "\","
                + "\"har_filename\":\"" + escapeJson(harFilename) + "\","
                + "\"run_id\":\"" + escapeJson(runId) + "\""
                + "}";

            HttpRequest.Builder rb = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/correlation/quality-gate"))
                .timeout(HTTP_TIMEOUT).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
            DCAIAuthHelper.applyAuthHeader(rb, authHeader, apiKey);
            HttpRequest req = rb.build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());

            if (resp.statusCode() != 200) {
                log.warn("[Dispatch] Gate returned HTTP {}: {}", resp.statusCode(), truncate(resp.body(), 500));
                return null;
            }
            String respBody = resp.body();
            // ok is read with extractJsonString, which maps any value starting with t to "true". A
            // missing ok key gives null and so also counts as failure.
            if (!"true".equals(extractJsonString(respBody, "ok"))) {
                log.warn("[Dispatch] Gate returned ok=false: {}", truncate(respBody, 500));
                return null;
            }
            // The whole body is returned, and the callers pull world, candidate_actions,
            // convergence and the escalation blocks out of it.
            return respBody;
        } catch (Exception e) { log.error("[Dispatch] Gate exception", e); return null; }
    }

    // ── Parse and execute actions ──

    /** Parsed action from candidate_actions in gate response. */
    static class ParsedAction {
        /**
         * Falls back to the entry's key in candidate_actions when the entry has no variable_name
         * of its own.
         */
        String variableName;
        String action;           // "reinsertion", "restore_sampler", "investigate", "skip"
        /**
         * Read from reinsertion_context. buildExtractorPayload handles only "json" and "regex";
         * any other value gives an empty payload.
         */
        String extractorType;
        String extractorPayloadJson;  // built payload for reinsertExtractorUnderSamplerFromInsertion
        /**
         * Null when absent. executeReinsertion then uses NOT_FOUND_ followed by the variable name.
         */
        String defaultValue;
        /**
         * The DCAI stamp used to find the target sampler. source_step_dcai inside
         * reinsertion_context, and dcai_ref for restore_sampler, take precedence over the entry's
         * top-level value.
         */
        String sourceDcai;
        /**
         * Only used in the log line when no sampler matches. The lookup itself goes by sourceDcai
         * alone.
         */
        String samplerLabel;
        String goldenConfigJson;      // for restore_sampler: the golden sampler config
    }

    /**
     * Parses candidate_actions from gate response using manual JSON extraction.
     */
    private Map<String, ParsedAction> parseCandidateActions(String json) {
        // The map keeps the gate's order. A repeated key replaces the earlier entry but keeps that
        // entry's position.
        Map<String, ParsedAction> result = new LinkedHashMap<>();
        try {
            // Only the first occurrence of the key is used, and the object is found by the next
            // opening brace after it.
            int caKey = json.indexOf("\"candidate_actions\"");
            if (caKey < 0) return result;
            int objStart = json.indexOf("{", caKey + 20);
            if (objStart < 0) return result;
            // An object that never closes gives -1, and the method returns an empty map, which
            // leads to no actions.
            int objEnd = findMatchingBrace(json, objStart);
            if (objEnd < 0) return result;
            String caBlock = json.substring(objStart, objEnd + 1);

            // Split by variable name entries — find each "varname": { ... }
            int pos = 0;
            // Each pass takes the next quoted text as a name and the brace-balanced object after
            // it as the value, then moves past that object. Example:
            // {"token":{"action":"reinsertion"}} yields one entry keyed token, because the outer
            // brace comes before the first quote.
            while (pos < caBlock.length()) {
                int nameStart = caBlock.indexOf("\"", pos);
                if (nameStart < 0) break;
                int nameEnd = caBlock.indexOf("\"", nameStart + 1);
                if (nameEnd < 0) break;
                String varName = caBlock.substring(nameStart + 1, nameEnd);

                int valStart = caBlock.indexOf("{", nameEnd);
                if (valStart < 0) break;
                int valEnd = findMatchingBrace(caBlock, valStart);
                if (valEnd < 0) break;
                String valBlock = caBlock.substring(valStart, valEnd + 1);

                ParsedAction pa = new ParsedAction();
                pa.variableName = extractJsonString(valBlock, "variable_name");
                if (pa.variableName == null || pa.variableName.isEmpty()) pa.variableName = varName;
                pa.action = extractJsonString(valBlock, "action");
                pa.sourceDcai = extractJsonString(valBlock, "source_step_dcai");
                pa.samplerLabel = extractJsonString(valBlock, "sampler_label");

                // Parse reinsertion_context
                int rcKey = valBlock.indexOf("\"reinsertion_context\"");
                if (rcKey >= 0) {
                    int rcStart = valBlock.indexOf("{", rcKey + 20);
                    if (rcStart >= 0) {
                        int rcEnd = findMatchingBrace(valBlock, rcStart);
                        if (rcEnd >= 0) {
                            String rcBlock = valBlock.substring(rcStart, rcEnd + 1);
                            pa.extractorType = extractJsonString(rcBlock, "extractor_type");
                            // firstNonEmpty keeps the top-level source_step_dcai when the one
                            // inside reinsertion_context is missing or empty.
                            pa.sourceDcai = firstNonEmpty(extractJsonString(rcBlock, "source_step_dcai"), pa.sourceDcai);
                            pa.defaultValue = extractJsonString(rcBlock, "default_value");
                            pa.extractorPayloadJson = buildExtractorPayload(rcBlock, pa.extractorType);
                        }
                    }
                }

                // Parse golden_config for restore_sampler actions
                if ("restore_sampler".equals(pa.action)) {
                    // For restore_sampler, dcai_ref wins over both earlier sources of the stamp.
                    pa.sourceDcai = firstNonEmpty(extractJsonString(valBlock, "dcai_ref"), pa.sourceDcai);
                    int gcKey = valBlock.indexOf("\"golden_config\"");
                    if (gcKey >= 0) {
                        int gcStart = valBlock.indexOf("{", gcKey + 15);
                        if (gcStart >= 0) {
                            int gcEnd = findMatchingBrace(valBlock, gcStart);
                            if (gcEnd >= 0) {
                                // Kept as raw text with its braces. executeSamplerRestore reads
                                // single fields out of it later on the event thread.
                                pa.goldenConfigJson = valBlock.substring(gcStart, gcEnd + 1);
                            }
                        }
                    }
                }

                // Entries without an action are dropped, so they neither run nor count in
                // notifyCorrelationPanel.
                if (pa.action != null && !pa.action.isEmpty()) {
                    result.put(varName, pa);
                }
                pos = valEnd + 1;
            }
        } catch (Exception e) {
            // An exception part way through keeps the entries gathered so far instead of
            // discarding them.
            log.warn("[Dispatch] Failed to parse candidate_actions", e);
        }
        return result;
    }

    /**
     * Returns "stop" whenever convergence, or its recommendation, is missing, empty or unreadable.
     * The loop treats that as done.
     */
    private String parseConvergenceRecommendation(String json) {
        try {
            int cKey = json.indexOf("\"convergence\"");
            if (cKey < 0) return "stop";
            int objStart = json.indexOf("{", cKey);
            if (objStart < 0) return "stop";
            int objEnd = findMatchingBrace(json, objStart);
            if (objEnd < 0) return "stop";
            String cBlock = json.substring(objStart, objEnd + 1);
            String rec = extractJsonString(cBlock, "recommendation");
            return (rec != null && !rec.isEmpty()) ? rec : "stop";
        } catch (Exception e) { log.warn("[Dispatch] Failed to parse convergence", e); return "stop"; }
    }

    /**
     * Escalates to George via the Fix-button path.
     * The dispatch loop does NOT call George directly — it synthesizes a
     * Carrie-shaped JSON from the gate's escalation diagnostics and routes it
     * through the same code path the Fix/Review buttons use in the Correlate tab.
     */
    private void escalateToGeorge(String gateResponse) {
        // The counter is raised before the cap check, so with a cap of 2 the first two attempts go
        // ahead and the third is refused. It stays above the cap, refusing every later attempt,
        // until dispatchAfterUpload resets it.
        try {
            worldBEscalationCount++;
            if (worldBEscalationCount > MAX_WORLD_B_ESCALATIONS) {
                log.warn("[Dispatch] Max World B escalations reached ({}), stopping", MAX_WORLD_B_ESCALATIONS);
                // The message is posted with invokeLater because appendToPanel updates the UI and
                // this code runs on the dispatch thread.
                javax.swing.SwingUtilities.invokeLater(() -> CorrelationPanel.appendToPanel("World B — Stopped",
                    "George attempted to fix this " + MAX_WORLD_B_ESCALATIONS + " times without success. Manual investigation needed.",
                    "warning"));
                return;
            }

            // Grab convergence reason + structured escalation diagnostics for Carrie.
            String reason = extractConvergenceReason(gateResponse);

            // Prefer escalation_diagnostics; fall back to the legacy
            // escalation_context array if absent.
            String diagnostics = extractEscalationDiagnostics(gateResponse);
            // The legacy context is an array, not an object. extractFirstFailingStep then finds no
            // failed_steps key in it and returns a blank info.
            if (diagnostics == null) {
                log.warn("[Dispatch] No escalation_diagnostics in gate response — falling back to legacy escalation_context");
                diagnostics = extractEscalationContext(gateResponse);
            }

            // Pull the first failing step's metadata directly from the gate response.
            final FailingStepInfo firstFail = extractFirstFailingStep(diagnostics);
            log.info("[Dispatch] World B escalation (attempt {}/{}): dcai={}, label={}",
                     worldBEscalationCount, MAX_WORLD_B_ESCALATIONS,
                     firstFail.dcaiRef, firstFail.label);

            // diagnostics is reassigned above, so a final copy is needed for the lambda to capture
            // it.
            final String finalDiagnostics = diagnostics;
            // Everything from here touches Swing components and the JMeter tree, so it runs later
            // on the event thread.
            javax.swing.SwingUtilities.invokeLater(() -> {
                try {
                    GeminiSidePanel panel = GeminiSidePanel.getInstance();
                    if (panel == null) {
                        log.warn("[Dispatch] No GeminiSidePanel — cannot escalate");
                        return;
                    }

                    // Populate sampler details from the JMeter tree first so the Correlate-tab
                    // inputs (label/url) and the synthesized payload agree.
                    resolveSamplerDetailsFromTree(firstFail);

                    CorrelationPanel.appendToPanel("World B — Escalating to George",
                        "Self-healing could not resolve the issue. Routing to George via the Fix path.",
                        "warning");

                    // Built after the tree lookup, so the URL and method found there appear in the
                    // payload.
                    final String synthesizedCarrieJson =
                            buildSynthesizedCarrieJsonFromGate(reason, firstFail, finalDiagnostics);
                    // Empty strings are passed as null so the Fix path sees absent values instead
                    // of blanks. The info fields are never null here, because the extractor and
                    // the tree lookup fill them through safe().
                    panel.storeCarrieContextForFixButton(
                        synthesizedCarrieJson,
                        "non_correlation_fix",
                        firstFail.label.isEmpty() ? null : firstFail.label,
                        firstFail.url.isEmpty() ? null : firstFail.url,
                        firstFail.error.isEmpty() ? null : firstFail.error
                    );

                    // Invoke the method the Fix/Review button calls in the Correlate tab.
                    panel.handleFixEscalationFromCorrelateTab();

                    log.info("[Dispatch] World B escalation routed via Fix-button path");
                } catch (Exception inner) {
                    log.error("[Dispatch] World B escalation routing failed on EDT", inner);
                }
            });
        } catch (Exception e) {
            // This catch only covers failures on the dispatch thread. Errors raised on the event
            // thread are logged by the inner catch instead.
            log.error("[Dispatch] World B escalation via Fix-button path failed", e);
            javax.swing.SwingUtilities.invokeLater(() ->
                CorrelationPanel.appendToPanel("World B — Escalation Failed",
                    "Could not route to George: " + e.getMessage(), "error"));
        }
    }

    /** Extracts the escalation_context array block as a JSON string. */
    private String extractEscalationContext(String json) {
        // Returns the first escalation_context array, brackets included, or null. The bracket
        // matcher skips quoted text, so brackets inside string values are not counted.
        try {
            int key = json.indexOf("\"escalation_context\"");
            if (key < 0) return null;
            int arrStart = json.indexOf("[", key);
            if (arrStart < 0) return null;
            int arrEnd = findMatchingBracket(json, arrStart);
            if (arrEnd < 0) return null;
            return json.substring(arrStart, arrEnd + 1);
        } catch (Exception e) {
            log.warn("[Dispatch] Failed to extract escalation_context", e);
            return null;
        }
    }

    /** Extracts convergence.reason. */
    private String extractConvergenceReason(String json) {
        // Returns null for any missing piece or exception, without logging. The cause text then
        // leaves out the reason.
        try {
            int cKey = json.indexOf("\"convergence\"");
            if (cKey < 0) return null;
            int objStart = json.indexOf("{", cKey);
            if (objStart < 0) return null;
            int objEnd = findMatchingBrace(json, objStart);
            if (objEnd < 0) return null;
            return extractJsonString(json.substring(objStart, objEnd + 1), "reason");
        } catch (Exception e) { return null; }
    }

    /** Extracts the escalation_diagnostics object as a JSON string. */
    private String extractEscalationDiagnostics(String json) {
        // Returns the first escalation_diagnostics object, braces included, or null when the key
        // or a balanced object is missing.
        try {
            int key = json.indexOf("\"escalation_diagnostics\"");
            if (key < 0) return null;
            int objStart = json.indexOf("{", key);
            if (objStart < 0) return null;
            int objEnd = findMatchingBrace(json, objStart);
            if (objEnd < 0) return null;
            return json.substring(objStart, objEnd + 1);
        } catch (Exception e) {
            log.warn("[Dispatch] Failed to extract escalation_diagnostics", e);
            return null;
        }
    }

    /** Metadata for the first failing step inside escalation_diagnostics. */
    private static class FailingStepInfo {
        /**
         * Strings default to empty instead of null, so callers can test isEmpty() directly.
         */
        String dcaiRef = "";
        String label   = "";
        String url     = "";
        String method  = "";
        String error   = "";
        /**
         * 0 stands for unknown. The payload builder prints a status code only when it is positive.
         */
        int    statusCode = 0;
    }

    /**
     * Reads the first entry of the first failed_steps[] array found in the
     * diagnostics and takes its dcai_ref, label, error and status_code.
     */
    private FailingStepInfo extractFirstFailingStep(String diagnosticsJson) {
        FailingStepInfo info = new FailingStepInfo();
        if (diagnosticsJson == null) return info;
        try {
            // Navigate to failed_steps[0]
            int failedKey = diagnosticsJson.indexOf("\"failed_steps\"");
            if (failedKey < 0) return info;
            int arrStart = diagnosticsJson.indexOf("[", failedKey);
            if (arrStart < 0) return info;
            int arrEnd = findMatchingBracket(diagnosticsJson, arrStart);
            if (arrEnd < 0) return info;
            String arrBody = diagnosticsJson.substring(arrStart, arrEnd + 1);
            // Only the first object in the array is read. An empty array returns the blank info.
            int objStart = arrBody.indexOf("{");
            if (objStart < 0) return info;
            int objEnd = findMatchingBrace(arrBody, objStart);
            if (objEnd < 0) return info;
            String step = arrBody.substring(objStart, objEnd + 1);

            info.dcaiRef    = safe(extractJsonString(step, "dcai_ref"));
            // Gate-provided label (tree lookup only fills it in when blank)
            info.label      = safe(extractJsonString(step, "label"));
            info.error      = safe(extractJsonString(step, "error"));
            // extractJsonString returns null for numbers, so a numeric status_code, the usual form,
            // is read as a number. A value that does not parse leaves it at 0.
            String scStr    = extractJsonString(step, "status_code");
            Integer scNum   = AgentComms.extractJsonInt(step, "status_code");
            if (scStr == null && scNum != null) scStr = scNum.toString();
            if (scStr != null) {
                try { info.statusCode = Integer.parseInt(scStr); } catch (Exception ignore) { }
            }
        } catch (Exception e) { log.warn("[Dispatch] Failed to extract first failing step", e); }
        return info;
    }

    /**
     * Maps null to the empty string so the FailingStepInfo fields never hold null.
     */
    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * Populates info.label (if blank) + info.url + info.method by walking the live
     * test plan for the sampler whose DCAI stamp matches info.dcaiRef. URL comes
     * from the sampler's getUrl(), or is assembled from protocol + domain + path.
     */
    private void resolveSamplerDetailsFromTree(FailingStepInfo info) {
        // With no stamp there is nothing to match. The label then stays as the gate gave it, and
        // url and method stay empty.
        if (info == null || info.dcaiRef == null || info.dcaiRef.isEmpty()) return;
        try {
            GeminiSidePanel panel = GeminiSidePanel.getInstance();
            if (panel == null) return;

            // Each lookup step returns quietly on null, so an unavailable tree or GUI just leaves
            // the fields as they were.
            org.apache.jmeter.gui.GuiPackage gp = org.apache.jmeter.gui.GuiPackage.getInstance();
            if (gp == null) return;
            org.apache.jmeter.gui.tree.JMeterTreeModel model = gp.getTreeModel();
            if (model == null) return;
            org.apache.jmeter.gui.tree.JMeterTreeNode root = (org.apache.jmeter.gui.tree.JMeterTreeNode) model.getRoot();
            if (root == null) return;

            org.apache.jmeter.gui.tree.JMeterTreeNode samplerNode =
                panel.findSamplerByDcaiHeader(root, info.dcaiRef);
            if (samplerNode == null) return;

            Object uo = samplerNode.getTestElement();
            // For a non-HTTP sampler nothing is filled, not even a blank label, because the label
            // step comes after this check.
            if (!(uo instanceof org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase)) return;
            org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase hs =
                (org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase) uo;

            // Label: use the sampler's tree name only when the gate gave none.
            if (info.label == null || info.label.isEmpty()) {
                info.label = safe(samplerNode.getName());
            }

            // Method
            String method = safe(hs.getMethod());
            if (!method.isEmpty()) info.method = method;

            // URL (prefer HTTPSamplerBase.getUrl(); fall back to assembling protocol/domain/path)
            try {
                // The assembled fallback runs only when getUrl() throws. A null result leaves url
                // unchanged.
                java.net.URL resolved = hs.getUrl();
                if (resolved != null) info.url = resolved.toString();
            } catch (Exception ignore) {
                String scheme = safe(hs.getProtocol());
                String host   = safe(hs.getDomain());
                String path   = safe(hs.getPath());
                if (!host.isEmpty() || !path.isEmpty()) {
                    info.url = scheme + "://" + host + path;
                }
            }
        } catch (Exception e) {
            log.warn("[Dispatch] Failed to resolve sampler details for {}", info.dcaiRef, e);
        }
    }

    /**
     * Builds a minimal Carrie-shaped JSON string from the gate's escalation context
     * for storeCarrieContextForFixButton.
     */
    private String buildSynthesizedCarrieJsonFromGate(String reason,
                                                       FailingStepInfo firstFail,
                                                       String diagnosticsJson) {
        // Concise, failing-sampler-focused diagnosis plus a short human-readable reason.
        StringBuilder cause = new StringBuilder(512);
        // Example: label "Login", stamp "D1", error "401" and reason "r" give "The Login sampler
        // (D1) is failing with: 401. The quality gate attempted deterministic self-healing but
        // could not resolve the issue — r.". Without a label, only the second sentence is written.
        if (firstFail.label != null && !firstFail.label.isEmpty()) {
            cause.append("The ").append(firstFail.label).append(" sampler");
            if (firstFail.dcaiRef != null && !firstFail.dcaiRef.isEmpty()) {
                cause.append(" (").append(firstFail.dcaiRef).append(")");
            }
            cause.append(" is failing");
            if (firstFail.error != null && !firstFail.error.isEmpty()) {
                cause.append(" with: ").append(firstFail.error);
            }
            cause.append(". ");
        }
        cause.append("The quality gate attempted deterministic self-healing but could not resolve the issue");
        if (reason != null && !reason.isEmpty()) {
            cause.append(" — ").append(reason);
        }
        cause.append(".");

        // One "Key: value" line is added per non-empty field, so absent details leave no empty
        // lines.
        StringBuilder sampleCtx = new StringBuilder(2048);
        if (firstFail.label != null && !firstFail.label.isEmpty()) {
            sampleCtx.append("Failing sampler: ").append(firstFail.label).append("\n");
        }
        if (firstFail.dcaiRef != null && !firstFail.dcaiRef.isEmpty()) {
            sampleCtx.append("DCAI ref: ").append(firstFail.dcaiRef).append("\n");
        }
        if (firstFail.method != null && !firstFail.method.isEmpty()) {
            sampleCtx.append("Method: ").append(firstFail.method).append("\n");
        }
        if (firstFail.url != null && !firstFail.url.isEmpty()) {
            sampleCtx.append("URL: ").append(firstFail.url).append("\n");
        }
        if (firstFail.statusCode > 0) {
            sampleCtx.append("Status code: ").append(firstFail.statusCode).append("\n");
        }
        if (firstFail.error != null && !firstFail.error.isEmpty()) {
            sampleCtx.append("Error: ").append(firstFail.error).append("\n");
        }
        if (diagnosticsJson != null && !diagnosticsJson.isEmpty()) {
            // The cut is by character count and can end in the middle of a token, so this part is
            // context text, not parseable JSON.
            sampleCtx.append("\n--- Gate diagnostics ---\n");
            // Raw gate diagnostics can be large; cap to keep the
            // synthesized payload manageable.
            sampleCtx.append(truncate(diagnosticsJson, 1500));
        }

        // The outer JSON is written by hand. escapeJson turns the newlines in sample_context into
        // \n escapes so the field stays a single JSON string. fix_steps is always sent empty.
        StringBuilder payload = new StringBuilder(4096);
        payload.append('{');
        payload.append("\"is_correlation_issue\":false");
        payload.append(",\"cause\":\"").append(escapeJson(cause.toString())).append("\"");
        payload.append(",\"sample_context\":\"").append(escapeJson(sampleCtx.toString())).append("\"");
        payload.append(",\"fix_steps\":\"\"");
        payload.append('}');
        return payload.toString();
    }

    /** Executes a reinsertion using the GeminiSidePanel method on the EDT. */
    private boolean executeReinsertion(ParsedAction action) {
        // invokeAndWait blocks until the tree edit is done, so success[0] is final when it is read
        // below. The one-element array lets the lambda report back, since a lambda cannot reassign
        // a captured local.
        try {
            final boolean[] success = {false};
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                try {
                    GeminiSidePanel panel = GeminiSidePanel.getInstance();
                    if (panel == null) { log.warn("[Dispatch] No panel instance"); return; }

                    org.apache.jmeter.gui.tree.JMeterTreeModel treeModel = null;
                    org.apache.jmeter.gui.tree.JMeterTreeNode treeRoot = null;
                    try {
                        org.apache.jmeter.gui.GuiPackage gp = org.apache.jmeter.gui.GuiPackage.getInstance();
                        if (gp != null) {
                            treeModel = gp.getTreeModel();
                            treeRoot = (org.apache.jmeter.gui.tree.JMeterTreeNode) treeModel.getRoot();
                        }
                    } catch (Exception e) { log.warn("[Dispatch] Cannot get tree model", e); return; }
                    // A missing GUI package or tree leaves success false, and the action is not
                    // counted as executed.
                    if (treeModel == null || treeRoot == null) return;

                    // Find target sampler by DCAI
                    String dcaiRef = action.sourceDcai;
                    org.apache.jmeter.gui.tree.JMeterTreeNode targetNode = null;
                    // Only the DCAI stamp can locate the sampler. Without one, the action fails
                    // here.
                    if (dcaiRef != null && !dcaiRef.isEmpty()) {
                        targetNode = panel.findSamplerByDcaiHeader(treeRoot, dcaiRef);
                    }
                    if (targetNode == null) {
                        log.warn("[Dispatch] No sampler for {} (dcai={}, label={})", action.variableName, dcaiRef, action.samplerLabel);
                        return;
                    }

                    // Build InsertionCheckResult
                    GeminiSidePanel.InsertionCheckResult result = new GeminiSidePanel.InsertionCheckResult();
                    result.variableName = action.variableName;
                    // Example: variable token with no default_value gets the default
                    // NOT_FOUND_token.
                    result.defaultValue = action.defaultValue != null ? action.defaultValue : "NOT_FOUND_" + action.variableName;
                    result.extractorType = action.extractorType;
                    result.extractorPayloadJson = action.extractorPayloadJson;
                    result.insertDcaiHeader = action.sourceDcai;
                    result.inserted = true;
                    result.insertionStatus = "dispatch_reinsertion";

                    // Pre-cleanup: disable any existing extractors with this name
                    disableExtractorsForVariable(targetNode, action.variableName);

                    // The disabling pass runs before the insertion, so it only touches children
                    // that existed before this call.
                    panel.reinsertExtractorUnderSamplerFromInsertion(treeModel, targetNode, result);

                    log.info("[Dispatch] Reinserted {} under {}", action.variableName, targetNode.getName());
                    DCAIUtils.safeGuiRefresh();
                    // Set only after the insertion returned without throwing. An exception
                    // anywhere above leaves it false.
                    success[0] = true;

                } catch (Exception e) {
                    log.error("[Dispatch] Reinsertion failed for {}", action.variableName, e);
                }
            });
            return success[0];
        } catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
            log.error("[Dispatch] invokeAndWait failed for {}", action.variableName, e);
            return false;
        }
    }

    /** Executes a full sampler restoration from the golden_config on the EDT. */
    private boolean executeSamplerRestore(ParsedAction action) {
        // Without a golden config there is nothing to compare, so the action fails before reaching
        // the event thread and does not count as executed.
        if (action.goldenConfigJson == null || action.goldenConfigJson.isEmpty()) {
            log.warn("[Dispatch] restore_sampler for {} but no golden_config", action.sourceDcai);
            return false;
        }
        try {
            final boolean[] success = {false};
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                try {
                    GeminiSidePanel panel = GeminiSidePanel.getInstance();
                    if (panel == null) { log.warn("[Dispatch] No panel instance"); return; }

                    org.apache.jmeter.gui.tree.JMeterTreeModel treeModel = null;
                    org.apache.jmeter.gui.tree.JMeterTreeNode treeRoot = null;
                    try {
                        org.apache.jmeter.gui.GuiPackage gp = org.apache.jmeter.gui.GuiPackage.getInstance();
                        if (gp != null) {
                            treeModel = gp.getTreeModel();
                            treeRoot = (org.apache.jmeter.gui.tree.JMeterTreeNode) treeModel.getRoot();
                        }
                    } catch (Exception e) { log.warn("[Dispatch] Cannot get tree model", e); return; }
                    if (treeModel == null || treeRoot == null) return;

                    // Find sampler by DCAI
                    String dcaiRef = action.sourceDcai;
                    org.apache.jmeter.gui.tree.JMeterTreeNode samplerNode = null;
                    if (dcaiRef != null && !dcaiRef.isEmpty()) {
                        samplerNode = panel.findSamplerByDcaiHeader(treeRoot, dcaiRef);
                    }
                    if (samplerNode == null) {
                        log.warn("[Dispatch] No sampler for DCAI {} — cannot restore", dcaiRef);
                        return;
                    }

                    // The DCAI-matched node must be an HTTP sampler
                    org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase httpSampler = null;
                    Object uo = samplerNode.getTestElement();
                    if (uo instanceof org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase) {
                        httpSampler = (org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase) uo;
                    }
                    if (httpSampler == null) {
                        log.warn("[Dispatch] {} is not an HTTP sampler", dcaiRef);
                        return;
                    }

                    // Each field below is compared with the live value and written only when they
                    // differ, and each write adds an old → new note to changes. A field missing
                    // from golden_config reads as null and is left alone.
                    String goldenJson = action.goldenConfigJson;
                    StringBuilder changes = new StringBuilder();

                    // 1. Domain
                    String goldenDomain = extractJsonString(goldenJson, "domain");
                    if (goldenDomain != null && !goldenDomain.equals(httpSampler.getDomain())) {
                        changes.append("domain: '").append(httpSampler.getDomain())
                               .append("' → '").append(goldenDomain).append("'; ");
                        httpSampler.setDomain(goldenDomain);
                    }

                    // 2. Path
                    String goldenPath = extractJsonString(goldenJson, "path");
                    if (goldenPath != null && !goldenPath.equals(httpSampler.getPath())) {
                        changes.append("path: '").append(httpSampler.getPath())
                               .append("' → '").append(goldenPath).append("'; ");
                        httpSampler.setPath(goldenPath);
                    }

                    // 3. Method
                    String goldenMethod = extractJsonString(goldenJson, "method");
                    if (goldenMethod != null && !goldenMethod.equals(httpSampler.getMethod())) {
                        changes.append("method: '").append(httpSampler.getMethod())
                               .append("' → '").append(goldenMethod).append("'; ");
                        httpSampler.setProperty("HTTPSampler.method", goldenMethod);
                    }

                    // 4. Protocol
                    String goldenProtocol = extractJsonString(goldenJson, "protocol");
                    if (goldenProtocol != null && !goldenProtocol.equals(httpSampler.getProtocol())) {
                        changes.append("protocol: '").append(httpSampler.getProtocol())
                               .append("' → '").append(goldenProtocol).append("'; ");
                        httpSampler.setProtocol(goldenProtocol);
                    }

                    // 5. Port
                    String goldenPort = extractJsonString(goldenJson, "port");
                    // Port is compared as text against the raw property string, and its change
                    // note leaves out both values.
                    if (goldenPort != null && !goldenPort.equals(httpSampler.getPropertyAsString("HTTPSampler.port"))) {
                        changes.append("port changed; ");
                        httpSampler.setProperty("HTTPSampler.port", goldenPort);
                    }

                    // 6. Arguments
                    restoreSamplerArguments(httpSampler, goldenJson, changes);

                    // 6b. Post body raw flag
                    String rawPostBody = extractJsonString(goldenJson, "post_body");
                    // The arguments were already rebuilt above using the flag's previous value;
                    // only this step changes the flag. A value other than true or false leaves it
                    // untouched, and only turning it on adds a change note.
                    if ("true".equals(rawPostBody)) {
                        httpSampler.setProperty(new org.apache.jmeter.testelement.property.BooleanProperty("HTTPSampler.postBodyRaw", true));
                        changes.append("postBodyRaw=true; ");
                    } else if ("false".equals(rawPostBody)) {
                        httpSampler.setProperty(new org.apache.jmeter.testelement.property.BooleanProperty("HTTPSampler.postBodyRaw", false));
                    }

                    // 7. HeaderManager
                    restoreSamplerHeaders(samplerNode, goldenJson, changes);

                    // Append healing note to comment
                    if (changes.length() > 0) {
                        // Example: changes "path: '/a' → '/b'; " becomes the note "World B sampler
                        // healing: path: '/a' → '/b';", added after " | " when a comment already
                        // exists.
                        String existing = httpSampler.getComment();
                        String healingNote = "World B sampler healing: " + changes.toString().trim();
                        httpSampler.setComment(existing != null && !existing.isEmpty()
                            ? existing + " | " + healingNote : healingNote);
                    }

                    log.info("[Dispatch] Restored sampler {} ({}): {}",
                        dcaiRef, samplerNode.getName(), changes.length() > 0 ? changes : "no property changes needed");
                    DCAIUtils.safeGuiRefresh();
                    // Success is reported even when nothing differed, and the dispatch loop counts
                    // it as executed like any other restore.
                    success[0] = true;

                } catch (Exception e) {
                    log.error("[Dispatch] Sampler restore failed for {}", action.sourceDcai, e);
                }
            });
            return success[0];
        } catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
            log.error("[Dispatch] invokeAndWait failed for sampler restore {}", action.sourceDcai, e);
            return false;
        }
    }

    /**
     * Restores arguments on an HTTP sampler from golden_config JSON.
     * Compares current vs golden values and only replaces if different.
     */
    private void restoreSamplerArguments(org.apache.jmeter.protocol.http.sampler.HTTPSamplerBase sampler,
                                          String goldenJson, StringBuilder changes) {
        try {
            // Extract arguments array from golden_config
            int argsKey = goldenJson.indexOf("\"arguments\"");
            // Without an arguments key the sampler's arguments are kept as they are.
            if (argsKey < 0) return;
            int arrStart = goldenJson.indexOf("[", argsKey);
            if (arrStart < 0) return;
            int arrEnd = findMatchingBracket(goldenJson, arrStart);
            if (arrEnd < 0) return;
            String argsArray = goldenJson.substring(arrStart, arrEnd + 1);

            // Parse each argument object: {"name":"...", "value":"..."}
            List<String[]> goldenArgs = new ArrayList<>();
            int pos = 0;
            while (pos < argsArray.length()) {
                int objStart = argsArray.indexOf("{", pos);
                if (objStart < 0) break;
                int objEnd = findMatchingBrace(argsArray, objStart);
                if (objEnd < 0) break;
                String objJson = argsArray.substring(objStart, objEnd + 1);
                // Objects without a name are skipped, and a missing value becomes the empty string
                // so the comparison below never sees null.
                String argName = extractJsonString(objJson, "name");
                String argValue = extractJsonString(objJson, "value");
                if (argName != null) {
                    goldenArgs.add(new String[]{argName, argValue != null ? argValue : ""});
                }
                pos = objEnd + 1;
            }

            // Compare with current arguments
            org.apache.jmeter.config.Arguments currentArgs = sampler.getArguments();
            boolean needsReplace = false;

            // Replacement is all or nothing. A count mismatch, or any name or value that differs
            // at the same index, rebuilds the whole list. Golden [a=1, b=2] against live [b=2,
            // a=1] counts as different.
            if (currentArgs == null || currentArgs.getArgumentCount() != goldenArgs.size()) {
                needsReplace = true;
            } else {
                for (int i = 0; i < goldenArgs.size(); i++) {
                    org.apache.jmeter.config.Argument a = currentArgs.getArgument(i);
                    if (a == null || !goldenArgs.get(i)[0].equals(a.getName())
                            || !goldenArgs.get(i)[1].equals(a.getValue())) {
                        needsReplace = true;
                        break;
                    }
                }
            }

            if (needsReplace) {
                // Raw body mode as currently set on the sampler
                boolean isRawBody = sampler.getPropertyAsBoolean("HTTPSampler.postBodyRaw");

                sampler.getArguments().clear();

                for (String[] ga : goldenArgs) {
                    if (isRawBody) {
                        // In raw body mode each entry becomes an HTTPArgument with always-encode
                        // switched off, so the value is not encoded. Form mode goes through
                        // addArgument.
                        org.apache.jmeter.protocol.http.util.HTTPArgument arg =
                            new org.apache.jmeter.protocol.http.util.HTTPArgument(ga[0], ga[1], false);
                        arg.setAlwaysEncoded(false);
                        sampler.getArguments().addArgument(arg);
                    } else {
                        sampler.addArgument(ga[0], ga[1]);
                    }
                }

                changes.append("arguments restored (").append(goldenArgs.size())
                       .append(isRawBody ? " raw body" : " form params").append("); ");
                log.info("[Dispatch] Restored {} arguments from golden config (rawBody={})",
                    goldenArgs.size(), isRawBody);
            }

        } catch (Exception e) {
            // Only the message is logged, and any change notes added before the failure stay in
            // changes.
            log.warn("[Dispatch] Failed to restore arguments: {}", e.getMessage());
        }
    }

    /**
     * Restores headers on the sampler's HeaderManager from golden_config JSON.
     * Sensitive headers (value_hash only) keep their live value.
     * Never touches DCAI or X-DCAI-ID headers.
     */
    private void restoreSamplerHeaders(org.apache.jmeter.gui.tree.JMeterTreeNode samplerNode,
                                        String goldenJson, StringBuilder changes) {
        try {
            int hKey = goldenJson.indexOf("\"headers\"");
            if (hKey < 0) return;
            int arrStart = goldenJson.indexOf("[", hKey);
            if (arrStart < 0) return;
            int arrEnd = findMatchingBracket(goldenJson, arrStart);
            if (arrEnd < 0) return;
            String headersArray = goldenJson.substring(arrStart, arrEnd + 1);

            // Parse each header object: {"name":"...", "value":"..." or "value_hash":"..."}
            List<String[]> goldenHeaders = new ArrayList<>();
            int pos = 0;
            while (pos < headersArray.length()) {
                int objStart = headersArray.indexOf("{", pos);
                if (objStart < 0) break;
                int objEnd = findMatchingBrace(headersArray, objStart);
                if (objEnd < 0) break;
                String objJson = headersArray.substring(objStart, objEnd + 1);
                String name = extractJsonString(objJson, "name");
                // Objects without a name are skipped, and so are the DCAI headers below, so the
                // removal pass never sees them in goldenMap.
                if (name == null) { pos = objEnd + 1; continue; }
                // Skip DCAI-related headers
                if ("DCAI".equalsIgnoreCase(name) || "X-DCAI-ID".equalsIgnoreCase(name)) {
                    pos = objEnd + 1; continue;
                }
                String value = extractJsonString(objJson, "value");
                String valueHash = extractJsonString(objJson, "value_hash");
                // Each entry is name, value and hash. value or valueHash may be null, and the loop
                // below decides on the hash first.
                goldenHeaders.add(new String[]{name, value, valueHash});
                pos = objEnd + 1;
            }

            // Find the HeaderManager child on the sampler node
            org.apache.jmeter.protocol.http.control.HeaderManager hm = null;
            // Only the first HeaderManager among the sampler's direct children is used.
            for (int i = 0; i < samplerNode.getChildCount(); i++) {
                Object child = ((org.apache.jmeter.gui.tree.JMeterTreeNode) samplerNode.getChildAt(i)).getUserObject();
                if (child instanceof org.apache.jmeter.protocol.http.control.HeaderManager) {
                    hm = (org.apache.jmeter.protocol.http.control.HeaderManager) child;
                    break;
                }
            }
            if (hm == null) {
                if (!goldenHeaders.isEmpty()) {
                    log.warn("[Dispatch] No HeaderManager on sampler {} — skipping header restore", samplerNode.getName());
                }
                return;
            }

            // Build set of golden header names (lowercase) for later extra-header removal
            Map<String, String[]> goldenMap = new LinkedHashMap<>();
            for (String[] gh : goldenHeaders) {
                goldenMap.put(gh[0].toLowerCase(), gh);
            }

            int headerChanges = 0;

            // Add/update golden headers
            for (String[] gh : goldenHeaders) {
                String nameLower = gh[0].toLowerCase();
                String goldenValue = gh[1];
                String valueHash = gh[2];

                // Sensitive header: only a hash is known, so keep the live value if present
                if (valueHash != null) {
                    boolean found = false;
                    for (int i = 0; i < hm.size(); i++) {
                        org.apache.jmeter.protocol.http.control.Header h = hm.get(i);
                        if (h != null && nameLower.equals(h.getName().toLowerCase())) {
                            found = true; break;
                        }
                    }
                    if (!found) {
                        log.warn("[Dispatch] Sensitive header '{}' missing from sampler, cannot restore from hash", gh[0]);
                    }
                    continue;
                }

                // A header with neither value nor hash is not added or changed, but its name still
                // protects the live header from removal.
                if (goldenValue == null) continue;

                // Check if header already exists with same value
                boolean exists = false;
                // Only the first live header with this name is updated. Later duplicates keep
                // their values, and since their name is in goldenMap they are not removed either.
                for (int i = 0; i < hm.size(); i++) {
                    org.apache.jmeter.protocol.http.control.Header h = hm.get(i);
                    if (h != null && nameLower.equals(h.getName().toLowerCase())) {
                        exists = true;
                        if (!goldenValue.equals(h.getValue())) {
                            h.setValue(goldenValue);
                            headerChanges++;
                        }
                        break;
                    }
                }
                if (!exists) {
                    // A new header takes the golden spelling of the name, not the lowercase key.
                    hm.add(new org.apache.jmeter.protocol.http.control.Header(gh[0], goldenValue));
                    headerChanges++;
                }
            }

            // Remove extra headers not in golden (skip DCAI / X-DCAI-ID)
            for (int i = hm.size() - 1; i >= 0; i--) {
                org.apache.jmeter.protocol.http.control.Header h = hm.get(i);
                if (h == null) continue;
                String hName = h.getName();
                if ("DCAI".equalsIgnoreCase(hName) || "X-DCAI-ID".equalsIgnoreCase(hName)) continue;
                if (!goldenMap.containsKey(hName.toLowerCase())) {
                    hm.remove(i);
                    headerChanges++;
                }
            }

            if (headerChanges > 0) {
                changes.append("headers restored (").append(headerChanges).append(" changes); ");
                log.info("[Dispatch] Restored headers: {} changes on {}", headerChanges, samplerNode.getName());
            }

        } catch (Exception e) {
            log.warn("[Dispatch] Failed to restore headers: {}", e.getMessage());
        }
    }

    /** Finds the matching ']' for a '[' at the given position. */
    private static int findMatchingBracket(String s, int openPos) {
        // Counts depth from the opening bracket and ignores brackets inside strings, where a quote
        // right after a backslash does not end the string. Returns -1 if the array never closes.
        // Example: [1,[2],"]"] closes at its last character.
        if (openPos >= s.length() || s.charAt(openPos) != '[') return -1;
        int depth = 1;
        boolean inStr = false;
        for (int i = openPos + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) { inStr = !inStr; continue; }
            if (inStr) continue;
            if (c == '[') depth++;
            else if (c == ']') { depth--; if (depth == 0) return i; }
        }
        return -1;
    }

    /** Disables all child elements under a sampler whose name matches a variable name. */
    private void disableExtractorsForVariable(org.apache.jmeter.gui.tree.JMeterTreeNode samplerNode, String variableName) {
        // Matches any direct child TestElement whose name equals the variable name exactly,
        // whatever its type. Matches are disabled, not removed, so they stay in the plan.
        if (samplerNode == null || variableName == null) return;
        try {
            for (int i = 0; i < samplerNode.getChildCount(); i++) {
                Object childUo = ((org.apache.jmeter.gui.tree.JMeterTreeNode) samplerNode.getChildAt(i)).getUserObject();
                if (!(childUo instanceof org.apache.jmeter.testelement.TestElement)) continue;
                org.apache.jmeter.testelement.TestElement te = (org.apache.jmeter.testelement.TestElement) childUo;
                if (variableName.equals(te.getName())) {
                    te.setEnabled(false);
                    log.info("[Dispatch] Disabled extractor '{}' under {}", te.getName(), samplerNode.getName());
                }
            }
        } catch (Exception e) { log.warn("[Dispatch] Error disabling extractors for {}", variableName, e); }
    }

    /** Notifies CorrelationPanel about dispatch state. */
    private void notifyCorrelationPanel(Map<String, ParsedAction> actions, int iteration, String recommendation) {
        // reinserted counts reinsertion and restore_sampler actions as the gate listed them, not
        // those that succeeded. Example: two reinsertions, one restore_sampler and one skip give
        // "Iteration 0: 3 reinserted, 1 skipped".
        try {
            int reinserted = 0, skipped = 0;
            for (ParsedAction a : actions.values()) {
                if ("reinsertion".equals(a.action) || "restore_sampler".equals(a.action)) reinserted++;
                else if ("skip".equals(a.action)) skipped++;
            }
            final String msg = String.format("[Dispatch] Iteration %d: %d reinserted, %d skipped, recommendation=%s",
                iteration, reinserted, skipped, recommendation);
            javax.swing.SwingUtilities.invokeLater(() -> {
                try { CorrelationPanel.appendToPanel("Dispatch Loop", msg, "info"); } catch (Exception ignored) { }
            });
        } catch (Exception ignored) { }
    }

    // ── Sample queue ──

    private List<DCAIResultsVisualizer.SampleEntry> drainSampleQueue() {
        // Polls until the queue is empty. Samples added during the drain may be included or left
        // for the next drain.
        List<DCAIResultsVisualizer.SampleEntry> result = new ArrayList<>();
        DCAIResultsVisualizer.SampleEntry entry;
        while ((entry = sampleQueue.poll()) != null) result.add(entry);
        return result;
    }

    // ── JSON helpers ──

    private static int findMatchingBrace(String s, int openPos) {
        // depth starts at 0 and the opening brace itself raises it to 1. The esc flag skips
        // exactly one character after a backslash inside a string. Example: in {"a":"\\"} the
        // escaped backslash does not hide the closing quote, so the final brace matches.
        if (openPos < 0 || openPos >= s.length() || s.charAt(openPos) != '{') return -1;
        int depth = 0; boolean inStr = false, esc = false;
        for (int i = openPos; i < s.length(); i++) {
            char c = s.charAt(i);
            if (esc) { esc = false; continue; }
            if (c == '\\' && inStr) { esc = true; continue; }
            if (c == '"') { inStr = !inStr; continue; }
            if (inStr) continue;
            if (c == '{') depth++;
            else if (c == '}') { depth--; if (depth == 0) return i; }
        }
        return -1;
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the text, nested objects included,
     * and reads the value after the next colon. Values starting with t or f come back as "true" or
     * "false"; n, numbers, objects and arrays give null. In a string a backslash keeps the next
     * character as is, so \" gives a quote and \n gives n.
     */
    static String extractJsonString(String json, String key) {
        if (json == null || key == null) return null;
        String search = "\"" + key + "\"";
        int keyPos = json.indexOf(search);
        if (keyPos < 0) return null;
        int colonPos = json.indexOf(":", keyPos + search.length());
        if (colonPos < 0) return null;
        int i = colonPos + 1;
        while (i < json.length() && json.charAt(i) == ' ') i++;
        if (i >= json.length()) return null;
        char firstChar = json.charAt(i);
        if (firstChar == 't') return "true";
        if (firstChar == 'f') return "false";
        if (firstChar == 'n') return null;
        if (firstChar != '"') return null;
        StringBuilder sb = new StringBuilder();
        for (int j = i + 1; j < json.length(); j++) {
            char c = json.charAt(j);
            if (c == '\\' && j + 1 < json.length()) { sb.append(json.charAt(j + 1)); j++; continue; }
            if (c == '"') break;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * For json, extraction_path wins over json_path and the match number defaults to "1". Example:
     * extraction_path $.id gives {"path":"$.id","matchNumber":"1"}. For regex, pattern wins over
     * regex and the template defaults to $1$. Any other type, null included, gives {}.
     */
    private String buildExtractorPayload(String rcBlock, String extractorType) {
        if ("json".equals(extractorType)) {
            String jsonPath = firstNonEmpty(extractJsonString(rcBlock, "extraction_path"), extractJsonString(rcBlock, "json_path"));
            String matchNumber = firstNonEmpty(extractJsonString(rcBlock, "match_number"), "1");
            return "{\"path\":\"" + escapeJson(jsonPath != null ? jsonPath : "") + "\",\"matchNumber\":\"" + escapeJson(matchNumber) + "\"}";
        }
        if ("regex".equals(extractorType)) {
            String pattern = firstNonEmpty(extractJsonString(rcBlock, "pattern"), extractJsonString(rcBlock, "regex"));
            String template = firstNonEmpty(extractJsonString(rcBlock, "template"), "$1$");
            String matchNumber = firstNonEmpty(extractJsonString(rcBlock, "match_number"), "1");
            return "{\"pattern\":\"" + escapeJson(pattern != null ? pattern : "") + "\",\"template\":\"" + escapeJson(template) + "\",\"matchNumber\":\"" + escapeJson(matchNumber) + "\"}";
        }
        return "{}";
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes, newlines, carriage
     * returns and tabs are not doubled. Other control characters pass through unchanged, and null
     * becomes the empty string.
     */
    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Cuts by character count, so "abcdef" with max 4 gives "abcd". Null becomes the empty string
     * so log calls never print null.
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * null, an empty string or any text that is not a plain integer all give 0.
     */
    private static int parseStatusCode(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    /**
     * Returns null when every value is null or empty. Callers pass a literal such as "1" last so
     * it acts as the default.
     */
    private static String firstNonEmpty(String... values) {
        for (String v : values) { if (v != null && !v.isEmpty()) return v; }
        return null;
    }
}
