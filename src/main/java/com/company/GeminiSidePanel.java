package com.company;

import javax.swing.JPanel;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;

public class GeminiSidePanel extends JPanel {
    public static class InsertionCheckResult {
        public String variableName;
        public String defaultValue;
        public String extractorType;
        public String extractorPayloadJson;
        public String insertDcaiHeader;
        public String insertionStatus;
        public boolean inserted;
    }
    public static GeminiSidePanel getInstance() { throw new UnsupportedOperationException("TODO"); }
    public static String getSelectedProviderLabel() { throw new UnsupportedOperationException("TODO"); }
    public static void refreshCreditsAsync() { throw new UnsupportedOperationException("TODO"); }
    public static void recordAgentCall(String agent) { throw new UnsupportedOperationException("TODO"); }
    public static void beginAgentBusy() { throw new UnsupportedOperationException("TODO"); }
    public static void endAgentBusy() { throw new UnsupportedOperationException("TODO"); }
    public static void showColdStartMessage(String agent, int attempt, int maxRetries) { throw new UnsupportedOperationException("TODO"); }
    public static void beginWorkflowBusy() { throw new UnsupportedOperationException("TODO"); }
    public static void endWorkflowBusy() { throw new UnsupportedOperationException("TODO"); }
    public static void cancelConvergenceLoop() { throw new UnsupportedOperationException("TODO"); }
    public static void resetAutoRerunCount() { throw new UnsupportedOperationException("TODO"); }
    public static JMeterTreeNode getPendingInsertTargetNode() { throw new UnsupportedOperationException("TODO"); }
    public static String getPendingInsertTargetLabel() { throw new UnsupportedOperationException("TODO"); }
    public static void notifySessionSuperseded() { throw new UnsupportedOperationException("TODO"); }
    public void ensureExpanded() { throw new UnsupportedOperationException("TODO"); }
    public void showCorrelationTab() { throw new UnsupportedOperationException("TODO"); }
    public void storeCarrieContextForFixButton(String carrieJson, String mode, String label, String url, String error) { throw new UnsupportedOperationException("TODO"); }
    public void handleFixEscalationFromCorrelateTab() { throw new UnsupportedOperationException("TODO"); }
    public JMeterTreeNode findSamplerByDcaiHeader(JMeterTreeNode root, String dcaiRef) { throw new UnsupportedOperationException("TODO"); }
    public void reinsertExtractorUnderSamplerFromInsertion(JMeterTreeModel model, JMeterTreeNode sampler, InsertionCheckResult r) { throw new UnsupportedOperationException("TODO"); }
}
