/*
 * Converts a small HAR resource into a .jmx with HarForJMeter.generateJmxAndRecord, loads it with
 * SaveService and checks the elements it holds. The first test points the HAR at a local
 * HttpServer, then runs the generated plan through StandardJMeterEngine and compares what the
 * server received. It also opens the generated results record and checks it. The second test uses
 * other arguments and expects every entry and header on one page, with no pauses, cookie manager,
 * assertions or record. JMeter's home is set up once for the class, and each test writes into its
 * own temporary folder.
 */
package io.garsavan.jmeter.har;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.jmeter.JMeter;
import org.apache.jmeter.assertions.ResponseAssertion;
import org.apache.jmeter.control.TransactionController;
import org.apache.jmeter.engine.StandardJMeterEngine;
import org.apache.jmeter.protocol.http.control.CookieManager;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.reporters.ResultCollectorHelper;
import org.apache.jmeter.sampler.TestAction;
import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.visualizers.Visualizer;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.SearchByClass;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class HarForJMeterTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void jmeter() throws Exception {
        // Runs once, before any SaveService call in the tests.
        JMeterTestHome.init();
    }

    /** The small HAR, its URLs pointing at the given port. */
    private String har(int port) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/har/small.har")) {
            // Every __PORT__ in the resource is replaced with the port. The text is written into
            // the test folder, and its path is returned for the generator to read.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("__PORT__", String.valueOf(port));
            return Files.writeString(dir.resolve("small.har"), text).toString();
        }
    }

    private static <T> List<T> find(HashTree tree, Class<T> type) {
        // SearchByClass gathers every node of the type in traversal order, so the name lists below
        // follow plan order.
        SearchByClass<T> search = new SearchByClass<>(type);
        tree.traverse(search);
        return new ArrayList<>(search.getSearchResults());
    }

    private static List<String> names(List<? extends TestElement> elements) {
        return elements.stream().map(TestElement::getName).collect(Collectors.toList());
    }

    private static List<String> headerNames(HashTree tree, HTTPSamplerProxy sampler) {
        SearchByClass<HTTPSamplerProxy> search = new SearchByClass<>(HTTPSamplerProxy.class);
        tree.traverse(search);
        // The sampler's own subtree lists its direct children; the first HeaderManager among them
        // is used. If there is none, orElseThrow fails the test.
        HeaderManager headers = (HeaderManager) search.getSubTree(sampler).getTree(sampler).list().stream()
                .filter(HeaderManager.class::isInstance).findFirst().orElseThrow();
        List<String> list = new ArrayList<>();
        // Header names are kept in stored order, so the assertions check order as well as content.
        for (int i = 0; i < headers.size(); i++) {
            list.add(headers.get(i).getName());
        }
        return list;
    }

    @Test
    void convertsHarIntoPlanThatJMeterLoadsAndRuns() throws Exception {
        // Synchronized because the handler runs on server threads while the test thread reads the
        // list afterwards.
        List<String> received = Collections.synchronizedList(new ArrayList<>());
        // Port 0 binds a free port, which har() then writes into the HAR.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Records method, URI, body and three request headers; getFirst gives null for an
            // absent header. For example, a GET with no body and none of the headers yields "GET
            // /login?... cookie=null cache=null dcai=...", with two spaces where the body is
            // empty.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body
                    + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                    + " cache=" + exchange.getRequestHeaders().getFirst("If-None-Match")
                    + " dcai=" + exchange.getRequestHeaders().getFirst("DCAI"));
            byte[] page = "<html><head><title>Login</title></head></html>".getBytes(StandardCharsets.UTF_8);
            // Only POST /login gets a 302; every other request gets 200 with the same page, whose
            // title is Login.
            boolean redirect = "POST".equals(exchange.getRequestMethod()) && "/login".equals(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Location", "/home");
            exchange.sendResponseHeaders(redirect ? 302 : 200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String jmx = dir.resolve("small.jmx").toString();
        String record = dir.resolve("small-record.xml").toString();
        try {
            int aiCalls = HarForJMeter.generateJmxAndRecord(har(server.getAddress().getPort()), 20000000, jmx, 5000,
                    true, true, true, ".*localhost.*", ".*\\.js", record, 3, 10, "transaction_name", true, false, "",
                    true, "strict");
            // This run must make no AI calls.
            assertEquals(0, aiCalls);

            HashTree tree = SaveService.loadTree(new File(jmx));
            // Only two transactions are made here, and sampler numbering starts at 010 instead of
            // 001.
            assertEquals(List.of("PAGE_3 - Login page", "PAGE_4 - Dashboard"), names(find(tree, TransactionController.class)));
            List<HTTPSamplerProxy> samplers = find(tree, HTTPSamplerProxy.class);
            assertEquals(List.of("010 /login", "011 /login", "012 /api/data"), names(samplers));
            // The login sampler keeps only Accept and DCAI. The second test, at 590, keeps Cookie,
            // Cache-Control and If-None-Match as well.
            assertEquals(List.of("Accept", "DCAI"), headerNames(tree, samplers.get(0)));
            List<TestAction> pauses = find(tree, TestAction.class);
            assertEquals(1, pauses.size());
            assertEquals(TestAction.PAUSE, pauses.get(0).getAction());
            assertEquals(1, find(tree, CookieManager.class).size());
            // Four response assertions for three samplers; "Response Code 302" matches the
            // redirect the server sends for POST /login.
            assertEquals(List.of("Response Code 200", "Response Title", "Response Code 302", "Response Code 200"),
                    names(find(tree, ResponseAssertion.class)));
            ResultCollector recordTree = find(tree, ResultCollector.class).get(0);
            assertEquals(record, recordTree.getFilename());
            // The record collector is disabled, so convertSubTree drops it before the run and the
            // run writes nothing to the record file.
            assertFalse(recordTree.isEnabled());

            // The record opens as View Results Tree opens a results file
            List<SampleResult> recorded = new ArrayList<>();
            try (InputStream in = Files.newInputStream(Path.of(record))) {
                // loadTestResults hands each stored sample to the Visualizer's add. isStats false
                // marks it as a listener of individual samples.
                SaveService.loadTestResults(in, new ResultCollectorHelper(new ResultCollector(), new Visualizer() {
                    @Override
                    public void add(SampleResult sample) {
                        recorded.add(sample);
                    }

                    @Override
                    public boolean isStats() {
                        return false;
                    }
                }));
            }
            assertEquals(List.of("010 /login", "011 /login", "012 /api/data"),
                    recorded.stream().map(SampleResult::getSampleLabel).collect(Collectors.toList()));
            // The record stores response bodies, so the first sample still holds the page served
            // above.
            assertTrue(recorded.get(0).getResponseDataAsString().contains("<title>Login</title>"));
            assertEquals("302", recorded.get(1).getResponseCode());

            // Run it as JMeter does, the pause shortened as the dialog does through ${DCAI_PAUSE}
            pauses.get(0).setDuration("0");
            // convertSubTree turns the loaded tree into the runnable form and removes disabled
            // elements; it has to run before engine.configure.
            JMeter.convertSubTree(tree);
            List<SampleResult> results = Collections.synchronizedList(new ArrayList<>());
            // The first top-level key is the Test Plan. A collector placed directly under it
            // receives the sample events of the whole plan.
            tree.add(tree.getArray()[0], new ResultCollector() {
                @Override
                public void sampleOccurred(SampleEvent event) {
                    results.add(event.getResult());
                }
            });
            StandardJMeterEngine engine = new StandardJMeterEngine();
            engine.configure(tree);
            engine.runTest();
            engine.awaitTermination(Duration.ofSeconds(60));
            // Three sampler results plus one result for each of the two transactions gives 5.
            assertEquals(5, results.size()); // three samplers and two transactions
            assertTrue(results.stream().allMatch(SampleResult::isSuccessful), "recorded codes and title asserted");
        } finally {
            // Stopping with zero delay in finally frees the port even when an assertion above
            // fails.
            server.stop(0);
        }
        // Checked after the run: requests arrive in plan order, with no Cookie or If-None-Match
        // header, and each carries its own DCAI value, 00001 to 00003.
        assertEquals(List.of(
                "GET /login?next=%2Fhome&lang=en  cookie=null cache=null dcai=DCAI-00001",
                "POST /login user=alice&pass=p%40ss cookie=null cache=null dcai=DCAI-00002",
                "POST /api/data?v=2 {\"a\":1} cookie=null cache=null dcai=DCAI-00003"), received);
    }

    @Test
    void withoutOptionsKeepsEveryHeaderAndEntryOnOnePage() throws Exception {
        String jmx = dir.resolve("plain.jmx").toString();
        // Port 8080 is never contacted, because this plan is only loaded.
        HarForJMeter.generateJmxAndRecord(har(8080), 20000000, jmx, 0, true, false, false, "", "", "", 1, 1, "", false,
                false, "", false, "medium");

        HashTree tree = SaveService.loadTree(new File(jmx));
        assertEquals(List.of("PAGE_1 - /login"), names(find(tree, TransactionController.class)));
        List<HTTPSamplerProxy> samplers = find(tree, HTTPSamplerProxy.class);
        // All five HAR entries become samplers numbered from 001, including the .js and .gif
        // requests.
        assertEquals(List.of("001 /login", "002 /static/app.js", "003 /t.gif", "004 /login", "005 /api/data"), names(samplers));
        assertEquals(List.of("Accept", "Cookie", "Cache-Control", "If-None-Match", "DCAI"), headerNames(tree, samplers.get(0)));
        assertEquals(List.of("Content-Type", "Cookie", "DCAI"), headerNames(tree, samplers.get(3)));
        // The port comes from the HAR URL after the placeholder is replaced.
        assertEquals(8080, samplers.get(0).getPort());
        assertTrue(find(tree, TestAction.class).isEmpty());
        assertTrue(find(tree, CookieManager.class).isEmpty());
        assertTrue(find(tree, ResultCollector.class).isEmpty());
        assertTrue(find(tree, ResponseAssertion.class).isEmpty());
    }
}
