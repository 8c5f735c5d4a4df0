package com.company.utils;

import javax.swing.JEditorPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JEditorPane that survives look-and-feel switches: re-installing the UI of an HTML pane can
 * throw a NullPointerException while the new look and feel is half set up, which would otherwise
 * abort the switch for the whole component tree.
 */
public class SafeEditorPane extends JEditorPane {
    private static final Logger log = LoggerFactory.getLogger(SafeEditorPane.class);

    @Override
    public void updateUI() {
        try {
            super.updateUI();
        } catch (NullPointerException ex) {
            log.debug("Ignoring NPE while updating editor pane UI: {}", ex.getMessage());
        }
    }
}
