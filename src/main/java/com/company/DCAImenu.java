/*
 * Adds two items to JMeter's Tools menu and none elsewhere. The import item is dispatched through
 * JMeter's ActionRouter by its command string; the panel item toggles the side panel directly. No
 * top-level menus are added, and locale changes are ignored.
 */
package com.company;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.apache.jmeter.gui.action.ActionRouter;
import org.apache.jmeter.gui.plugin.MenuCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMeter menu entries of the plug-in, listed under Tools: the HAR/SAZ import dialog and the
 * side-panel toggle. Registered in {@code META-INF/services/org.apache.jmeter.gui.plugin.MenuCreator}.
 */
public class DCAImenu implements MenuCreator {

    private static final Logger log = LoggerFactory.getLogger(DCAImenu.class);

    /** Routed by JMeter's ActionRouter to {@link DCAIHarImportGui#doAction}, which opens the dialog. */
    private static final String ACTION_MENU_TOOL = "ACTION_MENU_TOOL_DCAI";

    @Override
    public JMenuItem[] getMenuItemsAtLocation(MENU_LOCATION location) {
        // Every other location gets an empty array, so the items appear once, under Tools only.
        if (location != MENU_LOCATION.TOOLS) {
            return new JMenuItem[0];
        }
        JMenuItem importItem = new JMenuItem("Load Magic HAR/SAZ Import");
        importItem.setActionCommand(ACTION_MENU_TOOL);
        // The router dispatches by action command, so this item does nothing unless some
        // registered command handler claims this exact string.
        importItem.addActionListener(ActionRouter.getInstance());

        JMenuItem panelItem = new JMenuItem("Load Magic Side Panel");
        panelItem.addActionListener(e -> {
            try {
                GeminiSidePanelPlugin.toggleGeminiPanel();
            } catch (Exception ex) {
                // A failed toggle is logged, not rethrown, so the menu stays usable.
                log.warn("Failed to toggle side panel: {}", ex.getMessage());
            }
        });
        return new JMenuItem[]{importItem, panelItem};
    }

    @Override
    public JMenu[] getTopLevelMenus() {
        return new JMenu[0];
    }

    @Override
    public boolean localeChanged(MenuElement menu) {
        // False reports that nothing here was relabelled for the new locale.
        return false;
    }

    @Override
    public void localeChanged() {
    }
}
