package com.company;

import static com.company.DCAIResultsVisualizerTest.correlateText;
import static com.company.DCAIResultsVisualizerTest.dispatchCalls;
import static com.company.DCAIResultsVisualizerTest.firstRun;
import static com.company.DCAIResultsVisualizerTest.sample;
import static com.company.GuiTestSupport.await;
import static com.company.GuiTestSupport.find;
import static com.company.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.apache.jmeter.control.gui.TestPlanGui;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.reporters.ResultCollector;
import org.apache.jmeter.testelement.TestElement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The correlate workflow: the DCAI Results Visualizer's runs drive DispatchLoop against the
 * stand-in's quality gate, in a JMeter GUI tree with the side panel's Correlate tab (needs a display).
 */
class DispatchLoopTest {

    static CorrelationPanel panel;

    @BeforeAll
    static void init() throws Exception {
        DCAIResultsVisualizerTest.startStandIn();
        onEdt(() -> {
            if (GuiPackage.getInstance() == null) {
                JMeterTreeModel model = new JMeterTreeModel(new TestPlanGui().createTestElement());
                GuiPackage.initInstance(new JMeterTreeListener(model), model);
            }
            new GeminiSidePanel();
            return null;
        });
        panel = CorrelationPanel.getInstance();
    }

    /** Also closes the error dialogs of the rerun start, which cannot run without JMeter's main window. */
    @AfterAll
    static void stop() throws Exception {
        DCAIResultsVisualizer.setAutoFixingEnabled(false);
        DCAIResultsVisualizerTest.stopStandIn();
        onEdt(() -> {
            for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose();
            return null;
        });
    }

    @Test
    void correlateEndsWhenEveryStepPassedAndEscalatesFailuresToGeorge() throws Exception {
        ResultCollector el = (ResultCollector) onEdt(DCAIResultsVisualizer::new).createTestElement();
        assertTrue(DCAIResultsVisualizer.setAutoFixingEnabled(true));
        firstRun(el, sample("Home", "200", "OK"));
        assertFalse(correlateText(panel).contains("World B"));
        assertEquals(0, dispatchCalls("george"));

        firstRun(el, sample("Home", "200", "OK"), sample("Login", "500", "Internal Server Error"));
        await(() -> dispatchCalls("george") == 1);
        String text = correlateText(panel);
        assertTrue(text.contains("World B"));
        assertTrue(text.contains("first failure 'Login' (HTTP 500)"), "the gate's reason is shown");
    }

    /** Gate actions are parsed and applied to the tree; Cancel Loop then ends the wait for the rerun. */
    @Test
    void cancelLoopStopsTheLoopWaitingForItsRerun() throws Exception {
        HTTPSamplerProxy login = new HTTPSamplerProxy();
        login.setName("Login");
        login.setDomain("old.example");
        login.setPath("/signin");
        HeaderManager headers = new HeaderManager();
        headers.add(new Header("DCAI", "DCAI-7"));
        onEdt(() -> add(add((JMeterTreeNode) ((JMeterTreeNode) GuiPackage.getInstance().getTreeModel().getRoot())
                .getChildAt(0), login), headers));
        DCAIResultsVisualizer.setAutoFixingEnabled(true);

        DispatchLoop.startFromGateResponse("{\"ok\":true,\"world\":\"B\",\"candidate_actions\":{"
                + "\"token\":{\"action\":\"skip\"},\"other\":{\"sampler_label\":\"Home\"},"
                + "\"Login\":{\"action\":\"restore_sampler\",\"dcai_ref\":\"DCAI-7\","
                + "\"golden_config\":{\"domain\":\"shop.example\",\"path\":\"/login\"}}},"
                + "\"convergence\":{\"recommendation\":\"run_again\",\"reason\":\"restored\"}}");
        await(() -> correlateText(panel).contains("1 reinserted, 1 skipped, recommendation=run_again"));
        assertEquals("shop.example", login.getDomain());
        assertEquals("/login", login.getPath());

        Thread.sleep(500);
        JButton cancel = find(panel, JButton.class, b -> "Cancel Loop".equals(b.getText()));
        assertTrue(cancel.isVisible());
        onEdt(() -> { cancel.doClick(); return null; });
        await(() -> DispatchLoop.active == null && !cancel.isVisible());

        // the cancelled loop's rerun still ends and uploads, but starts no fresh loop
        long george = dispatchCalls("george");
        firstRun((ResultCollector) onEdt(DCAIResultsVisualizer::new).createTestElement(),
                sample("Login", "500", "Internal Server Error"));
        Thread.sleep(1000);
        assertEquals(george, dispatchCalls("george"));
    }

    static JMeterTreeNode add(JMeterTreeNode parent, TestElement el) {
        JMeterTreeModel model = GuiPackage.getInstance().getTreeModel();
        JMeterTreeNode node = new JMeterTreeNode(el, model);
        model.insertNodeInto(node, parent, parent.getChildCount());
        return node;
    }
}
