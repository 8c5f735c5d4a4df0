package com.company;

import javax.swing.JPanel;

public class QAPanel extends JPanel {
    public static void clearOnTestPlanChange() { throw new UnsupportedOperationException("TODO"); }
}
