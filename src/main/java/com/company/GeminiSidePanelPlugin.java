package com.company;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JSplitPane;

import org.apache.jmeter.gui.GuiPackage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Docks the {@link GeminiSidePanel} on the right of JMeter's main window and takes it away again.
 * Docking puts the window's main content and the panel side by side in a split pane at the centre of
 * the frame's content pane; undocking puts the main content back. The panel is created on first show
 * and kept, so its tabs keep their state while hidden. Call on the EDT.
 */
public class GeminiSidePanelPlugin {
    private static final Logger log = LoggerFactory.getLogger(GeminiSidePanelPlugin.class);
    /** Initial width of the docked panel in pixels. */
    static final int PANEL_WIDTH = 480;

    /** The split holding main content and panel while docked, else null. */
    private static JSplitPane split;
    /** The frame content the split replaced. */
    private static Component mainContent;

    private GeminiSidePanelPlugin() {
    }

    public static boolean isPanelVisible() {
        return split != null && split.getParent() != null;
    }

    /** Shows the side panel docked in JMeter's main window, or hides it when it is shown. */
    public static void toggleGeminiPanel() {
        GuiPackage gp = GuiPackage.getInstance();
        JFrame frame = gp != null ? gp.getMainFrame() : null;
        if (frame == null) {
            log.warn("[SidePanel] JMeter main window not available - cannot toggle the side panel");
            return;
        }
        Container content = frame.getContentPane();
        if (isPanelVisible()) {
            content.remove(split);
            content.add(mainContent, BorderLayout.CENTER);
            split = null;
            mainContent = null;
        } else {
            GeminiSidePanel panel = getOrCreatePanel();
            mainContent = ((BorderLayout) content.getLayout()).getLayoutComponent(BorderLayout.CENTER);
            if (mainContent != null) content.remove(mainContent);
            split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainContent, panel);
            split.setResizeWeight(1.0);
            split.setOneTouchExpandable(true);
            content.add(split, BorderLayout.CENTER);
            int width = content.getWidth();
            if (width > 0) split.setDividerLocation(Math.max(0, width - PANEL_WIDTH));
            panel.setVisible(true);
        }
        content.revalidate();
        content.repaint();
    }

    /** The side panel, or null before it was first shown. */
    public static GeminiSidePanel getSidePanel() {
        return GeminiSidePanel.getInstance();
    }

    private static GeminiSidePanel getOrCreatePanel() {
        GeminiSidePanel p = GeminiSidePanel.getInstance();
        if (p == null) {
            p = new GeminiSidePanel();
            GeminiSidePanel.refreshCreditsAsync();
        }
        return p;
    }
}
