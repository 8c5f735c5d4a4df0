/*
 * Loads a set of numeric tuning values from the server's /api/config/thresholds endpoint and
 * serves them through one shared instance. The first getter call runs initialize(), which sends an
 * HTTP GET, pulls each value out of the response body by key with a regex, and records the outcome
 * in fetchFailed. Every getter goes through ensureInitialized(), so after a failed fetch all
 * getters throw rather than return unset markers. refresh() clears the cache state to force a new
 * fetch, and isFromServer() reports the outcome without fetching.
 */
package com.company;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches and caches thresholds from the server.
 */
public final class ThresholdConfig {
    private static final Logger log = LoggerFactory.getLogger(ThresholdConfig.class);
    /**
     * Created eagerly at class load; the private constructor makes this the only instance.
     */
    private static final ThresholdConfig INSTANCE = new ThresholdConfig();
    /**
     * 5 * 60 * 1000 = 300,000 ms, the window in which a repeat initialize() call does nothing.
     */
    private static final long CACHE_DURATION_MS = 5 * 60 * 1000L;
    /**
     * Applied both as the connect timeout and as the whole-request timeout.
     */
    private static final int FETCH_TIMEOUT_SECONDS = 10;
    /**
     * Set once any fetch attempt ends, successful or not; fetchFailed records which.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicLong lastFetchTime = new AtomicLong(0);
    private volatile boolean fetchFailed = false;
    /**
     * NaN for doubles and -1 for ints mean the server never supplied the value; a successful
     * response lacking a key leaves the marker, and the getter returns it unchanged.
     */
    private volatile double lowUniquenessThreshold = Double.NaN;
    private volatile int hintSnippetRadius = -1;
    private volatile int boundaryProximityChars = -1;
    private volatile double defaultUniquenessEntropyFallback = Double.NaN;
    private volatile double defaultUniquenessNoEntropy = Double.NaN;
    private volatile double defaultUniquenessLmTracked = Double.NaN;
    private volatile double defaultUniquenessNotFound = Double.NaN;
    private volatile double confidenceSmartMatchFallback = Double.NaN;
    private volatile double confidenceBoundaryReplacement = Double.NaN;
    private volatile double confidenceHarSearchBoundary = Double.NaN;
    private volatile double truncationRatioThreshold = Double.NaN;
    private volatile double significantDiffRatioThreshold = Double.NaN;
    private volatile double xpathHashPerfect = Double.NaN;
    private volatile double xpathHashDiffers = Double.NaN;
    private volatile double identityBase = Double.NaN;
    private volatile double testnameBonus = Double.NaN;
    private volatile double testclassBonus = Double.NaN;
    private volatile double parentBonus = Double.NaN;
    private volatile double contentHashMatch = Double.NaN;
    private volatile double fuzzyMinimum = Double.NaN;
    private volatile double classExact = Double.NaN;
    private volatile double classPartialMult = Double.NaN;
    private volatile double nameExact = Double.NaN;
    private volatile double namePartialMult = Double.NaN;
    private volatile int promptMaxErrorLength = -1;
    private volatile int promptMaxScriptLength = -1;
    private volatile int promptMaxInstructionLength = -1;

    private ThresholdConfig() {}

    public static ThresholdConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches and stores all values unless an attempt is already recorded within the cache window;
     * every error path sets fetchFailed instead of propagating.
     */
    public void initialize() {
        long now = System.currentTimeMillis();
        // Example: after a fetch at t, a call at t + 299,999 ms returns here, while a call at t +
        // 300,000 ms fetches again.
        if (initialized.get() && (now - lastFetchTime.get()) < CACHE_DURATION_MS) {
            return;
        }
        try {
            String baseUrl = DCAIAuthHelper.getApiBaseUrl();
            if (baseUrl == null || baseUrl.isEmpty()) {
                log.error("[ThresholdConfig] No base URL available — server connection required");
                fetchFailed = true;
                // Marks the attempt as done so getters throw rather than retry, but returns before
                // lastFetchTime is updated.
                initialized.set(true);
                return;
            }
            String url = baseUrl + "/api/config/thresholds";
            log.info("[ThresholdConfig] Fetching config from {}", url);
            // A new client is built on every call; nothing is reused between fetches.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(FETCH_TIMEOUT_SECONDS)).build();
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(FETCH_TIMEOUT_SECONDS)).GET().build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Only status 200 counts as success; any other status leaves the fields with whatever
            // values they already had.
            if (response.statusCode() == 200) {
                parseConfig(response.body());
                // parseConfig catches its own errors, so the fetch counts as successful even when
                // some keys were missing or unreadable.
                fetchFailed = false;
                log.info("[ThresholdConfig] Config loaded successfully (lowUniqueness={}, hintRadius={})", lowUniquenessThreshold, hintSnippetRadius);
            } else {
                log.warn("[ThresholdConfig] Server returned {}, using defaults", response.statusCode());
                fetchFailed = true;
            }
        } catch (Exception e) {
            log.warn("[ThresholdConfig] Failed to fetch config: {}, using defaults", e.getMessage());
            fetchFailed = true;
            // Keeps an interrupt visible to the caller.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        // Reached after success and after every caught failure; the stored time is taken before
        // the request, so the cache window starts when the fetch began.
        initialized.set(true);
        lastFetchTime.set(now);
    }

    /**
     * Reads each key separately and passes the field's current value as the fallback, so an absent
     * key keeps the previous value or the unset marker.
     */
    private void parseConfig(String json) {
        try {
            lowUniquenessThreshold = extractDouble(json, "low_uniqueness_threshold", lowUniquenessThreshold);
            hintSnippetRadius = extractInt(json, "hint_snippet_radius", hintSnippetRadius);
            boundaryProximityChars = extractInt(json, "boundary_proximity_chars", boundaryProximityChars);
            defaultUniquenessEntropyFallback = extractDouble(json, "entropy_fallback", defaultUniquenessEntropyFallback);
            defaultUniquenessNoEntropy = extractDouble(json, "no_entropy", defaultUniquenessNoEntropy);
            defaultUniquenessLmTracked = extractDouble(json, "lm_tracked", defaultUniquenessLmTracked);
            defaultUniquenessNotFound = extractDouble(json, "not_found", defaultUniquenessNotFound);
            confidenceSmartMatchFallback = extractDouble(json, "smart_match_fallback", confidenceSmartMatchFallback);
            confidenceBoundaryReplacement = extractDouble(json, "boundary_replacement", confidenceBoundaryReplacement);
            confidenceHarSearchBoundary = extractDouble(json, "har_search_boundary", confidenceHarSearchBoundary);
            truncationRatioThreshold = extractDouble(json, "truncation_ratio", truncationRatioThreshold);
            significantDiffRatioThreshold = extractDouble(json, "significant_diff_ratio", significantDiffRatioThreshold);
            xpathHashPerfect = extractDouble(json, "xpath_hash_perfect", xpathHashPerfect);
            xpathHashDiffers = extractDouble(json, "xpath_hash_differs", xpathHashDiffers);
            identityBase = extractDouble(json, "identity_base", identityBase);
            testnameBonus = extractDouble(json, "testname_bonus", testnameBonus);
            testclassBonus = extractDouble(json, "testclass_bonus", testclassBonus);
            parentBonus = extractDouble(json, "parent_bonus", parentBonus);
            contentHashMatch = extractDouble(json, "content_hash_match", contentHashMatch);
            fuzzyMinimum = extractDouble(json, "fuzzy_minimum", fuzzyMinimum);
            classExact = extractDouble(json, "class_exact", classExact);
            classPartialMult = extractDouble(json, "class_partial_mult", classPartialMult);
            nameExact = extractDouble(json, "name_exact", nameExact);
            namePartialMult = extractDouble(json, "name_partial_mult", namePartialMult);
            promptMaxErrorLength = extractInt(json, "max_error_length", promptMaxErrorLength);
            promptMaxScriptLength = extractInt(json, "max_script_length", promptMaxScriptLength);
            promptMaxInstructionLength = extractInt(json, "max_instruction_length", promptMaxInstructionLength);
        } catch (Exception e) {
            log.warn("[ThresholdConfig] Error parsing config: {}", e.getMessage());
        }
    }

    /**
     * Searches the raw text for the first "key": number pair anywhere in it, including nested
     * objects, and returns defaultValue when nothing matches or parsing throws.
     */
    private double extractDouble(String json, String key, double defaultValue) {
        try {
            // The capture holds only digits and dots: "truncation_ratio": 0.75 yields 0.75, a
            // negative value does not match at all, and "1e-3" captures just "1"; "1.2.3" matches
            // but fails to parse and falls back.
            Pattern pattern = Pattern.compile("\"" + key + "\":\\s*([0-9.]+)");
            Matcher matcher = pattern.matcher(json);
            if (matcher.find()) {
                return Double.parseDouble(matcher.group(1));
            }
        } catch (Exception e) {
        }
        return defaultValue;
    }

    private int extractInt(String json, String key, int defaultValue) {
        try {
            // Digits only, so "hint_snippet_radius": 3.5 captures "3" and returns 3; a run of
            // digits too large for an int makes parseInt throw, giving defaultValue.
            Pattern pattern = Pattern.compile("\"" + key + "\":\\s*([0-9]+)");
            Matcher matcher = pattern.matcher(json);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Each getter checks initialization and failure before returning the field; none triggers a
     * refetch once an attempt is recorded, whatever the cache age.
     */
    public double getLowUniquenessThreshold() { ensureInitialized(); return lowUniquenessThreshold; }
    public int getHintSnippetRadius() { ensureInitialized(); return hintSnippetRadius; }
    public int getBoundaryProximityChars() { ensureInitialized(); return boundaryProximityChars; }
    public double getDefaultUniquenessEntropyFallback() { ensureInitialized(); return defaultUniquenessEntropyFallback; }
    public double getDefaultUniquenessNoEntropy() { ensureInitialized(); return defaultUniquenessNoEntropy; }
    public double getDefaultUniquenessLmTracked() { ensureInitialized(); return defaultUniquenessLmTracked; }
    public double getDefaultUniquenessNotFound() { ensureInitialized(); return defaultUniquenessNotFound; }
    public double getConfidenceSmartMatchFallback() { ensureInitialized(); return confidenceSmartMatchFallback; }
    public double getConfidenceBoundaryReplacement() { ensureInitialized(); return confidenceBoundaryReplacement; }
    public double getConfidenceHarSearchBoundary() { ensureInitialized(); return confidenceHarSearchBoundary; }
    public double getTruncationRatioThreshold() { ensureInitialized(); return truncationRatioThreshold; }
    public double getSignificantDiffRatioThreshold() { ensureInitialized(); return significantDiffRatioThreshold; }
    public double getXpathHashPerfect() { ensureInitialized(); return xpathHashPerfect; }
    public double getXpathHashDiffers() { ensureInitialized(); return xpathHashDiffers; }
    public double getIdentityBase() { ensureInitialized(); return identityBase; }
    public double getTestnameBonus() { ensureInitialized(); return testnameBonus; }
    public double getTestclassBonus() { ensureInitialized(); return testclassBonus; }
    public double getParentBonus() { ensureInitialized(); return parentBonus; }
    public double getContentHashMatch() { ensureInitialized(); return contentHashMatch; }
    public double getFuzzyMinimum() { ensureInitialized(); return fuzzyMinimum; }
    public double getClassExact() { ensureInitialized(); return classExact; }
    public double getClassPartialMult() { ensureInitialized(); return classPartialMult; }
    public double getNameExact() { ensureInitialized(); return nameExact; }
    public double getNamePartialMult() { ensureInitialized(); return namePartialMult; }
    public int getPromptMaxErrorLength() { ensureInitialized(); return promptMaxErrorLength; }
    public int getPromptMaxScriptLength() { ensureInitialized(); return promptMaxScriptLength; }
    public int getPromptMaxInstructionLength() { ensureInitialized(); return promptMaxInstructionLength; }

    /**
     * Runs initialize() only when no attempt has been recorded, so an expired cache is not renewed
     * here; callers must call initialize() or refresh() for that.
     */
    private void ensureInitialized() {
        if (!initialized.get()) {
            initialize();
        }
        if (fetchFailed) {
            // Thrown on every getter call after a failed fetch, until a later initialize() or
            // refresh() succeeds.
            throw new IllegalStateException(
                "GarsaVan server connection required. Threshold configuration could not be loaded. " +
                "Please check your internet connection and ensure the GarsaVan server is reachable.");
        }
    }

    /**
     * Reads state only and never triggers a fetch; it is false before the first attempt and after
     * any failure.
     */
    public boolean isFromServer() {
        return initialized.get() && !fetchFailed;
    }

    /**
     * Zeroing the timestamp and clearing the flag makes the cache check in initialize() fail, so a
     * fetch is always attempted.
     */
    public void refresh() {
        lastFetchTime.set(0);
        initialized.set(false);
        initialize();
    }
}
