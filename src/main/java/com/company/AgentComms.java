/*
 * Sends prompts and structured payloads to named backend agents ("george", "rupert", "suzy",
 * "carrie", "quinn") over HTTP and turns their JSON replies into DispatchResponse objects. Each
 * public call builds an agent-specific payload and an options map, then hands both to
 * callDispatch. callDispatch wraps them in an envelope with session metadata, posts it with
 * retries on timeout, reacts to session errors on 401/403 replies, and parses the reply with small
 * string-scanning JSON readers rather than a JSON library. pollDispatchTask reads the state of an
 * async task by id, and sendMutationVerdict posts to a second endpoint derived from the dispatch
 * URL. The only shared mutable state is the volatile forceNewConversation flag, which
 * resetConversationOnTestPlanChange sets and the next callGeorge clears.
 */
package com.company;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jmeter.util.JMeterUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static-only utility; the private constructor below prevents instances, so all state lives in the
 * static fields.
 */
public final class AgentComms
{
    private static final Logger log = LogManager.getLogger(AgentComms.class);
	/**
	 * Group 1 is a key and group 2 its value, for "key":"value" pairs where both sides are quoted
	 * strings with no quote or backslash inside; parseMeta uses it to collect string entries from
	 * the meta object.
	 */
	private static final Pattern JSON_STRING_PAIR =
            Pattern.compile("\\\"([^\\\\\"]+)\\\"\\s*:\\s*\\\"([^\\\\\"]*)\\\"");

    // Reset flag for conversation history - set when test plan is loaded/changed
    private static volatile boolean forceNewConversation = false;
    
    /**
     * Call this when the test plan is reset/changed so the next George request
     * starts a new conversation.
     */
    public static void resetConversationOnTestPlanChange() {
        // The field is volatile so that a write from the thread handling the test plan change is
        // seen by whichever thread makes the next callGeorge; setting it several times before that
        // call still yields a single new conversation.
        forceNewConversation = true;
        log.info("[AgentComms] Conversation reset queued (test plan changed)");
    }

    private AgentComms() {}

    // Public agent types exposed to the GUI. "george" is the primary conversational agent.
    public static DispatchResponse callGeorge(String prompt) throws Exception {
        return callGeorge(prompt, null);
    }

    /**
     * Copies the caller's options into a new LinkedHashMap, so the caller's map is never changed
     * and insertion order, which becomes the order of metadata fields, is kept. The tools, async
     * and context defaults are added only when the caller left the key out. A null or blank prompt
     * is rejected before any work is done.
     */
    public static DispatchResponse callGeorge(String prompt, Map<String, String> options) throws Exception {
        if (prompt == null || prompt.trim().isEmpty()) {
            throw new IllegalArgumentException("Prompt must be non-empty");
        }

        Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
        if (options != null) {
            mergedOptions.putAll(options);
        }
        
        // Enable tool support unless the caller decided otherwise
        if (!mergedOptions.containsKey("enable_tools")) {
            mergedOptions.put("enable_tools", "true");
        }
        
        // Enable async dispatch (task-based) unless the caller decided otherwise
        if (!mergedOptions.containsKey("async_dispatch")) {
            mergedOptions.put("async_dispatch", "true");
        }
        
        // Include current test plan context in every top-level George request
        if (!mergedOptions.containsKey("__test_plan_context__")) {
            // Both a build that throws and one that returns null leave the key absent;
            // callDispatch then tries the build once more.
            try {
                String planContext = TestPlanContextBuilder.build();
                if (planContext != null) {
                    mergedOptions.put("__test_plan_context__", planContext);
                }
            } catch (Exception e) {
                // Silently ignore - don't break dispatch if context build fails
            }
        }
        
        // If test plan was reset, force a new conversation
        if (forceNewConversation) {
            // Only callGeorge reads and clears this flag, so just the first plain George call
            // after a reset gets "new_conversation"; a caller's own "new_conversation" value is
            // overwritten with "true" here, while the flag is set.
            mergedOptions.put("new_conversation", "true");
            forceNewConversation = false;
            log.info("[AgentComms] Forcing new conversation (test plan changed)");
        }

        // A null mode leaves "mode" out of the envelope, and payloadIsPlain=true sends the prompt
        // as a quoted, escaped JSON string.
        return callDispatch("george", null, prompt, true, mergedOptions);
    }

    /**
     * Call George for correlation escalation with enriched payload.
     */
    public static DispatchResponse callGeorgeCorrelationEscalation(
            String runnerOutcome,
            String carrieCause,
            String candidateName,
            String candidateLocation,
            String candidateJsonPath,
            String candidateValue,
            String harPath,
            String sampleContext,
            String dcaiHeader,
            String carrieJson,
            Map<String, String> options) throws Exception {
        
        // Each free-text field is capped by its own limit before being embedded; a null stays
        // null, and appendJsonField then skips it.
        String truncatedValue = truncateForEscalation(candidateValue, ESCALATION_VALUE_MAX);
        String truncatedSample = truncateForEscalation(sampleContext, ESCALATION_CONTEXT_MAX);
        String truncatedCarrieJson = truncateForEscalation(carrieJson, ESCALATION_JSON_MAX);

        // The JSON object is assembled field by field; appendJsonField leaves out null or blank
        // values and hands back the updated "first" flag, so commas fall only between fields that
        // are written.
        StringBuilder sb = new StringBuilder(2048);
        sb.append('{');
        boolean first = true;
        first = appendJsonField(sb, "runner_outcome", runnerOutcome, first);
        first = appendJsonField(sb, "carrie_cause", carrieCause, first);
        first = appendJsonField(sb, "candidate_name", candidateName, first);
        first = appendJsonField(sb, "candidate_location", candidateLocation, first);
        first = appendJsonField(sb, "candidate_json_path", candidateJsonPath, first);
        first = appendJsonField(sb, "candidate_value", truncatedValue, first);
        first = appendJsonField(sb, "har_path", harPath, first);
        first = appendJsonField(sb, "sample_context", truncatedSample, first);
        first = appendJsonField(sb, "dcai_header", dcaiHeader, first);
        first = appendJsonField(sb, "carrie_json", truncatedCarrieJson, first);
        sb.append('}');
        String payload = sb.toString();
        // The payload is "{}" only when every field was null or blank, and a single empty
        // runner_outcome is sent in its place.
        if ("{}".equals(payload)) {
            payload = "{\"runner_outcome\":\"\"}";
        }

        Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
        if (options != null) {
            mergedOptions.putAll(options);
        }
        // The mode is put after the caller's options are copied, so it always overrides any "mode"
        // the caller supplied.
        mergedOptions.put("mode", "correlation_escalation");
        
        // Enable tool support unless the caller decided otherwise
        if (!mergedOptions.containsKey("enable_tools")) {
            mergedOptions.put("enable_tools", "true");
        }
        
        // Include current test plan context
        if (!mergedOptions.containsKey("__test_plan_context__")) {
            try {
                String planContext = TestPlanContextBuilder.build();
                if (planContext != null) {
                    mergedOptions.put("__test_plan_context__", planContext);
                }
            } catch (Exception e) {
                // Silent - don't break dispatch
            }
        }

        // payloadIsPlain=true means the JSON built above is escaped and sent as one string value
        // inside "payload", not as a nested object. This path does not set async_dispatch and does
        // not consult the reset flag.
        return callDispatch("george", "correlation_escalation", payload, true, mergedOptions);
    }

    /**
     * Call George for fix escalation with enriched payload.
     */
    public static DispatchResponse callGeorgeFixEscalation(
            String mode,
            String carrieCause,
            String carrieAssessment,
            String fixSteps,
            String sampleContext,
            String dcaiHeader,
            String harOriginal,
            Map<String, String> options) throws Exception {
        
        // Cause, sample and HAR text share the 6000-char cap, while assessment and steps use the
        // 500-char cap.
        String truncatedCause = truncateForEscalation(carrieCause, ESCALATION_CONTEXT_MAX);
        String truncatedAssessment = truncateForEscalation(carrieAssessment, ESCALATION_VALUE_MAX);
        String truncatedSteps = truncateForEscalation(fixSteps, ESCALATION_VALUE_MAX);
        String truncatedSample = truncateForEscalation(sampleContext, ESCALATION_CONTEXT_MAX);
        String truncatedHar = truncateForEscalation(harOriginal, ESCALATION_CONTEXT_MAX);

        StringBuilder sb = new StringBuilder(2048);
        sb.append('{');
        boolean first = true;
        first = appendJsonField(sb, "carrie_cause", truncatedCause, first);
        first = appendJsonField(sb, "carrie_assessment", truncatedAssessment, first);
        first = appendJsonField(sb, "fix_steps", truncatedSteps, first);
        first = appendJsonField(sb, "sample_context", truncatedSample, first);
        first = appendJsonField(sb, "dcai_header", dcaiHeader, first);
        first = appendJsonField(sb, "har_original", truncatedHar, first);
        sb.append('}');
        String payload = sb.toString();
        if ("{}".equals(payload)) {
            payload = "{\"carrie_cause\":\"Unknown issue\"}";
        }

        Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
        if (options != null) {
            mergedOptions.putAll(options);
        }
        // The mode parameter becomes both the "mode" option and the envelope mode, and
        // danger_mode, enable_tools and new_conversation are forced whatever the caller passed.
        mergedOptions.put("mode", mode);
        mergedOptions.put("danger_mode", "false");
        
        // Always enable tool support
        mergedOptions.put("enable_tools", "true");
        // Always start a new conversation
        mergedOptions.put("new_conversation", "true");
        
        // Include current test plan context
        try {
            // Unlike the other George calls, this one rebuilds the context even when the caller
            // supplied one; the caller's value survives only when the build returns null or
            // throws.
            String planContext = TestPlanContextBuilder.build();
            if (planContext != null) {
                mergedOptions.put("__test_plan_context__", planContext);
            }
        } catch (Exception e) {
            // Silent - don't break dispatch
        }

        return callDispatch("george", mode, payload, true, mergedOptions);
    }

    public static DispatchResponse callRupertFreeform(String goal, String context, boolean multiline, Map<String, String> options) throws Exception {
        // isEmpty treats whitespace-only text as missing, so a goal of "   " is rejected as well.
        if (isEmpty(goal)) {
            throw new IllegalArgumentException("Rupert goal must be provided");
        }
        StringBuilder payloadBuilder = new StringBuilder(2048);
        // multiline is written as a bare JSON boolean, and a null context becomes an empty string
        // through safe.
        payloadBuilder.append('{')
                .append("\"rupert\":\"regex.v2\",")
                .append("\"mode\":\"freeform\",")
                .append("\"multiline\":").append(multiline ? "true" : "false").append(',')
                .append("\"goal\":\"").append(jsonEscape(goal)).append("\",")
                .append("\"context\":\"").append(jsonEscape(safe(context))).append("\",")
                .append("\"meta\":{\"source\":\"regex-panel\"}")
                .append('}');

        Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
        if (options != null) {
            mergedOptions.putAll(options);
        }
        mergedOptions.put("mode", "freeform");
        // payloadIsPlain=false inserts the JSON object as it is, so every string in it must
        // already be escaped, which jsonEscape does above.
        return callDispatch("rupert", "freeform", payloadBuilder.toString(), false, mergedOptions);
    }

    /**
     * No argument is checked; null left, right or context values are sent as empty strings.
     */
    public static DispatchResponse callRupertBoundary(String left, String right, String context, boolean multiline, Map<String, String> options) throws Exception {
        StringBuilder payloadBuilder = new StringBuilder(2048);
        payloadBuilder.append('{')
                .append("\"rupert\":\"regex.v2\",")
                .append("\"mode\":\"boundary\",")
                .append("\"multiline\":").append(multiline ? "true" : "false").append(',')
                .append("\"left\":\"").append(jsonEscape(safe(left))).append("\",")
                .append("\"right\":\"").append(jsonEscape(safe(right))).append("\",")
                .append("\"context\":\"").append(jsonEscape(safe(context))).append("\",")
                .append("\"meta\":{\"source\":\"results-visualiser\"}")
                .append('}');

        Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
        if (options != null) {
            mergedOptions.putAll(options);
        }
        mergedOptions.put("mode", "boundary");
        return callDispatch("rupert", "boundary", payloadBuilder.toString(), false, mergedOptions);
    }

    public static DispatchResponse callRupertSnippetValue(String contextSnippet, String exampleValue, boolean multiline, Map<String, String> options) throws Exception {
        // Delegates with a null candidate name, which makes the five-argument form leave out
        // candidate_name.
        return callRupertSnippetValue(contextSnippet, exampleValue, null, multiline, options);
    }

    public static DispatchResponse callRupertSnippetValue(String contextSnippet, String exampleValue, String candidateName, boolean multiline, Map<String, String> options) throws Exception {
        // Sends the same "boundary" mode as callRupertBoundary but with context_snippet and
        // example_value fields instead of left/right; the "input" option set below marks which
        // form was used.
        if (isEmpty(exampleValue)) {
            throw new IllegalArgumentException("exampleValue must be provided");
        }
        StringBuilder payloadBuilder = new StringBuilder(2048);
        payloadBuilder.append('{')
                .append("\"rupert\":\"regex.v2\",")
                .append("\"mode\":\"boundary\",")
                .append("\"multiline\":").append(multiline ? "true" : "false").append(',');
        // candidate_name is written only when non-blank and carries its own trailing comma, so
        // context_snippet can follow either way.
        if (!isEmpty(candidateName)) {
            payloadBuilder.append("\"candidate_name\":\"").append(jsonEscape(safe(candidateName))).append("\",");
        }
        payloadBuilder.append("\"context_snippet\":\"").append(jsonEscape(safe(contextSnippet))).append("\",")
                .append("\"example_value\":\"").append(jsonEscape(safe(exampleValue))).append("\",")
                .append("\"meta\":{\"source\":\"results-visualiser\"}")
                .append('}');

        Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
        if (options != null) {
            mergedOptions.putAll(options);
        }
        mergedOptions.put("mode", "boundary");
        mergedOptions.put("input", "snippet_value");
        return callDispatch("rupert", "boundary", payloadBuilder.toString(), false, mergedOptions);
    }

    /**
     * Rupert fix using full HAR vs current response comparison.
     * 
     * @param candidateName Name of the variable to extract
     * @param originalRequest NOT USED
     * @param currentRequest NOT USED
     * @param originalHeaders HAR response headers
     * @param originalBody HAR response body
     * @param currentHeaders Current response headers
     * @param currentBody Current response body
     * @param exampleValue The known value to find boundaries around
     * @param previousExtractor Previous extractor ({"path":...} = JMESPath, else Regex)
     * @param multiline Whether to use multiline matching
     * @param options Additional options
     * @return DispatchResponse from Rupert
     */
    public static DispatchResponse callRupertFixFromResponses(
            String candidateName,
            String originalRequest,
            String currentRequest,
            String originalHeaders,
            String originalBody,
            String currentHeaders,
            String currentBody,
            String exampleValue,
            String previousExtractor,
            boolean multiline,
            Map<String, String> options) throws Exception {
        
        // At least one of the two must be non-blank; the other may be empty and is then sent as
        // "".
        if (isEmpty(candidateName) && isEmpty(exampleValue)) {
            throw new IllegalArgumentException("candidateName or exampleValue must be provided");
        }

        // Strip unresolved variable patterns (e.g. "${_RATE_...}") from example_value
        String cleanedExampleValue = exampleValue;
        // Removes each ${...} reference and trims the rest; for example "abc${_RATE_X} " becomes
        // "abc", and "${_RATE_X}" alone becomes "". The contains checks only decide whether the
        // regex runs.
        if (exampleValue != null && exampleValue.contains("${") && exampleValue.contains("}")) {
            cleanedExampleValue = exampleValue.replaceAll("\\$\\{[^}]+\\}", "").trim();
            log.info("[callRupertFixFromResponses] Stripped unresolved variable pattern from example_value: '{}' -> '{}'", 
                safe(exampleValue), safe(cleanedExampleValue));
            if (cleanedExampleValue.isEmpty()) {
                cleanedExampleValue = "";
            }
        }

        // Determine if previous extractor was JMESPath (has {"path": syntax)
        boolean wasJsonExtractor = false;
        if (!isEmpty(previousExtractor)) {
            // Detection is a plain substring test: a previous extractor such as {"path":"data.id"}
            // counts as JMESPath and selects "json" mode, while anything else, such as a regex,
            // keeps "regex.v2".
            wasJsonExtractor = previousExtractor.contains("\"path\":");
            // The preview is cut to at most 100 characters so long extractors do not flood the
            // debug log.
            log.debug("[callRupertFixFromResponses] Previous extractor type detection: wasJsonExtractor={}, payload preview='{}'",
                wasJsonExtractor, 
                safe(previousExtractor).substring(0, Math.min(100, safe(previousExtractor).length())));
        }
        
        // Rupert mode names: "regex.v2" or "json"
        // When previous extractor was JMESPath, we want a JMESPath (json mode) replacement
        String rupertMode = wasJsonExtractor ? "json" : "regex.v2";
        
        log.info("[callRupertFixFromResponses] Using Rupert mode '{}' (wasJsonExtractor={})", rupertMode, wasJsonExtractor);

        // example_value is written without a trailing comma, so the optional previous_extractor
        // and the closing meta object each begin with their own comma.
        StringBuilder payloadBuilder = new StringBuilder(4096);
        payloadBuilder.append('{')
            .append("\"rupert\":\"").append(rupertMode).append("\",")
            .append("\"mode\":\"fix\",")
            .append("\"multiline\":").append(multiline ? "true" : "false").append(',')
            .append("\"candidate_name\":\"").append(jsonEscape(safe(candidateName))).append("\",")
            .append("\"original_har_response_headers\":\"").append(jsonEscape(safe(originalHeaders))).append("\",")
            .append("\"original_har_response_body\":\"").append(jsonEscape(safe(originalBody))).append("\",")
            .append("\"current_run_response_headers\":\"").append(jsonEscape(safe(currentHeaders))).append("\",")
            .append("\"current_run_response_body\":\"").append(jsonEscape(safe(currentBody))).append("\",")
            .append("\"example_value\":\"").append(jsonEscape(safe(cleanedExampleValue))).append("\"");
        
        // previous_extractor is left out when blank, so the field appears only when the type
        // detection above had input to work on.
        if (!isEmpty(previousExtractor)) {
            payloadBuilder.append(",\"previous_extractor\":\"").append(jsonEscape(safe(previousExtractor))).append("\"");
        }
        
        payloadBuilder.append(",\"meta\":{\"source\":\"repeat-offender\"}}");

        Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
        if (options != null) {
            mergedOptions.putAll(options);
        }
        mergedOptions.put("mode", "fix");
        mergedOptions.put("input", "har_vs_current_response");
        
        // The request text parameters play no part in the payload; only headers, bodies, name,
        // example value and previous extractor are sent.
        return callDispatch("rupert", "fix", payloadBuilder.toString(), false, mergedOptions);
    }

    /**
     * Calls Rupert in boundary mode with multi-turn conversation history.
     *
     * Sends a JSON messages array for Rupert to derive regex boundaries.
     */
    public static DispatchResponse callRupertMultiTurn(
            List<String[]> turns,
            Map<String, String> options) throws Exception {

        // Each turn is a two-element array of role then content.
        if (turns == null || turns.isEmpty()) {
            throw new IllegalArgumentException("turns must be non-empty");
        }

        StringBuilder payloadBuilder = new StringBuilder(4096);
        payloadBuilder.append("{\"messages\":[");
        for (int i = 0; i < turns.size(); i++) {
            String[] turn = turns.get(i);
            // A null turn or one of any other length is skipped without error; if all are skipped
            // the payload is {"messages":[]}.
            if (turn == null || turn.length != 2) {
                continue;
            }
            // A comma is needed unless the last character is the opening '[', which is true only
            // before the first valid turn, because each turn ends with '}'.
            if (payloadBuilder.charAt(payloadBuilder.length() - 1) != '[') {
                payloadBuilder.append(',');
            }
            payloadBuilder.append("{\"role\":\"").append(jsonEscape(safe(turn[0]))).append("\",")
                    .append("\"content\":\"").append(jsonEscape(safe(turn[1]))).append("\"}");
        }
        // The messages array goes in as a raw JSON object (payloadIsPlain=false) with boundary
        // mode and input=multi_turn_retry.
        payloadBuilder.append("]}");

        Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
        if (options != null) {
            mergedOptions.putAll(options);
        }
        mergedOptions.put("mode", "boundary");
        mergedOptions.put("input", "multi_turn_retry");
        return callDispatch("rupert", "boundary", payloadBuilder.toString(), false, mergedOptions);
    }

    public static DispatchResponse callSuzy(String prompt) throws Exception {
        return callSuzy(prompt, null);
    }

    public static DispatchResponse callSuzy(String prompt, Map<String, String> options) throws Exception {
        if (isEmpty(prompt)) {
            throw new IllegalArgumentException("Suzy prompt must be provided");
        }
        // The caller's map, or null, is passed on directly instead of being copied, so
        // callDispatch may add "__test_plan_context__" to that same map.
        return callDispatch("suzy", null, prompt, true, options);
    }

        /**
         * Call Carrie to propose correlation candidates in sort mode.
         * The provided text is sent as a plain payload string.
         */
        public static DispatchResponse callCarrieSort(String promptOrJson, Map<String, String> options) throws Exception {
            // Whatever text is given, plain prose or JSON, is sent as one escaped string because
            // payloadIsPlain is true.
            if (isEmpty(promptOrJson)) {
                throw new IllegalArgumentException("Carrie prompt must be provided");
            }
            Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
            if (options != null) {
                mergedOptions.putAll(options);
            }
            mergedOptions.put("mode", "sort");

            return callDispatch("carrie", "sort", promptOrJson, true, mergedOptions);
        }

        /**
         * Neither argument is checked; nulls become empty strings in the {"value","snippet"}
         * object, which is sent as raw JSON.
         */
        public static DispatchResponse callCarrieBoundaries(String value, String snippet, Map<String, String> options) throws Exception {
            // Build the payload JSON manually using the jsonEscape helper
            StringBuilder sb = new StringBuilder(512);
            sb.append('{')
              .append("\"value\":\"").append(jsonEscape(safe(value))).append("\",")
              .append("\"snippet\":\"").append(jsonEscape(safe(snippet))).append("\"")
              .append('}');

            Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
            if (options != null) {
                mergedOptions.putAll(options);
            }
            mergedOptions.put("mode", "boundaries");
            return callDispatch("carrie", "boundaries", sb.toString(), false, mergedOptions);
        }

        /**
         * Call Quinn in scan mode.
         */
        public static DispatchResponse callQuinn(Map<String, String> options) throws Exception {
            // The fixed payload uses uppercase "SCAN" while the option and envelope mode use
            // lowercase "scan"; both reach the backend.
            String payload = "{\"mode\":\"SCAN\"}";
            
            Map<String, String> mergedOptions = new LinkedHashMap<String, String>();
            if (options != null) {
                mergedOptions.putAll(options);
            }
            mergedOptions.put("mode", "scan");
            
            return callDispatch("quinn", "scan", payload, false, mergedOptions);
        }

    /**
     * Central send path shared by every agent call except polling and verdicts. It adds the test
     * plan context, builds the envelope, posts it with cold-start retries on timeout, and handles
     * 401/403 codes. SESSION_SUPERSEDED and KEY_SUSPENDED throw, while SESSION_EXPIRED refreshes
     * the session and repeats the whole call. Every other outcome, including other HTTP errors, is
     * parsed into a DispatchResponse. The busy indicator is turned on before sending and off in
     * the finally block.
     */
    private static DispatchResponse callDispatch(String agent,
                                                 String mode,
                                                 String payloadInput,
                                                 boolean payloadIsPlain,
                                                 Map<String, String> options) throws Exception {
        
        // Check if session was superseded before attempting dispatch
        if (DCAIAuthHelper.isSessionSuperseded()) {
            // Checked before any network work, so once the session is marked superseded every
            // dispatch fails here with an exception instead of an error response.
            throw new IllegalStateException(
                "Session was superseded by another device. Please restart JMeter."
            );
        }
        
        // Strategy:
        // 1. Try dispatch with current session/key
        // 2. On 401/403 SESSION_EXPIRED, try to refresh session and retry
        // 3. On 401/403 SESSION_SUPERSEDED or KEY_SUSPENDED, throw
        // 4. On other errors or success, return response
        
        if (options == null) {
            // A null options map is replaced so that the context and timeout logic below can read
            // and write it without null checks.
            options = new LinkedHashMap<String, String>();
        }
        
        // Include current test plan context in every dispatch
        if (!options.containsKey("__test_plan_context__")) {
            // Callers that already placed a context, as the George calls do, skip this build; its
            // failure or null result simply leaves the context out.
            try {
                String planContext = TestPlanContextBuilder.build();
                if (planContext != null) {
                    options.put("__test_plan_context__", planContext);
                }
            } catch (Exception e) {
                // Silently ignore - don't break dispatch if context build fails
            }
        }
        
        String apiKey = DCAIAuthHelper.getRequiredApiKey();
        String url = DCAIAuthHelper.getDispatchEndpointUrl();
        log.debug("[AgentComms] Dispatch endpoint: {} (agent={}, region={})", url, agent, DCAIAuthHelper.getRegion());

        // A new UUID is made for each call, including the repeated call after a session refresh,
        // and it is sent in metadata and used as a fallback trace id on the response.
        String traceId = UUID.randomUUID().toString();
        String payloadJson = buildDispatchPayload(agent, mode, payloadInput, payloadIsPlain, options, traceId);

        // Tool-enabled requests get longer default timeouts
        boolean hasTools = options != null && "true".equals(options.get("enable_tools"));
        // With enable_tools set to "true", both the first-attempt read timeout and the retry
        // timeout default to 120 s; otherwise both are 60 s. The properties read below override
        // these defaults.
        int defaultReadTimeout = hasTools ? 120 : 60;
        int defaultColdStartTimeout = hasTools ? 120 : 60;

        // A new client is built for each dispatch with a connect timeout from
        // dcai.dispatch.connectTimeoutSec, default 8 s.
        HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(propInt("dcai.dispatch.connectTimeoutSec", 8)))
            .build();

        // Build initial request
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(propInt("dcai.dispatch.readTimeoutSec", defaultReadTimeout)))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payloadJson, StandardCharsets.UTF_8));

        // Add auth header
        DCAIAuthHelper.applyAuthHeader(requestBuilder, apiKey);
        
        // Add session token if available
        String sessionToken = DCAIAuthHelper.getApiSessionTokenIfAvailable();
        // The session token header is added only when the auth helper has one; the API key header
        // is always applied.
        if (sessionToken != null) {
            requestBuilder.header("X-Api-Session-Token", sessionToken);
        }

        log.debug("[AgentComms] Dispatching {} request trace={} mode={} tools={} timeout={}s",
            agent, traceId, mode, hasTools, defaultReadTimeout);
        
        // Configurable timeouts for cold start handling
        int coldStartWarmupTimeoutSec = propInt("dcai.dispatch.coldStartTimeoutSec", defaultColdStartTimeout);
        // The default of 2 gives up to three sends: attempt 0 with the read timeout, then attempts
        // 1 and 2 with the cold-start timeout.
        int maxRetries = propInt("dcai.dispatch.maxRetries", 2);
        
        HttpResponse<String> httpResponse = null;
        
        // Show "agent is busy" indicator on the GeminiSidePanel
        try {
            // Each side-panel call is wrapped in its own catch of Throwable, so a side-panel
            // failure never stops the dispatch; recordAgentCall comes before beginAgentBusy.
            GeminiSidePanel.recordAgentCall(agent);
        } catch (Throwable ignored) {}
        try {
            GeminiSidePanel.beginAgentBusy();
        } catch (Throwable ignored) {}
        
        try {
            for (int attempt = 0; attempt <= maxRetries; attempt++) {
                try {
                    // Retries rebuild the request from the same URL, payload, key and session
                    // token, changing only the timeout to the cold-start value.
                    if (attempt > 0) {
                        log.info("[AgentComms] Retry {} for {} (cold start warmup, timeout={}s)", attempt, agent, coldStartWarmupTimeoutSec);
                        try {
                            GeminiSidePanel.showColdStartMessage(agent, attempt, maxRetries);
                        } catch (Throwable ignored) {}
                        // Rebuild request with the cold start timeout for retries
                        HttpRequest.Builder retryBuilder = HttpRequest.newBuilder()
                                .uri(URI.create(url))
                                .timeout(Duration.ofSeconds(coldStartWarmupTimeoutSec))
                                .header("Content-Type", "application/json")
                                .POST(HttpRequest.BodyPublishers.ofString(payloadJson, StandardCharsets.UTF_8));
                        DCAIAuthHelper.applyAuthHeader(retryBuilder, apiKey);
                        // Re-add session token for retries
                        if (sessionToken != null) {
                            retryBuilder.header("X-Api-Session-Token", sessionToken);
                        }
                        httpResponse = client.send(retryBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                    } else {
                        httpResponse = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                    }
                    // Any HTTP response ends the loop, whatever its status; the status is examined
                    // after the loop.
                    break; // Success, exit retry loop
                } catch (HttpTimeoutException e) {
                    log.warn("[AgentComms] Timeout on attempt {} for {} ({})", attempt + 1, agent, e.getMessage());
                    // Only HttpTimeoutException is retried; other IO or interrupt exceptions leave
                    // the method at once through the finally block, and the last timeout is
                    // rethrown once attempts run out.
                    if (attempt >= maxRetries) {
                        throw e; // Re-throw after all retries exhausted
                    }
                    // Continue to next retry attempt
                }
            }
            
            // httpResponse stays null only when the loop never ran, that is when maxRetries is
            // negative, giving status -1 and an empty body.
            int status = httpResponse == null ? -1 : httpResponse.statusCode();
            String rawBody = httpResponse == null ? "" : safe(httpResponse.body());
            log.debug("[AgentComms] Response status={} for agent={}", status, agent);
            
            // Handle 401/403 responses
            if (status == 401 || status == 403) {
                // The code may be a top-level "error" string or "error.code" inside an error
                // object; when the nested object has code or message, those replace the top-level
                // values read here.
                String errorCode = extractJsonString(rawBody, "error");
                String errorMessage = extractJsonString(rawBody, "message");
                
                // Check nested error object
                String errorObj = extractJsonObject(rawBody, "error");
                if (errorObj != null) {
                    String nestedCode = extractJsonString(errorObj, "code");
                    if (nestedCode != null) errorCode = nestedCode;
                    String nestedMessage = extractJsonString(errorObj, "message");
                    if (nestedMessage != null) errorMessage = nestedMessage;
                }
                
                // SESSION_SUPERSEDED: Another device claimed this API key
                if ("SESSION_SUPERSEDED".equals(errorCode)) {
                    // Extract superseded_by info if present
                    String details = extractJsonObject(rawBody, "details");
                    // The machine prefix is read from details.superseded_by.machine_id_prefix and
                    // stays null if any level is missing.
                    String supersededByPrefix = null;
                    if (details != null) {
                        String supersededBy = extractJsonObject(details, "superseded_by");
                        if (supersededBy != null) {
                            supersededByPrefix = extractJsonString(supersededBy, "machine_id_prefix");
                        }
                    }
                    // The auth helper is told about the takeover before the exception is thrown,
                    // with null arguments when the body lacked them.
                    DCAIAuthHelper.handleSessionSuperseded(errorMessage, supersededByPrefix);
                    throw new IllegalStateException("Session was superseded: " + (errorMessage != null ? errorMessage : "API key in use elsewhere"));
                }
                
                // SESSION_EXPIRED: Try to refresh session and retry
                if ("SESSION_EXPIRED".equals(errorCode)) {
                    // The session is re-initialised and the whole dispatch is repeated by
                    // recursion, with a new trace id and its own busy begin/end pair; this outer
                    // finally still ends its own busy state.
                    log.debug("[AgentComms] Session expired, reinitializing...");
                    try {
                        DCAIAuthHelper.initApiSession();
                        // Retry the request with fresh session
                        return callDispatch(agent, mode, payloadInput, payloadIsPlain, options);
                    } catch (DCAIAuthHelper.SessionException se) {
                        // Only SessionException is turned into IllegalStateException; other
                        // exceptions from the repeated call pass through unchanged.
                        throw new IllegalStateException("Failed to refresh session: " + se.getMessage(), se);
                    }
                }
                
                // KEY_SUSPENDED: API key has been suspended
                if ("KEY_SUSPENDED".equals(errorCode)) {
                    // Any 401/403 whose code is none of the three handled values falls through to
                    // normal parsing and comes back as a not-ok response.
                    log.warn("[AgentComms] API key suspended: {}", errorMessage);
                    throw new IllegalStateException("API key suspended: " + (errorMessage != null ? errorMessage : "Your API key has been suspended"));
                }
            }
            
            // Ordinary errors are returned, not thrown, so callers must check ok and error on the
            // result.
            DispatchResponse response = parseResponse(status, rawBody);
            // Ensure we include the traceId on the object if the backend didn't
            if (response.meta.isEmpty() && traceId != null) {
                // The local trace id is added only when the backend sent no meta entries at all; a
                // non-empty meta without trace_id is left as it is.
                response.meta.put("trace_id", traceId);
            }
            return response;
        } finally {
            try {
                // Runs on success, on every exception and after the recursive refresh call, so
                // each beginAgentBusy above is matched.
                GeminiSidePanel.endAgentBusy();
            } catch (Throwable ignored) {}
        }
    }
    
    /**
     * Poll the dispatch task endpoint for status/result.
     * 
     * GET {dispatch endpoint}/{task_id}
     * 
     * @param taskId Task identifier to poll
     * @return DispatchResponse with current state or error
     */
    public static DispatchResponse pollDispatchTask(String taskId) {
        // Never throws: every failure, including a missing key or a malformed URL, is caught and
        // returned as a not-ok response. The session check and 401/403 handling in callDispatch do
        // not run here.
        try {
            String apiKey = DCAIAuthHelper.getRequiredApiKey();
            String base = DCAIAuthHelper.getDispatchEndpointUrl();
            // expect base to already contain the /agent/dispatch path
            String url = base + "/" + taskId;

            // The task id is appended to the dispatch URL without encoding; text that URI.create
            // rejects ends up in the catch block as a poll_error. Polls use fixed timeouts of 5 s
            // to connect and 10 s for the request, with no retry.
            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();

            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .GET();
            
            // Add auth header
            DCAIAuthHelper.applyAuthHeader(requestBuilder, apiKey);
            
            // Add session token if available
            String sessionToken = DCAIAuthHelper.getApiSessionTokenIfAvailable();
            if (sessionToken != null) {
                requestBuilder.header("X-Api-Session-Token", sessionToken);
            }

            // ofString() without a charset decodes the body using the charset from the
            // Content-Type header, falling back to UTF-8.
            HttpResponse<String> resp = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString());
            return parseResponse(resp.statusCode(), resp.body());
        } catch (Exception ex) {
            log.warn("[AgentComms] Poll dispatch task failed: {}", ex.getMessage());
            // The failure response has statusCode 0, status "error", agent "george" whatever agent
            // made the task, and the task id echoed so callers can match it.
            return new DispatchResponse(false, "george", null, null,
                new DispatchError("poll_error", ex.getMessage(), false, null, null), 0, null, new LinkedHashMap<String,String>(), null, "error", taskId);
        }
    }

    /**
     * Immutable result of a dispatch or poll. body holds the whole HTTP body, text and raw are the
     * string fields of the same name, status and taskId are set for async dispatches, and triage
     * is null unless the reply carried a usable triage object. meta is the map parseResponse built
     * and is never null on these paths.
     */
    public static final class DispatchResponse {
        public final boolean ok;
        public final String agent;
        public final String text;
        public final String raw;
        public final DispatchError error;
        public final int statusCode;
        public final String body;
        public final Map<String, String> meta;
        public final TriageInfo triage;
        public final String status;
        public final String taskId;

        /**
         * Instances are created only inside this class, by parseResponse and by the poll failure
         * path.
         */
        private DispatchResponse(boolean ok, String agent, String text, String raw, DispatchError error, int statusCode, String body, Map<String, String> meta, TriageInfo triage, String status, String taskId) {
            this.ok = ok;
            this.agent = agent;
            this.text = text;
            this.raw = raw;
            this.error = error;
            this.statusCode = statusCode;
            this.body = body;
            this.meta = meta;
            this.triage = triage;
            this.status = status;
            this.taskId = taskId;
        }
    }

    /**
     * Triage metadata parsed from a dispatch response.
     */
    public static final class TriageInfo {
        /**
         * pattern is always non-blank, because parseTriage returns null instead of building an
         * instance without one.
         */
        public final String pattern;
        public final String message;        // Human-readable question
        public final List<String> options;  // Render as buttons
        public final boolean hedge;
        public final String intent;
        public final double confidence;     // 0.0 - 1.0

        private TriageInfo(String pattern, String message, List<String> options,
                           boolean hedge, String intent, double confidence) {
            this.pattern = pattern;
            this.message = message;
            this.options = options;
            this.hedge = hedge;
            this.intent = intent;
            this.confidence = confidence;
        }
    }

    /**
     * Built from the backend's error object, or made up by parseResponse when a failed reply has
     * none.
     */
    public static final class DispatchError {
        public final String code;
        public final String message;
        /**
         * False both when the backend sends false and when the field is absent or not a bare
         * boolean literal.
         */
        public final boolean retryable;
        public final String traceId;
        public final Integer upstreamStatus;

        private DispatchError(String code, String message, boolean retryable, String traceId, Integer upstreamStatus) {
            this.code = code;
            this.message = message;
            this.retryable = retryable;
            this.traceId = traceId;
            this.upstreamStatus = upstreamStatus;
        }
    }

    private static DispatchResponse parseResponse(int statusCode, String body) {
        // The body's own "ok" literal wins when present; otherwise any 2xx status counts as
        // success, so a 200 reply carrying "ok":false is not ok.
        boolean ok = extractJsonBoolean(body, "ok", statusCode >= 200 && statusCode < 300);
        String agent = extractJsonString(body, "agent");
        String text = extractJsonString(body, "text");
        String raw = extractJsonString(body, "raw");
        String metaJson = extractJsonObject(body, "meta");
        Map<String, String> meta = parseMeta(metaJson);
        String errorJson = extractJsonObject(body, "error");
        DispatchError error = parseError(errorJson);

        // Parse triage metadata
        String triageJson = extractJsonObject(body, "triage");
        // null unless the reply has a "triage" object with a non-blank pattern.
        TriageInfo triage = parseTriage(triageJson);

        // Task/status fields (async dispatch)
        String status = extractJsonString(body, "status");
        String taskId = extractJsonString(body, "task_id");

        // Supply a generic error when the response is not ok and carries no error object.
        if (!ok && error == null) {
            // The code follows the status: 503 gives "server_error" and retryable true, 404 gives
            // "client_error" and retryable false, and anything below 400, such as 302 or the -1
            // from callDispatch, gives "unknown_error".
            String code = statusCode >= 500 ? "server_error" : (statusCode >= 400 ? "client_error" : "unknown_error");
            String msg = "Request failed with HTTP " + statusCode;
            String bodyMsg = extractJsonString(body, "message");
            if (!isEmpty(bodyMsg)) {
                msg = bodyMsg;
            } else if (body != null && body.length() > 0 && body.length() < 300) {
                msg += ": " + body.trim();
            }
            String traceId = extractJsonString(body, "trace_id");
            error = new DispatchError(code, msg, statusCode >= 500, traceId, null);
        }

        return new DispatchResponse(ok, agent, text, raw, error, statusCode, body, meta, triage, status, taskId);
    }

    /**
     * Parse a triage JSON object into a {@link TriageInfo} instance.
     * Returns {@code null} if the object or its pattern is missing.
     */
    private static TriageInfo parseTriage(String triageJson) {
        // Returns null for a missing or blank object, so the UI can treat null as "no triage".
        if (isEmpty(triageJson)) {
            return null;
        }
        String pattern = extractJsonString(triageJson, "pattern");
        if (isEmpty(pattern)) {
            return null;
        }
        String message = extractJsonString(triageJson, "message");
        boolean hedge = extractJsonBoolean(triageJson, "hedge", false);
        String intent = extractJsonString(triageJson, "intent");
        double confidence = 0.0;
        try {
            // confidence is read with the string reader and parsed as a double, so a quoted "0.8"
            // gives 0.8; text that does not parse leaves 0.0.
            String confStr = extractJsonString(triageJson, "confidence");
            if (!isEmpty(confStr)) {
                confidence = Double.parseDouble(confStr);
            }
        } catch (NumberFormatException ignored) {}

        // options is a JSON array - extract it by scanning between brackets
        List<String> options = new ArrayList<String>();
        // The array is taken from the first '[' after the "options" key up to the next ']', and
        // every non-empty quoted string inside becomes an option in order; a missing array leaves
        // an empty list.
        String optionsKey = "\"options\"";
        int keyIdx = triageJson.indexOf(optionsKey);
        if (keyIdx >= 0) {
            int arrStart = triageJson.indexOf('[', keyIdx);
            if (arrStart >= 0) {
                int arrEnd = triageJson.indexOf(']', arrStart);
                if (arrEnd > arrStart) {
                    String arrContent = triageJson.substring(arrStart + 1, arrEnd);
                    // Extract each quoted string
                    Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(arrContent);
                    while (m.find()) {
                        options.add(m.group(1));
                    }
                }
            }
        }

        return new TriageInfo(pattern, message, options, hedge, intent, confidence);
    }

    private static Map<String, String> parseMeta(String metaJson) {
        // Always returns a map, empty when the meta object is missing, so callers never need a
        // null check.
        Map<String, String> meta = new LinkedHashMap<String, String>();
        if (isEmpty(metaJson)) {
            return meta;
        }
        // Every "key":"value" string pair in the meta text, nested ones included, is added in
        // order of appearance; a repeated key keeps its last value.
        Matcher m = JSON_STRING_PAIR.matcher(metaJson);
        while (m.find()) {
            String key = jsonUnescape(m.group(1));
            String value = jsonUnescape(m.group(2));
            meta.put(key, value);
        }
        // Numeric fields are not matched by the string-pair pattern, so these two are read
        // separately and stored as text; for example "upstream_status": 502 becomes "502".
        Integer upstreamStatus = extractJsonInt(metaJson, "upstream_status");
        if (upstreamStatus != null) {
            meta.put("upstream_status", String.valueOf(upstreamStatus));
        }
        Long upstreamElapsed = extractJsonLong(metaJson, "upstream_elapsed_ms");
        if (upstreamElapsed != null) {
            meta.put("upstream_elapsed_ms", String.valueOf(upstreamElapsed));
        }
        return meta;
    }

    /**
     * Returns null when there is no error object; a present object always yields an error, even
     * with null code and message.
     */
    private static DispatchError parseError(String errorJson) {
        if (isEmpty(errorJson)) {
            return null;
        }
        String code = extractJsonString(errorJson, "code");
        String message = extractJsonString(errorJson, "message");
        Boolean retryable = extractJsonBooleanObj(errorJson, "retryable");
        String traceId = extractJsonString(errorJson, "trace_id");
        Integer upstreamStatus = extractJsonInt(errorJson, "upstream_status");
        return new DispatchError(code, message, retryable != null && retryable, traceId, upstreamStatus);
    }

    private static String buildDispatchPayload(String agent,
                                               String mode,
                                               String payloadInput,
                                               boolean payloadIsPlain,
                                               Map<String, String> options,
                                               String traceId) {
        // The envelope has the shape
        // {"agent":...,"mode":...,"payload":...,"enable_tools":true,"async_dispatch":true,"test_plan_context":{...},"metadata":{...}},
        // where mode, the two flags and the context are optional. Metadata is assembled first as
        // its own object and appended last.
        StringBuilder meta = new StringBuilder();
        meta.append('{');
        boolean first = true;
        // Session identifiers follow in a fixed order (trace, machine, HAR id, HAR file name,
        // user, project), each only when non-blank, with the first flag deciding commas.
        if (!isEmpty(traceId)) {
            meta.append("\"trace_id\":\"").append(jsonEscape(traceId)).append('"');
            first = false;
        }
        // Add session identifiers
        String machineId = DCAIAuthHelper.getMachineId();
        if (!isEmpty(machineId)) {
            if (!first) meta.append(',');
            meta.append("\"machine_id\":\"").append(jsonEscape(machineId)).append('"');
            first = false;
        }
        String harId = DCAIAuthHelper.getHarId();
        if (!isEmpty(harId)) {
            if (!first) meta.append(',');
            meta.append("\"har_id\":\"").append(jsonEscape(harId)).append('"');
            first = false;
        }
        String harFilename = DCAIAuthHelper.getHarFilename();
        if (!isEmpty(harFilename)) {
            if (!first) meta.append(',');
            meta.append("\"har_filename\":\"").append(jsonEscape(harFilename)).append('"');
            first = false;
        }
        // Add user_id
        String userId = DCAIAuthHelper.getUserId();
        if (!isEmpty(userId)) {
            if (!first) meta.append(',');
            meta.append("\"user_id\":\"").append(jsonEscape(userId)).append('"');
            first = false;
        }
        // Add project_id
        String projectId = DCAIAuthHelper.getProjectId();
        if (!isEmpty(projectId)) {
            if (!first) meta.append(',');
            meta.append("\"project_id\":\"").append(jsonEscape(projectId)).append('"');
            first = false;
        }
        // Caller options follow in map order as string values; blank keys, null values and keys
        // starting with "__" are left out. enable_tools and async_dispatch therefore appear both
        // here as "true" strings and as top-level booleans.
        if (options != null) {
            for (Map.Entry<String, String> entry : options.entrySet()) {
                if (isEmpty(entry.getKey()) || entry.getValue() == null) {
                    continue;
                }
                // Skip internal keys that shouldn't go to backend
                if (entry.getKey().startsWith("__")) {
                    continue;
                }
                if (!first) {
                    meta.append(',');
                }
                meta.append('"').append(jsonEscape(entry.getKey())).append('"').append(':')
                        .append('"').append(jsonEscape(entry.getValue())).append('"');
                first = false;
            }
        }
        meta.append('}');

        StringBuilder payloadJson = new StringBuilder();
        payloadJson.append('{')
                .append("\"agent\":\"").append(jsonEscape(agent)).append("\"");
        if (!isEmpty(mode)) {
            payloadJson.append(',').append("\"mode\":\"").append(jsonEscape(mode)).append("\"");
        }
        payloadJson.append(',').append("\"payload\":");
        // A plain payload is escaped into a JSON string; otherwise payloadInput is inserted as it
        // is and must already be a valid JSON value.
        if (payloadIsPlain) {
            payloadJson.append('"').append(jsonEscape(payloadInput)).append('"');
        } else {
            payloadJson.append(payloadInput);
        }
        // Add enable_tools flag if present in options
        if (options != null && "true".equals(options.get("enable_tools"))) {
            payloadJson.append(',').append("\"enable_tools\":true");
        }
        // Add async_dispatch flag if present in options
        if (options != null && "true".equals(options.get("async_dispatch"))) {
            payloadJson.append(',').append("\"async_dispatch\":true");
        }
        // Add test plan context if present in options (top-level field)
        if (options != null) {
            String testPlanContext = options.get("__test_plan_context__");
            // The context is embedded unquoted, so TestPlanContextBuilder must return a JSON
            // value; an empty string leaves the field out.
            if (testPlanContext != null && !testPlanContext.isEmpty()) {
                // testPlanContext is already a JSON string, embed directly
                payloadJson.append(',').append("\"test_plan_context\":").append(testPlanContext);
            }
        }
        payloadJson.append(',').append("\"metadata\":").append(meta)
                .append('}');
        return payloadJson.toString();
    }

    /**
     * Looks up the first occurrence of the quoted key anywhere in the text, nested or not, and
     * returns the value from '{' to its matching '}' inclusive. It returns null when the key is
     * absent or its value is not an object.
     */
    private static String extractJsonObject(String json, String key) {
        if (json == null || key == null) {
            return null;
        }
        String keyToken = "\"" + key + "\"";
        int idx = json.indexOf(keyToken);
        if (idx < 0) {
            return null;
        }
        int colon = json.indexOf(':', idx + keyToken.length());
        if (colon < 0) {
            return null;
        }
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        // Only whitespace may sit between the colon and the brace; any other value type returns
        // null.
        if (i >= json.length() || json.charAt(i) != '{') {
            return null;
        }
        // An unbalanced object, for example a cut-off body, gives -1 and therefore null.
        int end = findMatchingBracket(json, i, '{', '}');
        if (end < 0) {
            return null;
        }
        return json.substring(i, end + 1);
    }

    /**
     * Falls back whenever the key is missing or its value is not a bare true/false literal.
     */
    private static boolean extractJsonBoolean(String json, String key, boolean fallback) {
        Boolean value = extractJsonBooleanObj(json, key);
        return value == null ? fallback : value.booleanValue();
    }

    private static Boolean extractJsonBooleanObj(String json, String key) {
        if (json == null || key == null) {
            return null;
        }
        String keyToken = "\"" + key + "\"";
        int idx = json.indexOf(keyToken);
        if (idx < 0) {
            return null;
        }
        int colon = json.indexOf(':', idx + keyToken.length());
        if (colon < 0) {
            return null;
        }
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        if (i >= json.length()) {
            return null;
        }
        // Matches bare literals only: "flag": true gives TRUE, while a quoted "true" or a number
        // gives null.
        if (json.startsWith("true", i)) {
            return Boolean.TRUE;
        }
        if (json.startsWith("false", i)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Has package access rather than private, so other classes in this package can call it as
     * well.
     */
    static Integer extractJsonInt(String json, String key) {
        if (json == null || key == null) {
            return null;
        }
        String keyToken = "\"" + key + "\"";
        int idx = json.indexOf(keyToken);
        if (idx < 0) {
            return null;
        }
        int colon = json.indexOf(':', idx + keyToken.length());
        if (colon < 0) {
            return null;
        }
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        int start = i;
        // Collects the run of digits and minus signs after the colon: "-12" gives -12, and 3.5
        // stops at the dot and gives 3. A quoted number stops at once and gives null, and a value
        // too large for int, such as 9999999999, fails to parse and gives null.
        while (i < json.length() && (Character.isDigit(json.charAt(i)) || json.charAt(i) == '-')) {
            i++;
        }
        if (i > start) {
            try {
                return Integer.parseInt(json.substring(start, i));
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Same scan as extractJsonInt but parsed as long, so a value like 9999999999 ms is kept.
     */
    private static Long extractJsonLong(String json, String key) {
        if (json == null || key == null) {
            return null;
        }
        String keyToken = "\"" + key + "\"";
        int idx = json.indexOf(keyToken);
        if (idx < 0) {
            return null;
        }
        int colon = json.indexOf(':', idx + keyToken.length());
        if (colon < 0) {
            return null;
        }
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        int start = i;
        while (i < json.length() && (Character.isDigit(json.charAt(i)) || json.charAt(i) == '-')) {
            i++;
        }
        if (i > start) {
            try {
                return Long.parseLong(json.substring(start, i));
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the decoded text between the first quote after the key's colon and the next
     * unescaped quote; null when the key, the colon or any quote is missing.
     */
    private static String extractJsonString(String json, String key) {
        if (json == null || key == null) {
            return null;
        }
        String keyToken = "\"" + key + "\"";
        int idx = json.indexOf(keyToken);
        if (idx < 0) {
            return null;
        }
        int colon = json.indexOf(':', idx + keyToken.length());
        if (colon < 0) {
            return null;
        }
        // The next quote is taken even if the value itself is not a string, so for an object value
        // this yields the first string inside it.
        int quote = json.indexOf('"', colon + 1);
        if (quote < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // escape marks that the previous character was a backslash, so the next one is decoded
        // rather than copied or treated as a closing quote.
        boolean escape = false;
        for (int i = quote + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escape) {
                switch (c) {
                    case '"':
                        sb.append('"');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        if (i + 4 < json.length()) {
                            String hex = json.substring(i + 1, i + 5);
                            try {
                                int code = Integer.parseInt(hex, 16);
                                sb.append((char) code);
                            } catch (Exception ignored) {
                                sb.append('u').append(hex);
                            }
                            // Moves past the four hex digits so the loop's i++ lands on the next
                            // character.
                            i += 4;
                        }
                        break;
                    default:
                        sb.append(c);
                        break;
                }
                escape = false;
                continue;
            }
            if (c == '\\') {
                escape = true;
            } else if (c == '"') {
                // The first unescaped quote ends the value; if none is found, the rest of the text
                // is returned.
                break;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * startIndex must point at an open character. Depth is counted while text inside strings is
     * skipped with escape tracking, so in {"a":"}"} the brace inside the string is ignored and the
     * index of the last '}' is returned.
     */
    private static int findMatchingBracket(String json, int startIndex, char open, char close) {
        int depth = 0;
        boolean inString = false;
        boolean escape = false;
        for (int i = startIndex; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (escape) {
                    escape = false;
                } else if (c == '\\') {
                    escape = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
                continue;
            }
            if (c == open) {
                depth++;
                continue;
            }
            if (c == close) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        // -1 means the open character was never balanced before the end of the text.
        return -1;
    }

    /**
     * Writes "key":"value" only for a non-blank value and returns the updated first flag. For
     * example, with first=true and a null value, it returns true and writes nothing; a later
     * non-blank field then gets no leading comma and returns false.
     */
    private static boolean appendJsonField(StringBuilder sb, String key, String value, boolean first) {
        if (isEmpty(value)) {
            return first;
        }
        if (!first) {
            sb.append(',');
        }
        sb.append('"').append(jsonEscape(key)).append('"').append(':')
                .append('"').append(jsonEscape(value)).append('"');
        return false;
    }

    /**
     * A null input becomes an empty string, so callers can pass nulls straight in.
     */
    private static String jsonEscape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Decodes the same escapes as extractJsonString but over the whole string with no closing
     * quote; null stays null.
     */
    private static String jsonUnescape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean escape = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (escape) {
                switch (c) {
                    case '"':
                        sb.append('"');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        if (i + 4 < s.length()) {
                            String hex = s.substring(i + 1, i + 5);
                            try {
                                int code = Integer.parseInt(hex, 16);
                                sb.append((char) code);
                            } catch (Exception ignored) {
                                sb.append('u').append(hex);
                            }
                            i += 4;
                        }
                        break;
                    default:
                        sb.append(c);
                        break;
                }
                escape = false;
                continue;
            }
            if (c == '\\') {
                escape = true;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the trimmed property or null; any Throwable from the property lookup also gives
     * null.
     */
    private static String propTrim(String key) {
        try {
            String value = JMeterUtils.getProperty(key);
            return value == null ? null : value.trim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Missing, blank or unparseable values all fall back. For example " 3 " gives 3, while "abc"
     * or an empty value gives the fallback.
     */
    private static int propInt(String key, int fallback) {
        try {
            String value = JMeterUtils.getProperty(key);
            if (value == null) {
                return fallback;
            }
            value = value.trim();
            if (value.isEmpty()) {
                return fallback;
            }
            return Integer.parseInt(value);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Whitespace-only strings count as empty, so optional fields such as "  " are left out.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Turns null into "" so string building never writes the word null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    // ==================== Correlation Escalation Constants ====================

    
    /** Max characters for candidate_value in escalation payload */
    private static final int ESCALATION_VALUE_MAX = 500;
    
    /** Max characters for sample_context in escalation payload */
    private static final int ESCALATION_CONTEXT_MAX = 6000;
    
    /** Max characters for Carrie's full JSON in escalation payload */
    private static final int ESCALATION_JSON_MAX = 3000;

    // ==================== [START] Correlation Escalation Helpers ====================

    /**
     * Truncates text for escalation payloads.
     *
     * @param text Text to truncate (may be null)
     * @param maxLength Maximum length to allow
     * @return Truncated text with indicator if needed, or original if null/short enough
     */
    private static String truncateForEscalation(String text, int maxLength) {
        // A null input stays null, so appendJsonField can still skip the field.
        if (text == null) {
            return null;
        }
        if (text.length() <= maxLength) {
            return text;
        }
        // The result keeps the first maxLength characters plus a suffix, so it can be longer than
        // maxLength. For example, a 700-character value with max 500 gives 500 characters followed
        // by "...[truncated, 700 chars total]".
        return text.substring(0, maxLength) + "...[truncated, " + text.length() + " chars total]";
    }
    // ==================== [END] Correlation Escalation Helpers ====================

    // ==================== [START] Mutation Verdict Transport ====================
    /**
     * Sends an already-classified mutation verdict to the backend.
     *
     * @param verdict Classified verdict
     * @param entry The MutationJournalEntry that was the subject of this verdict
     * @param domain The target domain (passed to backend)
     * @return true if sent successfully, false if failed
     */
    public static boolean sendMutationVerdict(String verdict, MutationJournalEntry entry, String domain) {
        // Returns false instead of throwing on any failure, so callers need only check the
        // boolean. It sends directly rather than through callDispatch, so there is no retry, no
        // session token and no busy indicator.
        try {
            String apiKey = DCAIAuthHelper.getRequiredApiKey();
            
            // Derive the mutation-verdict endpoint from the dispatch URL
            String dispatchUrl = DCAIAuthHelper.getDispatchEndpointUrl();
            String verdictUrl;
            // The "/api/agent/dispatch" form is tried first, so a path like "/api/agent/dispatch"
            // becomes "/api/agent/mutation-verdict"; a URL containing neither form is rejected
            // before any request is made.
            if (dispatchUrl.contains("/api/agent/dispatch")) {
                verdictUrl = dispatchUrl.replace("/api/agent/dispatch", "/api/agent/mutation-verdict");
            } else if (dispatchUrl.contains("/agent/dispatch")) {
                verdictUrl = dispatchUrl.replace("/agent/dispatch", "/agent/mutation-verdict");
            } else {
                log.warn("[AgentComms] Cannot derive verdict URL from dispatch URL: {}", dispatchUrl);
                return false;
            }
            
            // The body has the shape
            // {"verdict":...,"mutation":{...},"before_state":{...},"after_state":{...},"user_id":...,"org_id":"_global","domain":...,"agent":"george",...},
            // with the optional parts left out when empty.
            StringBuilder json = new StringBuilder(1024);
            json.append('{');
            
            // Core verdict
            appendJsonField(json, "verdict", verdict, true);
            
            // Embedded mutation data
            json.append(",\"mutation\":{");
            // The first flag restarts for the nested mutation object so its first written field
            // gets no leading comma.
            boolean first = true;
            first = appendJsonField(json, "op", entry.op, first);
            first = appendJsonField(json, "element_type", entry.elementType, first);
            first = appendJsonField(json, "element_name", entry.elementName, first);
            first = appendJsonField(json, "element_origin", entry.elementOrigin, first);
            // The return value is dropped because confidence always follows with its own leading
            // comma.
            appendJsonField(json, "element_ref", entry.ref, first);
            // Confidence is a number, not string
            json.append(",\"confidence\":");
            // Written unquoted through StringBuilder.append, so the backend receives it as a JSON
            // number.
            json.append(entry.confidence);
            // Passes false because confidence has already been written, so purpose, when
            // non-blank, needs a comma.
            appendJsonField(json, "purpose", entry.purpose, false);
            json.append('}');
            
            // Before/after state maps
            if (entry.beforeState != null && !entry.beforeState.isEmpty()) {
                // Each state map is written only when non-null and non-empty, as a nested object
                // of string values.
                json.append(",\"before_state\":");
                appendStringMap(json, entry.beforeState);
            }
            if (entry.afterState != null && !entry.afterState.isEmpty()) {
                json.append(",\"after_state\":");
                appendStringMap(json, entry.afterState);
            }
            
            // User context (API key as user_id)
            String userId = DCAIAuthHelper.getApiKey();
            if (!isEmpty(userId)) {
                appendJsonField(json, "user_id", userId, false);
            }
            // org_id is always the fixed value "_global"; the optional domain, agent and session
            // fields follow.
            appendJsonField(json, "org_id", "_global", false);
            
            // Domain (passed to backend)
            if (!isEmpty(domain)) {
                appendJsonField(json, "domain", domain, false);
            }
            
            // Additional metadata
            appendJsonField(json, "agent", "george", false);
            
            // Session context
            String harFilename = DCAIAuthHelper.getHarFilename();
            if (!isEmpty(harFilename)) {
                appendJsonField(json, "har_filename", harFilename, false);
            }
            String projectId = DCAIAuthHelper.getProjectId();
            if (!isEmpty(projectId)) {
                appendJsonField(json, "project_id", projectId, false);
            }
            
            json.append('}');
            
            // Send the request
            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
            
            // Verdicts use fixed timeouts of 10 s to connect and 15 s for the request, independent
            // of the dispatch properties.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(URI.create(verdictUrl))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.toString(), StandardCharsets.UTF_8));
            
            DCAIAuthHelper.applyAuthHeader(requestBuilder, apiKey);
            
            HttpResponse<String> resp = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            
            // Only an exact 200 counts as sent; any other status, including other 2xx codes, is
            // logged with its body and returns false.
            if (resp.statusCode() == 200) {
                log.info("[AgentComms] Mutation verdict sent: {} for {} ({})", verdict, entry.ref, entry.op);
                return true;
            } else {
                log.warn("[AgentComms] Mutation verdict failed: HTTP {} \u2014 {}", resp.statusCode(), resp.body());
                return false;
            }
        } catch (Exception ex) {
            // Any exception, from the key lookup through sending, is logged with its stack trace
            // and reported as false.
            log.error("[AgentComms] Failed to send mutation verdict: {}", ex.getMessage(), ex);
            return false;
        }
    }
    
    /**
     * Helper to append a JSON object from a String map to the StringBuilder.
     */
    private static void appendStringMap(StringBuilder sb, Map<String, String> map) {
        // Writes the map as a flat JSON object in iteration order; keys and values are escaped,
        // and a null value becomes "" through jsonEscape. The map must be non-null, which the
        // callers check.
        sb.append('{');
        boolean firstEntry = true;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!firstEntry) {
                sb.append(',');
            }
            sb.append('"').append(jsonEscape(entry.getKey())).append("\":\"")
              .append(jsonEscape(entry.getValue())).append('"');
            firstEntry = false;
        }
        sb.append('}');
    }
    // ==================== [END] Mutation Verdict Transport ====================
}
