package com.company;

import static com.company.GuiTestSupport.await;
import static com.company.GuiTestSupport.find;
import static com.company.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTable;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.extractor.json.jsonpath.JSONPostProcessor;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.gui.util.MenuFactory;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.samplers.SampleEvent;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jmeter.util.JMeterUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The DCAI Results Visualizer as a JMeter listener, its results upload and its stash release. */
class DCAIResultsVisualizerTest {

    static StandIn standIn;

    /**
     * Starts the stand-in and sets the user, project and HAR the uploads and gate calls name, on a
     * plan without the "Load Magic Vars" an import in the same JVM may have left.
     */
    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new StandIn();
        JMeterUtils.setProperty("GARSAVAN_USER_ID", "user-1");
        JMeterUtils.setProperty("GARSAVAN_PROJECT_ID", "project-1");
        JMeterUtils.setProperty("GARSAVAN_HAR", "shop.har");
        GuiTestSupport.planTree();
        DCAIAuthHelper.clearHarContext();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        await(() -> DispatchLoop.active == null);
        standIn.close();
    }

    @Test
    void listenerFromTheMenuShowsEachSample() throws Exception {
        DCAIResultsVisualizer vis = onEdt(DCAIResultsVisualizer::new);
        assertTrue(vis.getMenuCategories().contains(MenuFactory.LISTENERS));
        assertEquals("DCAI Results Visualizer", vis.getStaticLabel());
        ResultCollector el = (ResultCollector) vis.createTestElement();
        // CorrelationPanel finds the listener by its class name or a name containing "DCAI"
        assertTrue(el.getClass().getName().contains("DCAIResultsVisualizer"));
        assertTrue(el.getName().contains("DCAI"));

        el.sampleOccurred(event(sample("Home", "200", "OK")));
        el.sampleOccurred(event(sample("Login", "401", "Unauthorized")));
        JTable table = find(vis, JTable.class, c -> true);
        await(() -> table.getRowCount() == 2);
        assertEquals("Login", table.getValueAt(1, 1));
        assertEquals("FAILED", table.getValueAt(1, 2));
    }

    /** A first run ends with its results uploaded in DispatchLoop's body. */
    @Test
    void firstRunUploadsItsResults() throws Exception {
        DCAIResultsVisualizer.setAutoFixingEnabled(false);
        ResultCollector el = (ResultCollector) onEdt(DCAIResultsVisualizer::new).createTestElement();
        JsonNode run = firstRun(el, sample("Home", "200", "OK"), sample("Login", "401", "Unauthorized"),
                sample("Pay", "Non HTTP response code: java.net.ConnectException", ""));

        assertEquals("user-1", run.get("user_id").asText());
        assertEquals("jmeter", run.get("platform").asText());
        assertEquals("{\"total_steps\":3,\"successful_steps\":1,\"failed_steps\":2}", run.get("summary").toString());
        JsonNode steps = run.get("steps");
        assertEquals("{\"step_number\":1,\"name\":\"Home\",\"success\":true,\"status_code\":200}", steps.get(0).toString());
        assertEquals("Unauthorized", steps.get(1).get("error").asText());
        // a code that is not a number counts as 0; an empty message sends no error
        assertEquals("{\"step_number\":3,\"name\":\"Pay\",\"success\":false,\"status_code\":0}", steps.get(2).toString());
    }

    /** A plan opened from a file is uploaded under the user and project of its "Load Magic Vars". */
    @Test
    void openedPlanRunsUnderItsLoadMagicVars() throws Exception {
        JMeterTreeModel model = GuiTestSupport.planTree();
        Arguments vars = new Arguments();
        vars.setName("Load Magic Vars");
        vars.addArgument("GARSAVAN_USER_ID", "user-saved");
        vars.addArgument("GARSAVAN_PROJECT_ID", "project-saved");
        // File > Open replaces the Test Plan beneath the tree's root, as clearTestPlan does
        JMeterTreeNode node = onEdt(() -> {
            model.clearTestPlan();
            return GuiTestSupport.add(model, (JMeterTreeNode) ((JMeterTreeNode) model.getRoot()).getChildAt(0), vars);
        });
        DCAIAuthHelper.clearHarContext();
        try {
            JsonNode run = firstRun((ResultCollector) onEdt(DCAIResultsVisualizer::new).createTestElement(),
                    sample("Home", "200", "OK"));
            assertEquals("user-saved", run.get("user_id").asText());
            assertEquals("project-saved", run.get("project_id").asText());
        } finally {
            onEdt(() -> { model.removeNodeFromParent(node); return null; });
            DCAIAuthHelper.clearHarContext();
        }
    }

    /** Only failing steps seen with auto-fixing on are stashed, and they go to Carrie once. */
    @Test
    void failingStepsReachCarrieAndTheFixButton() throws Exception {
        CorrelationPanel panel = onEdt(CorrelationPanel::new);
        DCAIResultsVisualizer vis = onEdt(DCAIResultsVisualizer::new);
        ResultCollector el = (ResultCollector) vis.createTestElement();
        el.testStarted();
        DCAIResultsVisualizer.setAutoFixingEnabled(false);
        el.sampleOccurred(event(sample("Login", "401", "token expired")));
        DCAIResultsVisualizer.setAutoFixingEnabled(true);
        el.sampleOccurred(event(sample("Home", "200", "OK")));
        el.sampleOccurred(event(sample("Pay", "500", "Internal Server Error")));

        onEdt(() -> { vis.releaseStashToCarrie(); vis.releaseStashToCarrie(); return null; });
        await(() -> correlateText(panel).contains("orrelation issue"));
        // Login's expired token would have made it a correlation issue
        assertTrue(correlateText(panel).contains("Not a correlation issue"));
        assertTrue(find(panel, AbstractButton.class, b -> "Fix".equals(b.getText())).isVisible());
        Thread.sleep(500);
        assertEquals(1, dispatchCalls("carrie"));
        DCAIResultsVisualizer.setAutoFixingEnabled(false);
    }

    /** A PIN captured for Carrie is masked, and its hash is not the plain SHA-256 that hashing every PIN undoes. */
    @Test
    void sensitiveValueIsNotCapturedAsItsPlainHash() throws Exception {
        JMeterTreeModel model = GuiTestSupport.planTree();
        JSONPostProcessor pin = new JSONPostProcessor();
        pin.setRefNames("pin");
        pin.setJsonPathExpressions("$.pin");
        JMeterTreeNode login = model.getNodesOfType(HTTPSamplerProxy.class).get(0);
        JMeterTreeNode node = onEdt(() -> GuiTestSupport.add(model, login, pin));
        JMeterVariables vars = new JMeterVariables();
        vars.put("pin", "4071");
        JMeterContextService.getContext().setVariables(vars);
        try {
            ((ResultCollector) onEdt(DCAIResultsVisualizer::new).createTestElement()).testStarted(); // builds the registry
            DCAIVariableCapture.ExtractionOutcome first =
                    DCAIVariableCapture.capture(sample("Login", "401", "Unauthorized")).extractions.get("pin");
            assertEquals("MASKED", first.formatHint);
            assertNotEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest("4071".getBytes(StandardCharsets.UTF_8))), first.valueHash);
            // the same value still gives the same hash, so a changed value shows
            assertEquals(first.valueHash,
                    DCAIVariableCapture.capture(sample("Login", "401", "Unauthorized")).extractions.get("pin").valueHash);
        } finally {
            onEdt(() -> { model.removeNodeFromParent(node); return null; });
            DCAIVariableCapture.clear();
        }
    }

    // ── helpers shared with DispatchLoopTest ──

    static SampleResult sample(String label, String code, String message) {
        SampleResult r = new SampleResult();
        r.setSampleLabel(label);
        r.setResponseCode(code);
        r.setResponseMessage(message);
        r.setSuccessful(code.startsWith("2"));
        return r;
    }

    static SampleEvent event(SampleResult r) {
        return new SampleEvent(r, "Thread Group");
    }

    /** Runs a test through the listener's element and returns the run the stand-in stored. */
    static JsonNode firstRun(ResultCollector el, SampleResult... samples) throws Exception {
        long before = runs().count();
        el.testStarted();
        for (SampleResult s : samples) el.sampleOccurred(event(s));
        el.testEnded();
        await(() -> runs().count() > before);
        Thread.sleep(500);
        await(() -> DispatchLoop.active == null);
        Path newest = runs().max((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified())).get();
        return new ObjectMapper().readTree(newest.toFile());
    }

    static Stream<Path> runs() {
        try {
            Path dir = standIn.data.resolve("runs");
            return Files.isDirectory(dir) ? Files.list(dir).toList().stream() : Stream.empty();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static long dispatchCalls(String agent) {
        try {
            Path log = standIn.data.resolve("dispatch.jsonl");
            return Files.exists(log) ? Files.readAllLines(log).stream()
                    .filter(l -> l.contains("\"agent\":\"" + agent + "\"")).count() : 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String correlateText(CorrelationPanel panel) {
        try {
            return onEdt(() -> {
                javax.swing.text.Document doc = find(panel, JEditorPane.class, c -> true).getDocument();
                return doc.getText(0, doc.getLength());
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
