/*
 * Drives QAPanel's chat controls end to end against a running StandIn backend. Each test refills
 * the shared GUI tree, types a question and presses Ask, then checks four things: the conversation
 * HTML, the tree as name|enabled pairs, the mutation list, and the verdict lines the backend
 * writes to verdicts.jsonl. Swing reads and clicks go through invokeAndWait, so the assertions see
 * the state the event dispatch thread left. Undo is expected to store a rejected verdict and Keep
 * an accepted one, each naming the element's ref.
 */
package com.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The Chat tab against the backend stand-in, on a GUI tree Test Plan > Users > Login, Search. */
class QAPanelTest {
    /**
     * The model planTree returns, which is also the GuiPackage's tree; tree() reads it after each
     * step.
     */
    private JMeterTreeModel model;
    private QAPanel panel;

    @BeforeEach
    void setUp() throws Exception {
        model = GuiTestSupport.planTree();
        // Built on the event dispatch thread after the tree is refilled, so each test starts with
        // a new panel over the three-element plan.
        SwingUtilities.invokeAndWait(() -> panel = new QAPanel());
    }

    @Test
    void georgesRenameIsAppliedListedAndUndone() throws Exception {
        // Each test gets its own backend process and data folder. Closing it stops the process and
        // deletes the folder, so verdicts() only sees this test's lines.
        try (StandIn standIn = new StandIn()) {
            List<String> before = tree();
            ask("Rename Login to Sign in");

            assertTrue(conversation().contains("Rename Login to Sign in"), conversation());
            assertTrue(conversation().contains("Planned 1 change(s)"), conversation());
            // A rename keeps all four elements in the same order and changes only the name. The
            // list entry still shows the old name with a percentage.
            assertEquals(List.of("Test Plan|true", "Users|true", "Sign in|true", "Search|true"), tree());
            assertEquals(List.of("Rename Login (60%)"), listed());

            SwingUtilities.invokeAndWait(() -> panel.undoButton.doClick());
            assertEquals(before, tree());
            // Once its single change is undone, Undo is disabled.
            assertFalse(panel.undoButton.isEnabled());
            // EL-HTTP-003 is Login's ref: it is the third element in preorder, as
            // TestPlanContextBuilderTest shows.
            assertEquals(List.of("rejected EL-HTTP-003"), verdicts(standIn.data, 1));
        }
    }

    /** An add names its parent, not itself: Undo removes the element it inserted. */
    @Test
    void georgesAddIsUndone() throws Exception {
        try (StandIn standIn = new StandIn()) {
            List<String> before = tree();
            ask("Add ConstantTimer named Pause under Users");
            // The inserted element becomes the last child of Users, so preorder puts it after
            // Search.
            assertEquals(List.of("Test Plan|true", "Users|true", "Login|true", "Search|true", "Pause|true"), tree());

            SwingUtilities.invokeAndWait(() -> panel.undoButton.doClick());
            assertEquals(before, tree());
        }
    }

    @Test
    void keptDisableStaysAndAPlanChangeClearsTheTab() throws Exception {
        try (StandIn standIn = new StandIn()) {
            ask("disable Search");
            assertEquals(List.of("Modify Search (60%)"), listed());

            SwingUtilities.invokeAndWait(() -> panel.keepButton.doClick());
            // Keep leaves Search disabled, and its verdict names Search's ref, the fourth in
            // preorder.
            assertEquals(List.of("Test Plan|true", "Users|true", "Login|true", "Search|false"), tree());
            assertEquals(List.of("accepted EL-HTTP-004"), verdicts(standIn.data, 1));

            // Clears the plan through GuiPackage as the menu commands do. If there is no frame, a
            // MainFrame is set whose two overridden methods do nothing. The finally puts back
            // whatever frame was there before.
            SwingUtilities.invokeAndWait(() -> { // as File > New and File > Open do
                GuiPackage gp = GuiPackage.getInstance();
                MainFrame frame = gp.getMainFrame(); // put back after: later tests count on what they find
                if (frame == null) gp.setMainFrame(new MainFrame() { // without a menu bar
                    @Override public void setFileRevertEnabled(boolean enabled) { }
                    @Override public void setProjectFileLoaded(String file) { }
                });
                try { gp.clearTestPlan(); } finally { gp.setMainFrame(frame); }
            });
            // Lets the events queued by the clear run before the checks read the panel.
            SwingUtilities.invokeAndWait(() -> { });
            assertFalse(conversation().contains("George"), conversation());
            assertTrue(listed().isEmpty());
        }
    }

    /** Types the question, presses Ask and waits until the answer has been handled. */
    private void ask(String question) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            panel.questionField.setText(question);
            panel.askButton.doClick();
        });
        // Polls every 100 ms, up to 300 times (about 30 s), until Ask is enabled again. If that
        // never happens the method still returns and the following assertions decide.
        for (int i = 0; i < 300 && !panel.askButton.isEnabled(); i++) {
            Thread.sleep(100);
        }
        // Runs anything still queued on the event dispatch thread before the caller reads the
        // panel.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private String conversation() throws Exception {
        String[] html = new String[1];
        SwingUtilities.invokeAndWait(() -> html[0] = panel.conversationPane.getText());
        return html[0];
    }

    private List<String> listed() {
        return Collections.list(panel.mutationListModel.elements());
    }

    /** name|enabled of every element, depth first. */
    private List<String> tree() {
        List<String> out = new ArrayList<>();
        // Preorder visits a parent before its children, and children in index order. The root is
        // skipped because its first child is the Test Plan.
        for (TreeNode n : Collections.list(((JMeterTreeNode) model.getRoot()).preorderEnumeration())) {
            if (n != model.getRoot()) {
                out.add(((JMeterTreeNode) n).getName() + "|" + ((JMeterTreeNode) n).isEnabled());
            }
        }
        return out;
    }

    /** "verdict ref" of the verdicts the stand-in stored, once it holds the expected count. */
    private static List<String> verdicts(Path data, int expected) throws Exception {
        Path file = data.resolve("verdicts.jsonl");
        // Waits up to 100 × 100 ms for the file to exist with at least the expected number of
        // lines. All lines are then returned, even if there are more.
        for (int i = 0; i < 100 && (!Files.exists(file) || Files.readAllLines(file).size() < expected); i++) {
            Thread.sleep(100);
        }
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            // Each line is one JSON object. For example, verdict "rejected" and
            // mutation.element_ref "EL-HTTP-003" give "rejected EL-HTTP-003".
            JsonNode v = new ObjectMapper().readTree(line);
            out.add(v.get("verdict").asText() + " " + v.get("mutation").get("element_ref").asText());
        }
        return out;
    }
}
