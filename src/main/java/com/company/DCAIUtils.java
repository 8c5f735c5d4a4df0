package com.company;

import javax.swing.SwingUtilities;

import org.apache.jmeter.gui.GuiPackage;

/**
 * Shared GUI utilities.
 */
public final class DCAIUtils {

    private DCAIUtils() { /* utility */ }

    /**
     * Refreshes the current JMeter GUI: directly when already on the Swing EDT,
     * otherwise via {@link SwingUtilities#invokeLater(Runnable)}.
     */
    public static void safeGuiRefresh() {
        try {
            // On the EDT the refresh runs immediately; any other thread queues it so that Swing
            // components are touched only on the EDT.
            if (SwingUtilities.isEventDispatchThread()) {
                GuiPackage gp = GuiPackage.getInstance();
                // The null check turns the refresh into a no-op when no GUI instance exists.
                if (gp != null) {
                    gp.refreshCurrentGui();
                }
            } else {
                SwingUtilities.invokeLater(() -> {
                    try {
                        GuiPackage gp = GuiPackage.getInstance();
                        if (gp != null) {
                            gp.refreshCurrentGui();
                        }
                    } catch (Exception ignored) { /* GUI refresh is best-effort */ }
                });
            }
        } catch (Exception ignored) { /* GUI refresh is best-effort */ }
    }
}
