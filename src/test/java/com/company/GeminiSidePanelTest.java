/*
 * Checks the side panel inside a JMeter GUI. It covers the toggle that splits the main window, the
 * credit line read from the StandIn's account API, and the Script tab's Generate, Convert, Fix,
 * Insert, Copy and Clear. It also covers the Correlate tab's Fix, which applies George's changes,
 * plus finding a sampler by DCAI header and reinserting extractors. Each test adds its own thread
 * group of HTTP samplers with DCAI headers, drives Swing controls on the EDT through onEdt and
 * polls asynchronous results with await. GuiPackage, the main frame, the JTree and the side panel
 * are shared with other classes in the JVM, so setup makes each only when it is missing.
 */
package com.company;

import static com.company.GuiTestSupport.await;
import static com.company.GuiTestSupport.find;
import static com.company.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.apache.jmeter.control.gui.TestPlanGui;
import org.apache.jmeter.extractor.RegexExtractor;
import org.apache.jmeter.extractor.json.jsonpath.JSONPostProcessor;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.protocol.http.control.Header;
import org.apache.jmeter.protocol.http.control.HeaderManager;
import org.apache.jmeter.protocol.http.control.gui.HttpTestSampleGui;
import org.apache.jmeter.protocol.http.gui.HeaderPanel;
import org.apache.jmeter.protocol.http.sampler.HTTPSamplerProxy;
import org.apache.jmeter.protocol.java.sampler.JSR223Sampler;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.threads.ThreadGroup;
import org.apache.jmeter.threads.gui.ThreadGroupGui;
import org.apache.jmeter.util.JMeterUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The side panel's jobs, run in a JMeter GUI tree and main window against the backend stand-in,
 * and the tree rules the dispatch loop rests on. Needs a display.
 */
class GeminiSidePanelTest {
    /**
     * The backend the panel's calls reach. Its key is the one the account API accepts in the
     * credit test.
     */
    private static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = new StandIn();
        onEdt(() -> {
            // Another test class may already have built GuiPackage; a bare tree with a Test Plan
            // is made only when none exists.
            if (GuiPackage.getInstance() == null) {
                JMeterTreeModel model = new JMeterTreeModel(new TestPlanGui().createTestElement());
                GuiPackage.initInstance(new JMeterTreeListener(model), model);
            }
            GuiPackage gp = GuiPackage.getInstance();
            // A MainFrame with a plain panel in CENTER gives the toggle something to split; the
            // toggle test expects that component back on the split's left.
            if (gp.getMainFrame() == null) {
                MainFrame frame = new MainFrame();
                frame.getContentPane().add(new JPanel(), BorderLayout.CENTER);
                gp.setMainFrame(frame);
            }
            if (gp.getTreeListener().getJTree() == null) { // ScriptPanel's Insert reads the selection here
                // The JTree shares the GuiPackage model, and the tree listener hears its
                // selections, so select() changes the node Insert works from.
                JTree tree = new JTree(model());
                gp.getTreeListener().setJTree(tree);
                // A no-op handler, since no ActionRouter is set up for this tree.
                gp.getTreeListener().setActionHandler(e -> { });
                tree.addTreeSelectionListener(gp.getTreeListener());
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    @Test
    void toggleShowsAndHidesThePanelWithItsTabsAndTheCreditLineBillingGave() throws Exception {
        Container content = GuiPackage.getInstance().getMainFrame().getContentPane();
        // A key the account API refuses, so the first refresh should end in the HTTP 401 line.
        JMeterUtils.setProperty("dcai.account.api", "not-the-key");
        onEdt(() -> {
            // Starts from a hidden panel, so the CENTER component read next is the frame's own and
            // not an earlier split.
            if (GeminiSidePanelPlugin.isPanelVisible()) GeminiSidePanelPlugin.toggleGeminiPanel();
        });
        Component main = ((BorderLayout) content.getLayout()).getLayoutComponent(BorderLayout.CENTER);
        onEdt(GeminiSidePanelPlugin::toggleGeminiPanel);
        GeminiSidePanel panel = GeminiSidePanelPlugin.getSidePanel();
        onEdt(() -> {
            assertTrue(GeminiSidePanelPlugin.isPanelVisible());
            // When shown, CENTER holds a split pane with the former content on the left and the
            // side panel on the right.
            JSplitPane split = (JSplitPane) ((BorderLayout) content.getLayout()).getLayoutComponent(BorderLayout.CENTER);
            assertSame(main, split.getLeftComponent());
            assertSame(panel, split.getRightComponent());
            JTabbedPane tabs = find(panel, JTabbedPane.class).get(0);
            assertEquals(List.of("Chat", "Script", "Correlate"),
                    List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
            assertTrue(tabs.getComponentAt(0) instanceof QAPanel && tabs.getComponentAt(1) instanceof ScriptPanel
                    && tabs.getComponentAt(2) instanceof CorrelationPanel);
        });
        // refreshCreditsAsync returns before the request ends, so the label is polled until the
        // result lands.
        GeminiSidePanel.refreshCreditsAsync();
        await(() -> label(panel, "Credits: unavailable (HTTP 401"), () -> "the refused credit line");
        // With the StandIn's key the request succeeds, and the account has no paid plan, which
        // gives zero credits.
        JMeterUtils.setProperty("dcai.account.api", standIn.key);
        GeminiSidePanel.refreshCreditsAsync();
        await(() -> label(panel, "Credits: 0 (unpaid) - No paid plan on this account"), () -> "the unpaid credit line");

        onEdt(() -> {
            // Hiding puts the same original component back in CENTER, and showing again reuses the
            // panel instance with its tabs.
            GeminiSidePanelPlugin.toggleGeminiPanel();
            assertFalse(GeminiSidePanelPlugin.isPanelVisible());
            assertSame(main, ((BorderLayout) content.getLayout()).getLayoutComponent(BorderLayout.CENTER));
            GeminiSidePanelPlugin.toggleGeminiPanel();
            assertSame(panel, GeminiSidePanelPlugin.getSidePanel(), "shown again, the same panel keeps its tabs");
        });
    }

    @Test
    void scriptTabGeneratesInsertsAfterTheSelectionCopiesAndClears() throws Exception {
        ScriptPanel script = find(panel(), ScriptPanel.class).get(0);
        // A blank instruction is refused with an error label instead of producing code.
        run(script, "Generate", "  ", "");
        await(() -> label(script, "Enter an instruction"), () -> "the empty-instruction error");

        // Two samplers, so the inserted one can be seen landing between them.
        JMeterTreeNode selected = samplers("DCAI-401", "DCAI-402").get(0);
        select(selected);
        run(script, "Generate", "log the user name", "");
        await(() -> output(script).contains("log.info('log the user name')"), () -> "the generated code");
        onEdt(() -> click(script, "Insert"));
        JMeterTreeNode parent = (JMeterTreeNode) selected.getParent();
        // Insert places the new JSR223 sampler right after the selection: the thread group grows
        // from two to three children, with the new one at index 1.
        await(() -> parent.getChildCount() == 3, () -> "the inserted sampler");
        JSR223Sampler inserted = (JSR223Sampler) ((JMeterTreeNode) parent.getChildAt(1)).getTestElement();
        assertTrue(inserted.getName().startsWith("[Load Magic - Suzy] - [generate] - "), inserted.getName());
        assertTrue(inserted.getScript().contains("vars.put('SCRIPT_INSTRUCTION', 'log the user name')"));
        assertEquals("groovy", inserted.getScriptLanguage());

        SwingUtilities.invokeLater(() -> click(script, "Copy")); // confirms with a modal dialog
        // closeDialog disposes the first showing JDialog, so this wait ends once the modal
        // confirmation has appeared and been closed.
        await(GeminiSidePanelTest::closeDialog, () -> "the copy confirmation");
        // The clipboard holds exactly the script that was inserted.
        assertEquals(inserted.getScript(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        onEdt(() -> {
            // Clear empties both the instruction field and the generated output.
            click(script, "Clear");
            assertEquals("", find(script, JTextArea.class).get(0).getText());
            assertFalse(output(script).contains("log.info"));
        });
    }

    @Test
    void scriptTabConvertsAndFixesBesideTheSamplerTheDiagnosisNamed() throws Exception {
        ScriptPanel script = find(panel(), ScriptPanel.class).get(0);
        run(script, "Convert", "to groovy", "print('hello')");
        await(() -> output(script).contains("// Converted from") && output(script).contains("print('hello')"), () -> "the converted code");

        List<JMeterTreeNode> s = samplers("DCAI-501", "DCAI-502");
        // Stores a non-correlation diagnosis that names Step DCAI-501, while DCAI-502 is the one
        // selected below.
        onEdt(() -> GeminiSidePanel.getInstance().storeCarrieContextForFixButton("{}", "non_correlation_fix", "Step DCAI-501", null, null));
        select(s.get(1));
        run(script, "Fix", "groovy.lang.MissingPropertyException: No such property: usr", "log.info(usr)");
        await(() -> output(script).contains("// Fix for: groovy.lang.MissingPropertyException"), () -> "the fixed code");
        onEdt(() -> click(script, "Insert"));
        // With the fixed sampler at index 1, it went right after DCAI-501, the sampler the
        // diagnosis named, not after the selected DCAI-502.
        JMeterTreeNode parent = (JMeterTreeNode) s.get(0).getParent();
        await(() -> parent.getChildCount() == 3, () -> "the fixed sampler");
        JSR223Sampler fixed = (JSR223Sampler) ((JMeterTreeNode) parent.getChildAt(1)).getTestElement();
        assertTrue(fixed.getName().startsWith("[Load Magic - Suzy] Step DCAI-501"), fixed.getName());
        assertTrue(fixed.getScript().contains("log.info(usr)"));
    }

    @Test
    void scriptTabInsertsAConvertedComparisonAroundABufferWhole() throws Exception {
        ScriptPanel script = find(panel(), ScriptPanel.class).get(0);
        JMeterTreeNode selected = samplers("DCAI-701").get(0);
        select(selected);
        // The line holds both < and >, with the buffer comparison between them; the inserted
        // script must contain it exactly as typed.
        String line = "if (n < buffer.size() && n > 0) log.info('buffered')";
        run(script, "Convert", "to groovy", line);
        await(() -> output(script).contains("// Converted from"), () -> "the converted code");
        onEdt(() -> click(script, "Insert"));
        JMeterTreeNode parent = (JMeterTreeNode) selected.getParent();
        // A single sampler, so the inserted one makes two children.
        await(() -> parent.getChildCount() == 2, () -> "the inserted sampler");
        JSR223Sampler inserted = (JSR223Sampler) ((JMeterTreeNode) parent.getChildAt(1)).getTestElement();
        assertTrue(inserted.getScript().contains(line), inserted.getScript());
    }

    @Test
    void scriptTabFixesOfASamplerNamedWithV2CountTheirOwnVersions() throws Exception {
        ScriptPanel script = find(panel(), ScriptPanel.class).get(0);
        // The sampler's own name already contains v2, which checks that version numbering counts
        // fixes and does not read the v2 in the name.
        JMeterTreeNode target = samplers("v2 DCAI-601").get(0);
        JMeterTreeNode parent = (JMeterTreeNode) target.getParent();
        onEdt(() -> GeminiSidePanel.getInstance().storeCarrieContextForFixButton("{}", "non_correlation_fix", "Step v2 DCAI-601", null, null));
        for (int n = 1; n <= 2; n++) {
            // After fix n the thread group holds the target plus n fixed samplers.
            int children = n + 1;
            // Each round's error differs, so the output wait cannot pass on the previous fix's
            // text.
            String error = "groovy.lang.MissingPropertyException: No such property: usr" + n;
            run(script, "Fix", error, "log.info(usr)");
            await(() -> output(script).contains("// Fix for: " + error), () -> "the fixed code");
            onEdt(() -> click(script, "Insert"));
            await(() -> parent.getChildCount() == children, () -> "the fixed sampler");
        }
        // Each new fix is inserted directly after the target, so the newer v2 sits at index 1 and
        // pushes the older v1 to index 2.
        TestElement second = ((JMeterTreeNode) parent.getChildAt(1)).getTestElement();
        TestElement first = ((JMeterTreeNode) parent.getChildAt(2)).getTestElement();
        assertEquals(List.of("[Load Magic - Suzy] Step v2 DCAI-601 v2", "[Load Magic - Suzy] Step v2 DCAI-601 v1"),
                List.of(second.getName(), first.getName()));
        // Only the newest version stays enabled. v1 can be disabled after Insert returns, hence
        // the await.
        await(() -> !first.isEnabled() && second.isEnabled(), () -> "v1 disabled, v2 enabled");
    }

    @Test
    void correlateFixSendsTheStoredDiagnosisToGeorgeAndAppliesHisChanges() throws Exception {
        GeminiSidePanel panel = panel();
        JMeterTreeNode failing = samplers("DCAI-301").get(0);
        CorrelationPanel correlate = find(panel, CorrelationPanel.class).get(0);
        // The stored diagnosis says the step is not a correlation issue, and its fix step is to
        // disable the failing sampler.
        onEdt(() -> panel.storeCarrieContextForFixButton("{\"is_correlation_issue\":false,"
                + "\"cause\":\"The server rejects the request with HTTP 500\",\"sample_context\":\"POST /DCAI-301\","
                + "\"fix_steps\":\"1. Disable the failing step until the server is fixed.\"}",
                "non_correlation_fix", "Step DCAI-301", "http://127.0.0.1/DCAI-301", "HTTP 500"));
        AbstractButton fix = button(correlate, "Fix");
        await(fix::isVisible, () -> "the Fix button");
        // a Cancel Loop pressed before this Fix does not hold for it
        GeminiSidePanel.cancelConvergenceLoop();

        // Fix sends the stored diagnosis to George; his change shows as the DCAI-301 sampler's
        // test element becoming disabled.
        onEdt(() -> fix.doClick());
        await(() -> !failing.getTestElement().isEnabled(), () -> "George's change applied");
        await(() -> text(find(correlate, JEditorPane.class).get(0)).contains("Applied 1 change(s) to the test plan"), () -> "the report");
        // After applying, the button hides and its text returns to Fix, ready for the next
        // diagnosis.
        await(() -> !fix.isVisible() && fix.getText().equals("Fix"), () -> "the Fix button reset");
    }

    @Test
    void samplerIsFoundByTheDcaiHeaderOfItsOwnHeaderManager() throws Exception {
        GeminiSidePanel panel = panel();
        List<JMeterTreeNode> s = samplers("DCAI-101", "DCAI-102");
        JMeterTreeNode root = (JMeterTreeNode) model().getRoot();
        // Each sampler's header is named dcai in lower case with a trailing space on its value,
        // yet both refs are found, and an unknown ref gives null.
        assertSame(s.get(1), panel.findSamplerByDcaiHeader(root, "DCAI-102"));
        assertSame(s.get(0), panel.findSamplerByDcaiHeader(root, "DCAI-101"));
        assertNull(panel.findSamplerByDcaiHeader(root, "DCAI-103"));
    }

    @Test
    void reinsertionAddsTheExtractorTheDispatchPayloadDescribesUnderTheSampler() throws Exception {
        GeminiSidePanel panel = panel();
        JMeterTreeNode sampler = samplers("DCAI-201").get(0);
        // The JSON payload carries a JsonPath and a match number given as a string.
        GeminiSidePanel.InsertionCheckResult json = result("token", "json", "{\"path\":\"$.data.token\",\"matchNumber\":\"2\"}");
        // Java source escaping leaves sid=(\w+) as the pattern, with $1$ as the template.
        GeminiSidePanel.InsertionCheckResult regex = result("sid", "regex", "{\"pattern\":\"sid=(\\\\w+)\",\"template\":\"$1$\",\"matchNumber\":\"1\"}");
        // xpath has no handler: reinsertion throws IllegalStateException and adds nothing, as the
        // child count of three (header manager plus two extractors) shows.
        GeminiSidePanel.InsertionCheckResult unknown = result("x", "xpath", "{}");
        onEdt(() -> {
            panel.reinsertExtractorUnderSamplerFromInsertion(model(), sampler, json);
            panel.reinsertExtractorUnderSamplerFromInsertion(model(), sampler, regex);
            assertThrows(IllegalStateException.class, () -> panel.reinsertExtractorUnderSamplerFromInsertion(model(), sampler, unknown));
        });
        assertEquals(3, sampler.getChildCount());
        JSONPostProcessor jp = (JSONPostProcessor) ((JMeterTreeNode) sampler.getChildAt(1)).getTestElement();
        // The JSON extractor takes both its name and its reference name from the variable, and its
        // default from the result's defaultValue.
        assertEquals(List.of("token", "token", "$.data.token", "2", "NOT_FOUND_token"), List.of(jp.getName(),
                jp.getRefNames(), jp.getJsonPathExpressions(), jp.getMatchNumbers(), jp.getDefaultValues()));
        RegexExtractor rx = (RegexExtractor) ((JMeterTreeNode) sampler.getChildAt(2)).getTestElement();
        assertEquals(List.of("sid", "sid=(\\w+)", "$1$", "NOT_FOUND_sid"), List.of(rx.getRefName(), rx.getRegex(),
                rx.getTemplate(), rx.getDefaultValue()));
        // Each successful insertion sets the inserted flag on its result, and the regex extractor
        // reads the response body.
        assertTrue(rx.useBody() && json.inserted && regex.inserted);
    }

    // ── helpers ──

    private static GeminiSidePanel.InsertionCheckResult result(String var, String type, String payload) {
        // Builds the insertion result the reinsert method reads; its default value is always
        // NOT_FOUND_ followed by the variable name.
        GeminiSidePanel.InsertionCheckResult r = new GeminiSidePanel.InsertionCheckResult();
        r.variableName = var;
        r.defaultValue = "NOT_FOUND_" + var;
        r.extractorType = type;
        r.extractorPayloadJson = payload;
        return r;
    }

    private static JMeterTreeModel model() {
        return GuiPackage.getInstance().getTreeModel();
    }

    /** A new thread group under the plan, with one HTTP sampler per DCAI ref, each with its DCAI header. */
    private static List<JMeterTreeNode> samplers(String... dcaiRefs) throws Exception {
        List<JMeterTreeNode> out = new ArrayList<>();
        onEdt(() -> {
            // Each call adds a new thread group under the Test Plan, so tests' samplers never
            // share a parent and child counts start fresh.
            JMeterTreeNode tg = add((JMeterTreeNode) ((JMeterTreeNode) model().getRoot()).getChildAt(0), new ThreadGroup(), ThreadGroupGui.class);
            for (String ref : dcaiRefs) {
                HTTPSamplerProxy s = new HTTPSamplerProxy();
                s.setName("Step " + ref);
                s.setPath("/" + ref);
                JMeterTreeNode sn = add(tg, s, HttpTestSampleGui.class);
                HeaderManager hm = new HeaderManager();
                // Lower-case name and a trailing space on the value: these samplers are found only
                // if lookups ignore both.
                hm.add(new Header("dcai", ref + " "));
                add(sn, hm, HeaderPanel.class);
                out.add(sn);
            }
        });
        return out;
    }

    private static JMeterTreeNode add(JMeterTreeNode parent, TestElement el, Class<?> gui) {
        // GUI_CLASS tells JMeter which editor to open for the node when it is selected in the
        // tree.
        el.setProperty(TestElement.GUI_CLASS, gui.getName());
        JMeterTreeNode node = new JMeterTreeNode(el, model());
        model().insertNodeInto(node, parent, parent.getChildCount());
        return node;
    }

    private static GeminiSidePanel panel() throws Exception {
        onEdt(() -> {
            // Shows the panel only when it is hidden, since toggling a visible panel would hide
            // it.
            if (!GeminiSidePanelPlugin.isPanelVisible()) GeminiSidePanelPlugin.toggleGeminiPanel();
        });
        return GeminiSidePanel.getInstance();
    }

    private static void select(JMeterTreeNode node) throws Exception {
        // Selecting through the JTree fires the tree listener, whose selection the Insert action
        // reads.
        onEdt(() -> GuiPackage.getInstance().getTreeListener().getJTree().setSelectionPath(new TreePath(model().getPathToRoot(node))));
    }

    /** Sets mode, instruction and input script, then clicks Run. */
    private static void run(ScriptPanel script, String mode, String instruction, String input) throws Exception {
        onEdt(() -> {
            // The first JTextArea is the instruction and the second the input script, in the order
            // the panel lays them out.
            find(script, JComboBox.class).get(0).setSelectedItem(mode);
            find(script, JTextArea.class).get(0).setText(instruction);
            find(script, JTextArea.class).get(1).setText(input);
            click(script, "Run");
        });
    }

    private static void click(JPanel in, String label) {
        button(in, label).doClick();
    }

    private static AbstractButton button(JPanel in, String label) {
        // The first button whose text matches exactly; orElseThrow fails the test when there is
        // none.
        return find(in, AbstractButton.class).stream().filter(b -> label.equals(b.getText())).findFirst().orElseThrow();
    }

    private static boolean label(JPanel in, String prefix) {
        // A prefix match, since the credit and error labels carry more text after the part the
        // tests check.
        return find(in, JLabel.class).stream().anyMatch(l -> l.getText() != null && l.getText().startsWith(prefix));
    }

    private static String output(ScriptPanel script) {
        return text(find(script, JEditorPane.class).get(0));
    }

    private static String text(JEditorPane pane) {
        try {
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean closeDialog() {
        // Returns true after disposing one showing dialog, so await keeps polling until the modal
        // appears.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                w.dispose();
                return true;
            }
        }
        return false;
    }
}
