package io.garsavan.jmeter.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.StandIn;
import io.garsavan.jmeter.har.JMeterTestHome;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.action.Load;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.testelement.TestElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** An AI edit from the backend stand-in applied to the GUI plan after Apply, then undone. Needs a display. */
class EditPipelineTest {

    /** JMeter's GUI package with a main window (Load needs its tree) holding the test plan. */
    JMeterTreeModel guiPlan() throws Exception {
        JMeterTestHome.init();
        JMeterTreeModel model = new JMeterTreeModel();
        JMeterTreeListener listener = new JMeterTreeListener(model);
        listener.setActionHandler(e -> { });
        File plan = PositionMapDriftTest.PLAN.toFile();
        SwingUtilities.invokeAndWait(() -> {
            try {
                GuiPackage.initInstance(listener, model);
                GuiPackage.getInstance().setMainFrame(new MainFrame(model, listener));
                Load.insertLoadedTree(1, SaveService.loadTree(plan));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Load's sub_tree_loaded action, unhandled here, ends in an error dialog: let it show now, so the
        // edit's confirmation dialog opens above it rather than under it
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
        return model;
    }

    static long named(JMeterTreeModel model, String name) {
        return model.getNodesOfType(TestElement.class).stream().map(JMeterTreeNode::getName).filter(name::equals).count();
    }

    /** Answers the confirmation dialog with its "Apply" option once it shows; shown gets its message. */
    static void clickApplyWhenShown(AtomicReference<Object> shown) {
        Thread clicker = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane pane
                            && pane.getOptions() != null && "Apply".equals(pane.getOptions()[0])) {
                        shown.set(pane.getMessage());
                        SwingUtilities.invokeLater(() -> pane.setValue("Apply"));
                        return;
                    }
                }
                LockSupport.parkNanos(100_000_000L);
            }
        });
        clicker.setDaemon(true);
        clicker.start();
    }

    @Test
    @Timeout(120)
    void appliedEditReachesGuiPlanAndUndoRestoresIt() throws Exception {
        try (StandIn standIn = new StandIn()) {
            JMeterTreeModel model = guiPlan();
            String chunkId = new PositionMapGenerator().generate(PositionMapDriftTest.PLAN.toFile())
                    .findByTestname("Home").get(0).getChunkId();
            Map<String, Object> payload = new HashMap<>(Map.of("testname", "Home", "new_name", "Landing"));
            EditPipeline pipeline = new EditPipeline();

            AtomicReference<Object> shown = new AtomicReference<>();
            clickApplyWhenShown(shown);
            EditPipeline.EditOperationResult result = pipeline.processEdit(chunkId, "rename", payload, "u1", "p1");

            assertTrue(result.isSuccess(), result.getMessage());
            // JOptionPane splits a String message at newlines and renders only the first piece as HTML
            assertFalse(shown.get() instanceof String s && s.contains("\n"), String.valueOf(shown.get()));
            assertTrue(result.getXmlSnippet().contains("testname=\"Landing\""));
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(1, named(model, "Landing"));
            assertEquals(0, named(model, "Home"));
            assertEquals(1, named(model, "Checkout"));

            assertTrue(pipeline.undo());
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(0, named(model, "Landing"));
            assertEquals(1, named(model, "Home"));
        } finally {
            // JMeter reports its unregistered GUI actions in error dialogs; close them with the main window
            SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        }
    }
}
