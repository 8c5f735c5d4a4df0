package com.company;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.jmeter.extractor.RegexExtractor;
import org.apache.jmeter.extractor.gui.RegexExtractorGui;
import org.apache.jmeter.extractor.json.jsonpath.JSONPostProcessor;
import org.apache.jmeter.extractor.json.jsonpath.gui.JSONPostProcessorGui;
import org.apache.jmeter.gui.GuiPackage;
import org.apache.jmeter.gui.tree.JMeterTreeModel;
import org.apache.jmeter.gui.tree.JMeterTreeNode;
import org.apache.jmeter.samplers.Sampler;
import org.apache.jmeter.testelement.AbstractTestElement;
import org.apache.jmeter.testelement.TestElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The DCAI side panel docked in JMeter's main window.
 * Tabs: Chat ({@link QAPanel}), Script ({@link ScriptPanel}) and Correlate ({@link CorrelationPanel}),
 * under a header with the provider, the agent calls, the credit line and a status line
 * (agent/workflow busy, cold start, superseded session).
 * One instance per JMeter process; the static members are safe to call before it exists.
 */
public class GeminiSidePanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(GeminiSidePanel.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PROVIDER_LABEL = "Load Magic";
    private static final int CORRELATE_TAB = 2;

    private static volatile GeminiSidePanel instance;

    // Busy counters nest: a dispatch may start inside another (session refresh) or inside a workflow.
    private static final AtomicInteger agentBusy = new AtomicInteger();
    private static final AtomicInteger workflowBusy = new AtomicInteger();
    private static final AtomicInteger agentCalls = new AtomicInteger();
    private static volatile String lastAgent;
    private static volatile String coldStartText;
    private static volatile String creditText = "Credits: -";
    private static volatile boolean sessionSuperseded;
    /** Set by Cancel Loop: a Fix escalation still in flight is then not applied. */
    private static volatile boolean convergenceCancelled;
    /** The sampler a Fix targets (ScriptPanel inserts a Fix-mode script beside it). */
    private static volatile JMeterTreeNode pendingTargetNode;
    private static volatile String pendingTargetLabel;

    /** The diagnosis stored for the Fix button; the escalation thread gets copies. */
    private volatile String carrieJson, carrieMode, carrieLabel, carrieUrl, carrieError;

    private final JTabbedPane tabs = new JTabbedPane();
    private final CorrelationPanel correlationPanel = new CorrelationPanel();
    private final JLabel providerLabel = new JLabel();
    private final JLabel creditLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();

    GeminiSidePanel() {
        super(new BorderLayout(4, 4));
        JPanel header = new JPanel(new GridLayout(3, 1));
        header.setBorder(new EmptyBorder(4, 6, 0, 6));
        header.add(providerLabel);
        header.add(creditLabel);
        header.add(statusLabel);
        add(header, BorderLayout.NORTH);
        tabs.addTab("Chat", new QAPanel());
        tabs.addTab("Script", new ScriptPanel());
        tabs.addTab("Correlate", correlationPanel);
        add(tabs, BorderLayout.CENTER);
        instance = this;
        refreshHeader();
    }

    /** The panel, or null until the side panel was first shown. */
    public static GeminiSidePanel getInstance() {
        return instance;
    }

    /** The provider the Script tab asks ("Asking ..."). */
    public static String getSelectedProviderLabel() {
        return PROVIDER_LABEL;
    }

    /** Redraws provider, credit and status lines from the static state, on the EDT. */
    private static void refreshHeader() {
        final GeminiSidePanel p = instance;
        if (p == null) return;
        SwingUtilities.invokeLater(() -> {
            int calls = agentCalls.get();
            p.providerLabel.setText("Provider: " + PROVIDER_LABEL
                    + (calls > 0 ? " | " + calls + " agent call(s), last: " + lastAgent : ""));
            p.creditLabel.setText(creditText);
            String status = "Ready";
            Color color = new Color(46, 125, 50);
            if (sessionSuperseded) {
                status = "Session superseded by another device - restart JMeter to reconnect";
                color = Color.RED;
            } else if (agentBusy.get() > 0) {
                status = coldStartText != null ? coldStartText : "Agent working...";
                color = Color.ORANGE.darker();
            } else if (workflowBusy.get() > 0) {
                status = convergenceCancelled ? "Cancelling correlation workflow..." : "Correlation workflow running...";
                color = Color.ORANGE.darker();
            }
            p.statusLabel.setText(status);
            p.statusLabel.setForeground(color);
        });
    }

    /**
     * Fetches the credit balance from billing on a background thread and shows it in the credit line.
     * Any failure is shown there too; nothing is thrown.
     */
    public static void refreshCreditsAsync() {
        new Thread(() -> {
            try {
                creditText = fetchCreditLine();
            } catch (Exception e) {
                log.warn("[SidePanel] Credit refresh failed: {}", e.getMessage());
                creditText = "Credits: unavailable (" + String.valueOf(e.getMessage()).split("\n")[0] + ")";
            }
            refreshHeader();
        }, "dcai-credits").start();
    }

    /** POSTs a balance request to billing and turns the answer into the credit line. */
    static String fetchCreditLine() throws Exception {
        String apiKey = DCAIAuthHelper.getRequiredApiKey();
        String body = MAPPER.createObjectNode()
                .put("action", "balance")
                .put("user_id", DCAIAuthHelper.getUserId())
                .put("machine_id", DCAIAuthHelper.getMachineId())
                .toString();
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(DCAIAuthHelper.getBillingBaseUrl()))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        DCAIAuthHelper.applyAuthHeader(rb, apiKey);
        HttpResponse<String> resp = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build()
                .send(rb.build(), HttpResponse.BodyHandlers.ofString());
        JsonNode json;
        try {
            json = MAPPER.readTree(resp.body());
        } catch (Exception e) {
            json = MAPPER.createObjectNode();
        }
        if (resp.statusCode() / 100 != 2) {
            String detail = json.path("detail").asText(json.path("message").asText(""));
            return "Credits: unavailable (HTTP " + resp.statusCode() + (detail.isEmpty() ? "" : ": " + detail) + ")";
        }
        StringBuilder line = new StringBuilder("Credits: ");
        JsonNode credits = json.has("credits") ? json.get("credits") : json.path("balance");
        line.append(credits.isMissingNode() || credits.isNull() ? "-" : credits.asText());
        boolean unpaid = json.has("paid") ? !json.get("paid").asBoolean() : "unpaid".equalsIgnoreCase(json.path("status").asText());
        if (unpaid) line.append(" (unpaid)");
        String message = json.path("message").asText("");
        if (!message.isEmpty()) line.append(" - ").append(message);
        return line.toString();
    }

    /** Counts a call to an agent; shown in the provider line. */
    public static void recordAgentCall(String agent) {
        agentCalls.incrementAndGet();
        lastAgent = agent;
        refreshHeader();
    }

    public static void beginAgentBusy() {
        agentBusy.incrementAndGet();
        refreshHeader();
    }

    public static void endAgentBusy() {
        // Never below zero: AgentComms ends even when its begin failed.
        if (agentBusy.updateAndGet(n -> Math.max(0, n - 1)) == 0) coldStartText = null;
        refreshHeader();
    }

    /** Shown while the agent is busy; cleared when the last busy call ends. */
    public static void showColdStartMessage(String agent, int attempt, int maxRetries) {
        coldStartText = "Waking up " + agent + " (cold start), retry " + attempt + "/" + maxRetries + "...";
        refreshHeader();
    }

    public static void beginWorkflowBusy() {
        workflowBusy.incrementAndGet();
        refreshHeader();
    }

    public static void endWorkflowBusy() {
        workflowBusy.updateAndGet(n -> Math.max(0, n - 1));
        refreshHeader();
    }

    /** Cancel Loop: a Fix escalation still waiting for George is not applied. */
    public static void cancelConvergenceLoop() {
        convergenceCancelled = true;
        refreshHeader();
    }

    /** A genuine upload starts a new rerun cascade: an earlier cancel no longer holds. */
    public static void resetAutoRerunCount() {
        convergenceCancelled = false;
        refreshHeader();
    }

    public static JMeterTreeNode getPendingInsertTargetNode() {
        return pendingTargetNode;
    }

    public static String getPendingInsertTargetLabel() {
        return pendingTargetLabel;
    }

    /** The backend ended this session because the API key is used elsewhere. */
    public static void notifySessionSuperseded() {
        sessionSuperseded = true;
        refreshHeader();
    }

    /** Makes the panel visible with room in its split. */
    public void ensureExpanded() {
        setVisible(true);
        if (getParent() instanceof JSplitPane) {
            JSplitPane split = (JSplitPane) getParent();
            int width = split.getWidth();
            if (width > 0 && split.getDividerLocation() > width - 200) {
                split.setDividerLocation(Math.max(0, width - GeminiSidePanelPlugin.PANEL_WIDTH));
            }
        }
        revalidate();
    }

    public void showCorrelationTab() {
        tabs.setSelectedIndex(CORRELATE_TAB);
    }

    /**
     * Keeps Carrie's diagnosis (JSON with cause, sample_context, fix_steps) of a failing sampler for
     * the Correlate tab's Fix button, and shows that button.
     */
    public void storeCarrieContextForFixButton(String carrieJson, String mode, String label, String url, String error) {
        this.carrieJson = carrieJson;
        this.carrieMode = mode;
        this.carrieLabel = label;
        this.carrieUrl = url;
        this.carrieError = error;
        pendingTargetLabel = label;
        JMeterTreeNode root = treeRoot();
        pendingTargetNode = (root == null || label == null) ? null
                : findNode(root, n -> n.getTestElement() instanceof Sampler && label.equals(n.getName()));
        correlationPanel.showFixButton();
    }

    /**
     * The Fix button: sends the stored Carrie context to George as a fix escalation, applies the
     * mutations he returns, reports in the Correlate tab and resets the Fix button.
     */
    public void handleFixEscalationFromCorrelateTab() {
        final CorrelationPanel cp = correlationPanel;
        if (carrieJson == null) {
            cp.appendMessage("Fix", "No diagnosis to fix: run Correlate first.", "warning");
            cp.resetFixButton();
            return;
        }
        showCorrelationTab();
        // A cancel holds only for the escalation already in flight when it was pressed.
        convergenceCancelled = false;
        final String json = carrieJson, mode = carrieMode, label = carrieLabel;
        final String assessment = "Sampler: " + nz(label) + "\nURL: " + nz(carrieUrl) + "\nError: " + nz(carrieError);
        final String dcai = pendingTargetNode != null ? MutationExecutor.extractDcaiRef(pendingTargetNode) : null;
        cp.appendMessage("Fix - Escalating to George",
                escapeHtml("Sending Carrie's diagnosis" + (label != null ? " of " + label : "") + " to George..."), "info");
        // applyFromResponse must not run on the EDT.
        new Thread(() -> {
            try {
                JsonNode c;
                try {
                    c = MAPPER.readTree(json);
                } catch (Exception notJson) {
                    c = MAPPER.createObjectNode().put("cause", json);
                }
                AgentComms.DispatchResponse dr = AgentComms.callGeorgeFixEscalation(mode,
                        c.path("cause").asText(null), assessment, c.path("fix_steps").asText(null),
                        c.path("sample_context").asText(null), dcai, null, null);
                if (dr == null || !dr.ok) {
                    String msg = dr != null && dr.error != null ? dr.error.message : "no answer";
                    cp.appendMessage("George - Fix failed", escapeHtml(msg), "error");
                    return;
                }
                if (convergenceCancelled) {
                    cp.appendMessage("George - Fix cancelled", "The loop was cancelled: his changes were not applied.", "warning");
                    return;
                }
                // An answer without mutations leaves the previous batch in place: clear it first.
                MutationExecutor.clearLastMutationBatch();
                int applied = MutationExecutor.applyFromResponse(dr.body);
                StringBuilder sb = new StringBuilder(escapeHtml(nz(dr.text)));
                if (applied < 0) {
                    sb.append("<br><br>George proposed no test plan changes.");
                } else {
                    sb.append("<br><br>Applied ").append(applied).append(" change(s) to the test plan:");
                    List<MutationJournalEntry> batch = MutationExecutor.getLastMutationBatch();
                    if (batch != null) {
                        for (MutationJournalEntry e : batch) sb.append("<br>").append(escapeHtml(e.describeForUI()));
                    }
                }
                cp.appendMessage("George - Fix", sb.toString(), applied > 0 ? "success" : "info");
            } catch (Exception e) {
                log.warn("[SidePanel] Fix escalation failed", e);
                cp.appendMessage("George - Fix failed", escapeHtml(String.valueOf(e.getMessage())), "error");
            } finally {
                cp.resetFixButton();
            }
        }, "dcai-fix-escalation").start();
    }

    /** The sampler under root whose child HeaderManager carries header DCAI = dcaiRef, or null. */
    public JMeterTreeNode findSamplerByDcaiHeader(JMeterTreeNode root, String dcaiRef) {
        if (root == null || dcaiRef == null) return null;
        return findNode(root, n -> n.getTestElement() instanceof Sampler && dcaiRef.trim().equals(MutationExecutor.extractDcaiRef(n)));
    }

    /**
     * Adds a JSON or Regex extractor for r.variableName under the sampler, configured from
     * r.extractorPayloadJson ({"path","matchNumber"} for json, {"pattern","template","matchNumber"}
     * for regex) with r.defaultValue as default. It is named after the variable, so a later
     * reinsertion can find and disable it.
     */
    public void reinsertExtractorUnderSamplerFromInsertion(JMeterTreeModel model, JMeterTreeNode sampler, InsertionCheckResult r) {
        try {
            JsonNode p = MAPPER.readTree(r.extractorPayloadJson == null ? "{}" : r.extractorPayloadJson);
            String matchNumber = p.path("matchNumber").asText("1");
            AbstractTestElement el;
            if ("json".equalsIgnoreCase(r.extractorType)) {
                JSONPostProcessor jp = new JSONPostProcessor();
                jp.setRefNames(r.variableName);
                jp.setJsonPathExpressions(p.path("path").asText(""));
                jp.setMatchNumbers(matchNumber);
                jp.setDefaultValues(nz(r.defaultValue));
                jp.setProperty(TestElement.GUI_CLASS, JSONPostProcessorGui.class.getName());
                el = jp;
            } else if ("regex".equalsIgnoreCase(r.extractorType)) {
                RegexExtractor rx = new RegexExtractor();
                rx.setRefName(r.variableName);
                rx.setRegex(p.path("pattern").asText(""));
                rx.setTemplate(p.path("template").asText("$1$"));
                rx.setMatchNumber(matchNumber);
                rx.setDefaultValue(nz(r.defaultValue));
                rx.setUseField(RegexExtractor.USE_BODY);
                rx.setProperty(TestElement.GUI_CLASS, RegexExtractorGui.class.getName());
                el = rx;
            } else {
                throw new IllegalArgumentException("Unknown extractor type: " + r.extractorType);
            }
            el.setProperty(TestElement.TEST_CLASS, el.getClass().getName());
            el.setName(r.variableName);
            el.setEnabled(true);
            model.addComponent(el, sampler);
            r.inserted = true;
            log.info("[SidePanel] Reinserted {} extractor for {} under {}", r.extractorType, r.variableName, sampler.getName());
        } catch (Exception e) {
            r.inserted = false;
            throw new IllegalStateException("Reinsertion of " + r.variableName + " failed: " + e.getMessage(), e);
        }
    }

    /** What DispatchLoop asks to reinsert, and whether it was inserted. */
    public static class InsertionCheckResult {
        public String variableName;
        public String defaultValue;
        public String extractorType;
        public String extractorPayloadJson;
        public String insertDcaiHeader;
        public String insertionStatus;
        public boolean inserted;
    }

    // ── helpers ──

    private static JMeterTreeNode treeRoot() {
        GuiPackage gp = GuiPackage.getInstance();
        return gp != null && gp.getTreeModel() != null ? (JMeterTreeNode) gp.getTreeModel().getRoot() : null;
    }

    /** Depth-first search from node (itself included). */
    private static JMeterTreeNode findNode(JMeterTreeNode node, Predicate<JMeterTreeNode> match) {
        if (match.test(node)) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            JMeterTreeNode found = findNode((JMeterTreeNode) node.getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String escapeHtml(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }
}
