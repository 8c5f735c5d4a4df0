/*
 * Drives the correlate workflow end to end. Samples fed through a DCAIResultsVisualizer element
 * end a run, and the run's upload and the quality gate's answer start DispatchLoop. Each test
 * reads the outcome from the Correlate tab's text and from the StandIn's dispatch log. Gate
 * responses are also injected directly with startFromGateResponse, to check that their actions
 * change samplers in the GuiPackage tree. The tests share static state: the auto-fixing switch,
 * DispatchLoop.active, the CorrelationPanel singleton and the StandIn's data folder. So they wait
 * for the loop to clear and count George's dispatches relative to earlier tests.
 */
package com.company;

import static com.company.DCAIResultsVisualizerTest.correlateText;
import static com.company.DCAIResultsVisualizerTest.dispatchCalls;
import static com.company.DCAIResultsVisualizerTest.event;
import static com.company.DCAIResultsVisualizerTest.firstRun;
import static com.company.DCAIResultsVisualizerTest.sample;
import static com.company.GuiTestSupport.await;
import static com.company.GuiTestSupport.find;
import static com.company.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.jmeter.control.gui.TestPlanGui;
import org.apache.jmeter.extractor.json.jsonpath.JSONPostProcessor;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.util.JMeterUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.garsavan.jmeter.har.HarForJMeter;
import io.garsavan.jmeter.har.JMeterTestHome;
import io.garsavan.jmeter.rag.TestPlanIndexer;

/**
 * The correlate workflow: the DCAI Results Visualizer's runs drive DispatchLoop against the
 * stand-in's quality gate, in a JMeter GUI tree with the side panel's Correlate tab (needs a display).
 */
class DispatchLoopTest {

    /**
     * Fetched after a GeminiSidePanel is built, so the Correlate tab that the tests read already
     * exists.
     */
    static CorrelationPanel panel;

    @BeforeAll
    static void init() throws Exception {
        // Reuses DCAIResultsVisualizerTest's setup, so the StandIn, the user, project and HAR
        // properties and the cleared HAR context are the ones firstRun expects.
        DCAIResultsVisualizerTest.startStandIn();
        onEdt(() -> {
            // Another test class in the same JVM may already have set up GuiPackage; a bare tree
            // with a fresh Test Plan is made only when none exists.
            if (GuiPackage.getInstance() == null) {
                JMeterTreeModel model = new JMeterTreeModel(new TestPlanGui().createTestElement());
                GuiPackage.initInstance(new JMeterTreeListener(model), model);
            }
            // Built for its side effect of creating the Correlate tab that the static panel field
            // reads.
            new GeminiSidePanel();
            return null;
        });
        panel = CorrelationPanel.getInstance();
    }

    /** Also closes the error dialogs of the rerun start, which cannot run without JMeter's main window. */
    @AfterAll
    static void stop() throws Exception {
        // Auto-fixing is a static switch. Turning it off before stopStandIn waits for
        // DispatchLoop.active to clear keeps a late run from starting a new loop during that wait.
        DCAIResultsVisualizer.setAutoFixingEnabled(false);
        DCAIResultsVisualizerTest.stopStandIn();
        onEdt(() -> {
            // Every JDialog is disposed, whether or not it belongs to this class's tests.
            for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose();
            return null;
        });
    }

    @Test
    void correlateEndsWhenEveryStepPassedAndEscalatesFailuresToGeorge() throws Exception {
        ResultCollector el = (ResultCollector) onEdt(DCAIResultsVisualizer::new).createTestElement();
        assertTrue(DCAIResultsVisualizer.setAutoFixingEnabled(true));
        // An all-passing first run leaves the panel without a World B section and sends George
        // nothing.
        firstRun(el, sample("Home", "200", "OK"));
        assertFalse(correlateText(panel).contains("World B"));
        assertEquals(0, dispatchCalls("george"));

        // One failing step is enough for escalation; the dispatch can land after firstRun returns,
        // hence the await.
        firstRun(el, sample("Home", "200", "OK"), sample("Login", "500", "Internal Server Error"));
        await(() -> dispatchCalls("george") == 1);
        String text = correlateText(panel);
        assertTrue(text.contains("World B"));

        // each run the gate still cannot fix starts a new loop; George gets two attempts in all
        firstRun(el, sample("Login", "500", "Internal Server Error"));
        await(() -> dispatchCalls("george") == 2);
        // The third failing run finds George's two attempts used up, so the panel reports World B
        // as stopped while the count stays at two.
        firstRun(el, sample("Login", "500", "Internal Server Error"));
        await(() -> correlateText(panel).contains("World B — Stopped"));
        assertEquals(2, dispatchCalls("george"));
    }

    /** Gate actions are parsed and applied to the tree; Cancel Loop then ends the wait for the rerun. */
    @Test
    void cancelLoopStopsTheLoopWaitingForItsRerun() throws Exception {
        // The restore_sampler action below names DCAI-7, so this sampler is the one it changes.
        // Its path is set to /signin, unlike the golden /login, so the change can be seen.
        HTTPSamplerProxy login = addSampler("Login", "DCAI-7");
        login.setPath("/signin");
        DCAIResultsVisualizer.setAutoFixingEnabled(true);

        // The response has three candidate actions: a skip, an entry with only a sampler label,
        // and a restore for Login.
        DispatchLoop.startFromGateResponse("{\"ok\":true,\"world\":\"B\",\"candidate_actions\":{"
                + "\"token\":{\"action\":\"skip\"},\"other\":{\"sampler_label\":\"Home\"},"
                + "\"Login\":{\"action\":\"restore_sampler\",\"dcai_ref\":\"DCAI-7\","
                + "\"golden_config\":{\"domain\":\"shop.example\",\"path\":\"/login\"}}},"
                + "\"convergence\":{\"recommendation\":\"run_again\",\"reason\":\"restored\"}}");
        // Only one reinsert and one skip are expected, so the entry with no action field counts as
        // neither.
        await(() -> correlateText(panel).contains("1 reinserted, 1 skipped, recommendation=run_again"));
        // The golden config overwrote both fields: old.example became shop.example, and /signin
        // became /login.
        assertEquals("shop.example", login.getDomain());
        assertEquals("/login", login.getPath());

        // Gives the loop time to reach its wait for the rerun, which is when Cancel Loop is shown.
        Thread.sleep(500);
        JButton cancel = find(panel, JButton.class, b -> "Cancel Loop".equals(b.getText()));
        assertTrue(cancel.isVisible());
        onEdt(() -> { cancel.doClick(); return null; });
        // Both the loop's static slot and the button's visibility must clear before the test goes
        // on.
        await(() -> DispatchLoop.active == null && !cancel.isVisible());

        // the cancelled loop's rerun still ends and uploads, but starts no fresh loop
        long george = dispatchCalls("george");
        firstRun((ResultCollector) onEdt(DCAIResultsVisualizer::new).createTestElement(),
                sample("Login", "500", "Internal Server Error"));
        // A fixed pause, because the check is that nothing happens: no new George dispatch within
        // a second.
        Thread.sleep(1000);
        assertEquals(george, dispatchCalls("george"));
    }

    /** A Stop while the gate's actions are applied lets them finish but starts no rerun to wait for. */
    @Test
    void stopWhileActionsRunStartsNoRerun() throws Exception {
        HTTPSamplerProxy cart = addSampler("Cart", "DCAI-8");
        DCAIResultsVisualizer.setAutoFixingEnabled(true);

        // A latch holds the EDT, so the restore, which waits for the EDT, is still pending when
        // Stop arrives.
        CountDownLatch edtHeld = new CountDownLatch(1);
        // An interrupt just releases the EDT early; the test then sees the restore finish sooner.
        SwingUtilities.invokeLater(() -> { try { edtHeld.await(); } catch (InterruptedException e) { } });
        try {
            DispatchLoop.startFromGateResponse("{\"ok\":true,\"world\":\"B\",\"candidate_actions\":{"
                    + "\"Cart\":{\"action\":\"restore_sampler\",\"dcai_ref\":\"DCAI-8\","
                    + "\"golden_config\":{\"domain\":\"shop.example\"}}},"
                    + "\"convergence\":{\"recommendation\":\"run_again\",\"reason\":\"restored\"}}");
            Thread.sleep(500); // the restore waits for the held EDT
            DispatchLoop.cancelActive(); // as JMeter's Stop does
        } finally {
            // Released in finally, so the EDT is never left blocked for later tests, even when the
            // start throws.
            edtHeld.countDown();
        }
        await(() -> DispatchLoop.active == null);
        // The pending restore still completed after the cancel, and the await above shows no rerun
        // kept the loop active.
        assertEquals("shop.example", cart.getDomain());
    }

    /**
     * The gate finds the token /orders sent in /login's recorded answer: the extractor goes under
     * /login, /orders sends the variable, and the loop ends after the passing rerun.
     */
    @Test
    void gateReinsertionFromTheRecordingConvergesTheLoop() throws Exception {
        // Copied before JMeterTestHome.init and put back after it, so whatever the init writes,
        // properties set earlier, such as GARSAVAN_USER_ID, still hold.
        Properties props = (Properties) JMeterUtils.getJMeterProperties().clone();
        JMeterTestHome.init();
        JMeterUtils.getJMeterProperties().putAll(props);
        // The HAR has two requests, each tagged with a DCAI header: /login answers with a token,
        // and /orders then sends that token in a Bearer Authorization header.
        File har = Files.createTempDirectory("gate").resolve("shop.har").toFile();
        Files.writeString(har.toPath(), """
                {"log":{"entries":[{"request":{"method":"POST","url":"http://127.0.0.1:9/login",
                "headers":[{"name":"DCAI","value":"DCAI-00001"}]},"response":{"content":{"text":"{\\"token\\":\\"tok9f8e7d6c5b\\"}"}}},
                {"request":{"method":"GET","url":"http://127.0.0.1:9/orders","headers":[{"name":"Authorization",
                "value":"Bearer tok9f8e7d6c5b"},{"name":"DCAI","value":"DCAI-00002"}]},"response":{"status":200}}]}}""");
        // Uploaded under the same user and project that startStandIn set, so the gate can find
        // this recording for the run.
        assertTrue(DCAIHarUploader.uploadHarFile(har, "user-1", "project-1", null, null).isSuccess());
        File jmx = new File(har.getParent(), "shop.jmx");
        // Generates shop.jmx beside the HAR. Its HTTP samplers get the numbered names that the
        // filter below and the sample labels rely on.
        HarForJMeter.generateJmxAndRecord(har.getPath(), 20000000, jmx.getPath(), 0, false, false, false, "", "", "",
                1, 1, "", false, false, "", false, "medium");
        // Indexes the generated plan at the StandIn's URL, under the same user, project and HAR
        // name as the upload.
        assertTrue(new TestPlanIndexer(DCAIResultsVisualizerTest.standIn.url, true)
                .indexTestPlan(jmx, new TestPlanIndexer.IndexContext("user-1", "project-1", null, "shop.har")));
        JMeterTreeModel model = GuiPackage.getInstance().getTreeModel();
        // Loaded beneath the tree's root, beside nodes left by earlier tests.
        onEdt(() -> model.addSubTree(SaveService.loadTree(jmx), (JMeterTreeNode) model.getRoot()));
        // Only the generated steps start with "00"; samplers added by other tests, such as Login
        // or Cart, are left out. So steps[0] is /login and steps[1] is /orders.
        JMeterTreeNode[] steps = model.getNodesOfType(HTTPSamplerProxy.class).stream()
                .filter(n -> n.getName().startsWith("00")).toArray(JMeterTreeNode[]::new);
        // The /orders sampler's first child is its HeaderManager, whose Authorization header the
        // reinsertion is expected to rewrite.
        HeaderManager orders = (HeaderManager) ((JMeterTreeNode) steps[1].getChildAt(0)).getTestElement();

        long george = dispatchCalls("george");
        ResultCollector el = (ResultCollector) onEdt(DCAIResultsVisualizer::new).createTestElement();
        DCAIResultsVisualizer.setAutoFixingEnabled(true);
        el.testStarted();
        // /login passes and /orders fails with 403, so the run ends with one failure for the gate
        // to explain.
        el.sampleOccurred(event(sample("001 /login", "200", "OK")));
        el.sampleOccurred(event(sample("002 /orders", "403", "Forbidden")));
        el.testEnded();
        // Two reinsertions: the token extractor under /login, and the variable put into /orders'
        // header.
        await(() -> correlateText(panel).contains("2 reinserted, 0 skipped, recommendation=run_again"));
        // The new extractor is appended, so it is /login's last child.
        JSONPostProcessor token = (JSONPostProcessor) ((JMeterTreeNode) steps[0].getLastChild()).getTestElement();
        assertEquals("token", token.getRefNames());
        assertEquals("$.token", token.getJsonPathExpressions());
        assertEquals("Bearer ${token}", orders.getFirstHeaderNamed("Authorization").getValue());

        // the rerun, which cannot start without JMeter's main window, is fed through the listener;
        // the loop ends, converged, without escalating to George
        firstRun(el, sample("001 /login", "200", "OK"), sample("002 /orders", "200", "OK"));
        // The rerun passes, so iteration 1 reports stop_converged with nothing left to change.
        await(() -> correlateText(panel).contains("Iteration 1: 0 reinserted, 0 skipped, recommendation=stop_converged"));
        assertEquals(george, dispatchCalls("george"));
    }

    /** A sampler on old.example with its DCAI header, added beneath the tree's first node. */
    static HTTPSamplerProxy addSampler(String name, String dcai) throws Exception {
        // Starts on old.example, so a restore to another domain can be seen.
        HTTPSamplerProxy sampler = new HTTPSamplerProxy();
        sampler.setName(name);
        sampler.setDomain("old.example");
        HeaderManager headers = new HeaderManager();
        headers.add(new Header("DCAI", dcai));
        // Inserted beneath the root's first child, the Test Plan, with the HeaderManager as the
        // sampler's own child so a lookup by DCAI header reaches it.
        onEdt(() -> add(add((JMeterTreeNode) ((JMeterTreeNode) GuiPackage.getInstance().getTreeModel().getRoot())
                .getChildAt(0), sampler), headers));
        return sampler;
    }

    /**
     * Goes through the GuiPackage tree model, appending after the parent's last child, so tree
     * listeners hear of the insert.
     */
    static JMeterTreeNode add(JMeterTreeNode parent, TestElement el) {
        JMeterTreeModel model = GuiPackage.getInstance().getTreeModel();
        JMeterTreeNode node = new JMeterTreeNode(el, model);
        model.insertNodeInto(node, parent, parent.getChildCount());
        return node;
    }
}
