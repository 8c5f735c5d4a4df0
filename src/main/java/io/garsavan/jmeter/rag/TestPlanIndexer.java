/*
 * Incrementally indexes a JMX test plan on a remote service. It builds a position map of chunks
 * with content hashes and compares it with an in-memory map of the chunk ids and hashes that were
 * last sent successfully, so only the changes are sent. indexTestPlan checks its inputs, notifies
 * listeners and works out the dirty and deleted chunks. syncDirtyChunks then tries a JSON
 * sync-changes POST and falls back to a multipart full-index POST, and the cache is rewritten only
 * when one of them succeeds. indexTestPlanAsync queues the same work on one daemon thread, so
 * queued runs go one at a time and share the cache. Each HTTP send makes up to three attempts,
 * with a wait that starts at one second and doubles.
 */
package io.garsavan.jmeter.rag;

import com.company.DCAIAuthHelper;

import io.garsavan.jmeter.rag.model.PositionMap;
import io.garsavan.jmeter.rag.model.PositionMapEntry;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages RAG (Retrieval Augmented Generation) indexation of JMX test plans to har-service.
 *
 * Features:
 * - Position Map generation with content hashing
 * - Dirty chunk detection (compare content hashes)
 * - Deleted chunk detection (compare chunk IDs between loads)
 * - Incremental synchronization via /api/test-plan/sync-changes
 * - Full indexation fallback via multipart /api/test-plan/index
 * - Retry with exponential backoff (3 attempts)
 * - Asynchronous execution on a background thread
 */
public class TestPlanIndexer {

    private static final Logger log = LoggerFactory.getLogger(TestPlanIndexer.class);
    /**
     * Read once when the class loads, from the system property dcai.verbose.debug, which defaults
     * to false. When it is true, most steps log at info level. Setting the property after the
     * class has loaded has no effect.
     */
    private static final boolean VERBOSE_DEBUG = Boolean.parseBoolean(
        System.getProperty("dcai.verbose.debug", "false")
    );

    /**
     * Both paths are appended directly to harServiceUrl. resolveHarServiceUrl strips trailing
     * slashes, so the joined URL has a single slash. A URL passed to the two-argument constructor
     * is used exactly as given.
     */
    private static final String INDEX_ENDPOINT = "/api/test-plan/index";
    private static final String SYNC_CHANGES_ENDPOINT = "/api/test-plan/sync-changes";
    /**
     * Counts total attempts, not retries after the first: three requests with at most two waits
     * between them.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * The wait before the second attempt is 1000 ms, and the wait before the third is 1000 × 2.0 =
     * 2000 ms. Nothing is waited after the last attempt, so the retry sleeps add at most 3 seconds
     * to the request timeouts.
     */
    private static final long INITIAL_BACKOFF_MS = 1000;
    private static final double BACKOFF_MULTIPLIER = 2.0;

    /**
     * A single thread, so asynchronous indexing requests run strictly one after another in the
     * order they were submitted.
     */
    private final ExecutorService executorService;
    /**
     * Records, for each chunk id, the content hash from the last successful sync. Dirty and
     * deleted detection read it, and syncDirtyChunks and updateCache write it. It is a concurrent
     * map because the background thread and any caller of the public synchronous methods can reach
     * it.
     */
    private final Map<String, String> indexedChunkCache; // Cache: chunkId -> contentHash
    /**
     * A copy-on-write list, so the notification loops iterate over a snapshot while listeners are
     * added or removed from other threads.
     */
    private final CopyOnWriteArrayList<IndexingListener> listeners;
    private final String harServiceUrl;
    private final boolean enabled;
    /**
     * Resolved once at construction and never null: it holds either a trimmed key or an empty
     * string.
     */
    private final String apiKey;

    // Shared singleton instance
    private static TestPlanIndexer instance;

    /**
     * Synchronized, so concurrent first calls create only one instance. It is built with the
     * no-argument constructor, so the system properties as they stand at the first call fix its
     * URL, enabled flag and key for the instance's lifetime.
     */
    public static synchronized TestPlanIndexer getInstance() {
        if (VERBOSE_DEBUG) {
            log.info("[RAG] TestPlanIndexer.getInstance() called - instance exists: {}", instance != null);
        }
        if (instance == null) {
            instance = new TestPlanIndexer();
        }
        return instance;
    }

    /**
     * Context for indexing - contains user and project information.
     */
    public static class IndexContext {
        /**
         * indexTestPlan requires userId and projectId to be non-null and non-empty. harId and
         * harFilename are optional: the JSON sync omits them only when they are null, while the
         * multipart request also omits them when they are empty.
         */
        public final String userId;
        public final String projectId;
        public final String harId;
        public final String harFilename;

        public IndexContext(String userId, String projectId, String harId, String harFilename) {
            this.userId = userId;
            this.projectId = projectId;
            this.harId = harId;
            this.harFilename = harFilename;
        }

        @Override
        public String toString() {
            // harFilename is left out of this text, so log lines show only the three ids.
            return "IndexContext{userId='" + userId + "', projectId='" + projectId + "', harId='" + harId + "'}";
        }
    }

    /**
     * Callbacks run on whatever thread executes indexTestPlan, which is the background thread for
     * the asynchronous entry points. Exceptions thrown by a listener are caught and logged at
     * debug level.
     */
    public interface IndexingListener {
        void onIndexingStarted(File jmxFile);
        /**
         * chunkCount is the number of dirty chunks found, not the total number of entries. It is 0
         * when the run fails before detection or finds nothing to sync.
         */
        void onIndexingCompleted(File jmxFile, boolean success, int chunkCount);
    }

    public TestPlanIndexer() {
        // har.service.enabled defaults to "true". Any value other than a case-insensitive "true"
        // disables every indexing entry point.
        this(resolveHarServiceUrl(), Boolean.parseBoolean(System.getProperty("har.service.enabled", "true")));
    }

    public TestPlanIndexer(String harServiceUrl, boolean enabled) {
        this.harServiceUrl = harServiceUrl;
        this.enabled = enabled;
        this.apiKey = resolveApiKey();
        // One named daemon thread executes every task queued by indexTestPlanAsync.
        this.executorService = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "TestPlanIndexer-Background");
            thread.setDaemon(true); // Daemon thread, doesn't block JVM shutdown
            return thread;
        });
        // The cache starts empty, so the first run marks every chunk as dirty and reports none as
        // deleted.
        this.indexedChunkCache = new ConcurrentHashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();

        log.info("TestPlanIndexer initialized: enabled={}, harServiceUrl={}", enabled, harServiceUrl);
        if (VERBOSE_DEBUG) {
            log.info("[RAG] har-service URL source: {}", resolveHarServiceUrlSource());
        }
        if (VERBOSE_DEBUG) {
            // Only whether a non-empty key exists is logged, never the key itself.
            log.info("[RAG] API key configured: {}", apiKey != null && !apiKey.isEmpty());
        }
    }

    /**
     * Launches asynchronous indexation on the background thread.
     *
     * @param jmxFile JMX test plan file to index
     */
    public void indexTestPlanAsync(File jmxFile) {
        // A null context fails the required-field check in indexTestPlan. A run started this way,
        // with indexing enabled and the file present, only logs an error and fires no listener
        // events.
        indexTestPlanAsync(jmxFile, null);
    }

    /**
     * Launches asynchronous indexation on the background thread.
     *
     * @param jmxFile JMX test plan file to index
     * @param context Indexing context with user/project info
     */
    public void indexTestPlanAsync(File jmxFile, IndexContext context) {
        if (VERBOSE_DEBUG) {
            log.info("[RAG] indexTestPlanAsync called with file: {}, context: {}",
                jmxFile != null ? jmxFile.getAbsolutePath() : "null", context);
        }
        // Checking here keeps a disabled indexer from queueing anything. indexTestPlan checks the
        // same flag again.
        if (!enabled) {
            log.warn("[RAG] TestPlanIndexer is disabled, skipping indexation");
            return;
        }
        if (VERBOSE_DEBUG) {
            log.info("[RAG] Submitting indexing task to executor service...");
        }

        // The returned Future is not kept. Every Exception is caught inside the task, so a failure
        // reaches only the log and the listeners.
        executorService.submit(() -> {
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Background indexing task started for: {}", jmxFile.getAbsolutePath());
            }
            try {
                // The boolean result is used only for the verbose log. Callers that need the
                // outcome must register an IndexingListener.
                boolean result = indexTestPlan(jmxFile, context);
                if (VERBOSE_DEBUG) {
                    log.info("[RAG] Background indexing task completed with result: {}", result);
                }
            } catch (Exception e) {
                log.error("[RAG] Error during test plan indexing", e);
            }
        });
        if (VERBOSE_DEBUG) {
            log.info("[RAG] Indexing task submitted successfully");
        }
    }

    /**
     * Indexes a test plan synchronously.
     *
     * @param jmxFile JMX file to index
     * @return true if indexation succeeded, false otherwise
     */
    public boolean indexTestPlan(File jmxFile) {
        // Passes a null context, which the required-field check in indexTestPlan rejects before
        // any listener is notified.
        return indexTestPlan(jmxFile, null);
    }

    /**
     * Indexes a test plan synchronously.
     *
     * @param jmxFile JMX file to index
     * @param context Indexing context with user/project info
     * @return true if indexation succeeded, false otherwise
     */
    public boolean indexTestPlan(File jmxFile, IndexContext context) {
        if (VERBOSE_DEBUG) {
            log.info("[RAG] indexTestPlan called - enabled: {}, file: {}, context: {}",
                enabled, jmxFile != null ? jmxFile.getAbsolutePath() : "null", context);
        }
        // The enabled, file and context checks all return false before notifyIndexingStarted, so
        // listeners hear nothing about rejected calls.
        if (!enabled) {
            log.warn("[RAG] TestPlanIndexer is disabled, skipping indexation");
            return false;
        }

        if (jmxFile == null || !jmxFile.exists()) {
            log.warn("[RAG] No JMX file to index - null: {}, exists: {}",
                jmxFile == null, jmxFile != null && jmxFile.exists());
            return false;
        }

        // Require context with userId and projectId
        if (context == null || context.userId == null || context.userId.isEmpty() ||
            context.projectId == null || context.projectId.isEmpty()) {
            log.error("[RAG] IndexContext missing required fields (userId, projectId). Context: {}", context);
            return false;
        }

        // notified pairs every completion event with an earlier start event. Listener exceptions
        // are caught inside notifyIndexingStarted, so the flag is set whenever that loop finishes.
        boolean notified = false;
        boolean success = false;
        int chunkCount = 0;
        try {
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Notifying indexing started...");
            }
            notifyIndexingStarted(jmxFile);
            notified = true;

            String testPlanPath = jmxFile.getAbsolutePath();
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Indexing test plan: {}", testPlanPath);
            }

            // Generate Position Map
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Creating PositionMapGenerator...");
            }
            // A fresh generator is created for each run, so the only state carried from one run to
            // the next is indexedChunkCache.
            PositionMapGenerator generator = new PositionMapGenerator();
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Generating position map...");
            }
            PositionMap positionMap = generator.generate(jmxFile);
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Position map generated with {} entries", positionMap.getEntries().size());
            }

            // Detect dirty chunks (content modified)
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Detecting dirty chunks (cache size: {})...", indexedChunkCache.size());
            }
            // Only the dirty count is reported to listeners as chunkCount. Once assigned, it keeps
            // this value even if a later step throws.
            List<PositionMapEntry> dirtyChunks = detectDirtyChunks(positionMap);
            chunkCount = dirtyChunks.size();
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Detected {} dirty chunks out of {} total entries",
                    dirtyChunks.size(), positionMap.getEntries().size());
            }

            // Detect deleted chunks (chunks that existed before but no longer exist)
            Set<String> deletedChunks = detectDeletedChunks(positionMap);
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Detected {} deleted chunks", deletedChunks.size());
            }

            // Example: a first run with 5 entries finds 5 dirty and 0 deleted and syncs them. An
            // unchanged second run finds 0 and 0 and returns here without a request. The cache
            // already equals the map in that case, so skipping updateCache loses nothing.
            // Listeners still get success=true with chunkCount 0.
            if (dirtyChunks.isEmpty() && deletedChunks.isEmpty()) {
                log.info("No dirty or deleted chunks detected, skipping sync");
                success = true;
                return true;
            }

            if (VERBOSE_DEBUG) {
                log.info("[RAG] Detected {} dirty chunks and {} deleted chunks, syncing to har-service",
                    dirtyChunks.size(), deletedChunks.size());
            }

            // Try incremental sync first, fallback to full indexation
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Calling syncDirtyChunks...");
            }
            // success is true if either the incremental sync or its full-index fallback succeeded.
            success = syncDirtyChunks(dirtyChunks, deletedChunks, jmxFile, context);
            if (VERBOSE_DEBUG) {
                log.info("[RAG] syncDirtyChunks returned: {}", success);
            }

            // Update cache with all current chunks if successful
            if (success) {
                log.debug("Updating cache...");
                // Rewritten only after a successful sync. After a failure the cache is untouched,
                // so the next run finds the same dirty and deleted chunks again, plus any newer
                // ones, and tries once more.
                updateCache(positionMap);
                log.debug("Cache updated");
            }

            // The finally block still runs after this return, so listeners are told the result
            // before the caller receives it.
            return success;

        } catch (Exception e) {
            // Exceptions from the generator or the detection steps land here with success still
            // false. chunkCount keeps whatever value it had already been given.
            log.error("Failed to index test plan", e);
            return false;

        } finally {
            log.debug("Finally block - notifying completion...");
            // Notify completion whenever start was notified
            if (notified) {
                // Reports the final result. The skip path above reports success=true.
                notifyIndexingCompleted(jmxFile, success, chunkCount);
            }
            log.debug("indexTestPlan returning: {}", success);
        }
    }

    /**
     * Detects chunks that have been modified since last indexation.
     */
    private List<PositionMapEntry> detectDirtyChunks(PositionMap positionMap) {
        // Returns entries in the map's order, each compared separately, even when two entries
        // share a chunk id.
        List<PositionMapEntry> dirtyChunks = new ArrayList<>();

        for (PositionMapEntry entry : positionMap.getEntries()) {
            String chunkId = entry.getChunkId();
            String contentHash = entry.getContentHash();

            String cachedHash = indexedChunkCache.get(chunkId);
            // A missing cached hash means the chunk is new, and a different hash means its content
            // changed. Example: cache {a:h1} with entries a:h1 and b:h2 gives dirty [b]; changing
            // a to h9 gives dirty [a, b].
            if (cachedHash == null || !cachedHash.equals(contentHash)) {
                // Chunk is new or modified
                dirtyChunks.add(entry);
            }
        }

        return dirtyChunks;
    }

    /**
     * Detects chunks that have been deleted since last indexation.
     */
    private Set<String> detectDeletedChunks(PositionMap positionMap) {
        // Computes the cached ids minus the current ids. Example: cache {a, b, c} with current
        // entries {a, c, d} gives deleted {b}, while d shows up as dirty instead.
        Set<String> deletedChunks = new HashSet<>();

        // Get all current chunk IDs
        Set<String> currentChunkIds = new HashSet<>();
        for (PositionMapEntry entry : positionMap.getEntries()) {
            currentChunkIds.add(entry.getChunkId());
        }

        // Find chunks that exist in cache but not in current load
        for (String cachedChunkId : indexedChunkCache.keySet()) {
            if (!currentChunkIds.contains(cachedChunkId)) {
                deletedChunks.add(cachedChunkId);
                if (VERBOSE_DEBUG) {
                    log.info("[RAG] Detected deleted chunk: {}", cachedChunkId);
                }
            }
        }

        return deletedChunks;
    }

    /**
     * Synchronizes dirty and deleted chunks to har-service with fallback strategy.
     */
    private boolean syncDirtyChunks(List<PositionMapEntry> dirtyChunks, Set<String> deletedChunks, File jmxFile, IndexContext context) {
        log.debug("syncDirtyChunks called with {} dirty chunks and {} deleted chunks, jmxFile: {}, context: {}",
            dirtyChunks.size(), deletedChunks.size(), jmxFile.getAbsolutePath(), context);

        // indexTestPlan already returns before calling this when both are empty, so this guard
        // only matters for other callers.
        if (dirtyChunks.isEmpty() && deletedChunks.isEmpty()) {
            log.debug("No dirty or deleted chunks, returning true");
            return true;
        }

        // First attempt: incremental sync (payload includes the JMX file)
        String syncChangesUrl = harServiceUrl + SYNC_CHANGES_ENDPOINT;
        log.debug("Attempting incremental sync to: {} with {} dirty chunks and {} deleted chunks",
            syncChangesUrl, dirtyChunks.size(), deletedChunks.size());

        // The incremental request carries only the dirty and deleted ids plus the whole file, not
        // the chunk hashes or positions.
        boolean syncSuccess = sendSyncChangesRequest(syncChangesUrl, jmxFile, dirtyChunks, deletedChunks, context);
        log.debug("Incremental sync attempt result: {}", syncSuccess);

        // Deleted ids are not sent on this path; the server receives the full file instead. Cache
        // pruning for this path is done by updateCache in indexTestPlan, which keeps only the
        // current ids.
        if (!syncSuccess) {
            // Fallback: full indexation with multipart request
            log.warn("Incremental sync failed, falling back to full indexation with multipart");
            String indexUrl = harServiceUrl + INDEX_ENDPOINT;
            log.debug("Attempting full index to: {}", indexUrl);
            boolean indexSuccess = sendMultipartWithRetry(indexUrl, jmxFile, context);
            log.debug("Full index result: {}", indexSuccess);
            return indexSuccess;
        }

        // Remove deleted chunks from cache
        for (String deletedChunkId : deletedChunks) {
            indexedChunkCache.remove(deletedChunkId);
            log.debug("[RAG] Removed deleted chunk from cache: {}", deletedChunkId);
        }

        return syncSuccess;
    }

    /**
     * Sends incremental sync-changes request with a payload including JMX content.
     */
    private boolean sendSyncChangesRequest(String url, File jmxFile, List<PositionMapEntry> dirtyChunks, Set<String> deletedChunks, IndexContext context) {
        try {
            // Read JMX file and encode as base64
            byte[] jmxBytes = Files.readAllBytes(jmxFile.toPath());
            String jmxBase64 = Base64.getEncoder().encodeToString(jmxBytes);

            StringBuilder payload = new StringBuilder();
            payload.append("{");

            // User ID and project ID (required)
            payload.append("\"user_id\":").append(escapeJsonString(context.userId)).append(",");
            payload.append("\"project_id\":").append(escapeJsonString(context.projectId)).append(",");

            // Optional HAR fields
            if (context.harId != null) {
                payload.append("\"har_id\":").append(escapeJsonString(context.harId)).append(",");
            }
            if (context.harFilename != null) {
                payload.append("\"har_filename\":").append(escapeJsonString(context.harFilename)).append(",");
            }

            // JMX content (base64 encoded)
            payload.append("\"jmx_content\":").append(escapeJsonString(jmxBase64)).append(",");

            // Dirty chunk IDs to sync
            payload.append("\"dirty_chunk_ids\":[");
            // first places commas only between elements. Ids x and y give ["x","y"], and an empty
            // list gives [].
            boolean first = true;
            for (PositionMapEntry dirtyChunk : dirtyChunks) {
                if (!first) payload.append(",");
                first = false;
                payload.append(escapeJsonString(dirtyChunk.getChunkId()));
            }
            payload.append("],");

            // Deleted chunk IDs
            payload.append("\"deleted_chunk_ids\":[");
            first = true;
            // Ids come from a HashSet, so their order in the array is not fixed between runs.
            for (String deletedId : deletedChunks) {
                if (!first) payload.append(",");
                first = false;
                payload.append(escapeJsonString(deletedId));
            }
            payload.append("]");

            payload.append("}");

            log.debug("Sync-changes payload size: {} bytes, dirty chunks: {}, deleted chunks: {}",
                payload.length(), dirtyChunks.size(), deletedChunks.size());

            // The payload is built once and resent unchanged on every attempt.
            return sendSyncJsonWithRetry(url, payload.toString());
        } catch (IOException e) {
            log.error("Failed to read JMX file for sync-changes: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Sends sync-changes request with retry and exponential backoff.
     */
    private boolean sendSyncJsonWithRetry(String urlString, String payload) {
        long backoffMs = INITIAL_BACKOFF_MS;
        int attempt = 0;

        while (attempt < MAX_RETRIES) {
            attempt++;
            try {
                // Each attempt opens a new connection.
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // All three request paths set authentication through applyAuthHeader, using the
                // key resolved at construction.
                applyAuthHeader(connection, apiKey);
                connection.setDoOutput(true);
                // 15 s to connect and 60 s to read, the same limits as the multipart request and
                // longer than the 10 s and 30 s in sendJsonHttpRequest.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);

                // The body must be fully written and the stream closed before getResponseCode is
                // called. setDoOutput(true) above is what permits getOutputStream.
                try (OutputStream os = connection.getOutputStream();
                     Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    writer.write(payload);
                    writer.flush();
                }

                // Connection errors, timeouts and malformed URLs surface as IOException and go to
                // the catch below, which leads to another attempt.
                int statusCode = connection.getResponseCode();
                if (VERBOSE_DEBUG) {
                    log.info("[RAG] Sync-changes response code: {}", statusCode);
                }

                // Any 2xx status counts as success whatever the counts say; indexed_count is only
                // logged. The multipart path, by contrast, rejects a reply with indexed_count 0
                // and chunk_count above 0.
                if (statusCode >= 200 && statusCode < 300) {
                    // Read response to check indexed_count
                    try (InputStream is = connection.getInputStream();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so the lines are joined without separators.
                        // That is enough for parseJsonInt's substring search.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        String response = sb.toString();
                        if (VERBOSE_DEBUG) {
                            log.info("[RAG] Sync-changes response: {}", response);
                        }

                        // -1 marks a reply without indexed_count, so the count log is skipped.
                        int indexedCount = parseJsonInt(response, "indexed_count", -1);
                        int chunkCount = parseJsonInt(response, "chunk_count", 0);
                        if (indexedCount >= 0) {
                            if (VERBOSE_DEBUG) {
                                log.info("[RAG] Sync-changes indexed {}/{} chunks", indexedCount, chunkCount);
                            }
                        }
                    }
                    // Returns on the first 2xx, so no further attempts or waits follow.
                    return true;
                } else {
                    // Log error response
                    try (InputStream es = connection.getErrorStream();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(es, StandardCharsets.UTF_8))) {
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        log.warn("[RAG] Sync-changes failed: {}", sb.toString());
                    } catch (Exception ignored) {}
                }

                connection.disconnect();

            } catch (IOException e) {
                log.warn("Sync-changes request failed (attempt {}): {}", attempt, e.getMessage());
            }

            // Wait before retry
            if (attempt < MAX_RETRIES) {
                try {
                    Thread.sleep(backoffMs);
                    backoffMs = (long) (backoffMs * BACKOFF_MULTIPLIER);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        // Reached after three attempts that each got a non-2xx status or an IOException.
        log.error("All {} sync-changes attempts failed", MAX_RETRIES);
        return false;
    }

    /**
     * Builds JSON payload for sync-changes request.
     */
    private String buildSyncPayload(List<PositionMapEntry> chunks, String testPlanPath) {
        // Builds an object holding testPlanPath, the current millisecond timestamp and a chunks
        // array with each entry's id, xpath, name, class, line range and both hashes. Numbers are
        // appended raw; strings pass through escapeJsonString, so a null field becomes JSON null.
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"testPlanPath\":").append(escapeJsonString(testPlanPath)).append(",");
        json.append("\"timestamp\":").append(System.currentTimeMillis()).append(",");
        json.append("\"chunks\":[");

        boolean first = true;
        for (PositionMapEntry chunk : chunks) {
            if (!first) json.append(",");
            first = false;

            json.append("{");
            json.append("\"chunkId\":").append(escapeJsonString(chunk.getChunkId())).append(",");
            json.append("\"xpath\":").append(escapeJsonString(chunk.getXpath())).append(",");
            json.append("\"testname\":").append(escapeJsonString(chunk.getTestname())).append(",");
            json.append("\"testclass\":").append(escapeJsonString(chunk.getTestclass())).append(",");
            json.append("\"lineStart\":").append(chunk.getLineStart()).append(",");
            json.append("\"lineEnd\":").append(chunk.getLineEnd()).append(",");
            json.append("\"contentHash\":").append(escapeJsonString(chunk.getContentHash())).append(",");
            json.append("\"sourceHash\":").append(escapeJsonString(chunk.getSourceHash()));
            json.append("}");
        }

        json.append("]}");
        return json.toString();
    }

    /**
     * Escapes JSON string with double quotes.
     */
    private String escapeJsonString(String value) {
        // Null becomes the unquoted JSON literal null rather than a quoted string.
        if (value == null) {
            return "null";
        }
        StringBuilder escaped = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"': escaped.append("\\\""); break;
                case '\\': escaped.append("\\\\"); break;
                case '\b': escaped.append("\\b"); break;
                case '\f': escaped.append("\\f"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                case '\t': escaped.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        escaped.append(c);
                    }
            }
        }
        escaped.append("\"");
        return escaped.toString();
    }

    /**
     * Sends JSON HTTP request with retry and exponential backoff.
     */
    private boolean sendJsonWithRetry(String urlString, String payload, String method) {
        // Uses the same three-attempt schedule as the sync-changes sender. A non-2xx result
        // (false) and an IOException both lead to another attempt.
        long backoffMs = INITIAL_BACKOFF_MS;
        int attempt = 0;

        while (attempt < MAX_RETRIES) {
            attempt++;
            try {
                boolean success = sendJsonHttpRequest(urlString, payload, method);
                if (success) {
                    log.info("Successfully sent JSON request to {} (attempt {})", urlString, attempt);
                    return true;
                }
            } catch (IOException e) {
                log.warn("JSON request failed (attempt {}): {}", attempt, e.getMessage());
            }

            // Wait before retry
            if (attempt < MAX_RETRIES) {
                try {
                    Thread.sleep(backoffMs);
                    backoffMs = (long) (backoffMs * BACKOFF_MULTIPLIER);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.warn("Retry interrupted");
                    return false;
                }
            }
        }

        log.error("All {} attempts failed for URL: {}", MAX_RETRIES, urlString);
        return false;
    }

    /**
     * Sends multipart HTTP request with retry and exponential backoff.
     */
    private boolean sendMultipartWithRetry(String urlString, File file, IndexContext context) {
        // Every attempt calls sendMultipartHttpRequest, which rereads the file and rebuilds the
        // body, so the file as it stands at each attempt is what gets sent.
        long backoffMs = INITIAL_BACKOFF_MS;
        int attempt = 0;

        while (attempt < MAX_RETRIES) {
            attempt++;
            try {
                // The IOException caught below includes failures to read the file, which are
                // retried like network errors.
                boolean success = sendMultipartHttpRequest(urlString, file, context);
                if (success) {
                    log.info("Successfully sent multipart request to {} (attempt {})", urlString, attempt);
                    return true;
                }
            } catch (IOException e) {
                log.warn("Multipart request failed (attempt {}): {}", attempt, e.getMessage());
            }

            // Wait before retry
            if (attempt < MAX_RETRIES) {
                try {
                    Thread.sleep(backoffMs);
                    backoffMs = (long) (backoffMs * BACKOFF_MULTIPLIER);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.warn("Retry interrupted");
                    return false;
                }
            }
        }

        log.error("All {} attempts failed for URL: {}", MAX_RETRIES, urlString);
        return false;
    }

    /**
     * Sends JSON HTTP request to har-service.
     */
    private boolean sendJsonHttpRequest(String urlString, String payload, String method) throws IOException {
        log.debug("sendJsonHttpRequest called: url={}, method={}, payloadLength={}",
            urlString, method, payload.length());

        URL url = new URL(urlString);
        HttpURLConnection connection = null;
        boolean success = false;

        try {
            log.debug("Opening connection to: {}", urlString);
            connection = (HttpURLConnection) url.openConnection();
            // The HTTP method comes from the caller, unlike the other two senders, which always
            // use POST.
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            applyAuthHeader(connection, apiKey);
            connection.setDoOutput(true);
            // A 10 s connect and 30 s read limit.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);

            log.debug("Connection configured, writing JSON payload...");
            // Write raw JSON payload
            try (OutputStream os = connection.getOutputStream();
                 Writer writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                writer.write(payload);
                writer.flush();
            }

            // Check response
            log.debug("[RAG] Getting response code...");
            int statusCode = connection.getResponseCode();
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Response code received: {}", statusCode);
            }
            // Any 2xx status is success; the response body is not read on this path.
            success = (statusCode >= 200 && statusCode < 300);

            if (success) {
                if (VERBOSE_DEBUG) {
                    log.info("[RAG] JSON request successful: {} (status {})", url, statusCode);
                }
            } else {
                log.warn("[RAG] JSON request failed: {} (status {})", url, statusCode);
                logErrorResponse(connection);
            }

            // The finally block disconnects on both the success and the failure path before the
            // value is returned.
            return success;

        } finally {
            log.debug("Disconnecting connection...");
            if (connection != null) {
                connection.disconnect();
            }
            log.debug("sendJsonHttpRequest completed, returning: {}", success);
        }
    }

    /**
     * Sends multipart HTTP request to har-service for full index (/api/test-plan/index).
     *
     * @param urlString URL endpoint
     * @param file JMX file to upload
     * @param context Indexing context
     */
    private boolean sendMultipartHttpRequest(String urlString, File file, IndexContext context) throws IOException {
        log.debug("sendMultipartHttpRequest called: url={}, file={}, context={}",
            urlString, file.getName(), context);

        // Build multipart payload with JMX encoded as base64
        byte[] jmxBytes = Files.readAllBytes(file.toPath());
        String jmxBase64 = Base64.getEncoder().encodeToString(jmxBytes);
        log.debug("JMX file read: {} bytes, base64 length: {}", jmxBytes.length, jmxBase64.length());

        // Build JSON payload for multipart
        String harPayload = "{\"jmx_content\":\"" + jmxBase64 + "\"}";

        // Build multipart boundary
        String boundary = "----WebKitFormBoundary" + System.currentTimeMillis();
        String CRLF = "\r\n";
        String TWO_DASHES = "--";

        URL url = new URL(urlString);
        HttpURLConnection connection = null;
        boolean success = false;

        try {
            log.debug("Opening multipart connection to: {}", urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The server splits the body on the boundary named in this header, so the header and
            // the body must use the same value.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Accept", "application/json");
            applyAuthHeader(connection, apiKey);
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);

            // Build multipart body into a byte array first
            ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();

            // Field 1: user_id
            bodyBuffer.write((TWO_DASHES + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(("Content-Disposition: form-data; name=\"user_id\"" + CRLF).getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));
            // Non-null here because indexTestPlan rejected contexts without a userId.
            bodyBuffer.write(context.userId.getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));

            // Field 2: project_id
            bodyBuffer.write((TWO_DASHES + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(("Content-Disposition: form-data; name=\"project_id\"" + CRLF).getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(context.projectId.getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));

            // Field 3: har_id (optional)
            if (context.harId != null && !context.harId.isEmpty()) {
                bodyBuffer.write((TWO_DASHES + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
                bodyBuffer.write(("Content-Disposition: form-data; name=\"har_id\"" + CRLF).getBytes(StandardCharsets.UTF_8));
                bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));
                bodyBuffer.write(context.harId.getBytes(StandardCharsets.UTF_8));
                bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));
            }

            // Field 4: har_filename (optional)
            if (context.harFilename != null && !context.harFilename.isEmpty()) {
                bodyBuffer.write((TWO_DASHES + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
                bodyBuffer.write(("Content-Disposition: form-data; name=\"har_filename\"" + CRLF).getBytes(StandardCharsets.UTF_8));
                bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));
                bodyBuffer.write(context.harFilename.getBytes(StandardCharsets.UTF_8));
                bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));
            }

            // Field 5: namespace
            bodyBuffer.write((TWO_DASHES + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(("Content-Disposition: form-data; name=\"namespace\"" + CRLF).getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));
            // Every full-index request sends the same fixed namespace value.
            bodyBuffer.write("global".getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));

            // Field 6: payload (JSON with jmx_content)
            bodyBuffer.write((TWO_DASHES + boundary + CRLF).getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(("Content-Disposition: form-data; name=\"payload\"" + CRLF).getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(harPayload.getBytes(StandardCharsets.UTF_8));
            bodyBuffer.write(CRLF.getBytes(StandardCharsets.UTF_8));

            // Final boundary
            bodyBuffer.write((TWO_DASHES + boundary + TWO_DASHES + CRLF).getBytes(StandardCharsets.UTF_8));

            byte[] bodyBytes = bodyBuffer.toByteArray();
            log.debug("Multipart body built: {} bytes", bodyBytes.length);

            // Write body and flush
            try (OutputStream os = connection.getOutputStream()) {
                os.write(bodyBytes);
                os.flush();
            }

            // Check response
            log.debug("[RAG] Getting multipart response code...");
            int statusCode = connection.getResponseCode();
            if (VERBOSE_DEBUG) {
                log.info("[RAG] Multipart response code received: {}", statusCode);
            }
            // A 2xx status is provisional: the body check below can still turn it into a failure.
            success = (statusCode >= 200 && statusCode < 300);

            if (success) {
                if (VERBOSE_DEBUG) {
                    log.info("[RAG] Multipart request successful: {} (status {})", url, statusCode);
                }
                // Read response to check indexed_count
                try (InputStream is = connection.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String response = sb.toString();
                    if (VERBOSE_DEBUG) {
                        log.info("[RAG] Success response: {}", response);
                    }
                    // Parse indexed_count and chunk_count from response
                    int indexedCount = parseJsonInt(response, "indexed_count", -1);
                    int chunkCount = parseJsonInt(response, "chunk_count", 0);
                    // Example: {"indexed_count":0,"chunk_count":12} makes this false, so the retry
                    // loop tries again. A reply without indexed_count (parsed as -1), or with both
                    // counts 0, stays successful.
                    if (indexedCount == 0 && chunkCount > 0) {
                        log.warn("[RAG] Server returned success but indexed_count=0 (chunks={}). Check server errors.", chunkCount);
                        success = false;
                    } else if (indexedCount > 0) {
                        if (VERBOSE_DEBUG) {
                            log.info("[RAG] Successfully indexed {}/{} chunks", indexedCount, chunkCount);
                        }
                    }
                } catch (IOException e) {
                    // Ignore - could not read response
                    log.debug("Could not read success response: {}", e.getMessage());
                }
            } else {
                log.warn("[RAG] Multipart request failed: {} (status {})", url, statusCode);
                logErrorResponse(connection);
            }

            return success;

        } finally {
            log.debug("Disconnecting multipart connection...");
            if (connection != null) {
                connection.disconnect();
            }
            log.debug("sendMultipartHttpRequest completed, returning: {}", success);
        }
    }

    /**
     * Logs error response from server for debugging.
     */
    private void logErrorResponse(HttpURLConnection connection) {
        // getErrorStream can return null when the server sent no error body, and in that case
        // nothing is logged.
        InputStream errorStream = connection.getErrorStream();
        if (errorStream == null) {
            // No error body available
            return;
        }
        try (InputStream is = errorStream;
             BufferedReader reader = new BufferedReader(
                 new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder errorResponse = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                errorResponse.append(line);
            }
            log.warn("Error response: {}", errorResponse.toString());
        } catch (IOException e) {
            // Ignore - error stream may not be readable
        }
    }

    /**
     * Parses an integer value from a JSON string for a given key.
     * Simple extraction without full JSON parsing.
     *
     * @param json JSON string to parse
     * @param key Key to extract (without quotes)
     * @param defaultValue Default value if key not found
     * @return Parsed integer value or defaultValue
     */
    private int parseJsonInt(String json, String key, int defaultValue) {
        // Finds the first occurrence of the quoted key followed directly by a colon, skips
        // whitespace and reads a run of digits and minus signs. Example: {"chunk_count": 42} gives
        // 42. A space before the colon, a non-numeric value, a run such as 4-2, or a value too
        // large for an int all yield defaultValue.
        if (json == null || key == null) {
            return defaultValue;
        }
        try {
            String searchKey = "\"" + key + "\":";
            int keyIndex = json.indexOf(searchKey);
            if (keyIndex == -1) {
                return defaultValue;
            }
            int valueStart = keyIndex + searchKey.length();
            // Skip whitespace
            while (valueStart < json.length() && Character.isWhitespace(json.charAt(valueStart))) {
                valueStart++;
            }
            // Extract number
            int valueEnd = valueStart;
            // The run ends at the first character that is neither a digit nor '-', such as a comma
            // or a closing brace.
            while (valueEnd < json.length() && (Character.isDigit(json.charAt(valueEnd)) || json.charAt(valueEnd) == '-')) {
                valueEnd++;
            }
            // An empty run, as with a null or quoted value, returns defaultValue instead of
            // calling parseInt.
            if (valueEnd <= valueStart) {
                return defaultValue;
            }
            return Integer.parseInt(json.substring(valueStart, valueEnd));
        } catch (NumberFormatException e) {
            log.debug("Failed to parse JSON int for key '{}': {}", key, e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Updates cache with current chunks.
     */
    private void updateCache(PositionMap positionMap) {
        // Store current hashes
        Set<String> currentChunkIds = new HashSet<>();
        // Every current entry is written first, and then keys not in the current set are removed
        // through the key-set view, which also removes them from the map. Example: cache {a:h1,
        // b:h2} with map {a:h3, c:h4} ends as {a:h3, c:h4}. If two entries share an id, the later
        // entry's hash wins.
        for (PositionMapEntry entry : positionMap.getEntries()) {
            currentChunkIds.add(entry.getChunkId());
            indexedChunkCache.put(entry.getChunkId(), entry.getContentHash());
        }

        // Remove chunks that no longer exist
        indexedChunkCache.keySet().retainAll(currentChunkIds);

        log.debug("Cache updated with {} chunks", indexedChunkCache.size());
    }

    /**
     * Clears the chunk cache (force re-indexation).
     */
    public void clearCache() {
        // The next run then sees every chunk as dirty and reports no deletions, since deletions
        // are found only from cached ids.
        indexedChunkCache.clear();
        log.info("Cache cleared");
    }

    /**
     * Gets the current cache size.
     */
    public int getCacheSize() {
        // Counts the chunk ids recorded by the last successful sync.
        return indexedChunkCache.size();
    }

    /**
     * Checks if indexation is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets the har-service URL.
     */
    public String getHarServiceUrl() {
        return harServiceUrl;
    }

    /**
     * Adds an indexing listener.
     */
    public void addListener(IndexingListener listener) {
        if (listener != null) {
            // addIfAbsent compares with equals, so a listener added twice is notified only once.
            listeners.addIfAbsent(listener);
        }
    }

    /**
     * Removes an indexing listener.
     */
    public void removeListener(IndexingListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Uses the same precedence as resolveHarServiceUrl, but only to name the source in the verbose
     * log.
     */
    private static String resolveHarServiceUrlSource() {
        String configured = System.getProperty("har.service.url");
        if (configured != null && !configured.trim().isEmpty()) {
            return "system property har.service.url";
        }
        return "DCAIAuthHelper.getApiBaseUrl()";
    }

    /**
     * Precedence: the har.service.url property, trimmed and without trailing slashes; otherwise
     * the helper's base URL; otherwise a fixed default. The default is also used when the helper
     * returns a blank value or throws anything, since Throwable catches errors as well as
     * exceptions.
     */
    private static String resolveHarServiceUrl() {
        String configured = System.getProperty("har.service.url");
        if (configured != null && !configured.trim().isEmpty()) {
            return trimTrailingSlash(configured.trim());
        }
        try {
            String apiBase = DCAIAuthHelper.getApiBaseUrl();
            if (apiBase == null || apiBase.trim().isEmpty()) {
                return "https://api.service.example";
            }
            return trimTrailingSlash(apiBase.trim());
        } catch (Throwable t) {
            return "https://api.service.example";
        }
    }

    /**
     * Precedence: the har.service.api.key property, then the helper's key. A null key or any
     * Throwable from the helper yields an empty string, so the result is never null.
     */
    private static String resolveApiKey() {
        String configured = System.getProperty("har.service.api.key");
        if (configured != null && !configured.trim().isEmpty()) {
            return configured.trim();
        }
        try {
            String key = DCAIAuthHelper.getApiKey();
            return key == null ? "" : key.trim();
        } catch (Throwable t) {
            return "";
        }
    }

    private static void applyAuthHeader(HttpURLConnection connection, String apiKey) {
        DCAIAuthHelper.applyAuthHeader(connection, apiKey);
    }

    /**
     * Removes every trailing slash, not just one: "base//" becomes "base".
     */
    private static String trimTrailingSlash(String url) {
        String result = url;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Each listener has its own try/catch, so a throwing listener neither skips the others nor
     * aborts the indexing run.
     */
    private void notifyIndexingStarted(File jmxFile) {
        for (IndexingListener listener : listeners) {
            try {
                listener.onIndexingStarted(jmxFile);
            } catch (Exception e) {
                log.debug("Indexing listener error (start): {}", e.toString());
            }
        }
    }

    /**
     * Also runs from indexTestPlan's finally block. Listener errors here are swallowed, so they
     * cannot replace the method's return value.
     */
    private void notifyIndexingCompleted(File jmxFile, boolean success, int chunkCount) {
        for (IndexingListener listener : listeners) {
            try {
                listener.onIndexingCompleted(jmxFile, success, chunkCount);
            } catch (Exception e) {
                log.debug("Indexing listener error (complete): {}", e.toString());
            }
        }
    }

    /**
     * Shuts down the background executor.
     */
    public void shutdown() {
        log.info("Shutting down TestPlanIndexer");
        // Stops accepting new tasks and waits up to 10 s for running and queued tasks. After that,
        // later submissions are rejected by the executor, so indexTestPlanAsync throws.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                // shutdownNow interrupts the worker. An interrupted sleep in a retry wait makes
                // that attempt loop return false.
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
