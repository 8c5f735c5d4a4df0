/*
 * Starts JMeter's GUI once per JVM. It first prepares the test JMeter home, then on the EDT wires
 * a tree model and tree listener to the ActionRouter, registers both with GuiPackage, shows a
 * MainFrame and fires ADD_ALL. The frame is cached, so every later call returns the same window.
 */
package com.company;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.MainFrame;
import org.apache.jmeter.gui.action.ActionNames;
import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.tree.JMeterTreeListener;
import org.apache.jmeter.gui.tree.JMeterTreeModel;

import io.garsavan.jmeter.har.JMeterTestHome;

/**
 * Starts JMeter's GUI once per test JVM as JMeter's own start-up does, in the tests' JMeter home
 * (JMeterTestHome).
 */
final class DialogTestSupport {
    /**
     * Set only inside startGui, which holds the class lock, so two threads cannot both build a
     * frame.
     */
    private static MainFrame frame;

    static synchronized MainFrame startGui() throws Exception {
        if (frame != null) {
            return frame;
        }
        // Runs before the EDT block so the JMeter home is in place before any GUI object is built.
        JMeterTestHome.init();
        SwingUtilities.invokeAndWait(() -> {
            JMeterTreeModel model = new JMeterTreeModel();
            JMeterTreeListener listener = new JMeterTreeListener(model);
            ActionRouter router = ActionRouter.getInstance();
            // The command map is filled before the router becomes the listener's handler, so the
            // ADD_ALL event at the end finds its command.
            router.populateCommandMap();
            listener.setActionHandler(router);
            GuiPackage.initInstance(listener, model);
            frame = new MainFrame(model, listener);
            frame.setVisible(true);
            router.actionPerformed(new ActionEvent(frame, 1, ActionNames.ADD_ALL));
        });
        return frame;
    }
}
