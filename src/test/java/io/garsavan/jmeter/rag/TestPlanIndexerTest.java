/*
 * Runs TestPlanIndexer against StandIn. It reads each run's result from the indexing listener
 * through a queue and checks what was stored under plans/u1/p1. The first test indexes the plan,
 * edits one sampler, and expects the next run to send one dirty chunk and leave stored ids
 * matching the edited plan. The second test puts a local proxy in front that answers 503 to every
 * sync-changes call and forwards everything else. It expects a fallback to a full index, then an
 * unchanged rerun that sends nothing.
 */
package io.garsavan.jmeter.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.StandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.garsavan.jmeter.rag.model.PositionMapEntry;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Indexing a plan on the backend stand-in: incremental sync, then the full-index fallback. */
class TestPlanIndexerTest {

    @TempDir
    Path dir;

    /**
     * The listener fills this on the indexer's thread; each index() call takes exactly one result
     * from it.
     */
    final BlockingQueue<String> completed = new LinkedBlockingQueue<>();
    /**
     * User u1 and project p1 decide where the results are stored, plans/u1/p1.
     */
    final TestPlanIndexer.IndexContext context = new TestPlanIndexer.IndexContext("u1", "p1", null, null);

    /** Indexes on the background thread and returns "success/dirty chunk count" from the listener. */
    String index(TestPlanIndexer indexer, File jmx) throws Exception {
        indexer.indexTestPlanAsync(jmx, context);
        // poll gives null after 60 seconds, so a run that never completes fails the assertion
        // instead of hanging the test.
        return completed.poll(60, TimeUnit.SECONDS);
    }

    TestPlanIndexer indexer(String url) {
        TestPlanIndexer indexer = new TestPlanIndexer(url, true);
        indexer.addListener(new TestPlanIndexer.IndexingListener() {
            public void onIndexingStarted(File jmxFile) { }
            // Encodes the result as, for example, "true/6": success, then the dirty chunk count.
            public void onIndexingCompleted(File jmxFile, boolean success, int chunkCount) {
                completed.add(success + "/" + chunkCount);
            }
        });
        return indexer;
    }

    /** What the stand-in keeps for the indexed plan: chunk_ids and chunk_count. */
    static Map<?, ?> stored(StandIn standIn) throws Exception {
        return new ObjectMapper().readValue(standIn.data.resolve("plans/u1/p1/chunks.json").toFile(), Map.class);
    }

    static Set<Object> chunkIds(File jmx) throws Exception {
        return new PositionMapGenerator().generate(jmx).getEntries().stream()
                .map(PositionMapEntry::getChunkId).collect(Collectors.toSet());
    }

    @Test
    void secondRunSyncsOnlyTheChangedChunk() throws Exception {
        File jmx = dir.resolve("plan.jmx").toFile();
        Files.copy(PositionMapDriftTest.PLAN, jmx.toPath());
        try (StandIn standIn = new StandIn()) {
            TestPlanIndexer indexer = indexer(standIn.url);

            // The first run has no earlier state, so all six chunks of the plan are dirty.
            assertEquals("true/6", index(indexer, jmx));
            assertEquals(chunkIds(jmx), new HashSet<>((List<?>) stored(standIn).get("chunk_ids")));

            Files.writeString(jmx.toPath(), PositionMapDriftTest.plan().replace(">/checkout<", ">/pay<"));
            // Changing only Checkout's path changes one chunk, so only that chunk is sent.
            assertEquals("true/1", index(indexer, jmx));
            // The old Checkout chunk was sent as deleted, the new one as dirty
            assertEquals(chunkIds(jmx), new HashSet<>((List<?>) stored(standIn).get("chunk_ids")));
            // The cache still holds six entries: the new Checkout chunk replaced the old one.
            assertEquals(6, indexer.getCacheSize());
            indexer.shutdown();
        }
    }

    @Test
    void fallsBackToFullIndexWhenSyncFails() throws Exception {
        File jmx = dir.resolve("plan.jmx").toFile();
        Files.copy(PositionMapDriftTest.PLAN, jmx.toPath());
        AtomicInteger syncCalls = new AtomicInteger();
        try (StandIn standIn = new StandIn()) {
            // In front of the stand-in: sync-changes is down, everything else is passed through
            HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            proxy.createContext("/", ex -> {
                byte[] out = "{\"detail\":\"sync unavailable\"}".getBytes();
                // The 503 with a JSON detail is only sent for sync-changes; the branch below
                // overwrites both for every other path.
                int status = 503;
                if (ex.getRequestURI().getPath().endsWith("/sync-changes")) {
                    syncCalls.incrementAndGet();
                } else {
                    // Forwards the full request URI, path and query, to the backend, copying only
                    // the first value of each header.
                    HttpURLConnection c = (HttpURLConnection) new URL(standIn.url + ex.getRequestURI()).openConnection();
                    c.setDoOutput(true);
                    ex.getRequestHeaders().forEach((k, v) -> c.setRequestProperty(k, v.get(0)));
                    c.getOutputStream().write(ex.getRequestBody().readAllBytes());
                    status = c.getResponseCode();
                    // HttpURLConnection's getInputStream throws for statuses of 400 or more, so
                    // those bodies come from getErrorStream.
                    out = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
                }
                ex.sendResponseHeaders(status, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            proxy.start();
            try {
                // Port 0 lets the OS choose a free port, which is read back here.
                TestPlanIndexer indexer = indexer("http://127.0.0.1:" + proxy.getAddress().getPort());
                assertEquals("true/6", index(indexer, jmx));
                // Three sync-changes calls, each answered with 503, come before the fallback.
                assertEquals(3, syncCalls.get());
                // The full index stored the plan and counted its test elements
                assertEquals(Files.readString(jmx.toPath()),
                        Files.readString(standIn.data.resolve("plans/u1/p1/plan.jmx")));
                // The full index counts eight test elements, while the position map has six
                // chunks.
                assertEquals(8, stored(standIn).get("chunk_count"));
                // Synced, so an unchanged second run sends nothing
                assertEquals("true/0", index(indexer, jmx));
                // The count stays at three, so the unchanged run made no further sync call.
                assertEquals(3, syncCalls.get());
                indexer.shutdown();
            } finally {
                // stop(0) closes the proxy without waiting for open exchanges.
                proxy.stop(0);
            }
        }
    }
}
